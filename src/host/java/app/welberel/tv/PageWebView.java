package app.welberel.tv;

import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * The page's side of the WebView under Robolectric: keeps every event that the shell dispatches
 * to the page (WebEvents.dispatch), in order, and answers the shell's Back query as the page
 * would, with {@link #backAnswer}.
 */
@Implements(WebView.class)
public class PageWebView extends ShadowWebView {

    private static final String DISPATCH = "(function(){try{window.dispatchEvent(new CustomEvent(";

    /** Events as {name, json}, oldest first. */
    static final List<String[]> events = new ArrayList<>();

    /** What the page's window.__welberelTvBack query returns: "false" when the page has none. */
    static String backAnswer = "false";

    @Implementation
    @Override
    protected void evaluateJavascript(String script, final ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        if (script.startsWith(DISPATCH)) {
            int[] at = {DISPATCH.length()};
            String name = literal(script, at);
            at[0] = script.indexOf("JSON.parse(", at[0]) + "JSON.parse(".length();
            synchronized (events) {
                events.add(new String[] {name, literal(script, at)});
            }
        } else if (callback != null) {
            final String answer = backAnswer;
            new Handler(Looper.getMainLooper()).post(() -> callback.onReceiveValue(answer));
        }
    }

    /** Reads the single-quoted JavaScript literal that WebEvents.jsString wrote at at[0]. */
    private static String literal(String script, int[] at) {
        StringBuilder out = new StringBuilder();
        int i = at[0] + 1;
        for (char c = script.charAt(i); c != '\''; c = script.charAt(i)) {
            if (c == '\\' && script.charAt(i + 1) == 'u') {
                out.append((char) Integer.parseInt(script.substring(i + 2, i + 6), 16));
                i += 6;
            } else if (c == '\\') {
                out.append(script.charAt(i + 1));
                i += 2;
            } else {
                out.append(c);
                i++;
            }
        }
        at[0] = i + 1;
        return out.toString();
    }

    /** Removes and returns the events recorded so far. */
    static List<String[]> take() {
        synchronized (events) {
            List<String[]> taken = new ArrayList<>(events);
            events.clear();
            return taken;
        }
    }
}
