package app.welberel.tv;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.net.Uri;
import android.os.Build;
import android.webkit.JavascriptInterface;

import androidx.media3.common.C;
import androidx.media3.exoplayer.audio.AudioCapabilities;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Native capability bridge exposed to the web shell. It reports device
 * capabilities (getShellInfo, audioSupport), opens external apps (open),
 * manages the LAN remote (getPairingInfo / getRemoteStatus / stopRemote /
 * broadcastToRemote), and drives the native player (playNative / stopNative /
 * nativeControl).
 *
 * Every @JavascriptInterface method except getShellInfo is gated to the
 * first-party origin or a LAN/localhost page via the WebView's current URL -
 * see allowed().
 */
public final class ShellBridge {

    /** Event name used when posting the result of open() into the page. */
    static final String EVENT_SHELL = "welberel-shell";

    /** Shell version reported by getShellInfo(). */
    static final int SHELL_VERSION = 9;

    private final WeakReference<MainActivity> activityRef;
    private final Context appCtx;

    ShellBridge(MainActivity activity) {
        // The WebView holds this bridge, so the activity is kept only weakly. Every method reports
        // "unavailable" once it has been cleared.
        this.activityRef = new WeakReference<MainActivity>(activity);
        this.appCtx = activity.getApplicationContext();
    }

    /** True while the WebView is committed to an allowed origin. */
    private boolean allowed() {
        MainActivity a = activityRef.get();
        // JavaScript interface calls arrive on a WebView background thread. That is why every
        // activity action in this class is posted with runOnUiThread, and why the URL is read
        // fresh on each call.
        return a != null && isAllowedOrigin(a.currentPageUrl);
    }

    static boolean isAllowedOrigin(String url) {
        if (url == null) return false;
        Uri uri;
        try {
            uri = Uri.parse(url);
        } catch (Exception ignore) {
            return false;
        }
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.US);
        String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.US);
        // The apex host and any subdomain are allowed. The leading dot in the suffix means only a
        // real label boundary matches, not a longer name that merely ends with the same letters.
        if ("https".equals(scheme)) {
            return host.equals("app.flix-fix.com")
                    || host.equals("flix-fix.com")
                    || host.endsWith(".flix-fix.com");
        }
        if ("http".equals(scheme)) {
            // Loopback and private LAN ranges only.
            if (host.equals("localhost")) return true;
            // This IPv4 check must run before the prefix tests below. Without it a host name such
            // as "10.example.org" would pass the "10." prefix test.
            if (!isIpv4Literal(host)) return false;
            return host.equals("127.0.0.1")
                    || host.startsWith("192.168.")
                    || host.startsWith("10.")
                    || host.startsWith("172.16.")
                    || host.startsWith("172.17.")
                    || host.startsWith("172.18.")
                    || host.startsWith("172.19.")
                    || host.matches("172\\.2[0-9]\\..*")
                    || host.startsWith("172.30.")
                    || host.startsWith("172.31.");
        }
        return false;
    }

    /** True when host is a dotted-quad IPv4 address. */
    static boolean isIpv4Literal(String host) {
        // The -1 limit keeps trailing empty parts, so "1.2.3.4." yields five parts and is
        // rejected. With the default split it would yield four parts and pass.
        String[] parts = host.split("\\.", -1);
        if (parts.length != 4) return false;
        for (String p : parts) {
            // Capping each part at three digits keeps parseInt within int range before the 255
            // check. Leading zeros such as "010" are still accepted.
            if (p.length() == 0 || p.length() > 3) return false;
            for (int i = 0; i < p.length(); i++) {
                char ch = p.charAt(i);
                if (ch < '0' || ch > '9') return false;
            }
            if (Integer.parseInt(p) > 255) return false;
        }
        return true;
    }

    /**
     * Describes the shell's capabilities. Not origin-gated.
     */
    @JavascriptInterface
    public String getShellInfo() {
        JSONObject info = new JSONObject();
        try {
            info.put("shell", "android");
            info.put("shellVersion", SHELL_VERSION);
            JSONArray features = new JSONArray()
                    .put("deeplink")
                    .put("remote")
                    .put("wake")
                    .put("nativeplayer")
                    .put("nativecontrol")
                    .put("hybridplayer")
                    .put("directplay");
            // "dynamics" is advertised only from API level 28 upward.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) features.put("dynamics");
            features.put("audiosupport");
            if (liteMode) features.put("lite");
            // nightdsp: replaceSource / setNightTuning control messages implemented
            features.put("nightdsp");
            info.put("features", features);
        } catch (Exception ignored) {
        }
        return info.toString();
    }

    /**
     * Reports the device's audio capability as
     *
     *   { ok, decoders:[mime, ...], passthrough:[mime, ...], maxChannels }
     *
     * decoders    = audio MIME types with a MediaCodec decoder
     * passthrough = encodings the audio sink accepts as bitstream
     * maxChannels = the sink's max channel count
     *
     * ok is false when the decoder list could not be read.
     */
    @JavascriptInterface
    public String audioSupport() {
        if (!allowed()) return result(false, "denied");
        JSONObject info = new JSONObject();
        JSONArray decoders = new JSONArray();
        JSONArray passthrough = new JSONArray();
        boolean ok = false;
        try {
            HashSet<String> seen = new HashSet<String>();
            MediaCodecList list = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
            for (MediaCodecInfo ci : list.getCodecInfos()) {
                if (ci.isEncoder()) continue;
                String[] types = ci.getSupportedTypes();
                if (types == null) continue;
                for (String type : types) {
                    if (type == null) continue;
                    String t = type.toLowerCase(Locale.US);
                    // Several decoders often share one MIME type; lowercasing plus the set keeps
                    // each type listed once.
                    if (t.startsWith("audio/") && seen.add(t)) decoders.put(t);
                }
            }
            // ok becomes true only after the whole enumeration completes. A throw partway through
            // leaves a partial decoder list with ok false.
            ok = true;
        } catch (Throwable ignored) {
        }
        // maxChannels stays 0 and passthrough may be partly filled when the sink query throws.
        int maxChannels = 0;
        try {
            AudioCapabilities caps = AudioCapabilities.getCapabilities(appCtx);
            maxChannels = caps.getMaxChannelCount();
            if (caps.supportsEncoding(C.ENCODING_AC3)) passthrough.put("audio/ac3");
            if (caps.supportsEncoding(C.ENCODING_E_AC3)) passthrough.put("audio/eac3");
            if (caps.supportsEncoding(C.ENCODING_E_AC3_JOC)) passthrough.put("audio/eac3-joc");
            if (caps.supportsEncoding(C.ENCODING_DTS)) passthrough.put("audio/vnd.dts");
            if (caps.supportsEncoding(C.ENCODING_DTS_HD)) passthrough.put("audio/vnd.dts.hd");
            if (caps.supportsEncoding(C.ENCODING_DOLBY_TRUEHD)) passthrough.put("audio/true-hd");
        } catch (Throwable ignored) {
            // MediaCodecList results remain valid when the audio sink query is unavailable.
        }
        try {
            info.put("ok", ok);
            info.put("decoders", decoders);
            info.put("passthrough", passthrough);
            info.put("maxChannels", maxChannels);
        } catch (Exception ignored) {
        }
        return info.toString();
    }

    /**
     * Resolves and opens the external app for a provider; the launch itself
     * happens on the UI thread.
     *
     * @return the resolved result, or "denied" / "bad_request".
     */
    @JavascriptInterface
    public String open(String payloadJson) {
        if (!allowed()) return "denied";
        String provider;
        String nativeUrl;
        String webUrl;
        try {
            // A null payload is treated as an empty object, so it resolves with provider ""
            // instead of failing with bad_request.
            JSONObject j = new JSONObject(payloadJson == null ? "{}" : payloadJson);
            provider = j.optString("provider", "");
            nativeUrl = j.optString("url", null);
            webUrl = j.optString("webUrl", null);
        } catch (Exception e) {
            return "bad_request";
        }
        return openInternal(provider, nativeUrl, webUrl);
    }

    /** open() without the origin gate. */
    String openInternal(final String provider, final String nativeUrl, final String webUrl) {
        final MainActivity a = activityRef.get();
        if (a == null) return "unavailable";
        final String prov = provider == null ? "" : provider;

        final DeepLinks.Plan plan = DeepLinks.resolve(appCtx, prov, nativeUrl, webUrl);
        // Without an intent the result is posted and returned right away. Each call to this method
        // posts exactly one open-result event.
        if (plan.intent == null) {
            a.postShellEvent(EVENT_SHELL, openResult(prov, plan.result));
            return plan.result;
        }

        a.runOnUiThread(new Runnable() {
            @Override public void run() {
                String result = plan.result;
                try {
                    a.startActivity(plan.intent);
                } catch (Exception e) {
                    // App vanished between resolve and launch.
                    result = DeepLinks.startWebFallback(a, webUrl) ? "web" : "unavailable";
                }
                a.postShellEvent(EVENT_SHELL, openResult(prov, result));
            }
        });
        // This returns the planned result before the launch runs. If startActivity throws, the
        // posted open-result event carries "web" or "unavailable" instead, so the event is the
        // final answer.
        return plan.result;
    }

    private static String openResult(String provider, String result) {
        JSONObject r = new JSONObject();
        try {
            r.put("type", "open-result");
            r.put("provider", provider);
            r.put("result", result);
        } catch (Exception ignored) {
        }
        return r.toString();
    }

    // --- cross-device remote -----------------------------------------------

    /**
     * Starts the LAN remote if needed and returns the pairing snapshot. When the
     * server is not running the JSON carries ok:false/reason:"no_lan".
     */
    @JavascriptInterface
    public String getPairingInfo() {
        if (!allowed()) return "{\"ok\":false,\"reason\":\"denied\"}";
        // The server is ensured first and the foreground service is started even when no server
        // could be obtained.
        RemoteServer server = RemoteService.ensureServer(appCtx);
        // Keep the foreground service running alongside the server.
        RemoteService.startService(appCtx);
        if (server == null || !server.isRunning()) {
            return "{\"ok\":false,\"reason\":\"no_lan\"}";
        }
        return server.pairingInfoJson();
    }

    /**
     * Peeks at the running LAN remote without ever starting it.
     */
    @JavascriptInterface
    public String getRemoteStatus() {
        // A denied call returns no participants key, while a stopped server returns an empty list.
        if (!allowed()) return "{\"running\":false}";
        RemoteServer server = RemoteService.peekServer();
        if (server == null || !server.isRunning()) return "{\"running\":false,\"participants\":[]}";
        return server.pairingInfoJson();
    }

    @JavascriptInterface
    public void stopRemote() {
        if (!allowed()) return;
        RemoteService.stopService(appCtx);
    }

    /** Forwards a page message to the running remote server, if any. */
    @JavascriptInterface
    public void broadcastToRemote(String json) {
        if (!allowed()) return;
        RemoteServer server = RemoteService.peekServer();
        if (server != null) server.broadcast(json);
    }

    // --- native playback + hybrid night mode --------------------------------

    @JavascriptInterface
    public String playNative(String cfgJson) {
        if (!allowed()) return result(false, "denied");
        final NativePlayer.Request req = new NativePlayer.Request();
        try {
            JSONObject c = new JSONObject(cfgJson == null ? "{}" : cfgJson);
            req.url = emptyToNull(c.optString("url", null));
            req.title = emptyToNull(c.optString("title", null));
            req.startSeconds = c.optDouble("startSeconds", 0);
            // A NaN or negative start falls back to the beginning.
            if (Double.isNaN(req.startSeconds) || req.startSeconds < 0) req.startSeconds = 0;
            req.ratingKey = emptyToNull(c.optString("ratingKey", null));
            req.sessionId = emptyToNull(c.optString("sessionId", null));
            // Only the exact string "hybrid" selects hybrid mode; anything else plays natively.
            req.hybrid = "hybrid".equals(c.optString("mode", "native"));
            readHeaders(c.optJSONObject("headers"), req.headers);
            // Optional direct-play URL, validated exactly like the main URL;
            // container/codecs are passed through as labels.
            JSONObject dp = c.optJSONObject("direct");
            if (dp != null) {
                String dUrl = emptyToNull(dp.optString("url", null));
                // An invalid direct URL is dropped silently along with its labels and headers.
                // Playback still proceeds on the main URL.
                if (isPlayableUrl(dUrl)) {
                    req.directUrl = dUrl;
                    req.directContainer = emptyToNull(dp.optString("container", null));
                    req.directVideoCodec = emptyToNull(dp.optString("videoCodec", null));
                    req.directAudioCodec = emptyToNull(dp.optString("audioCodec", null));
                    readHeaders(dp.optJSONObject("headers"), req.directHeaders);
                }
            }
            JSONObject pv = c.optJSONObject("preview");
            // Preview is read only when partId is present and non-null.
            if (pv != null && !pv.isNull("partId")) {
                req.partId = pv.optInt("partId", -1);
                req.hasFrames = pv.optBoolean("hasFrames", false);
                req.previewBaseUrl = emptyToNull(pv.optString("baseUrl", null));
                // Frame URL base must clear the same validation as the stream URL;
                // if not, degrade the filmstrip rather than reject the whole playback.
                if (!isPlayableUrl(req.previewBaseUrl)) {
                    req.hasFrames = false;
                    req.partId = -1;
                    req.previewBaseUrl = null;
                }
            }
            JSONObject fs = c.optJSONObject("filmstrip");
            if (fs != null) {
                String mode = fs.optString("mode", "off");
                // "full" maps to 2 and "back" to 1. Any other or missing mode maps to 0.
                req.filmstripMode = "full".equals(mode) ? 2 : ("back".equals(mode) ? 1 : 0);
                int rangeSec = fs.optInt("rangeSec", 0);
                // An explicit positive rangeSec wins. Otherwise rangeMin (default 8) is clamped to
                // 1–120 minutes and converted to seconds. Examples: rangeMin 8 gives 480, rangeMin
                // 500 gives 7200, and rangeSec 3 is raised to 6 below.
                if (rangeSec <= 0) rangeSec = clamp(fs.optInt("rangeMin", 8), 1, 120) * 60;
                req.rangeSec = clamp(rangeSec, 6, 7200);
                // Frames default to 18 and are held to 6–40.
                req.frames = clamp(fs.optInt("frames", 18), 6, 40);
            }
        } catch (Exception e) {
            return result(false, "bad-request");
        }
        // The main URL is checked after parsing, so malformed JSON reports bad-request rather than
        // bad-url.
        if (!isPlayableUrl(req.url)) return result(false, "bad-url");
        final MainActivity a = activityRef.get();
        if (a == null) return result(false, "unavailable");
        a.runOnUiThread(new Runnable() { @Override public void run() { a.startNativePlayer(req); } });
        return result(true, null);
    }

    @JavascriptInterface
    public String stopNative() {
        if (!allowed()) return result(false, "denied");
        final MainActivity a = activityRef.get();
        if (a == null) return result(false, "unavailable");
        a.runOnUiThread(new Runnable() { @Override public void run() { a.stopNativePlayer(); } });
        return result(true, null);
    }

    /**
     * Parses and validates a player command before delivering it to the native
     * player on the UI thread. "night" and "maxVolume" are reported as
     * unsupported; unknown commands as bad-cmd.
     */
    @JavascriptInterface
    public String nativeControl(String cmdJson) {
        if (!allowed()) return result(false, "denied");
        final NativePlayer.Command cmd = new NativePlayer.Command();
        try {
            JSONObject c = new JSONObject(cmdJson == null ? "{}" : cmdJson);
            cmd.cmd = c.optString("cmd", "");
            // value is tri-state: absent, explicit null, or present. A null value counts as 0 with
            // flag false.
            cmd.nullValue = c.has("value") && c.isNull("value");
            cmd.hasValue = c.has("value") && !cmd.nullValue;
            Object rawValue = cmd.hasValue ? c.opt("value") : null;
            // A boolean true maps to 1. A number counts as true from 0.5 up, so 0.7 sets flag and
            // 0.4 does not.
            if (rawValue instanceof Boolean) {
                cmd.flag = (Boolean) rawValue;
                cmd.value = cmd.flag ? 1 : 0;
            } else {
                cmd.value = cmd.nullValue ? 0 : c.optDouble("value", 0);
                if (Double.isNaN(cmd.value)) cmd.value = 0;
                cmd.flag = cmd.value >= 0.5;
            }
            if ("setNight".equals(cmd.cmd)) {
                JSONObject value = c.optJSONObject("value");
                // setNight and replaceSource accept their fields either nested in a value object
                // or at the top level of the command.
                if (value == null) value = c;
                // enabled overrides the flag derived from value. If it is missing, that flag is
                // kept.
                cmd.flag = value.optBoolean("enabled", cmd.flag);
                cmd.maxVolume = value.optDouble("maxVolume", 1.0);
                if (Double.isNaN(cmd.maxVolume)) cmd.maxVolume = 1.0;
            } else if ("setNightTuning".equals(cmd.cmd)) {
                // The raw night tuning object rides in `value`.
                cmd.tuning = c.optJSONObject("value");
                // setNightTuning needs an object value; a number, boolean or null is a bad
                // request.
                if (cmd.tuning == null) return result(false, "bad-request");
            } else if ("replaceSource".equals(cmd.cmd)) {
                JSONObject value = c.optJSONObject("value");
                if (value == null) value = c;
                cmd.url = emptyToNull(value.optString("url", null));
                cmd.startSeconds = value.optDouble("startSeconds", 0);
                if (Double.isNaN(cmd.startSeconds) || cmd.startSeconds < 0) cmd.startSeconds = 0;
                readHeaders(value.optJSONObject("headers"), cmd.headers);
                if (!isPlayableUrl(cmd.url)) return result(false, "bad-url");
            }
        } catch (Exception e) {
            return result(false, "bad-request");
        }
        String name = cmd.cmd;
        // These names are rejected before the allowlist check.
        if ("night".equals(name) || "maxVolume".equals(name)) return result(false, "unsupported");
        // This is the full allowlist. A command handled by the player but not listed here is
        // answered with bad-cmd.
        if (!"toggle".equals(name) && !"play".equals(name) && !"pause".equals(name) &&
                !"seekBy".equals(name) && !"seekTo".equals(name) &&
                !"volume".equals(name) && !"setVolume".equals(name) &&
                !"mute".equals(name) && !"setMuted".equals(name) &&
                !"progressRate".equals(name) && !"setNight".equals(name) &&
                !"setNightTuning".equals(name) && !"setSpeed".equals(name) &&
                !"replaceSource".equals(name) &&
                !"selectAudioTrack".equals(name) && !"selectSubtitle".equals(name) &&
                !"frameStep".equals(name) && !"stop".equals(name)) {
            return result(false, "bad-cmd");
        }
        final MainActivity a = activityRef.get();
        if (a == null) return result(false, "unavailable");
        // Commands are only delivered while the native player is showing.
        if (!a.nativePlayerShowing()) return result(false, "not-playing");
        a.runOnUiThread(new Runnable() { @Override public void run() { a.nativeControl(cmd); } });
        return result(true, null);
    }

    /** String-valued headers from a JSONObject into the request map. */
    private static void readHeaders(JSONObject h, Map<String, String> into) {
        if (h == null) return;
        Iterator<String> keys = h.keys();
        while (keys.hasNext()) {
            String k = keys.next();
            String v = h.optString(k, null);
            // Empty keys and null values are skipped. A later duplicate key overwrites an earlier
            // one in the map.
            if (k != null && k.length() > 0 && v != null) into.put(k, v);
        }
    }

    private static boolean isPlayableUrl(String url) {
        if (url == null || url.length() == 0) return false;
        Uri uri;
        try { uri = Uri.parse(url); } catch (Exception ignore) { return false; }
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.US);
        if (!"http".equals(scheme) && !"https".equals(scheme)) return false;
        return uri.getHost() != null && uri.getHost().length() > 0;
    }

    private static String emptyToNull(String s) {
        return (s == null || s.length() == 0) ? null : s;
    }

    /**
     * Every result has the shape {ok} or {ok, reason}; reason is omitted when null.
     */
    private static String result(boolean ok, String reason) {
        JSONObject r = new JSONObject();
        try { r.put("ok", ok); if (reason != null) r.put("reason", reason); }
        catch (Exception ignored) {}
        return r.toString();
    }

    private static int clamp(int v, int min, int max) {
        // This expects min ≤ max; all callers in this class pass constant bounds that satisfy it.
        return v < min ? min : (v > max ? max : v);
    }

    /** Lite mode; when set, getShellInfo() advertises the "lite" feature. */
    static volatile boolean liteMode = false;
}
