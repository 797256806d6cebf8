// Stand-in for androidx.media3 (no registry here serves it): the player calls and listener
// events this app uses.
package androidx.media3.common;

import android.view.SurfaceView;

public interface Player {

    int STATE_IDLE = 1;
    int STATE_BUFFERING = 2;
    int STATE_READY = 3;
    int STATE_ENDED = 4;

    interface Listener {
        default void onPlaybackStateChanged(int playbackState) {}

        default void onIsPlayingChanged(boolean isPlaying) {}

        default void onPlayerError(PlaybackException error) {}

        default void onTracksChanged(Tracks tracks) {}
    }

    void addListener(Listener listener);

    void setMediaItem(MediaItem mediaItem, long startPositionMs);

    void prepare();

    void play();

    void pause();

    void setPlayWhenReady(boolean playWhenReady);

    boolean getPlayWhenReady();

    boolean isPlaying();

    int getPlaybackState();

    void seekTo(long positionMs);

    long getCurrentPosition();

    /** The media's duration in milliseconds, or C.TIME_UNSET when unknown. */
    long getDuration();

    void setPlaybackSpeed(float speed);

    PlaybackParameters getPlaybackParameters();

    void setVolume(float volume);

    void setVideoSurfaceView(SurfaceView surfaceView);

    TrackSelectionParameters getTrackSelectionParameters();

    void setTrackSelectionParameters(TrackSelectionParameters parameters);

    void stop();

    void release();
}
