/*
 * Plays the page's media in a native ExoPlayer, either in full mode, with a black stage and a
 * ScrubHud stacked on top of the page and driven by keys, or in hybrid mode, with the stage placed
 * behind the page, which sends commands through control. show builds the stage, a player whose
 * audio sink runs through the shared night processor, and the first source, then starts the
 * progress tick and, in full mode, the HUD tick. The player listener reports state and track
 * changes, falls back from the direct URL to the main URL on a playback error, and closes the
 * player on errors and, in full mode, at the end. Every event is built by event(), which tags it
 * with the current request's keys, and is sent through activity.postShellEvent. close tears
 * everything down and clears every pending handler callback, so a later show starts fresh.
 */
package app.welberel.tv;

import android.content.Context;
import android.graphics.Color;
import android.media.audiofx.DynamicsProcessing;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.audio.DefaultAudioSink;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Native playback for the page. Full mode covers the page with a black video surface and a
 * {@link ScrubHud} driven by the D-pad; hybrid mode puts the video beneath a transparent page,
 * which draws its own controls and drives the player with nativeControl. The player's audio runs
 * through one {@link NightAudioProcessor} for this object's life. Everything happens on the main
 * thread; events reach the page through {@link MainActivity#postShellEvent}.
 */
final class NativePlayer {

    /** What playNative asked for; filled by ShellBridge. */
    static final class Request {
        /**
         * The main source: it is loaded when directUrl is null, and it is also the target of the
         * fallback after a direct-play error.
         */
        String url;
        String title;
        /**
         * Converted to milliseconds with rounding by toMs; for example, 12.3456 becomes 12346.
         */
        double startSeconds;
        /**
         * ratingKey and sessionId are copied into every event that event() builds, including the
         * closed event sent after close.
         */
        String ratingKey;
        String sessionId;
        /**
         * Chooses the layout in show; it also makes handleKey and handleRemoteKey refuse all keys
         * and stops the automatic close at the end.
         */
        boolean hybrid;
        /**
         * Sent with requests for the main URL and handed to the ThumbLoader.
         */
        final Map<String, String> headers = new HashMap<>();
        /**
         * When this is non-null it is played first; the container and codec fields are only
         * reported in the source event.
         */
        String directUrl;
        String directContainer;
        String directVideoCodec;
        String directAudioCodec;
        final Map<String, String> directHeaders = new HashMap<>();
        /**
         * A value of -1 means no part, and no ThumbLoader is made unless partId is 0 or more.
         */
        int partId = -1;
        boolean hasFrames;
        String previewBaseUrl;
        /**
         * When this is not FILMSTRIP_OFF, show derives stepMs as rangeSec * 1000 / frames in long
         * arithmetic; the defaults give 480000 / 18 = 26666 ms.
         */
        int filmstripMode = ScrubHud.FILMSTRIP_OFF;
        int rangeSec = 480;
        int frames = 18;
    }

    /** One nativeControl command; filled by ShellBridge. */
    static final class Command {
        String cmd;
        /**
         * With hasValue false, "mute" toggles the current state instead of reading flag.
         */
        boolean hasValue;
        /**
         * For selectSubtitle, a null value turns subtitles off, with the index becoming -1.
         */
        boolean nullValue;
        double value;
        boolean flag;
        /**
         * Only setNight reads this; a value of 1 or more means no limiter is created.
         */
        double maxVolume = 1.0;
        /**
         * Read by setNightTuning; keys missing from it keep the current tuning.
         */
        JSONObject tuning;
        /**
         * url, startSeconds and headers are read only by replaceSource.
         */
        String url;
        double startSeconds;
        final Map<String, String> headers = new HashMap<>();
    }

    /** Event name of everything the player tells the page. */
    static final String EVENT_PLAYER = "welberel-native";

    /** ScrubHud's own step, used when the page sent no filmstrip. */
    private static final long DEFAULT_STEP_MS = 20_000;
    /** A pause this long in scrub or peek key presses commits the seek. */
    private static final long COMMIT_DELAY_MS = 1500;
    /**
     * The rewind and fast-forward jump, which does not depend on the filmstrip step.
     */
    private static final long PEEK_STEP_MS = 10_000;
    /**
     * How long after the last showControls the playing controls hide themselves.
     */
    private static final long CONTROLS_IDLE_MS = 4000;
    private static final long HUD_REFRESH_MS = 500;
    /**
     * The frameStep fallback when the video format has no frame rate: 1000 / 30 rounds to 33 ms.
     */
    private static final float DEFAULT_FRAME_RATE = 30f;

    private final MainActivity activity;
    private final FrameLayout root;
    private final WebView web;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Created once and handed to the audio sink of every player this object builds, so its enabled
     * flag and tuning survive close and show.
     */
    private final NightAudioProcessor night = new NightAudioProcessor();

    /**
     * Kept after close, so event() can still tag the closed event.
     */
    private Request request;
    private ExoPlayer player;
    /**
     * Shared with the media source factory; load sets its default request properties before each
     * setMediaItem, so the headers apply to the new source.
     */
    private DefaultHttpDataSource.Factory http;
    private FrameLayout stage;
    private ScrubHud hud;
    private ThumbLoader loader;
    private DynamicsProcessing dynamics;
    private boolean showing;
    /**
     * True while the direct URL is the current source; the error fallback and replaceSource clear
     * it, so a later error closes the player.
     */
    private boolean playingDirect;
    /**
     * True from the first left, right, rewind or fast_forward action until commit or endScrub
     * runs.
     */
    private boolean scrubbing;
    private long stepMs = DEFAULT_STEP_MS;
    /**
     * Kept in the 0..1 range and kept apart from muted, so unmuting restores the last level; both
     * survive close and show.
     */
    private float volume = 1f;
    private boolean muted;
    private double nightMaxVolume = 1.0;
    /**
     * Progress events per second; 0 or less stops the progress tick at its next run.
     */
    private double progressRate = 1;
    /**
     * Reset by show so that the first state of a new player is always reported.
     */
    private String lastState;
    /**
     * Both lists are index-aligned with the "index" values in the last tracks event, which
     * selectTrack relies on.
     */
    private final List<TrackSelectionOverride> audioTracks = new ArrayList<>();
    private final List<TrackSelectionOverride> subtitleTracks = new ArrayList<>();

    NativePlayer(MainActivity activity, FrameLayout root, WebView web) {
        this.activity = activity;
        this.root = root;
        this.web = web;
    }

    void show(Request r) {
        // Any player already showing is closed first, so the page gets its closed event before the
        // new source event.
        if (showing) close(false, null);
        request = r;
        showing = true;
        scrubbing = false;
        lastState = null;

        stage = new FrameLayout(activity);
        stage.setBackgroundColor(Color.BLACK);
        // Keeps the display awake for as long as the stage is attached.
        stage.setKeepScreenOn(true);
        SurfaceView surface = new SurfaceView(activity);
        stage.addView(surface, fill());
        if (r.hybrid) {
            // The page stays on top and shows the video through its transparent background.
            web.setBackgroundColor(Color.TRANSPARENT);
            // Index 0 draws the stage behind root's other children.
            root.addView(stage, 0, fill());
        } else {
            hud = new ScrubHud(activity);
            hud.setTitle(r.title);
            // For example, with filmstripMode on, rangeSec 300 and frames 15, each left or right
            // press moves the target by 20000 ms.
            stepMs = r.filmstripMode != ScrubHud.FILMSTRIP_OFF
                    ? r.rangeSec * 1000L / r.frames : DEFAULT_STEP_MS;
            // The hud is told whether frames exist through loader != null, so it falls back to no
            // thumbnails when any of these three is missing.
            if (r.hasFrames && r.partId >= 0 && r.previewBaseUrl != null) {
                loader = new ThumbLoader(r.previewBaseUrl, r.partId, r.headers, hud::invalidate);
            }
            hud.setFrameSource(loader, loader != null, r.filmstripMode, stepMs, r.frames);
            stage.addView(hud, fill());
            root.addView(stage, fill());
        }

        http = new DefaultHttpDataSource.Factory();
        // The renderers factory is overridden so the audio sink carries the night processor in its
        // chain; the float-output and playback-params flags are not passed on.
        player = new ExoPlayer.Builder(activity, new DefaultRenderersFactory(activity) {
            @Override
            protected AudioSink buildAudioSink(Context context, boolean enableFloatOutput,
                    boolean enableAudioTrackPlaybackParams) {
                return new DefaultAudioSink.Builder(context)
                        .setAudioProcessors(new AudioProcessor[] {night}).build();
            }
        }).setMediaSourceFactory(new DefaultMediaSourceFactory(http)).build();
        // The listener is added before load so the first state and tracks changes are reported.
        player.addListener(listener);
        player.setVideoSurfaceView(surface);
        // Volume and dynamics need the new player; the limiter also needs its audio session id.
        applyVolume();
        applyDynamics();
        player.setPlayWhenReady(true);
        playingDirect = r.directUrl != null;
        if (playingDirect) {
            load(r.directUrl, r.directHeaders, toMs(r.startSeconds));
        } else {
            load(r.url, r.headers, toMs(r.startSeconds));
        }
        // Only full mode has a hud and its refresh tick; the progress tick runs in both modes.
        if (hud != null) {
            showControls();
            main.post(hudTick);
        }
        main.post(progressTick);
    }

    boolean isShowing() {
        return showing;
    }

    boolean isHybrid() {
        return showing && request.hybrid;
    }

    /** Closes the player once; the page gets one closed event. */
    void close(boolean ended, String error) {
        // Returns at once on repeat calls, which keeps the closed event to one per show.
        if (!showing) return;
        showing = false;
        // Removes hudTick, progressTick, commit and hideControls, so none of them runs against the
        // released player.
        main.removeCallbacksAndMessages(null);
        // The position is read before release and reported in seconds.
        long position = player.getCurrentPosition();
        player.stop();
        player.release();
        player = null;
        if (loader != null) {
            loader.shutdown();
            loader = null;
        }
        releaseDynamics();
        root.removeView(stage);
        stage = null;
        hud = null;
        audioTracks.clear();
        subtitleTracks.clear();
        // Undoes the transparent background that show set for hybrid mode.
        if (request.hybrid) web.setBackgroundColor(Color.WHITE);
        web.requestFocus();
        JSONObject event = event("closed");
        try {
            event.put("ended", ended)
                 .put("error", error == null ? JSONObject.NULL : error)
                 .put("position", position / 1000.0);
        } catch (JSONException ignored) {
        }
        emit(event);
    }

    /** The activity's final teardown. */
    void release() {
        close(false, null);
    }

    // ------------------------------------------------------------------ keys

    /** Full mode only: the keys the HUD's hint offers. Back is taken only to cancel a scrub. */
    boolean handleKey(KeyEvent event) {
        // Both the down and the up event of a handled key are consumed, but only the down event
        // acts, so one press makes one action.
        if (event == null || !showing || request.hybrid) return false;
        String action = actionFor(event.getKeyCode());
        if (action == null || ("back".equals(action) && !scrubbing)) return false;
        if (event.getAction() == KeyEvent.ACTION_DOWN) act(action);
        return true;
    }

    /** A phone remote key (RemoteServer's names) while the full player shows. */
    boolean handleRemoteKey(String key) {
        // Unlike handleKey, a remote "back" closes the player even when not scrubbing; unknown
        // names return false from act.
        if (!showing || request.hybrid) return false;
        return act(key);
    }

    private static String actionFor(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER: return "select";
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE: return "play_pause";
            case KeyEvent.KEYCODE_DPAD_LEFT: return "left";
            case KeyEvent.KEYCODE_DPAD_RIGHT: return "right";
            case KeyEvent.KEYCODE_DPAD_UP: return "up";
            case KeyEvent.KEYCODE_DPAD_DOWN: return "down";
            case KeyEvent.KEYCODE_BACK: return "back";
            case KeyEvent.KEYCODE_MEDIA_REWIND: return "rewind";
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD: return "fast_forward";
            case KeyEvent.KEYCODE_VOLUME_UP: return "volume_up";
            case KeyEvent.KEYCODE_VOLUME_DOWN: return "volume_down";
            case KeyEvent.KEYCODE_VOLUME_MUTE: return "mute";
            default: return null;
        }
    }

    private boolean act(String action) {
        switch (action) {
            case "select":
                // Select commits a scrub at once instead of waiting for COMMIT_DELAY_MS.
                if (scrubbing) commit.run();
                else togglePlay();
                return true;
            case "play_pause": togglePlay(); return true;
            // Left and right use the filmstrip-derived step; rewind and fast-forward use the fixed
            // peek step and show a jump.
            case "left": moveTarget(-stepMs, false); return true;
            case "right": moveTarget(stepMs, false); return true;
            case "rewind": moveTarget(-PEEK_STEP_MS, true); return true;
            case "fast_forward": moveTarget(PEEK_STEP_MS, true); return true;
            case "up":
            case "down": showControls(); return true;
            case "back":
                // Back first cancels a scrub without seeking; a second back closes.
                if (scrubbing) endScrub();
                else close(false, null);
                return true;
            // Each press moves the volume by 0.05, so 20 presses go from 0 to 1.
            case "volume_up": nudgeVolume(0.05f); return true;
            case "volume_down": nudgeVolume(-0.05f); return true;
            case "mute": toggleMute(); return true;
            default: return false;
        }
    }

    /** Moves the scrub target (left/right) or the peek jump (rewind/fast-forward), then waits
     *  for the key presses to pause before seeking. */
    private void moveTarget(long deltaMs, boolean peek) {
        // Steps accumulate on the previous target while scrubbing: from position 60000 with a step
        // of 20000, two rights give 80000 and then 100000, each clamped to 0..duration.
        long position = player.getCurrentPosition();
        long target = clampPosition((scrubbing ? hud.scrubTarget() : position) + deltaMs);
        scrubbing = true;
        hud.setScrubTarget(target);
        if (peek) {
            if (hud.mode() == ScrubHud.MODE_HIDDEN) hud.setMode(ScrubHud.MODE_CONTROLS);
            // The jump is shown as the distance from the live position, for example 10000 after
            // one fast_forward.
            hud.setJump(target - position);
        } else {
            hud.setMode(ScrubHud.MODE_SCRUB);
        }
        // Each press pushes the commit back, so the seek happens 1500 ms after the last press, and
        // hideControls cannot hide the hud mid-scrub.
        main.removeCallbacks(hideControls);
        main.removeCallbacks(commit);
        main.postDelayed(commit, COMMIT_DELAY_MS);
        refreshHud();
    }

    private final Runnable commit = new Runnable() {
        @Override public void run() {
            // Does nothing if the scrub already ended.
            if (!scrubbing) return;
            player.seekTo(hud.scrubTarget());
            endScrub();
        }
    };

    private void endScrub() {
        scrubbing = false;
        main.removeCallbacks(commit);
        hud.setJump(0);
        if (loader != null) loader.dropPending();
        showControls();
    }

    /**
     * Does nothing in hybrid mode; otherwise it restarts the hide timer on every call.
     */
    private void showControls() {
        if (hud == null) return;
        hud.setMode(ScrubHud.MODE_CONTROLS);
        main.removeCallbacks(hideControls);
        main.postDelayed(hideControls, CONTROLS_IDLE_MS);
        refreshHud();
    }

    private final Runnable hideControls = new Runnable() {
        @Override public void run() {
            // Paused controls stay up; the next play brings them back with a fresh timeout.
            if (hud != null && !scrubbing && player.getPlayWhenReady()) {
                hud.setMode(ScrubHud.MODE_HIDDEN);
            }
        }
    };

    private void togglePlay() {
        player.setPlayWhenReady(!player.getPlayWhenReady());
        showControls();
    }

    void toggleMute() {
        muted = !muted;
        applyVolume();
        showControls();
    }

    void nudgeVolume(float delta) {
        volume = clamp01(volume + delta);
        applyVolume();
        showControls();
    }

    private void applyVolume() {
        // Muting sets the player volume to 0 but leaves the volume field as it was.
        player.setVolume(muted ? 0f : volume);
    }

    // --------------------------------------------------------------- control

    void control(Command c) {
        // Ignored when nothing is showing; stop and unknown commands return before the hud
        // refresh.
        if (!showing || c == null || c.cmd == null) return;
        switch (c.cmd) {
            case "toggle": togglePlay(); break;
            case "play": player.play(); break;
            case "pause": player.pause(); break;
            // The value is in seconds and may be negative; the result is clamped to 0..duration.
            case "seekBy": player.seekTo(clampPosition(player.getCurrentPosition() + toMs(c.value))); break;
            case "seekTo": player.seekTo(clampPosition(toMs(c.value))); break;
            case "volume":
            case "setVolume":
                volume = clamp01((float) c.value);
                applyVolume();
                break;
            case "mute":
                // A mute command without a value toggles; with a value it sets the state.
                muted = c.hasValue ? c.flag : !muted;
                applyVolume();
                break;
            case "setMuted":
                muted = c.flag;
                applyVolume();
                break;
            case "progressRate":
                progressRate = c.value;
                // Removing and reposting the tick makes the new rate apply at once instead of
                // after the old interval.
                main.removeCallbacks(progressTick);
                main.post(progressTick);
                break;
            case "setNight":
                night.setNightEnabled(c.flag);
                nightMaxVolume = c.maxVolume;
                // The limiter is rebuilt for the new flag and maximum volume.
                applyDynamics();
                break;
            case "setNightTuning": night.setTuning(tuning(c.tuning, night.getTuning())); break;
            // Speeds of 0 or less are ignored.
            case "setSpeed": if (c.value > 0) player.setPlaybackSpeed((float) c.value); break;
            case "replaceSource":
                // Later errors close the player instead of falling back.
                playingDirect = false;
                load(c.url, c.headers, toMs(c.startSeconds));
                break;
            case "selectAudioTrack": selectTrack(audioTracks, (int) c.value, false); break;
            case "selectSubtitle": selectTrack(subtitleTracks, c.nullValue ? -1 : (int) c.value, true); break;
            case "frameStep": {
                player.pause();
                Format video = player.getVideoFormat();
                // The player is paused first; one frame at 23.976 fps is 1000 / 23.976, about
                // 41.7, which rounds to 42 ms, and never less than 1.
                float fps = video != null && video.frameRate > 0 ? video.frameRate : DEFAULT_FRAME_RATE;
                long frameMs = Math.max(1, Math.round(1000 / fps));
                player.seekTo(clampPosition(player.getCurrentPosition() + (c.value < 0 ? -frameMs : frameMs)));
                break;
            }
            case "stop": close(false, null); return;
            default: return;
        }
        // Refreshes the full-mode hud after any command that changed playback.
        if (hud != null) refreshHud();
    }

    /** A new tuning from the JSON keys named like Tuning's fields; missing keys keep t's values. */
    static NightAudioProcessor.Tuning tuning(JSONObject j, NightAudioProcessor.Tuning t) {
        // Returns a new Tuning; for example, {"ratio":4} changes only the ratio and copies the
        // other eleven values from t.
        return new NightAudioProcessor.Tuning(
                j.optBoolean("levelerOn", t.levelerOn),
                number(j, "levelerTargetDb", t.levelerTargetDb),
                number(j, "levelerMaxBoostDb", t.levelerMaxBoostDb),
                number(j, "levelerMaxCutDb", t.levelerMaxCutDb),
                number(j, "thresholdDb", t.thresholdDb),
                number(j, "ratio", t.ratio),
                number(j, "kneeDb", t.kneeDb),
                number(j, "attackS", t.attackS),
                number(j, "releaseS", t.releaseS),
                number(j, "voiceDb", t.voiceDb),
                number(j, "liftDb", t.liftDb),
                number(j, "ceilingDb", t.ceilingDb));
    }

    private static float number(JSONObject j, String key, float fallback) {
        // Non-numeric or missing values give the fallback.
        return (float) j.optDouble(key, fallback);
    }

    /**
     * An index outside the list leaves the selection unchanged; a subtitle index of -1 disables
     * the text track type, and a valid one enables it again before applying the override.
     */
    private void selectTrack(List<TrackSelectionOverride> tracks, int index, boolean subtitle) {
        TrackSelectionParameters.Builder builder = player.getTrackSelectionParameters().buildUpon();
        if (subtitle && index < 0) {
            builder.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true);
        } else if (index >= 0 && index < tracks.size()) {
            if (subtitle) builder.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false);
            builder.setOverrideForType(tracks.get(index));
        } else {
            return;
        }
        player.setTrackSelectionParameters(builder.build());
    }

    /** From API 28 a DynamicsProcessing limiter on the player's audio session caps the output at
     *  maxVolume while night mode is on; it is released otherwise. */
    private void applyDynamics() {
        // The old effect is released first, so at most one exists; dynamics stays null when any
        // condition below fails.
        releaseDynamics();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P || player == null || !night.isNightEnabled()
                || nightMaxVolume >= 1) {
            return;
        }
        // The amplitude cap becomes a dB threshold: 0.5 gives 20 * log10(0.5) ≈ -6.02 dB, and the
        // floor of 0.001 limits it to -60 dB.
        float thresholdDb = (float) (20 * Math.log10(Math.max(nightMaxVolume, 0.001)));
        try {
            // Only the limiter stage is used, set on both channels with 1 ms attack, 60 ms
            // release, ratio 10, the threshold above and no post gain.
            DynamicsProcessing.Config config = ApiHelper.createDynamicsConfigBuilder(
                    DynamicsProcessing.VARIANT_FAVOR_FREQUENCY_RESOLUTION, 2,
                    false, 0, false, 0, false, 0, true)
                    .setLimiterAllChannelsTo(new DynamicsProcessing.Limiter(
                            true, true, 0, 1f, 60f, 10f, thresholdDb, 0f))
                    .build();
            // Priority 0, attached to the player's own audio session.
            dynamics = ApiHelper.createDynamicsProcessing(0, player.getAudioSessionId(), config);
            dynamics.setEnabled(true);
        } catch (RuntimeException e) {
            // The effect is unavailable on this device; the in-chain processor still runs.
            dynamics = null;
        }
    }

    private void releaseDynamics() {
        if (dynamics == null) return;
        try {
            dynamics.release();
        } catch (RuntimeException ignored) {
        }
        dynamics = null;
    }

    // ------------------------------------------------------- source and events

    private void load(String url, Map<String, String> headers, long startMs) {
        // The source event goes out before preparing, and its direct flag says whether this load
        // is the direct URL.
        JSONObject event = event("source");
        try {
            event.put("direct", playingDirect);
            if (playingDirect) {
                event.put("container", request.directContainer)
                     .put("videoCodec", request.directVideoCodec)
                     .put("audioCodec", request.directAudioCodec);
            }
        } catch (JSONException ignored) {
        }
        emit(event);
        http.setDefaultRequestProperties(headers);
        // Replaces the current item and starts it at startMs.
        player.setMediaItem(MediaItem.fromUri(url), startMs);
        player.prepare();
    }

    private final Player.Listener listener = new Player.Listener() {
        @Override public void onPlaybackStateChanged(int playbackState) {
            reportState();
            // In hybrid mode the page decides what to do at the end.
            if (playbackState == Player.STATE_ENDED && !request.hybrid) close(true, null);
        }

        @Override public void onIsPlayingChanged(boolean isPlaying) {
            reportState();
            // Playing starts show the full-mode controls again with a fresh timeout, unless a
            // scrub is in progress.
            if (isPlaying && !scrubbing) showControls();
        }

        @Override public void onPlayerError(PlaybackException error) {
            if (playingDirect) {
                // Direct play failed: fall back once to the main URL where it stopped.
                playingDirect = false;
                JSONObject event = event("fallback");
                try {
                    event.put("error", String.valueOf(error.getMessage()));
                } catch (JSONException ignored) {
                }
                emit(event);
                // Resumes the main URL at the position where direct play stopped.
                load(request.url, request.headers, player.getCurrentPosition());
                return;
            }
            close(false, String.valueOf(error.getMessage()));
        }

        @Override public void onTracksChanged(Tracks tracks) {
            // Indices run across all groups of a type: two audio groups of 2 and 1 tracks give
            // indices 0, 1 and 2.
            audioTracks.clear();
            subtitleTracks.clear();
            JSONArray audio = new JSONArray();
            JSONArray subtitles = new JSONArray();
            try {
                for (Tracks.Group group : tracks.getGroups()) {
                    boolean isAudio = group.getType() == C.TRACK_TYPE_AUDIO;
                    if (!isAudio && group.getType() != C.TRACK_TYPE_TEXT) continue;
                    List<TrackSelectionOverride> list = isAudio ? audioTracks : subtitleTracks;
                    for (int i = 0; i < group.length; i++) {
                        Format format = group.getTrackFormat(i);
                        (isAudio ? audio : subtitles).put(new JSONObject()
                                .put("index", list.size())
                                .put("language", format.language)
                                .put("label", format.label)
                                .put("selected", group.isTrackSelected(i)));
                        list.add(new TrackSelectionOverride(group.getMediaTrackGroup(), i));
                    }
                }
            } catch (JSONException ignored) {
            }
            JSONObject event = event("tracks");
            try {
                event.put("audio", audio).put("subtitles", subtitles);
            } catch (JSONException ignored) {
            }
            emit(event);
        }
    };

    /**
     * The idle state maps to null and is not reported; an unchanged name is also skipped, so
     * pauses and plays are reported once each.
     */
    private void reportState() {
        int state = player.getPlaybackState();
        String name = state == Player.STATE_BUFFERING ? "buffering"
                : state == Player.STATE_ENDED ? "ended"
                : state == Player.STATE_READY ? (player.isPlaying() ? "playing" : "paused")
                : null;
        if (name == null || name.equals(lastState)) return;
        lastState = name;
        JSONObject event = event("state");
        try {
            event.put("state", name)
                 .put("position", player.getCurrentPosition() / 1000.0)
                 .put("duration", durationMs() / 1000.0);
        } catch (JSONException ignored) {
        }
        emit(event);
        if (hud != null) refreshHud();
    }

    private final Runnable progressTick = new Runnable() {
        @Override public void run() {
            // Stops rescheduling once the player closes or the rate drops to 0 or less.
            if (!showing || progressRate <= 0) return;
            JSONObject event = event("progress");
            try {
                event.put("position", player.getCurrentPosition() / 1000.0)
                     .put("duration", durationMs() / 1000.0)
                     .put("paused", !player.getPlayWhenReady())
                     .put("volume", volume)
                     .put("muted", muted)
                     .put("speed", player.getPlaybackParameters().speed);
                if (night.isNightEnabled()) {
                    NightAudioProcessor.Levels levels = night.poll();
                    event.put("night", new JSONObject()
                            .put("inRms", levels.inRms)
                            .put("inPeak", levels.inPeak)
                            .put("outRms", levels.outRms)
                            .put("outPeak", levels.outPeak)
                            .put("gainReductionDb", levels.gainReductionDb)
                            .put("levelerGainDb", levels.levelerGainDb)
                            .put("limiter", dynamics != null));
                }
            } catch (JSONException ignored) {
            }
            emit(event);
            // A rate of 2 gives 500 ms; a rate of 20 gives 50 ms, which is raised to the 100 ms
            // floor.
            main.postDelayed(this, Math.max(100, Math.round(1000 / progressRate)));
        }
    };

    private final Runnable hudTick = new Runnable() {
        @Override public void run() {
            // The tick ends itself once close clears hud.
            if (hud == null) return;
            refreshHud();
            main.postDelayed(this, HUD_REFRESH_MS);
        }
    };

    /**
     * Callers check that hud is not null first, because the hybrid stage has none.
     */
    private void refreshHud() {
        hud.setPlayback(player.getCurrentPosition(), durationMs(), !player.getPlayWhenReady(),
                volume, muted);
        hud.invalidate();
    }

    /** A new event of the given type, tagged with the request's ratingKey and sessionId. */
    private JSONObject event(String type) {
        JSONObject event = new JSONObject();
        try {
            event.put("type", type)
                 .put("ratingKey", request.ratingKey)
                 .put("sessionId", request.sessionId);
        } catch (JSONException ignored) {
        }
        return event;
    }

    private void emit(JSONObject event) {
        activity.postShellEvent(EVENT_PLAYER, event.toString());
    }

    private long durationMs() {
        long duration = player.getDuration();
        // An unknown duration counts as 0, so clampPosition then only clamps at 0.
        return duration == C.TIME_UNSET ? 0 : duration;
    }

    private long clampPosition(long ms) {
        long duration = durationMs();
        if (duration > 0 && ms > duration) ms = duration;
        return Math.max(0, ms);
    }

    private static long toMs(double seconds) {
        return Math.round(seconds * 1000);
    }

    private static float clamp01(float v) {
        return v < 0 ? 0 : (v > 1 ? 1 : v);
    }

    private static FrameLayout.LayoutParams fill() {
        return new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
    }
}
