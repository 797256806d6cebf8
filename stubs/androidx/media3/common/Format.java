// Stand-in for androidx.media3 (no registry here serves it): the labels of one track.
package androidx.media3.common;

public final class Format {

    public static final int NO_VALUE = -1;

    public String language;
    public String label;
    public float frameRate = NO_VALUE;
}
