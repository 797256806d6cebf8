// Stand-in for androidx.media3 (no registry here serves it): only the constants this app uses.
package androidx.media3.common;

import android.media.AudioFormat;

/**
 * Holds fixed constants for unset times and lengths, track types and audio encodings; the encoding
 * values reuse those of android.media.AudioFormat.
 */
public final class C {
    public static final long TIME_UNSET = Long.MIN_VALUE + 1;
    public static final int LENGTH_UNSET = -1;

    public static final int ENCODING_PCM_16BIT = AudioFormat.ENCODING_PCM_16BIT;
    public static final int ENCODING_AC3 = AudioFormat.ENCODING_AC3;
    public static final int ENCODING_E_AC3 = AudioFormat.ENCODING_E_AC3;
    public static final int ENCODING_E_AC3_JOC = AudioFormat.ENCODING_E_AC3_JOC;
    public static final int ENCODING_DTS = AudioFormat.ENCODING_DTS;
    public static final int ENCODING_DTS_HD = AudioFormat.ENCODING_DTS_HD;
    public static final int ENCODING_DOLBY_TRUEHD = AudioFormat.ENCODING_DOLBY_TRUEHD;

    public static final int TRACK_TYPE_AUDIO = 1;
    public static final int TRACK_TYPE_TEXT = 3;

    private C() {}
}
