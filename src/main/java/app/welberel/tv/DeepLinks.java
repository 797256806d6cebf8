package app.welberel.tv;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Resolves a JS deep-link request {provider, appURL, webURL} into a safe Intent plus a
 * machine-readable result code:
 *
 *   result = app         -> an app activity opened the deep link
 *            web         -> the browser was opened on the http(s) web URL (no app)
 *            app_home    -> the app is installed but no activity accepted the link,
 *                           so the app itself was launched
 *            unavailable -> nothing on this box can open it
 *            bad_request -> the request had no usable URL
 *
 * All candidate URLs are re-validated here against a scheme allowlist.
 */
final class DeepLinks {

    static final String R_APP = "app";
    static final String R_WEB = "web";
    static final String R_APP_HOME = "app_home";
    static final String R_UNAVAILABLE = "unavailable";
    static final String R_BAD_REQUEST = "bad_request";

    /** Known package names per provider, tried in order. */
    private static final Map<String, String[]> PACKAGES = new HashMap<>();
    static {
        PACKAGES.put("plex", new String[] {"com.plexapp.android"});
        PACKAGES.put("netflix", new String[] {"com.netflix.ninja", "com.netflix.mediaclient"});
        PACKAGES.put("prime", new String[] {"com.amazon.avod.thirdpartyclient", "com.amazon.avod"});
        PACKAGES.put("disney", new String[] {"com.disney.disneyplus"});
        PACKAGES.put("youtube", new String[] {"com.google.android.youtube.tv", "com.google.android.youtube"});
    }

    // Scheme allowlist for incoming URLs.
    private static final String[] ALLOWED_SCHEMES =
        {"http", "https", "plex", "nflx", "aiv", "primevideo", "disneyplus", "vnd.youtube"};

    /** The intent to start plus the result code to report. */
    static final class Plan {
        final Intent intent;
        final String result;
        final String pkg;

        Plan(Intent intent, String result, String pkg) {
            this.intent = intent;
            this.result = result;
            this.pkg = pkg;
        }
    }

    private DeepLinks() {}

    static Plan resolve(Context context, String provider, String appUrl, String webUrl) {
        final String p = provider == null ? "" : provider.trim().toLowerCase(Locale.US);
        final Uri app = safeUri(appUrl);
        final Uri web = safeUri(webUrl);
        if (app == null && web == null) {
            return new Plan(null, R_BAD_REQUEST, null);
        }
        final PackageManager pm = context.getPackageManager();

        // 1) known route: app URL first, then the http(s) web URL, inside the installed package.
        final String[] packages = PACKAGES.get(p);
        if (packages != null) {
            for (String pkg : packages) {
                if (!isInstalled(pm, pkg)) continue;
                if (app != null) {
                    Intent direct = view(app).setPackage(pkg);
                    if (direct.resolveActivity(pm) != null) return new Plan(direct, R_APP, pkg);
                }
                if (web != null && isHttp(web)) {
                    Intent asWeb = view(web).setPackage(pkg);
                    if (asWeb.resolveActivity(pm) != null) return new Plan(asWeb, R_APP, pkg);
                }
                Intent home = pm.getLaunchIntentForPackage(pkg);
                if (home != null) {
                    home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    return new Plan(home, R_APP_HOME, pkg);
                }
            }
        }

        // 2) unknown route or package absent: the OS resolves a custom scheme itself;
        //    plain http(s) app URLs fall through to the browser step.
        if (app != null && !isHttp(app)) {
            Intent byScheme = view(app);
            if (byScheme.resolveActivity(pm) != null) return new Plan(byScheme, R_APP, null);
        }

        // 3) browser fallback.
        if (web != null && isHttp(web)) {
            Intent inBrowser = view(web);
            if (inBrowser.resolveActivity(pm) != null) return new Plan(inBrowser, R_WEB, null);
        }

        return new Plan(null, R_UNAVAILABLE, null);
    }

    /** Best-effort browser fallback. */
    static boolean startWebFallback(Context context, String rawUrl) {
        Uri web = safeUri(rawUrl);
        if (web == null || !isHttp(web)) return false;
        try {
            context.startActivity(view(web));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static Intent view(Uri uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    private static boolean isHttp(Uri uri) {
        String scheme = uri.getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    private static boolean isInstalled(PackageManager pm, String pkg) {
        try {
            pm.getPackageInfo(pkg, 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static Uri safeUri(String raw) {
        if (raw == null) return null;
        final String s = raw.trim();
        if (s.length() == 0 || s.length() > 2048) return null;
        final Uri uri;
        try {
            uri = Uri.parse(s);
        } catch (Exception e) {
            return null;
        }
        final String scheme = uri.getScheme();
        if (scheme == null) return null;
        final String lower = scheme.toLowerCase(Locale.US);
        for (String allowed : ALLOWED_SCHEMES) {
            if (allowed.equals(lower)) return uri;
        }
        return null;
    }
}
