package app.welberel.tv;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Fullscreen shell around the Flix Fix web app. The shell adds the JS bridge, deep-link
 * handling, the native player, fullscreen video, D-pad/Back handling and wake behavior.
 */
public class MainActivity extends Activity implements RemoteService.MessageSink {

    private static final String APP_URL = "https://app.flix-fix.com/";
    private static final String SCHEME = "welberel";
    private static final long EXIT_CONFIRM_WINDOW_MS = 2000;

    private WebView web;
    private FrameLayout root;
    private View customView;
    private WebChromeClient.CustomViewCallback customViewCallback;
    /** Scale applied to the WebView so the page lays out at the reference width. */
    private float viewScale = 1f;

    private ShellBridge bridge;
    private volatile NativePlayer nativePlayer;
    private final Handler main = new Handler(Looper.getMainLooper());

    /** Updated from page-start and history callbacks. */
    volatile String currentPageUrl = APP_URL;

    /** Pre-P devices and low-RAM devices run in lite mode. */
    private boolean liteDevice() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return true;
        try {
            final ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
            if (am != null && am.isLowRamDevice()) return true;
        } catch (Exception ignored) {
        }
        return false;
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        applyWakeFlags();

        root = new FrameLayout(this);
        web = new WebView(this);
        final boolean liteDevice = liteDevice();
        ShellBridge.liteMode = liteDevice;
        // Lay the page out at a reference CSS width (1280 in lite mode, 1920 otherwise)
        // and scale the view to fill the display when the width differs noticeably.
        final float refWidth = liteDevice ? 1280f : 1920f;
        final DisplayMetrics dm = getResources().getDisplayMetrics();
        final int visibleW = dm.widthPixels;
        final int visibleH = dm.heightPixels;
        final float widthDp = visibleW / dm.density;
        viewScale = 1f;
        if (widthDp > 0f && Math.abs(widthDp - refWidth) > 8f) {
            viewScale = widthDp / refWidth;
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    Math.round(visibleW / viewScale), Math.round(visibleH / viewScale));
            web.setPivotX(0f);
            web.setPivotY(0f);
            web.setScaleX(viewScale);
            web.setScaleY(viewScale);
            root.addView(web, lp);
        } else {
            root.addView(web, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        // A monitor has no user gesture story: media should play when the tab says play.
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        // The user agent tells the page it runs in the TV shell, whether the view is
        // scaled down, and whether lite mode is active.
        s.setUserAgentString(s.getUserAgentString()
                + (viewScale < 1f ? " WelbeRelTV/2" : " WelbeRelTV/1")
                + (liteDevice ? " WelbeRelTVLite/1" : ""));

        // D-pad first: on a TV the page must be remote navigable.
        web.setFocusable(true);
        web.setFocusableInTouchMode(true);

        web.setWebViewClient(new ShellWebViewClient());
        web.setWebChromeClient(new FullscreenChromeClient());
        bridge = new ShellBridge(this);
        web.addJavascriptInterface(bridge, "WelbeRelShell");

        WebView.setWebContentsDebuggingEnabled(
                (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

        setContentView(root);
        web.requestFocus();

        if (savedInstanceState != null) {
            web.restoreState(savedInstanceState);
        } else {
            web.loadUrl(APP_URL);
        }
    }

    /** Let the activity show over the lock screen and turn the screen on. */
    @SuppressWarnings("deprecation")
    private void applyWakeFlags() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                ApiHelper.setShowWhenLocked(this, true);
                ApiHelper.setTurnScreenOn(this, true);
            } else {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            }
        } catch (Exception ignored) {
            // The flags are best-effort.
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (intent != null && "app.welberel.tv.action.WAKE".equals(intent.getAction())) {
            applyWakeFlags();
            if (web != null) web.requestFocus();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Relay events are delivered only while the activity is started.
        RemoteService.attachSink(this);
    }

    @Override
    protected void onStop() {
        // Close the native player when the activity leaves the screen.
        if (nativePlayerShowing()) {
            nativePlayer.close(false, null);
        }
        RemoteService.detachSink(this);
        super.onStop();
    }

    /** RemoteService.MessageSink: the relay's events, delivered only while the
        activity is started. */
    @Override
    public void onShellEvent(String type, String json) {
        if (nativePlayerShowing() && !nativePlayerHybrid() && "welberel-remote".equals(type)) {
            // Full native player: remote keys from the phone go to the player first.
            try {
                final JSONObject body = new JSONObject(json == null ? "{}" : json);
                if ("key".equals(body.optString("type", ""))
                        && nativePlayer.handleRemoteKey(body.optString("key", ""))) {
                    return;
                }
            } catch (Exception ignored) {
            }
        }
        // Everything else is dispatched to the page.
        WebEvents.dispatch(web, type, json);
    }

    /** Dispatches an event to the page on the main thread. */
    void postShellEvent(final String eventName, final String json) {
        main.post(new Runnable() {
            @Override
            public void run() {
                WebEvents.dispatch(web, eventName, json);
            }
        });
    }

    // Native player + key routing

    void startNativePlayer(NativePlayer.Request request) {
        if (web == null || root == null) return;
        if (nativePlayer == null) {
            nativePlayer = new NativePlayer(this, root, web);
        }
        nativePlayer.show(request);
    }

    void stopNativePlayer() {
        if (nativePlayer != null) nativePlayer.close(false, null);
    }

    boolean nativePlayerShowing() {
        return nativePlayer != null && nativePlayer.isShowing();
    }

    void nativeControl(NativePlayer.Command command) {
        if (nativePlayer != null) nativePlayer.control(command);
    }

    boolean nativePlayerHybrid() {
        return nativePlayer != null && nativePlayer.isHybrid();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event != null && nativePlayerHybrid()) {
            // Hybrid: volume and mute keys go to the native player.
            final int keyCode = event.getKeyCode();
            if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
                    || keyCode == KeyEvent.KEYCODE_VOLUME_MUTE) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_VOLUME_MUTE) {
                        nativePlayer.toggleMute();
                    } else {
                        nativePlayer.nudgeVolume(keyCode == KeyEvent.KEYCODE_VOLUME_UP ? 0.05f : -0.05f);
                    }
                }
                return true;
            }
        }
        // Let the native player consume keys it handles; the page keeps the rest.
        if (nativePlayer != null && nativePlayer.handleKey(event)) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    // Navigation

    /** Handles welberel:// commands; only honored while the current page is an allowed
        origin. Returns true when the URL used the shell scheme. */
    private boolean handleShellUrl(String url) {
        if (url == null) return false;
        Uri uri;
        try {
            uri = Uri.parse(url);
        } catch (Exception e) {
            return false;
        }
        String scheme = uri.getScheme();
        if (scheme == null || !SCHEME.equalsIgnoreCase(scheme)) return false;
        if (!ShellBridge.isAllowedOrigin(currentPageUrl)) return true;
        String command = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.US);
        if ("open".equals(command)) {
            bridge.openInternal(uri.getQueryParameter("provider"),
                    uri.getQueryParameter("url"), uri.getQueryParameter("web"));
        }
        return true;
    }

    /** True for the app origin, local hosts, scheme-less URLs and about/data/file URLs. */
    private static boolean isAppUrl(String url) {
        try {
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();
            if (scheme == null) return true;
            if (scheme.equals("http") || scheme.equals("https")) {
                String host = uri.getHost();
                if (host == null) return true;
                return host.equalsIgnoreCase("app.flix-fix.com")
                        // Local service frontends keep everything in-app too.
                        // Only numeric hosts take the prefixes, not names like "10.example.com".
                        || host.equals("localhost") || (ShellBridge.isIpv4Literal(host)
                        && (host.startsWith("127.") || host.startsWith("192.168.") || host.startsWith("10.")));
            }
            return scheme.equals("about") || scheme.equals("data") || scheme.equals("file");
        } catch (Exception e) {
            return true;
        }
    }

    @Override
    public void onBackPressed() {
        // Full-surface player: Back closes the player, not the page behind it.
        if (nativePlayerShowing() && !nativePlayerHybrid()) {
            stopNativePlayer();
            return;
        }
        // Fullscreen video first: exit it rather than leaving the page.
        if (customView != null) {
            hideCustomView();
            return;
        }
        // Off the app: go back in history when possible, otherwise return to the app.
        if (web != null && !isAppUrl(currentPageUrl)) {
            if (web.canGoBack()) {
                web.goBack();
            } else {
                web.loadUrl(APP_URL);
            }
            return;
        }
        // On the app: let the page handle Back first; unhandled falls to the system back.
        if (web != null) {
            web.evaluateJavascript(
                    "(function(){try{return !!(window.__welberelTvBack&&window.__welberelTvBack());}catch(e){return false;}})()",
                    new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                            if ("true".equals(value)) return;
                            systemBack();
                        }
                    });
            return;
        }
        systemBack();
    }

    /** Steps back in WebView history when possible, else requires a second Back press
        within the confirm window to exit. */
    private void systemBack() {
        if (web != null && web.canGoBack()) {
            web.goBack();
            return;
        }
        long now = SystemClock.uptimeMillis();
        if (now - lastRootBackMs > EXIT_CONFIRM_WINDOW_MS) {
            lastRootBackMs = now;
            Toast.makeText(this, "Press Back again to exit Flix Fix", Toast.LENGTH_SHORT).show();
            return;
        }
        if (web != null) {
            // Stop media before leaving.
            web.loadUrl("about:blank");
        }
        finish();
    }

    private long lastRootBackMs = 0;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (web != null) web.saveState(outState);
    }

    @Override
    protected void onDestroy() {
        RemoteService.detachSink(this);
        main.removeCallbacksAndMessages(null);
        if (nativePlayer != null) {
            nativePlayer.release();
            nativePlayer = null;
        }
        if (web != null) {
            root.removeView(web);
            web.destroy();
            web = null;
        }
        super.onDestroy();
    }

    // Fullscreen video

    private void hideCustomView() {
        if (customView == null) return;
        root.removeView(customView);
        customView = null;
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (customViewCallback != null) {
            customViewCallback.onCustomViewHidden();
            customViewCallback = null;
        }
        if (web != null) {
            web.setVisibility(View.VISIBLE);
            web.requestFocus();
        }
    }

    private final class ShellWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            currentPageUrl = url;
            // A new page replaces the one the native player belonged to.
            if (nativePlayerShowing()) {
                stopNativePlayer();
            }
        }

        @Override
        public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
            super.doUpdateVisitedHistory(view, url, isReload);
            currentPageUrl = url;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            if (request == null) return false;
            final String url = request.getUrl().toString();
            if (handleShellUrl(url)) return true;
            // Only main-frame navigations away from the app are blocked.
            return request.isForMainFrame() && !isAppUrl(url);
        }

        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (handleShellUrl(url)) return true;
            return !isAppUrl(url);
        }
    }

    private final class FullscreenChromeClient extends WebChromeClient {
        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            if (customView != null) {
                // Already showing a custom view: release the new one immediately.
                callback.onCustomViewHidden();
                return;
            }
            customView = view;
            customViewCallback = callback;
            web.setVisibility(View.GONE);
            root.addView(customView, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            customView.setFocusable(true);
            customView.setFocusableInTouchMode(true);
            customView.requestFocus();
            // Video is playing: keep the screen on.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        @Override
        public void onHideCustomView() {
            hideCustomView();
        }
    }
}
