// Stand-in for androidx.media3 (no registry here serves it): the audio processor contract.
package androidx.media3.common.audio;

import java.nio.ByteBuffer;

public interface AudioProcessor {

    /** An empty buffer, handed out while there is no output. */
    ByteBuffer EMPTY_BUFFER = ByteBuffer.allocateDirect(0);

    /** PCM format: sample rate, channel count and encoding (a C.ENCODING_* value). */
    final class AudioFormat {
        public static final AudioFormat NOT_SET = new AudioFormat(-1, -1, -1);

        public final int sampleRate;
        public final int channelCount;
        public final int encoding;

        public AudioFormat(int sampleRate, int channelCount, int encoding) {
            this.sampleRate = sampleRate;
            this.channelCount = channelCount;
            this.encoding = encoding;
        }
    }

    AudioFormat configure(AudioFormat inputAudioFormat);

    boolean isActive();

    void queueInput(ByteBuffer inputBuffer);

    void queueEndOfStream();

    ByteBuffer getOutput();

    boolean isEnded();

    void flush();

    void reset();
}
