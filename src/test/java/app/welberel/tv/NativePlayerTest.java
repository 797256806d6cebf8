/*
 * Tests of the native player, started through the bridge's playNative against a MediaServer that
 * serves two small files without range support. play starts a source and waits for the "playing"
 * state. control sends one nativeControl command and drains the looper so the command has taken
 * effect. progress throws away queued events and returns the progress event emitted after a rate
 * command. Player output is read only from events named EVENT_PLAYER, and tearDown stops the
 * player before the server it reads from.
 */
package app.welberel.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

@RunWith(RobolectricTestRunner.class)
public class NativePlayerTest {
    private static final String PLAYER = NativePlayer.EVENT_PLAYER;
    private MediaServer server;
    private Page page;

    @Before
    public void setUp() throws Exception {
        // A drawn frame would move the clock, and with it the playing position, by a frame's delay.
        ShadowChoreographer.setFrameDelay(Duration.ZERO);
        // false, so every request gets the whole file with a 200.
        server = new MediaServer(false);
        server.files.put("/movie.mp4", new byte[] {1, 2, 3});
        server.files.put("/other.mp4", new byte[] {4, 5, 6});
        page = new Page();
    }

    @After
    public void tearDown() {
        page.activity.stopNativePlayer();
        server.stop();
    }

    @Test
    public void fullPlayerCoversThePageWithTheHudAndScrubsWithTheDpad() {
        play(",\"title\":\"Movie\",\"headers\":{\"X-Token\":\"t1\"},\"preview\":"
                + "{\"partId\":7,\"hasFrames\":true,\"baseUrl\":\"" + server.url("/") + "\"}");
        // paths and headers are appended together, so the index of the first movie request also
        // finds its headers; the header name arrives lower-cased.
        assertEquals("t1", server.headers.get(server.paths.indexOf("/movie.mp4")).get("x-token"));
        ScrubHud hud = page.find(ScrubHud.class);
        assertEquals(ScrubHud.MODE_CONTROLS, hud.mode());
        // Index 0 puts the WebView under the player view, so the full player covers the page.
        assertEquals(0, ((ViewGroup) page.web.getParent()).indexOfChild(page.web));

        // Two right presses enter scrub mode and move the target 20 s each here (0 → 40 000 ms),
        // which OK commits as a position of 40.0 s.
        page.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        page.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(ScrubHud.MODE_SCRUB, hud.mode());
        assertEquals(40_000, hud.scrubTarget());
        page.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(40.0, progress().optDouble("position"), 0);
        // The ratingKey comes back as it was given in play's payload.
        assertEquals("42", progress().optString("ratingKey"));
        // The preview index request is not made in step with the looper, hence the wait. Its path
        // uses partId 7 from the preview object.
        Page.await(() -> server.paths.contains("/library/parts/7/indexes/sd"));
    }

    @Test
    public void hybridPlayerPlaysUnderATransparentPageAndTakesOnlyVolumeKeys() {
        play(",\"mode\":\"hybrid\"");
        // In hybrid mode the WebView sits above the player with a transparent background, and no
        // HUD is made.
        assertTrue(((ViewGroup) page.web.getParent()).indexOfChild(page.web) > 0);
        assertEquals(Color.TRANSPARENT, shadowOf(page.web).getBackgroundColor());
        assertNull(page.find(ScrubHud.class));

        // D-pad right is not taken (the position stays 0), but one volume-down press leaves the
        // volume at 0.95, and mute sets muted.
        page.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        page.key(KeyEvent.KEYCODE_VOLUME_DOWN);
        page.key(KeyEvent.KEYCODE_VOLUME_MUTE);
        JSONObject progress = progress();
        assertEquals(0, progress.optDouble("position"), 0);
        assertEquals(0.95, progress.optDouble("volume"), 1e-6);
        assertTrue(progress.optBoolean("muted"));

        page.shell.stopNative();
        Page.event(PLAYER, "closed");
        // After stopNative and the closed event, the page background is white again.
        assertEquals(Color.WHITE, shadowOf(page.web).getBackgroundColor());
    }

    @Test
    public void nativeControlDrivesThePlayer() {
        play("");
        // Traced: pause stops the clock, seekTo 30 sets 30 and seekBy -10 gives 20. Volume and
        // speed leave the position alone, and frameStep 1 adds 0.033 s, so the position reads
        // 20.033.
        control("{\"cmd\":\"pause\"}");
        control("{\"cmd\":\"seekTo\",\"value\":30}");
        control("{\"cmd\":\"seekBy\",\"value\":-10}");
        control("{\"cmd\":\"setVolume\",\"value\":0.5}");
        control("{\"cmd\":\"setSpeed\",\"value\":2}");
        control("{\"cmd\":\"frameStep\",\"value\":1}");
        JSONObject progress = progress();
        assertEquals(20.033, progress.optDouble("position"), 1e-9);
        assertTrue(progress.optBoolean("paused"));
        assertEquals(0.5, progress.optDouble("volume"), 1e-6);
        assertEquals(2, progress.optDouble("speed"), 0);

        // toggle resumes play, so the source swapped in next starts at 5 s unpaused. It is
        // reported as not direct and is fetched with its own header.
        control("{\"cmd\":\"toggle\"}");
        control("{\"cmd\":\"replaceSource\",\"value\":{\"url\":\"" + server.url("/other.mp4")
                + "\",\"startSeconds\":5,\"headers\":{\"X-Token\":\"t2\"}}}");
        assertFalse(Page.event(PLAYER, "source").optBoolean("direct"));
        Page.await(() -> server.paths.contains("/other.mp4"));
        assertEquals("t2", server.headers.get(server.paths.indexOf("/other.mp4")).get("x-token"));
        progress = progress();
        assertEquals(5, progress.optDouble("position"), 0);
        assertFalse(progress.optBoolean("paused"));

        control("{\"cmd\":\"stop\"}");
        // The closed event carries the last position, 5 s here.
        assertEquals(5, Page.event(PLAYER, "closed").optDouble("position"), 0);
        assertFalse(page.activity.nativePlayerShowing());
    }

    @Test
    public void playerClosesOnStopNativeNewPageBackAndActivityStop() {
        // stopNative replies ok and closes without ended or error. Each later play is closed in
        // turn by a new page starting, by back (which does not step the WebView back), and by the
        // activity pausing and stopping.
        play("");
        assertEquals("{\"ok\":true}", page.shell.stopNative());
        JSONObject closed = Page.event(PLAYER, "closed");
        assertFalse(closed.optBoolean("ended"));
        assertTrue(closed.isNull("error"));
        assertNull(page.find(ScrubHud.class));

        play("");
        shadowOf(page.web).getWebViewClient().onPageStarted(page.web, "https://app.flix-fix.com/next", null);
        Page.event(PLAYER, "closed");
        play("");
        page.key(KeyEvent.KEYCODE_BACK);
        Page.event(PLAYER, "closed");
        assertEquals(0, shadowOf(page.web).getGoBackInvocations());
        play("");
        page.controller.pause().stop();
        Page.event(PLAYER, "closed");
        assertFalse(page.activity.nativePlayerShowing());
    }

    @Test
    public void nightModeRunsTheProcessorAndALimiterBelowFullVolume() {
        play("");
        // Night mode with maxVolume 0.5 runs the limiter, maxVolume 1 turns it off, and a plain
        // false removes the night object from progress.
        control("{\"cmd\":\"setNight\",\"value\":{\"enabled\":true,\"maxVolume\":0.5}}");
        JSONObject night = progress().optJSONObject("night");
        assertTrue(night.optBoolean("limiter"));
        assertEquals(-120, night.optDouble("outPeak"), 1);
        control("{\"cmd\":\"setNight\",\"value\":{\"enabled\":true,\"maxVolume\":1}}");
        assertFalse(progress().optJSONObject("night").optBoolean("limiter"));
        control("{\"cmd\":\"setNight\",\"value\":false}");
        assertNull(progress().optJSONObject("night"));
    }

    @Test
    public void scrubCommitsOnOkOrAfterAPauseAndBackCancels() {
        // rangeMin 500 is held to 120 minutes and 100 frames to 40: steps of 180 s.
        play(",\"filmstrip\":{\"mode\":\"full\",\"rangeMin\":500,\"frames\":100}");
        // Play-pause comes first. Back then cancels the scrub without closing the player, and the
        // position stays 0.
        page.key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        page.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        page.key(KeyEvent.KEYCODE_BACK);
        assertTrue(page.activity.nativePlayerShowing());
        assertEquals(0, progress().optDouble("position"), 0);

        page.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        // With no OK, two seconds of idle time commit the single 180 s step by themselves.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(180, progress().optDouble("position"), 0);

        // Two fast-forward presses move the target from 180 to 200, OK commits it, and the HUD
        // returns to controls.
        page.key(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
        page.key(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
        page.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(200, progress().optDouble("position"), 0);
        assertEquals(ScrubHud.MODE_CONTROLS, page.find(ScrubHud.class).mode());
    }

    @Test
    public void directPlayFallsBackOnceToTheMainUrl() {
        // Both URLs 404. The direct mkv source is tried and a fallback event reports the error.
        // The main URL is then tried once as a non-direct source, and the player closes with its
        // error, so exactly two requests reach the server.
        page.shell.playNative("{\"url\":\"" + server.url("/missing.mp4") + "\",\"direct\":{\"url\":\""
                + server.url("/gone.mkv") + "\",\"container\":\"mkv\"}}");
        assertEquals("mkv", Page.event(PLAYER, "source").optString("container"));
        assertTrue(Page.event(PLAYER, "fallback").optString("error").contains("404"));
        assertFalse(Page.event(PLAYER, "source").optBoolean("direct"));
        assertTrue(Page.event(PLAYER, "closed").optString("error").contains("404"));
        assertEquals(2, server.paths.size());
    }

    @Test
    public void muteTogglesWithoutAValueAndSetsWithOne() {
        play("");
        // No value toggles, and null also toggles it back. true sets rather than toggles, so
        // sending it twice stays muted, and setMuted with the non-boolean 0.4 leaves it unmuted.
        control("{\"cmd\":\"mute\"}");
        assertTrue(progress().optBoolean("muted"));
        control("{\"cmd\":\"mute\",\"value\":null}");
        assertFalse(progress().optBoolean("muted"));
        control("{\"cmd\":\"mute\",\"value\":true}");
        control("{\"cmd\":\"mute\",\"value\":true}");
        assertTrue(progress().optBoolean("muted"));
        control("{\"cmd\":\"setMuted\",\"value\":0.4}");
        assertFalse(progress().optBoolean("muted"));
    }

    @Test
    public void nightTuningTakesTheKeysItNamesAndKeepsTheRest() throws Exception {
        NightAudioProcessor.Tuning base = new NightAudioProcessor().getTuning();
        // Only the named keys change: ratio and levelerOn are taken, ceilingDb 3 comes out as 0,
        // and threshold and release keep their base values.
        NightAudioProcessor.Tuning tuned = NativePlayer.tuning(
                new JSONObject("{\"ratio\":4,\"levelerOn\":true,\"ceilingDb\":3}"), base);
        assertEquals(4, tuned.ratio, 0);
        assertTrue(tuned.levelerOn);
        assertEquals(0, tuned.ceilingDb, 0);
        assertEquals(base.thresholdDb, tuned.thresholdDb, 0);
        assertEquals(base.releaseS, tuned.releaseS, 0);
    }

    private void play(String extra) {
        // extra must be empty or begin with a comma, because it is spliced inside the JSON object
        // after ratingKey.
        assertEquals("{\"ok\":true}", page.shell.playNative("{\"url\":\"" + server.url("/movie.mp4")
                + "\",\"ratingKey\":\"42\"" + extra + "}"));
        Page.awaitPlaying();
    }

    private void control(String command) {
        assertEquals("{\"ok\":true}", page.shell.nativeControl(command));
        Page.idle();
    }

    /** A fresh progress event. */
    private JSONObject progress() {
        Page.idle();
        // Drops the events already queued, so the returned progress event reflects every command
        // sent before it.
        PageWebView.take();
        control("{\"cmd\":\"progressRate\",\"value\":1}");
        return Page.event(PLAYER, "progress");
    }
}
