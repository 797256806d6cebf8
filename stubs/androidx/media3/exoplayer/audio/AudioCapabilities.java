// Stand-in for androidx.media3 (no registry here serves it): what the audio output accepts,
// read from the sticky HDMI audio plug broadcast; stereo PCM when nothing is plugged in.
package androidx.media3.exoplayer.audio;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import androidx.media3.common.C;

import java.util.Arrays;

public final class AudioCapabilities {

    private final int[] supportedEncodings;
    private final int maxChannelCount;

    private AudioCapabilities(int[] supportedEncodings, int maxChannelCount) {
        this.supportedEncodings = supportedEncodings.clone();
        Arrays.sort(this.supportedEncodings);
        this.maxChannelCount = maxChannelCount;
    }

    public static AudioCapabilities getCapabilities(Context context) {
        Intent hdmi = context.registerReceiver(null,
                new IntentFilter(AudioManager.ACTION_HDMI_AUDIO_PLUG));
        // When HDMI is unplugged or there is no broadcast, this gives 16-bit PCM with two
        // channels, whereas Media3's default capabilities allow eight channels.
        if (hdmi == null || hdmi.getIntExtra(AudioManager.EXTRA_AUDIO_PLUG_STATE, 0) == 0) {
            return new AudioCapabilities(new int[] {C.ENCODING_PCM_16BIT}, 2);
        }
        int[] encodings = hdmi.getIntArrayExtra(AudioManager.EXTRA_ENCODINGS);
        return new AudioCapabilities(encodings == null ? new int[] {C.ENCODING_PCM_16BIT} : encodings,
                hdmi.getIntExtra(AudioManager.EXTRA_MAX_CHANNEL_COUNT, 2));
    }

    public boolean supportsEncoding(int encoding) {
        return Arrays.binarySearch(supportedEncodings, encoding) >= 0;
    }

    public int getMaxChannelCount() {
        return maxChannelCount;
    }
}
