package app.welberel.tv;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Launches MainActivity and plays the page's part through the WelbeRelShell object. */
final class Page {
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final WebView web;
    final ShellBridge shell;

    Page() {
        PageWebView.take();
        PageWebView.backAnswer = "false";
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        web = find(WebView.class);
        shell = (ShellBridge) shadowOf(web).getJavascriptInterface("WelbeRelShell");
    }

    <T extends View> T find(Class<T> type) {
        return ShellHost.find(activity.getWindow().getDecorView(), type);
    }

    void key(int code) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, without moving its clock, until ok holds (10 s at most). */
    static void await(BooleanSupplier ok) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            idle();
            if (ok.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for the next event of that name whose JSON has that type (any type if null),
     *  dropping the events before it. */
    static JSONObject event(String name, String type) {
        JSONObject[] found = new JSONObject[1];
        await(() -> {
            synchronized (PageWebView.events) {
                while (!PageWebView.events.isEmpty()) {
                    String[] e = PageWebView.events.remove(0);
                    JSONObject json = json(e[1]);
                    if (e[0].equals(name) && (type == null || type.equals(json.optString("type")))) {
                        found[0] = json;
                        return true;
                    }
                }
                return false;
            }
        });
        return found[0];
    }

    /** Waits for the native player's "playing" state; buffering comes first. */
    static void awaitPlaying() {
        while (!"playing".equals(event(NativePlayer.EVENT_PLAYER, "state").optString("state"))) {
            // an earlier state
        }
    }

    static JSONObject json(String text) {
        try {
            return new JSONObject(text);
        } catch (Exception e) {
            throw new AssertionError(text, e);
        }
    }
}
