// Stand-in for androidx.media3 (no registry here serves it): an audio sink that keeps the
// processors it is given. No audio flows through them here: the stand-in player decodes nothing.
package androidx.media3.exoplayer.audio;

import android.content.Context;

import androidx.media3.common.audio.AudioProcessor;

public final class DefaultAudioSink implements AudioSink {

    public static final class Builder {
        private AudioProcessor[] audioProcessors = new AudioProcessor[0];

        public Builder(Context context) {}

        public Builder setAudioProcessors(AudioProcessor[] audioProcessors) {
            this.audioProcessors = audioProcessors.clone();
            return this;
        }

        public DefaultAudioSink build() {
            return new DefaultAudioSink(audioProcessors);
        }
    }

    final AudioProcessor[] audioProcessors;

    private DefaultAudioSink(AudioProcessor[] audioProcessors) {
        this.audioProcessors = audioProcessors;
    }
}
