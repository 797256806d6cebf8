// Stand-in for androidx.media3 (no registry here serves it): the player behind ExoPlayer.Builder.
// It decodes and renders nothing. Preparing opens the media for real through its media source
// on a loader thread, so a refused or unreachable URL reaches onPlayerError; after that it keeps
// play/pause, a position that advances with the clock times the speed while playing, speed,
// volume, track selection parameters and its listeners. The duration is unknown.
package androidx.media3.exoplayer;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceView;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.source.MediaSource;

import java.util.ArrayList;
import java.util.List;

final class StandInPlayer implements ExoPlayer {

    private final Handler handler;
    private final MediaSource.Factory mediaSourceFactory;
    /** Kept as the renderers factory built it; no audio reaches it here. */
    final AudioSink audioSink;
    private final int audioSessionId;
    private final List<Listener> listeners = new ArrayList<>();

    private MediaItem mediaItem;
    /** Bumped by every new item, stop and release, so a late load result is dropped. */
    private int generation;
    private int state = STATE_IDLE;
    private boolean playWhenReady;
    private long positionMs;
    private long positionClockMs;
    private float speed = 1f;
    private float volume = 1f;
    private TrackSelectionParameters trackSelectionParameters;

    StandInPlayer(Context context, MediaSource.Factory mediaSourceFactory, AudioSink audioSink) {
        Looper looper = Looper.myLooper();
        this.handler = new Handler(looper != null ? looper : Looper.getMainLooper());
        this.mediaSourceFactory = mediaSourceFactory;
        this.audioSink = audioSink;
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.audioSessionId = audio == null ? 0 : audio.generateAudioSessionId();
        this.trackSelectionParameters = TrackSelectionParameters.getDefaults(context);
    }

    @Override public void addListener(Listener listener) { listeners.add(listener); }

    @Override public void setMediaItem(MediaItem mediaItem, long startPositionMs) {
        this.mediaItem = mediaItem;
        generation++;
        seekTo(startPositionMs);
        setState(STATE_IDLE);
    }

    @Override public void prepare() {
        if (mediaItem == null || mediaSourceFactory == null) return;
        final MediaSource source = mediaSourceFactory.createMediaSource(mediaItem);
        final int loading = ++generation;
        setState(STATE_BUFFERING);
        Thread loader = new Thread(() -> {
            Exception failure = null;
            try {
                source.load();
            } catch (Exception e) {
                failure = e;
            }
            final Exception error = failure;
            handler.post(() -> {
                if (loading != generation) return;
                if (error == null) {
                    // The player is ready as soon as the resource opens, with nothing buffered or
                    // decoded first as Media3 would require.
                    setState(STATE_READY);
                    return;
                }
                setState(STATE_IDLE);
                PlaybackException playbackError = new PlaybackException("Source error: "
                        + error.getMessage(), error, PlaybackException.ERROR_CODE_IO_UNSPECIFIED);
                for (Listener listener : new ArrayList<>(listeners)) listener.onPlayerError(playbackError);
            });
        }, "stand-in-loader");
        loader.setDaemon(true);
        loader.start();
    }

    @Override public void play() { setPlayWhenReady(true); }

    @Override public void pause() { setPlayWhenReady(false); }

    @Override public void setPlayWhenReady(boolean playWhenReady) {
        boolean wasPlaying = isPlaying();
        positionMs = getCurrentPosition();
        positionClockMs = SystemClock.elapsedRealtime();
        this.playWhenReady = playWhenReady;
        notifyIsPlaying(wasPlaying);
    }

    @Override public boolean getPlayWhenReady() { return playWhenReady; }

    @Override public boolean isPlaying() { return playWhenReady && state == STATE_READY; }

    @Override public int getPlaybackState() { return state; }

    @Override public void seekTo(long positionMs) {
        this.positionMs = Math.max(0, positionMs);
        positionClockMs = SystemClock.elapsedRealtime();
    }

    /**
     * The position keeps advancing with no limit because the duration is unknown, and this player
     * never reaches STATE_ENDED, unlike Media3 at the end of the media.
     */
    @Override public long getCurrentPosition() {
        if (!isPlaying()) return positionMs;
        return positionMs + (long) ((SystemClock.elapsedRealtime() - positionClockMs) * speed);
    }

    /**
     * This is always C.TIME_UNSET, even once ready, whereas Media3 reports the media's length when
     * it is known.
     */
    @Override public long getDuration() { return C.TIME_UNSET; }

    @Override public void setPlaybackSpeed(float speed) {
        positionMs = getCurrentPosition();
        positionClockMs = SystemClock.elapsedRealtime();
        this.speed = speed;
    }

    @Override public PlaybackParameters getPlaybackParameters() { return new PlaybackParameters(speed); }

    /**
     * The volume is stored but never applied, since nothing is rendered, whereas Media3 scales its
     * audio output by it.
     */
    @Override public void setVolume(float volume) { this.volume = volume; }

    /**
     * The surface is ignored and nothing is drawn into it, unlike Media3, which renders video
     * there.
     */
    @Override public void setVideoSurfaceView(SurfaceView surfaceView) {}

    @Override public TrackSelectionParameters getTrackSelectionParameters() { return trackSelectionParameters; }

    @Override public void setTrackSelectionParameters(TrackSelectionParameters parameters) {
        trackSelectionParameters = parameters;
    }

    @Override public int getAudioSessionId() { return audioSessionId; }

    /**
     * This is always null because nothing is decoded, whereas Media3 gives the format of the video
     * being rendered.
     */
    @Override public Format getVideoFormat() { return null; }

    @Override public void stop() {
        generation++;
        positionMs = getCurrentPosition();
        setState(STATE_IDLE);
    }

    @Override public void release() {
        stop();
        listeners.clear();
    }

    private void setState(int newState) {
        if (state == newState) return;
        boolean wasPlaying = isPlaying();
        positionMs = getCurrentPosition();
        positionClockMs = SystemClock.elapsedRealtime();
        state = newState;
        for (Listener listener : new ArrayList<>(listeners)) listener.onPlaybackStateChanged(newState);
        notifyIsPlaying(wasPlaying);
    }

    private void notifyIsPlaying(boolean wasPlaying) {
        boolean playing = isPlaying();
        if (playing == wasPlaying) return;
        for (Listener listener : new ArrayList<>(listeners)) listener.onIsPlayingChanged(playing);
    }
}
