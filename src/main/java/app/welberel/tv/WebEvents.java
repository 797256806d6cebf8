package app.welberel.tv;

import android.webkit.WebView;

/**
 * Delivers Android-to-page messages as a window CustomEvent whose detail is the JSON text parsed
 * with JSON.parse.
 */
final class WebEvents {
    private WebEvents() {}

    static void dispatch(WebView view, String eventName, String json) {
        // eventName is not checked here. jsString reads its length, so it must not be null.
        if (view == null || json == null) return;
        // Malformed JSON throws inside the page's try, and then no event is dispatched. The result
        // callback is null and ignored.
        view.evaluateJavascript("(function(){try{window.dispatchEvent(new CustomEvent("
                + jsString(eventName) + ",{detail:JSON.parse(" + jsString(json)
                + ")}));}catch(e){}})();", null);
    }

    // Quotes a value as a single-quoted JavaScript literal, escaping quotes, backslashes and
    // everything outside printable ASCII.
    static String jsString(String value) {
        StringBuilder out = new StringBuilder(value.length() + 16);
        out.append('\'');
        for (int i = 0; i < value.length(); i++) {
            char character = value.charAt(i);
            if (character == '\'' || character == '\\') out.append('\\').append(character);
            else if (character >= 0x20 && character < 0x7f) out.append(character);
            else out.append(String.format("\\u%04x", (int) character));
        }
        return out.append('\'').toString();
    }
}
