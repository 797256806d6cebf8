/*
 * Runs an embedded HTTP and WebSocket server bound to one private LAN IPv4 address so phones can
 * pair with the device and send control input. start picks an address with findLanAddress, binds
 * the first free port in a small window and mints a pairing token. Nano.serve checks each
 * request's peer address and Host header, then routes it to pairing, health, a static asset or a
 * WebSocket upgrade. handlePair trades the current token for a random session key in the shared
 * sessions map; the upgrade looks that key up to attach a Participant to a Sock. Each Sock
 * rate-limits text frames and passes them to handle, which rebuilds a whitelisted envelope for
 * Callbacks.
 */
package app.welberel.tv;

import android.content.Context;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoWSD;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

// Embedded LAN remote-control hub.
//
// Design priorities, in order:
//   1. Restrict exposure. The server listens on a single, specific LAN IPv4 — never 0.0.0.0.
//      Every request is checked to originate from a private / link-local / loopback socket;
//      anything else is refused before we look at headers.
//   2. Pairing. Each successful pair mints a 32-character session ID. Tokens are short-lived
//      and one-time. The WebSocket upgrade itself re-validates the session, so HTML and JS
//      cannot smuggle control frames without first pairing on the dashboard.
//   3. CSRF / origin defence. The HTTP layer requires a custom X-WelbeRel-Remote header on
//      pairing requests so a malicious page on the same LAN can't fire fetch(); WebSocket
//      upgrades reject any Origin that isn't this device's own LAN URL.
//   4. Bounded resources. Frames are size- and rate-limited per connection, the server caps
//      concurrent participants, and stale sessions are pruned automatically.
//
// The server never executes anything it receives — it forwards a structured envelope
// through the callbacks.
final class RemoteServer {
    /**
     * Ten candidate ports, 8730 through 8739 inclusive, are tried in ascending order by start.
     */
    private static final int PORT_FIRST = 8730;
    private static final int PORT_LAST = 8739;
    /**
     * 300,000 ms. Checked lazily by currentPairToken and handlePair; nothing rotates the token on
     * a timer.
     */
    private static final long PAIR_TOKEN_TTL_MS = 5 * 60 * 1000L;   // tokens fresh in 5 min
    /**
     * 43,200,000 ms, measured from Participant.lastSeen. Sessions are only pruned when a new
     * participant is created.
     */
    private static final long SESSION_TTL_MS = 12 * 60 * 60 * 1000L; // sessions live 12 h
    /**
     * Counts entries in sessions, including disconnected participants that are not yet pruned.
     */
    private static final int MAX_PARTICIPANTS = 8;
    /**
     * Longer text frames are silently ignored in onMessage; outgoing broadcasts use a separate 16
     * KiB cap.
     */
    private static final int MAX_FRAME_CHARS = 4096;
    /**
     * Counted per socket in fixed one-second windows; extra frames are dropped, not answered.
     */
    private static final int MAX_MSGS_PER_SEC = 240;
    /**
     * Passed to NanoHTTPD as the socket read timeout in milliseconds.
     */
    private static final int SOCKET_READ_TIMEOUT_MS = 15 * 1000;

    // Char pool that omits 0, 1, I and O, which are easily confused when typed on a phone keyboard.
    private static final String TOKEN_ALPHABET = "23456789ABCDEFGHJKLMNPQRSTUVWXYZ";
    /**
     * Shared by pairing tokens, session keys and participant id suffixes.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Whitelist of servable asset names mapped to their Content-Type; any other path gets 404.
     * Files are read from the Android assets folder under remote/.
     */
    private static final Map<String, String> ASSETS = new HashMap<>();
    static {
        ASSETS.put("index.html", "text/html; charset=utf-8");
        ASSETS.put("remote.css", "text/css; charset=utf-8");
        ASSETS.put("remote.js",  "application/javascript; charset=utf-8");
    }

    private final Context ctx;
    private final Callbacks callbacks;
    /**
     * Keyed by the 32-character session string handed out at pairing, not by participant id; one
     * entry per successful pair.
     */
    private final Map<String, Participant> sessions = new ConcurrentHashMap<>();
    /**
     * Holds only sockets whose onOpen accepted a participant. Iterate while holding its lock, as
     * broadcast and stop do.
     */
    private final List<Sock> sockets = Collections.synchronizedList(new ArrayList<>());

    /**
     * Non-null exactly while the server is running; isRunning reads this.
     */
    private Nano nano;
    /**
     * Volatile so a token rotated under the lock is visible to readers that do not take it.
     */
    private volatile String pairToken;
    private volatile long pairTokenExpiresAt;
    /**
     * lanIp and port feed the Host and Origin checks, so they must match the address Nano is bound
     * to.
     */
    private String lanIp;
    private int port;
    /**
     * Incremented for each participant and never reset by stop, so numbering continues across
     * restarts.
     */
    private int participantSeq = 0;

    /**
     * Implemented by the owner of this server. Calls come from the server's request and WebSocket
     * handling threads, not from the thread that called start.
     */
    interface Callbacks {
        void onRemoteMessage(String jsonEnvelope);
        void onPairingChanged(String statusJson);
        void onWakeRequested(String participantId);
    }

    RemoteServer(Context ctx, Callbacks callbacks) {
        this.ctx = ctx;
        this.callbacks = callbacks;
    }

    /**
     * Idempotent while running. Returns false when no private IPv4 exists or when no port in the
     * window can be bound. For example, if 8730 is busy, portFree fails and 8731 is tried next.
     */
    synchronized boolean start() {
        if (nano != null) return true;
        InetAddress addr = findLanAddress();
        if (addr == null) return false;
        lanIp = addr.getHostAddress();
        // Walk the port window. The first free one wins.
        for (int p = PORT_FIRST; p <= PORT_LAST; p++) {
            // The probe and the real bind are separate steps, so the port can be taken in between;
            // the catch below then moves on to the next port.
            if (!portFree(addr, p)) continue;
            Nano n = new Nano(lanIp, p);
            try {
                // The second argument starts NanoHTTPD's listener as a daemon thread.
                n.start(SOCKET_READ_TIMEOUT_MS, true);
                nano = n;
                port = p;
                // A token exists only after a successful bind, so pairingInfoJson never reports
                // one for a dead server.
                mintPairToken();
                return true;
            } catch (IOException io) {
                try { n.stop(); } catch (Exception ignored) {}
            }
        }
        // Cleared so pairingInfoJson reports no_lan after a failed start.
        lanIp = null;
        return false;
    }

    /**
     * Stops the listener first so no new sockets arrive, then closes the known ones. Clearing
     * sessions means every phone must pair again after a restart.
     */
    synchronized void stop() {
        if (nano != null) {
            try { nano.stop(); } catch (Exception ignored) {}
            nano = null;
        }
        synchronized (sockets) {
            // Iterates a copy because closing a socket runs onClose, which removes it from the
            // same list.
            for (Sock s : new ArrayList<>(sockets)) {
                try { s.close(NanoWSD.WebSocketFrame.CloseCode.GoingAway, "server stopping", false); } catch (Exception ignored) {}
            }
            sockets.clear();
        }
        sessions.clear();
        pairToken = null;
        lanIp = null;
        port = 0;
    }

    synchronized boolean isRunning() { return nano != null; }

    /**
     * Calling this can rotate the token, because currentPairToken mints a new one when the old one
     * has expired. The url embeds the token as the t query parameter, which handlePair reads.
     * expiresInMs is clamped at 0.
     */
    synchronized String pairingInfoJson() {
        JSONObject o = new JSONObject();
        try {
            if (nano == null || lanIp == null) {
                o.put("ok", false).put("reason", "no_lan");
                return o.toString();
            }
            String tok = currentPairToken();
            o.put("ok", true)
             .put("ip", lanIp)
             .put("port", port)
             .put("token", tok)
             .put("url", "http://" + lanIp + ":" + port + "/?t=" + tok)
             .put("expiresInMs", Math.max(0L, pairTokenExpiresAt - System.currentTimeMillis()))
             .put("participants", participantsArray());
        } catch (Exception ignored) {}
        // A JSON failure part-way leaves a partially filled object, which is still returned.
        return o.toString();
    }

    // Push an envelope out to every connected phone. Oversized or non-JSON payloads are dropped.
    void broadcast(String envelopeJson) {
        // 16 * 1024 = 16,384 characters. Parsing only validates the text; the original string is
        // sent unchanged.
        if (envelopeJson == null || envelopeJson.length() > 16 * 1024) return;
        try { new JSONObject(envelopeJson); } catch (Exception e) { return; }
        synchronized (sockets) {
            // Iterates a copy so sendSafe can remove a failing socket without disturbing the
            // iteration.
            for (Sock s : new ArrayList<>(sockets)) s.sendSafe(envelopeJson);
        }
    }

    // ---- pairing helpers ----

    private synchronized String currentPairToken() {
        // Tokens rotate lazily: a stale token is replaced only when someone asks for it.
        if (pairToken == null || System.currentTimeMillis() > pairTokenExpiresAt) mintPairToken();
        return pairToken;
    }

    private synchronized void mintPairToken() {
        // 8 symbols from a 32-symbol pool gives 40 bits.
        pairToken = randomToken(8);
        pairTokenExpiresAt = System.currentTimeMillis() + PAIR_TOKEN_TTL_MS;
    }

    private static String randomToken(int len) {
        StringBuilder sb = new StringBuilder(len);
        for (int i = 0; i < len; i++) sb.append(TOKEN_ALPHABET.charAt(RANDOM.nextInt(TOKEN_ALPHABET.length())));
        return sb.toString();
    }

    private static String randomSession() {
        // 32 chars from a 32-symbol alphabet = 160 bits of entropy.
        StringBuilder sb = new StringBuilder(32);
        for (int i = 0; i < 32; i++) sb.append(TOKEN_ALPHABET.charAt(RANDOM.nextInt(TOKEN_ALPHABET.length())));
        return sb.toString();
    }

    /**
     * Length difference is folded into diff, so strings of different lengths never match. The loop
     * always runs to the shorter length instead of stopping at the first mismatch. For example,
     * "AB" vs "AC" gives diff = 'B' ^ 'C' = 1, so the result is false.
     */
    private static boolean constantTimeEquals(String a, String b) {
        if (a == null || b == null) return false;
        int diff = a.length() ^ b.length();
        for (int i = 0; i < a.length() && i < b.length(); i++) diff |= a.charAt(i) ^ b.charAt(i);
        return diff == 0;
    }

    /**
     * Prunes first so expired sessions free their slots, then returns null at the cap. The caller
     * inserts the result into sessions. Ids look like "p3-" plus four lowercase pool characters;
     * an empty sanitized name becomes "Phone 3".
     */
    private synchronized Participant newParticipant(String displayName) {
        pruneSessions();
        if (sessions.size() >= MAX_PARTICIPANTS) return null;
        participantSeq++;
        String id = "p" + participantSeq + "-" + randomToken(4).toLowerCase(Locale.US);
        String safe = sanitizeName(displayName);
        if (safe.length() == 0) safe = "Phone " + participantSeq;
        return new Participant(id, safe);
    }

    /**
     * Collects keys first and removes them afterwards. A session is dropped once lastSeen is more
     * than 12 hours old, whether or not it is marked connected.
     */
    private void pruneSessions() {
        long now = System.currentTimeMillis();
        List<String> drop = new ArrayList<>();
        for (Map.Entry<String, Participant> e : sessions.entrySet()) {
            if (now - e.getValue().lastSeen > SESSION_TTL_MS) drop.add(e.getKey());
        }
        for (String k : drop) sessions.remove(k);
    }

    /**
     * One entry per session. A JSON failure on an entry skips that entry only.
     */
    private JSONArray participantsArray() {
        JSONArray a = new JSONArray();
        for (Participant p : sessions.values()) {
            try {
                JSONObject o = new JSONObject();
                o.put("participantId", p.id).put("name", p.name).put("connected", p.connected);
                a.put(o);
            } catch (Exception ignored) {}
        }
        return a;
    }
    /**
     * Sends the roster to the host app through onRemoteMessage as type "participants"; phones are
     * not sent it here.
     */
    private void emitParticipants() {
        try {
            JSONObject o = new JSONObject();
            o.put("type", "participants").put("participants", participantsArray());
            callbacks.onRemoteMessage(o.toString());
        } catch (Exception ignored) {}
    }

    /**
     * Keeps printable ASCII except <, > and &, stops collecting at 24 characters, then trims. For
     * example, " <Bob> " becomes " Bob ", then "Bob"; "Zoë" becomes "Zo".
     */
    private static String sanitizeName(String raw) {
        if (raw == null) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < raw.length() && sb.length() < 24; i++) {
            char c = raw.charAt(i);
            // printable ASCII only, minus < > &
            if (c >= 0x20 && c < 0x7F && c != '<' && c != '>' && c != '&') sb.append(c);
        }
        return sb.toString().trim();
    }

    // Pick a LAN v4 address: prefer eth*, then wlan*, then any other interface. Only private
    // addresses are considered so we never accidentally publish on a VPN / cellular egress.
    private static InetAddress findLanAddress() {
        InetAddress best = null;
        try {
            int bestScore = -1;
            Enumeration<NetworkInterface> ifs = NetworkInterface.getNetworkInterfaces();
            while (ifs != null && ifs.hasMoreElements()) {
                NetworkInterface nif = ifs.nextElement();
                // Interfaces that are down, loopback or point-to-point are skipped entirely.
                if (!nif.isUp() || nif.isLoopback() || nif.isPointToPoint()) continue;
                String name = nif.getName() == null ? "" : nif.getName().toLowerCase(Locale.US);
                Enumeration<InetAddress> addrs = nif.getInetAddresses();
                while (addrs.hasMoreElements()) {
                    InetAddress a = addrs.nextElement();
                    if (!(a instanceof Inet4Address)) continue;
                    if (a.isLoopbackAddress()) continue;
                    if (!isPrivate(a)) continue;
                    int score = 1;
                    if (name.startsWith("eth")) score = 3;       // wired LAN
                    else if (name.startsWith("wlan")) score = 2; // Wi-Fi
                    if (score > bestScore) { bestScore = score; best = a; }
                }
            }
        } catch (Exception ignored) {}
        return best;
    }

    /**
     * Binds with a backlog of 4 and closes immediately, so true only means the address and port
     * were bindable at that moment.
     */
    private static boolean portFree(InetAddress addr, int p) {
        java.net.ServerSocket s = null;
        try {
            s = new java.net.ServerSocket();
            s.setReuseAddress(true);
            s.bind(new java.net.InetSocketAddress(addr, p), 4);
            return true;
        } catch (IOException e) { return false; }
        finally { if (s != null) try { s.close(); } catch (IOException ignored) {} }
    }

    /**
     * Java's site-local test covers 10/8, 172.16/12 and 192.168/16; link-local covers 169.254/16.
     */
    private static boolean isPrivate(InetAddress a) {
        return a.isSiteLocalAddress() || a.isLinkLocalAddress() || a.isLoopbackAddress();
    }
    private static boolean isPrivateLiteral(String host) {
        if (host == null || host.length() == 0) return false;
        if (host.startsWith("::ffff:")) host = host.substring(7);
        if ("::1".equals(host) || "0:0:0:0:0:0:0:1".equals(host)) return true;
        String[] p = host.split("\\.");
        if (p.length != 4) return false;
        int[] o = new int[4];
        for (int i = 0; i < 4; i++) {
            try { o[i] = Integer.parseInt(p[i]); } catch (NumberFormatException e) { return false; }
            if (o[i] < 0 || o[i] > 255) return false;
        }
        if (o[0] == 127) return true;                            // 127.0.0.0/8
        if (o[0] == 10) return true;                             // 10.0.0.0/8
        if (o[0] == 192 && o[1] == 168) return true;             // 192.168.0.0/16
        if (o[0] == 172 && o[1] >= 16 && o[1] <= 31) return true; // 172.16.0.0/12
        if (o[0] == 169 && o[1] == 254) return true;             // 169.254.0.0/16 link-local
        if (o[0] == 100 && o[1] >= 64 && o[1] <= 127) return true; // 100.64.0.0/10 CGNAT
        return false;
    }

    /**
     * Exact scheme, host and port that the WebSocket Origin header must equal, ignoring case.
     */
    private String origin() { return "http://" + lanIp + ":" + port; }

    /**
     * connected and lastSeen are volatile because socket threads write them while roster and prune
     * code read them.
     */
    private static final class Participant {
        final String id;
        final String name;
        volatile boolean connected;
        volatile long lastSeen;
        final long createdAt;
        Participant(String id, String name) {
            this.id = id; this.name = name;
            this.createdAt = System.currentTimeMillis();
            this.lastSeen = this.createdAt;
        }
    }

    /**
     * Returns only the first value of a repeated parameter. Any parsing failure yields null.
     */
    private static String param(NanoHTTPD.IHTTPSession s, String name) {
        try {
            Map<String, List<String>> p = s.getParameters();
            if (p == null) return null;
            List<String> v = p.get(name);
            return (v == null || v.isEmpty()) ? null : v.get(0);
        } catch (Exception ignored) { return null; }
    }

    /**
     * The client header must equal "1", else 403 before any token work. The token check,
     * participant creation, session insert and rotation all run under the instance lock, so two
     * concurrent requests cannot both consume one token. Callbacks fire after leaving the lock.
     */
    private NanoHTTPD.Response handlePair(NanoHTTPD.IHTTPSession s) {
        Map<String, String> headers = s.getHeaders();
        if (!"1".equals(headers.get("x-welberel-remote")))
            return text(NanoHTTPD.Response.Status.FORBIDDEN, "missing client header");

        String tok = param(s, "t");
        String display = param(s, "name");
        JSONObject out = new JSONObject();
        try {
            synchronized (this) {
                // Mirrors currentPairToken's expiry rule but does not mint; a fresh token appears
                // only when pairingInfoJson is next called.
                if (pairToken == null || System.currentTimeMillis() > pairTokenExpiresAt) {
                    out.put("ok", false).put("reason", "expired");
                    return json(NanoHTTPD.Response.Status.UNAUTHORIZED, out.toString());
                }
                // Upper-casing the supplied token lets a lowercase entry match; a missing token is
                // compared as empty and fails.
                if (!constantTimeEquals(pairToken, tok == null ? "" : tok.toUpperCase(Locale.US))) {
                    out.put("ok", false).put("reason", "bad_token");
                    return json(NanoHTTPD.Response.Status.UNAUTHORIZED, out.toString());
                }
                Participant p = newParticipant(display);
                if (p == null) {
                    out.put("ok", false).put("reason", "full");
                    return json(NanoHTTPD.Response.Status.FORBIDDEN, out.toString());
                }
                String sess = randomSession();
                sessions.put(sess, p);
                // Tokens are single-use; rotate immediately so a leaked one can't pair a second time.
                mintPairToken();
                out.put("ok", true)
                   .put("session", sess)
                   .put("participantId", p.id)
                   .put("name", p.name)
                   .put("wsPath", "/ws");
            }
            // pairingInfoJson reports the rotated token and the updated participant list.
            callbacks.onPairingChanged(pairingInfoJson());
            emitParticipants();
            return json(NanoHTTPD.Response.Status.OK, out.toString());
        } catch (Exception e) {
            return text(NanoHTTPD.Response.Status.INTERNAL_ERROR, "error");
        }
    }

    /**
     * Only whitelisted names are opened. The whole file is read into memory so the response has a
     * fixed length, and an unreadable asset also yields 404.
     */
    private NanoHTTPD.Response asset(String p) {
        String ct = ASSETS.get(p);
        if (ct == null) return text(NanoHTTPD.Response.Status.NOT_FOUND, "not found");
        InputStream is = null;
        try {
            is = ctx.getAssets().open("remote/" + p);
            byte[] body = readAll(is);
            NanoHTTPD.Response r = NanoHTTPD.newFixedLengthResponse(
                    NanoHTTPD.Response.Status.OK, ct, new ByteArrayInputStream(body), body.length);
            return noStore(r);
        } catch (IOException e) {
            return text(NanoHTTPD.Response.Status.NOT_FOUND, "not found");
        } finally {
            if (is != null) try { is.close(); } catch (IOException ignored) {}
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream(8192);
        byte[] buf = new byte[8192]; int n;
        while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
        return bos.toByteArray();
    }

    private static NanoHTTPD.Response text(NanoHTTPD.Response.Status status, String body) {
        return noStore(NanoHTTPD.newFixedLengthResponse(status, "text/plain; charset=utf-8", body));
    }
    private static NanoHTTPD.Response json(NanoHTTPD.Response.Status status, String body) {
        return noStore(NanoHTTPD.newFixedLengthResponse(status, "application/json", body));
    }
    /**
     * Every response built through text, json, asset or the health route gets these headers; the
     * WebSocket handshake from super.serve does not.
     */
    private static NanoHTTPD.Response noStore(NanoHTTPD.Response r) {
        r.addHeader("Cache-Control", "no-store");
        r.addHeader("X-Content-Type-Options", "nosniff");
        r.addHeader("X-Frame-Options", "DENY");
        r.addHeader("Referrer-Policy", "no-referrer");
        return r;
    }

    /**
     * Check order is peer address, then Host header, then routing. The Host check accepts
     * "ip:port" or the bare ip, so a request naming any other hostname is refused even if it
     * resolves to this address.
     */
    private final class Nano extends NanoWSD {
        Nano(String host, int port) { super(host, port); }
        @Override public Response serve(IHTTPSession s) {
            if (!isPrivateLiteral(s.getRemoteIpAddress()))
                return text(NanoHTTPD.Response.Status.FORBIDDEN, "forbidden");
            Map<String, String> headers = s.getHeaders();
            String host = headers.get("host");
            if (host == null || !(host.equalsIgnoreCase(lanIp + ":" + port) || host.equalsIgnoreCase(lanIp))) {
                return text(NanoHTTPD.Response.Status.FORBIDDEN, "bad host");
            }

            String uri = s.getUri();
            if (uri == null) uri = "/";
            int q = uri.indexOf('?');
            // The query string is cut for routing only; parameters are read separately through
            // param.
            if (q >= 0) uri = uri.substring(0, q);
            if ("/ws".equals(uri)) {
                // CSRF / origin defence: HTML and JS live at this same host, so a legitimate
                // WebSocket open carries Origin: http://<lanIp>:<port>. Anything else
                // (missing, foreign scheme, foreign port) is rejected before we even look
                // at the session query.
                String orig = headers.get("origin");
                if (orig == null || !orig.equalsIgnoreCase(origin())) {
                    return text(NanoHTTPD.Response.Status.FORBIDDEN, "bad origin");
                }
                // Pairing must have happened first; the WebSocket layer never auto-mints a
                // participant.
                String sessionId = param(s, "s");
                // Null is checked first because ConcurrentHashMap.get(null) throws
                // NullPointerException.
                Participant p = sessionId == null ? null : sessions.get(sessionId);
                if (p == null) return text(NanoHTTPD.Response.Status.UNAUTHORIZED, "unpaired");
                // NanoWSD performs the upgrade and calls openWebSocket. A /ws request without
                // upgrade headers is passed to serveHttp instead.
                return super.serve(s);
            }
            if ("/pair".equals(uri)) return handlePair(s);
            if ("/health".equals(uri))
                return noStore(NanoHTTPD.newFixedLengthResponse(NanoHTTPD.Response.Status.OK,
                        "application/json", "{\"ok\":true}"));
            if ("/".equals(uri) || "".equals(uri)) return asset("index.html");

            // strip leading slash so /remote.css matches remote/remote.css
            String p = uri.startsWith("/") ? uri.substring(1) : uri;
            if (ASSETS.containsKey(p)) return asset(p);
            return text(NanoHTTPD.Response.Status.NOT_FOUND, "not found");
        }

        /**
         * Reached only for /ws requests lacking WebSocket upgrade headers, since serve answers
         * every other path itself.
         */
        @Override protected Response serveHttp(IHTTPSession s) {
            return text(NanoHTTPD.Response.Status.NOT_FOUND, "not found");
        }
        /**
         * Looks the session up again; if it vanished since the check, for example through stop,
         * the null participant is closed in onOpen.
         */
        @Override protected WebSocket openWebSocket(IHTTPSession s) {
            String sessionId = param(s, "s");
            Participant p = sessionId == null ? null : sessions.get(sessionId);
            return new Sock(s, p);
        }
    }

    /**
     * windowStart begins at 0, so the first frame always opens a new counting window.
     */
    private final class Sock extends NanoWSD.WebSocket {
        private final Participant participant;
        private long windowStart;
        private int windowCount;

        Sock(NanoHTTPD.IHTTPSession s, Participant participant) {
            super(s);
            this.participant = participant;
        }

        /**
         * Rejects with PolicyViolation before registering, so an unpaired socket never receives
         * broadcasts. Accepted sockets get a "hello" with protocol 1, and the roster is
         * re-emitted.
         */
        @Override protected void onOpen() {
            if (participant == null) {
                try { close(NanoWSD.WebSocketFrame.CloseCode.PolicyViolation, "unpaired", false); } catch (IOException ignored) {}
                return;
            }
            participant.connected = true;
            participant.lastSeen = System.currentTimeMillis();
            sockets.add(this);
            try {
                JSONObject o = new JSONObject();
                o.put("type", "hello").put("participantId", participant.id)
                 .put("name", participant.name).put("protocol", 1);
                sendSafe(o.toString());
            } catch (Exception ignored) {}
            emitParticipants();
        }
        @Override protected void onClose(NanoWSD.WebSocketFrame.CloseCode code, String reason, boolean initiatedByRemote) {
            // Removal runs for every socket; only paired ones update the roster.
            sockets.remove(this);
            if (participant != null) {
                participant.connected = false;
                emitParticipants();
            }
        }
        /**
         * The window is fixed, not sliding. Up to 240 frames are accepted until a frame arrives
         * more than 1000 ms after windowStart, which resets the count. Oversized and dropped
         * frames do not refresh lastSeen.
         */
        @Override protected void onMessage(NanoWSD.WebSocketFrame msg) {
            if (participant == null) return;
            String txt = msg.getTextPayload();
            if (txt == null || txt.length() > MAX_FRAME_CHARS) return;

            long now = System.currentTimeMillis();
            if (now - windowStart > 1000) { windowStart = now; windowCount = 0; }
            if (++windowCount > MAX_MSGS_PER_SEC) return;   // drop overflow rather than disconnecting

            participant.lastSeen = now;
            handle(txt, participant);
        }
        /**
         * Pongs refresh lastSeen, so a pinged idle phone survives pruning.
         */
        @Override protected void onPong(NanoWSD.WebSocketFrame pong) {
            if (participant != null) participant.lastSeen = System.currentTimeMillis();
        }
        /**
         * Unlike onClose, this marks the participant disconnected without emitting a roster
         * update.
         */
        @Override protected void onException(IOException e) {
            sockets.remove(this);
            if (participant != null) participant.connected = false;
        }

        /**
         * A failed send drops the socket from broadcast targets but does not close it.
         */
        void sendSafe(String txt) {
            try { send(txt); }
            catch (Exception e) { sockets.remove(this); }
        }
    }

    /**
     * Builds a fresh object carrying only whitelisted fields for each known type. Unparsable JSON,
     * unknown types or invalid required fields end silently without any callback.
     */
    private void handle(String raw, Participant from) {
        JSONObject env;
        try { env = new JSONObject(raw); }
        catch (Exception e) { return; }
        String type = env.optString("type", "");
        JSONObject forward = new JSONObject();
        try {
            // Tag every forwarded envelope with the server-assigned participant identity so a
            // hostile client can't ever spoof another participant by editing their JSON.
            forward.put("participantId", from.id);
            forward.put("participantName", from.name);
            forward.put("ts", System.currentTimeMillis());

            if ("verdict".equals(type)) {
                String dir = env.optString("dir", "");
                // Only the four directions are accepted; anything else drops the whole message.
                if (!"up".equals(dir) && !"down".equals(dir)
                        && !"left".equals(dir) && !"right".equals(dir)) return;
                forward.put("type", "verdict").put("dir", dir);
                // Optional value: a number clamped to [-100, 100] or a sanitized string.
                Object v = env.opt("value");
                // Numbers are clamped, so 250 becomes 100.0 and -3.5 stays. Strings pass through
                // sanitizeName, so they are capped at 24 characters, and an empty result is
                // omitted.
                if (v instanceof Number) {
                    double d = ((Number) v).doubleValue();
                    if (!Double.isNaN(d) && !Double.isInfinite(d)) {
                        if (d < -100) d = -100; if (d > 100) d = 100;
                        forward.put("value", d);
                    }
                } else if (v instanceof String) {
                    String s = sanitizeName((String) v);
                    if (s.length() > 0) forward.put("value", s);
                }
                String titleId = sanitizeId(env.optString("titleId", ""));
                if (titleId.length() > 0) forward.put("titleId", titleId);
            } else if ("pointer".equals(type)) {
                // A missing or non-numeric dx or dy makes optDouble return NaN, which rejects the
                // message. A dx of 9000 is forwarded as 4000.
                double dx = clampDelta(env.optDouble("dx", Double.NaN));
                double dy = clampDelta(env.optDouble("dy", Double.NaN));
                if (Double.isNaN(dx) || Double.isNaN(dy)) return;
                forward.put("type", "pointer").put("dx", dx).put("dy", dy);
            } else if ("tap".equals(type)) {
                String button = env.optString("button", "left");
                // An unknown button is coerced to "left" rather than rejecting the message.
                if (!"left".equals(button) && !"right".equals(button) && !"long".equals(button)) button = "left";
                forward.put("type", "tap").put("button", button);
            } else if ("key".equals(type)) {
                // Seven accepted key names; any other value drops the message.
                String key = env.optString("key", "");
                if (!"up".equals(key) && !"down".equals(key) && !"left".equals(key)
                        && !"right".equals(key) && !"select".equals(key)
                        && !"back".equals(key) && !"play_pause".equals(key)) return;
                forward.put("type", "key").put("key", key);
            } else if ("mode".equals(type)) {
                String mode = env.optString("mode", "");
                if (!"swipe".equals(mode) && !"trackpad".equals(mode)) return;
                forward.put("type", "mode").put("mode", mode);
            } else if ("wake".equals(type)) {
                // Notify the wake callback, then forward the envelope as well.
                callbacks.onWakeRequested(from.id);
                forward.put("type", "wake");
            } else if ("ping".equals(type)) {
                // Pings only refresh lastSeen; nothing is forwarded.
                return;
            } else {
                return;
            }
        } catch (Exception e) { return; }
        // Only exit that forwards; every rejected branch returned earlier.
        callbacks.onRemoteMessage(forward.toString());
    }

    /**
     * NaN is the rejection signal for handle; finite values are clamped to the range -4000 to
     * 4000.
     */
    private static double clampDelta(double d) {
        if (Double.isNaN(d) || Double.isInfinite(d)) return Double.NaN;
        if (d < -4000) return -4000;
        if (d > 4000) return 4000;
        return d;
    }
    // Whitelist of chars allowed in a title id string, as defence-in-depth against markup
    // reaching anything downstream.
    private static String sanitizeId(String raw) {
        if (raw == null) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < raw.length() && sb.length() < 64; i++) {
            char c = raw.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == '-' || c == '_' || c == ':') sb.append(c);
        }
        return sb.toString();
    }
}
