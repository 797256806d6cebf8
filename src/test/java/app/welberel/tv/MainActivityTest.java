/*
 * Robolectric tests of MainActivity's web shell, each starting from a fresh Page that builds the
 * activity and finds its WebView and the WelbeRelShell bridge object. The WebViewClient and
 * WebChromeClient are taken from the ShadowWebView and called directly. Keys go through Page.key,
 * which sends a down and an up event and then drains the main looper. Results are read from the
 * shadow (loaded URLs, goBack counts, toasts), from window flags, and from the events the page
 * would receive through Page.event and PageWebView.
 */
package app.welberel.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;

import java.time.Duration;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The address the shell must load at start, and must reload when back leaves an off-app page
     * that has no history.
     */
    private static final String APP_URL = "https://app.flix-fix.com/";

    @Test
    public void shellOpensOnTheAppWithTaggedAgentBridgeAndWakeFlags() {
        Page page = new Page();
        assertEquals(APP_URL, shadowOf(page.web).getLastLoadedUrl());
        // The default configuration must tag the agent with /1 and the 1280dp television one with
        // /2, so the suffix follows the device configuration.
        assertTrue(page.web.getSettings().getUserAgentString().endsWith(" WelbeRelTV/1"));
        assertTrue(page.web.getSettings().getJavaScriptEnabled());
        assertNotNull(page.shell);
        assertTrue(shadowOf(page.activity).getShowWhenLocked());
        assertTrue(shadowOf(page.activity).getTurnScreenOn());
    }

    @Test
    @Config(qualifiers = "w1280dp-h720dp-land-television")
    public void aNarrowerScreenScalesThePageFromTheReferenceWidth() {
        Page page = new Page();
        // The WebView keeps a layout width of 1920 and is scaled by 1280/1920 ≈ 0.667, so a page
        // laid out at the reference width fills the 1280-wide screen.
        assertEquals(1280f / 1920f, page.web.getScaleX(), 1e-6);
        assertEquals(1920, page.web.getLayoutParams().width);
        assertTrue(page.web.getSettings().getUserAgentString().endsWith(" WelbeRelTV/2"));
    }

    @Test
    public void offAppMainFramesAreBlockedAndShellLinksRunOnlyOnAllowedPages() {
        Page page = new Page();
        WebViewClient client = shadowOf(page.web).getWebViewClient();
        // Returning true cancels the load. An off-app main frame is stopped, while the same host
        // as a subresource (false) is let through.
        assertTrue(client.shouldOverrideUrlLoading(page.web, request("https://evil.example/", true)));
        assertFalse(client.shouldOverrideUrlLoading(page.web, request("https://evil.example/ad", false)));
        assertFalse(client.shouldOverrideUrlLoading(page.web, request(APP_URL + "library", true)));
        // A private 192.168.x address passes. A host name that merely starts with "10." does not,
        // so the check must go by real addresses, not a text prefix.
        assertFalse(client.shouldOverrideUrlLoading(page.web, request("http://192.168.1.20:32400/web", true)));
        assertTrue(client.shouldOverrideUrlLoading(page.web, request("http://10.example.com/", true)));

        String link = "welberel://open?provider=disney&url=disneyplus%3A%2F%2Fvideo%2F1";
        assertTrue(client.shouldOverrideUrlLoading(page.web, request(link, true)));
        assertEquals("unavailable", Page.event(ShellBridge.EVENT_SHELL, "open-result").optString("result"));

        // With the current page moved off-app, the same link is still swallowed, yet no event of
        // any kind reaches the page.
        page.activity.currentPageUrl = "https://evil.example/";
        assertTrue(client.shouldOverrideUrlLoading(page.web, request(link, true)));
        Page.idle();
        assertTrue(PageWebView.take().isEmpty());
    }

    @Test
    public void backLeavesOffAppHistoryThenAsksThePageThenExitsOnASecondPress() {
        Page page = new Page();
        ShadowWebView web = shadowOf(page.web);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        page.activity.currentPageUrl = "https://elsewhere.example/";
        web.setCanGoBack(true);
        // Off-app with history, back steps the WebView back once.
        page.key(KeyEvent.KEYCODE_BACK);
        assertEquals(1, web.getGoBackInvocations());
        web.setCanGoBack(false);
        page.web.loadUrl("https://elsewhere.example/");
        // Off-app with no history, back reloads APP_URL.
        page.key(KeyEvent.KEYCODE_BACK);
        assertEquals(APP_URL, web.getLastLoadedUrl());

        page.activity.currentPageUrl = APP_URL;
        // backAnswer is what the page reports when asked about back. "true" means it handled the
        // key, so no exit toast appears.
        PageWebView.backAnswer = "true";
        page.key(KeyEvent.KEYCODE_BACK);
        assertEquals(0, ShadowToast.shownToastCount());
        PageWebView.backAnswer = "false";
        page.key(KeyEvent.KEYCODE_BACK);
        // When the page declines, the first press only shows a toast and the second finishes the
        // activity.
        assertEquals(1, ShadowToast.shownToastCount());
        assertFalse(page.activity.isFinishing());
        page.key(KeyEvent.KEYCODE_BACK);
        assertTrue(page.activity.isFinishing());
    }

    @Test
    public void fullscreenVideoCoversThePageKeepsTheScreenOnAndBackLeavesIt() {
        Page page = new Page();
        View video = new View(page.activity);
        // An array, so the lambda callback can record that the custom view was dismissed.
        boolean[] hidden = {false};
        shadowOf(page.web).getWebChromeClient().onShowCustomView(video, () -> hidden[0] = true);
        assertNotNull(video.getParent());
        assertEquals(View.GONE, page.web.getVisibility());
        assertTrue(keepsScreenOn(page));

        // Back leaves fullscreen first: the video is detached, the callback fires, the page shows
        // again and keep-screen-on is cleared, all without a goBack.
        page.key(KeyEvent.KEYCODE_BACK);
        assertNull(video.getParent());
        assertTrue(hidden[0]);
        assertEquals(View.VISIBLE, page.web.getVisibility());
        assertFalse(keepsScreenOn(page));
        assertEquals(0, shadowOf(page.web).getGoBackInvocations());
    }

    @Test
    public void wakeIntentReachesTheRunningActivity() {
        Page page = new Page();
        // Cleared first, so the later assertion proves that newIntent set show-when-locked again.
        page.activity.setShowWhenLocked(false);
        page.controller.newIntent(new Intent(RemoteService.ACTION_WAKE));
        assertEquals(RemoteService.ACTION_WAKE, page.activity.getIntent().getAction());
        assertTrue(shadowOf(page.activity).getShowWhenLocked());
    }

    private static boolean keepsScreenOn(Page page) {
        return (page.activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    /**
     * Only the URL and the main-frame flag vary; every stub is a GET with a gesture, no redirect
     * and no headers.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
