// Stand-in for androidx.media3 (no registry here serves it): the playback speed.
package androidx.media3.common;

public final class PlaybackParameters {

    public final float speed;

    public PlaybackParameters(float speed) {
        this.speed = speed;
    }
}
