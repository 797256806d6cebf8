/*
 * Each test gets a RemoteServer through the page's getPairingInfo or through
 * RemoteService.ensureServer. It pairs by a GET to /pair with the current token and a name, then
 * opens a WebSocket on /ws with the returned session and an Origin header. What the page receives
 * is read with Page.event under EVENT_REMOTE, and what a phone receives with Phone.next. A token
 * serves one pairing, so a second phone reads fresh pairing info first. tearDown aborts every
 * socket opened here and destroys a RemoteService, stopping the shared server between tests.
 */
package app.welberel.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The phone remote as the app joins it: RemoteService's server on the namespace's 10.77.0.2,
 *  a phone played by java.net.http over HTTP and WebSocket, and the page. */
@RunWith(RobolectricTestRunner.class)
public class RemoteTest {
    private static final String REMOTE = RemoteService.EVENT_REMOTE;
    /**
     * Pinning HTTP/1.1 keeps java.net.http from offering an HTTP/2 upgrade on these plain http
     * requests.
     */
    private final HttpClient http = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
    private final List<Phone> phones = new ArrayList<>();
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        for (Phone phone : phones) phone.socket.abort();
        // A new controller's destroy runs onDestroy, which, as the foreground-service test shows,
        // stops the server and clears peekServer.
        Robolectric.buildService(RemoteService.class).destroy();
    }

    @Test
    public void pairingInfoStartsTheLanServerAndTheForegroundService() throws Exception {
        JSONObject info = Page.json(new Page().shell.getPairingInfo());
        assertTrue(info.optBoolean("ok"));
        // The URL carries the fixed namespace address, a port beginning 873, and the token as its
        // t parameter.
        assertTrue(info.optString("url").startsWith("http://10.77.0.2:873"));
        assertTrue(info.optString("url").endsWith("/?t=" + info.optString("token")));
        assertEquals(0, info.optJSONArray("participants").length());
        assertEquals(RemoteService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        // /health answers without the X-WelbeRel-Remote header that /pair needs.
        assertEquals("{\"ok\":true}", get(base(info) + "/health", false).body());
    }

    @Test
    public void remoteStatusNeverStartsTheServerAndStopRemoteStopsTheService() {
        Page page = new Page();
        // Asking for status before any pairing info reports not running and leaves no server
        // behind.
        assertEquals("{\"running\":false,\"participants\":[]}", page.shell.getRemoteStatus());
        assertNull(RemoteService.peekServer());
        page.shell.getPairingInfo();
        assertTrue(Page.json(page.shell.getRemoteStatus()).optBoolean("ok"));
        page.shell.stopRemote();
        assertEquals(RemoteService.class.getName(),
                shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void serviceRunsInTheForegroundAndItsEndStopsTheServerAndTheReplay() throws Exception {
        ServiceController<RemoteService> controller = Robolectric.buildService(RemoteService.class).create();
        // A null intent still gets START_STICKY.
        assertEquals(Service.START_STICKY, controller.get().onStartCommand(null, 0, 1));
        assertEquals("Ready on your WiFi", shadowOf(controller.get()).getLastForegroundNotification()
                .extras.getString("android.text"));
        RemoteServer server = RemoteService.peekServer();
        assertTrue(server.isRunning());
        // The sink is attached after the pairing, so its first call replays state that already
        // names Sofa.
        pair(Page.json(server.pairingInfoJson()), "Sofa");
        List<String> replayed = new ArrayList<>();
        RemoteService.attachSink((name, json) -> replayed.add(json));
        Page.await(() -> !replayed.isEmpty());
        assertTrue(replayed.get(0).contains("\"name\":\"Sofa\""));

        // Destroying the service stops the server and clears peekServer. It also leaves nothing to
        // replay, so a new sink never hears of Sofa.
        controller.destroy();
        assertFalse(server.isRunning());
        assertNull(RemoteService.peekServer());
        Page.idle();
        replayed.clear();
        RemoteService.attachSink((name, json) -> replayed.add(json));
        Page.idle();
        assertFalse(replayed.toString().contains("Sofa"));
    }

    @Test
    public void phonePagesAreServedAndEachControlReachesThePage() throws Exception {
        Page page = new Page();
        JSONObject info = Page.json(page.shell.getPairingInfo());
        HttpResponse<String> index = get(info.optString("url"), false);
        assertEquals("text/html; charset=utf-8", index.headers().firstValue("content-type").get());
        assertTrue(index.body().contains("/remote.js"));
        assertEquals("text/css; charset=utf-8", get(base(info) + "/remote.css", false)
                .headers().firstValue("content-type").get());
        assertTrue(get(base(info) + "/remote.js", false).body().contains("/pair?t="));

        // The phone's first frame echoes its name, and the page is told the pairing succeeded.
        Phone phone = pair(info, "Sofa");
        assertEquals("Sofa", phone.next().optString("name"));
        assertTrue(Page.event(RemoteService.EVENT_PAIRING, null).optBoolean("ok"));
        awaitConnected();
        // The ping is sent, but no event for it is awaited. Page.event drops everything before its
        // match, so the assertions below must keep the order in which these were sent.
        String[] sent = {
            "{\"type\":\"key\",\"key\":\"select\"}",
            "{\"type\":\"ping\"}",
            "{\"type\":\"pointer\",\"dx\":3,\"dy\":-2}",
            "{\"type\":\"tap\",\"button\":\"long\"}",
            "{\"type\":\"mode\",\"mode\":\"swipe\"}",
            "{\"type\":\"verdict\",\"dir\":\"left\",\"titleId\":\"t-1\"}",
        };
        for (String envelope : sent) phone.send(envelope);
        assertEquals("select", Page.event(REMOTE, "key").optString("key"));
        assertEquals(-2, Page.event(REMOTE, "pointer").optDouble("dy"), 0);
        assertEquals("long", Page.event(REMOTE, "tap").optString("button"));
        assertEquals("swipe", Page.event(REMOTE, "mode").optString("mode"));
        JSONObject verdict = Page.event(REMOTE, "verdict");
        assertEquals("t-1", verdict.optString("titleId"));
        // The page sees the verdict tagged with the name given at pairing.
        assertEquals("Sofa", verdict.optString("participantName"));

        // A page built later still receives the participant list, with this phone in it.
        Page next = new Page();
        assertTrue(Page.event(REMOTE, "participants").toString().contains("Sofa"));
        next.controller.pause().stop();
    }

    @Test
    public void pageMessagesReachEveryPhone() throws Exception {
        Page page = new Page();
        JSONObject info = Page.json(page.shell.getPairingInfo());
        Phone first = pair(info, "A");
        Phone second = pair(Page.json(page.shell.getPairingInfo()), "B");
        // Each phone's first frame is its own pairing reply, read off before the broadcast.
        first.next();
        second.next();
        page.shell.broadcastToRemote("{\"type\":\"now\",\"title\":\"Movie\",\"titleId\":\"t-9\"}");
        assertEquals("Movie", first.next().optString("title"));
        assertEquals("t-9", second.next().optString("titleId"));
        // Text that is not JSON is not passed on, so the next frame the first phone gets is the
        // "after" message.
        page.shell.broadcastToRemote("not json");
        page.shell.broadcastToRemote("{\"type\":\"after\"}");
        assertEquals("after", first.next().optString("type"));
    }

    @Test
    public void wakeFromThePhoneBringsTheActivityForwardWithANotification() throws Exception {
        Page page = new Page();
        Phone phone = pair(Page.json(page.shell.getPairingInfo()), "Sofa");
        phone.send("{\"type\":\"wake\"}");
        // Waits until the page sees the wake event before checking the started activity and the
        // notification under id 4102.
        Page.event(REMOTE, "wake");
        Intent wake = shadowOf(app).getNextStartedActivity();
        assertEquals(RemoteService.ACTION_WAKE, wake.getAction());
        assertEquals(MainActivity.class.getName(), wake.getComponent().getClassName());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(nm).getNotification(4102).fullScreenIntent);
    }

    @Test
    public void phoneKeysDriveTheFullPlayerAndOtherwiseReachThePage() throws Exception {
        MediaServer media = new MediaServer(false);
        media.files.put("/movie.mp4", new byte[] {1});
        try {
            Page page = new Page();
            Phone phone = pair(Page.json(page.shell.getPairingInfo()), "Sofa");
            page.shell.playNative("{\"url\":\"" + media.url("/movie.mp4") + "\"}");
            Page.awaitPlaying();
            // While the full player shows, phone keys go to its HUD: right enters scrub, back
            // returns to controls, and a second back closes the player. Only then does a key reach
            // the page.
            phone.send("{\"type\":\"key\",\"key\":\"right\"}");
            ScrubHud hud = page.find(ScrubHud.class);
            Page.await(() -> hud.mode() == ScrubHud.MODE_SCRUB);
            phone.send("{\"type\":\"key\",\"key\":\"back\"}");
            Page.await(() -> hud.mode() == ScrubHud.MODE_CONTROLS);
            phone.send("{\"type\":\"key\",\"key\":\"back\"}");
            Page.await(() -> !page.activity.nativePlayerShowing());
            phone.send("{\"type\":\"key\",\"key\":\"right\"}");
            assertEquals("right", Page.event(REMOTE, "key").optString("key"));
        } finally {
            media.stop();
        }
    }

    @Test
    public void pairingNeedsTheHeaderAFreshTokenAndAFreeSeat() throws Exception {
        RemoteServer server = RemoteService.ensureServer(app);
        JSONObject info = Page.json(server.pairingInfoJson());
        String pair = base(info) + "/pair?t=" + info.optString("token");
        // Without the header, the same valid URL is refused with 403.
        assertEquals(403, get(pair, false).statusCode());
        assertEquals("bad_token", Page.json(get(base(info) + "/pair?t=ZZZZZZZZ", true).body()).optString("reason"));
        // The lower-cased URL still pairs, so the token is matched without regard to case. Sending
        // the original again gives bad_token, because that token has been used.
        assertTrue(Page.json(get(pair.toLowerCase(), true).body()).optBoolean("ok"));
        assertEquals("bad_token", Page.json(get(pair, true).body()).optString("reason"));
        // One session plus seven more fills eight seats, and a ninth pairing with a fresh token is
        // refused as full.
        for (int i = 1; i < 8; i++) pairSession(Page.json(server.pairingInfoJson()), "P" + i);
        HttpResponse<String> full = get(base(info) + "/pair?t="
                + Page.json(server.pairingInfoJson()).optString("token"), true);
        assertEquals(403, full.statusCode());
        assertEquals("full", Page.json(full.body()).optString("reason"));
    }

    @Test
    public void socketsNeedTheServersOwnOriginAndAPairedSession() throws Exception {
        JSONObject info = Page.json(RemoteService.ensureServer(app).pairingInfoJson());
        String session = pairSession(info, "Sofa");
        // The handshake is refused for a foreign Origin and for an unknown session; the correct
        // pair opens and receives a frame.
        assertRefused(info, session, "http://evil.example");
        assertRefused(info, "NOTASESSION", base(info));
        open(info, session, base(info)).next();
    }

    @Test
    public void envelopesAreTaggedAndInvalidOnesDropped() throws Exception {
        Page page = new Page();
        Phone phone = pair(Page.json(page.shell.getPairingInfo()), "Sofa");
        String[] dropped = {
            "not json", "{\"type\":\"verdict\",\"dir\":\"sideways\"}", "{\"type\":\"key\",\"key\":\"power\"}",
            "{\"type\":\"pointer\",\"dx\":1}", "{\"type\":\"mode\",\"mode\":\"tilt\"}", "{\"type\":\"exec\"}",
        };
        for (String envelope : dropped) phone.send(envelope);
        // dx 1e9 must arrive held to 4000, the participantId sent is replaced by the server's own
        // p1- id, and a ts is added.
        phone.send("{\"type\":\"pointer\",\"dx\":1e9,\"dy\":-5,\"participantId\":\"spoof\"}");
        phone.send("{\"type\":\"tap\",\"button\":\"middle\"}");
        // The verdict value 250 is held to 100, and the angle brackets are stripped from titleId.
        phone.send("{\"type\":\"verdict\",\"dir\":\"up\",\"value\":250,\"titleId\":\"ab<c>d\"}");
        awaitConnected();
        // The first remote event after connection must be the pointer, which proves none of the
        // six invalid envelopes produced one.
        JSONObject pointer = Page.event(REMOTE, null);
        assertEquals("pointer", pointer.optString("type"));
        assertEquals(4000, pointer.optDouble("dx"), 0);
        assertTrue(pointer.optString("participantId").startsWith("p1-"));
        assertTrue(pointer.has("ts"));
        // The unknown button "middle" becomes "left".
        assertEquals("left", Page.event(REMOTE, null).optString("button"));
        JSONObject verdict = Page.event(REMOTE, null);
        assertEquals(100, verdict.optDouble("value"), 0);
        assertEquals("abcd", verdict.optString("titleId"));
    }

    /** Waits for the participants event that shows the phone's socket open. */
    private static void awaitConnected() {
        // Each call takes the next participants event, waiting up to 10 s.
        while (!Page.event(REMOTE, "participants").toString().contains("\"connected\":true")) {
            // the list from the pairing itself comes first
        }
    }

    private void assertRefused(JSONObject info, String session, String origin) throws Exception {
        try {
            // A refused handshake surfaces as an ExecutionException from the future's get.
            open(info, session, origin);
            fail("socket opened");
        } catch (java.util.concurrent.ExecutionException expected) {
            // the handshake was refused
        }
    }

    private static String base(JSONObject info) {
        return "http://" + info.optString("ip") + ":" + info.optInt("port");
    }

    private HttpResponse<String> get(String url, boolean remoteHeader) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url));
        // /pair answers 403 unless this header is present.
        if (remoteHeader) request.header("X-WelbeRel-Remote", "1");
        return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    private String pairSession(JSONObject info, String name) throws Exception {
        JSONObject reply = Page.json(get(base(info) + "/pair?t=" + info.optString("token")
                + "&name=" + name, true).body());
        // The reply text is the failure message, so a refusal reason shows in the test output.
        assertTrue(reply.toString(), reply.optBoolean("ok"));
        return reply.optString("session");
    }

    /** Pairs as the phone page does and opens its socket. */
    private Phone pair(JSONObject info, String name) throws Exception {
        return open(info, pairSession(info, name), base(info));
    }

    private Phone open(JSONObject info, String session, String origin) throws Exception {
        Phone phone = new Phone();
        // The 10 s wait keeps a hung handshake from stalling the test; the phone is kept so
        // tearDown can abort its socket.
        phone.socket = http.newWebSocketBuilder().header("Origin", origin)
                .buildAsync(URI.create("ws://" + info.optString("ip") + ":" + info.optInt("port")
                        + "/ws?s=" + session), phone)
                .get(10, TimeUnit.SECONDS);
        phones.add(phone);
        return phone;
    }

    /** A phone's socket: keeps the text frames it receives. */
    private static final class Phone implements WebSocket.Listener {
        final BlockingQueue<String> received = new LinkedBlockingQueue<>();
        final StringBuilder partial = new StringBuilder();
        WebSocket socket;

        @Override
        public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
            // A message may come in several pieces, which are joined and queued only when last is
            // true.
            partial.append(data);
            if (last) {
                received.add(partial.toString());
                partial.setLength(0);
            }
            // The socket delivers no further messages until more are requested; returning null
            // lets the data be released at once.
            webSocket.request(1);
            return null;
        }

        void send(String text) {
            // join waits until the frame has been sent.
            socket.sendText(text, true).join();
        }

        JSONObject next() throws InterruptedException {
            // A missing frame fails after 10 s instead of blocking.
            String text = received.poll(10, TimeUnit.SECONDS);
            assertNotNull("no frame", text);
            return Page.json(text);
        }
    }
}
