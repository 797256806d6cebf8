/*
 * Runs a foreground Android service that keeps one process-wide RemoteServer alive and forwards
 * its callbacks to whichever WebView host is attached. The server, the sink and the application
 * context are static and are guarded by the class lock, so the service and the Activity share them
 * through ensureServer and peekServer. Every event is posted to the main looper, and the current
 * sink is read only when it runs. A wake request takes a short partial wake lock, starts
 * MainActivity with ACTION_WAKE and posts a full-screen notification that is cancelled after 8
 * seconds. onDestroy stops and drops the server and clears the cached payload, so the next
 * ensureServer builds a new one.
 */
package app.welberel.tv;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

/**
 * Foreground service that owns the app-wide phone-remote server and relays its
 * events to whichever sink (WebView host) is currently attached.
 */
public final class RemoteService extends Service {

    /** Receiver for messages the service relays up to the WebView. */
    interface MessageSink {
        /** Shell event (no relay back to host). */
        void onShellEvent(String eventName, String detailJson);
    }

    private static final String CHANNEL_STATUS = "remote_status";
    private static final String CHANNEL_WAKE = "remote_wake";
    /**
     * The two ids are distinct, so cancelling the wake notification after 8 seconds leaves the
     * ongoing foreground status notification in place.
     */
    private static final int NOTIF_STATUS = 4101;
    private static final int NOTIF_WAKE = 4102;

    static final String EVENT_REMOTE = "welberel-remote";
    static final String EVENT_PAIRING = "welberel-remote-pairing";

    /**
     * All sink calls and the wake path run on the main thread through this handler, whatever
     * thread the server calls back on.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private static RemoteServer server;
    private static MessageSink sink;
    private static Context appCtx;

    /**
     * Last "participants" payload seen from the server, replayed to a newly
     * attached sink. {@code null} until one arrives or after the service is destroyed.
     */
    private static volatile String lastParticipantsJson;

    /**
     * This one callbacks object holds no sink reference, so sinks can attach and detach without
     * recreating the server.
     */
    private static final RemoteServer.Callbacks callbacks = new RemoteServer.Callbacks() {
        @Override
        public void onRemoteMessage(String json) {
            // Remember the latest participants payload so it can be replayed on attach.
            if (json != null && json.contains("\"type\":\"participants\"")) {
                // The match is a plain substring test: {"type":"participants"} is cached, but the
                // same field written with a space after the colon is not. Either way the payload
                // is still delivered.
                lastParticipantsJson = json;
            }
            deliver(EVENT_REMOTE, json);
        }
        @Override public void onWakeRequested(String participantId) {
            // The context is read once into a local so the posted runnable cannot see it change.
            // Before any ensureServer call it is null and the request is dropped.
            final Context c = appCtx;
            if (c == null) return;
            MAIN.post(new Runnable() { @Override public void run() { wakeToFront(c); } });
        }
        @Override public void onPairingChanged(String json) {
            deliver(EVENT_PAIRING, json);
        }
    };

    /**
     * Get (lazily create) the single app-lifetime server and make sure it is
     * running. Safe to call from the service and the Activity; both share the same instance.
     */
    static synchronized RemoteServer ensureServer(Context ctx) {
        // The application context avoids holding the service or Activity that made the first call.
        // Contexts passed by later callers are ignored.
        if (appCtx == null) appCtx = ctx.getApplicationContext();
        // After onDestroy nulls the server, the next call builds a new one with the same
        // callbacks.
        if (server == null) server = new RemoteServer(appCtx, callbacks);
        if (!server.isRunning()) server.start();
        return server;
    }

    /** Current server or null if the service/activity has not created it. */
    static synchronized RemoteServer peekServer() { return server; }

    static void startService(Context ctx) {
        Intent i = new Intent(ctx.getApplicationContext(), RemoteService.class);
        try {
            // From Android O this must be startForegroundService, which obliges the service to
            // call startForeground soon; onCreate and onStartCommand both do. Any start failure is
            // swallowed, so callers get no signal.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ctx.getApplicationContext().startForegroundService(i);
            else ctx.getApplicationContext().startService(i);
        } catch (Exception ignore) {}
    }

    static void stopService(Context ctx) {
        try {
            // Stopping leads to onDestroy, which also stops the shared server even while an
            // Activity sink is attached.
            ctx.getApplicationContext().stopService(new Intent(ctx.getApplicationContext(), RemoteService.class));
        } catch (Exception ignore) {}
    }

    /**
     * Activity attaches so the server can relay events to its WebView. The last
     * participants payload, if any, is replayed to the new sink.
     */
    static synchronized void attachSink(final MessageSink s) {
        // A new sink replaces any previous one, and passing null clears it unconditionally, unlike
        // detachSink.
        sink = s;
        if (s != null) {
            final String json = lastParticipantsJson;
            if (json != null) {
                // The replay is bound to s rather than the current sink, so it reaches s even if
                // another sink attaches before it runs.
                MAIN.post(new Runnable() { @Override public void run() {
                    s.onShellEvent(EVENT_REMOTE, json);
                }});
            }
        }
    }

    /** Detaches only if the given sink is still the current one. */
    static synchronized void detachSink(MessageSink s) {
        // The identity check stops a finishing Activity from clearing a sink that a newer Activity
        // already attached.
        if (sink == s) sink = null;
    }

    private static synchronized MessageSink currentSink() { return sink; }

    private static void deliver(final String eventName, final String detailJson) {
        MAIN.post(new Runnable() { @Override public void run() {
            // Because the sink is read at run time, an event queued before a detach is dropped,
            // and one queued before an attach reaches the new sink.
            MessageSink s = currentSink();
            if (s != null) s.onShellEvent(eventName, detailJson);
        }});
    }

    private static void wakeToFront(Context c) {
        PowerManager.WakeLock wl = null;
        try {
            PowerManager pm = (PowerManager) c.getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                // The lock is not reference-counted, so one release frees it. The 10-second
                // timeout only bounds the hold if release is never reached.
                wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "welberel:wake");
                wl.setReferenceCounted(false);
                wl.acquire(10_000);
            }
        } catch (Exception ignore) {}
        Intent i = new Intent(c, MainActivity.class);
        i.setAction(ACTION_WAKE);
        // NEW_TASK is needed to start an activity from a non-activity context. REORDER_TO_FRONT
        // brings an existing MainActivity forward, and SINGLE_TOP delivers the intent to it
        // instead of stacking a copy.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        try { c.startActivity(i); } catch (Exception ignore) {}
        // Background activity starts can be blocked, so the full-screen notification is posted
        // whether or not startActivity threw.
        try { postWakeNotification(c, i); } catch (Exception ignore) {}
        if (wl != null && wl.isHeld()) { try { wl.release(); } catch (Exception ignore) {} }
    }

    static final String ACTION_WAKE = "app.welberel.tv.action.WAKE";

    @SuppressWarnings("deprecation")
    private static void postWakeNotification(Context c, Intent intent) {
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        // FLAG_IMMUTABLE exists from API 23. With request code 0 and UPDATE_CURRENT, each wake
        // reuses one PendingIntent and refreshes its contents.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                ? PendingIntent.FLAG_IMMUTABLE : 0);
        PendingIntent pi = PendingIntent.getActivity(c, 0, intent, flags);
        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // High importance allows the heads-up and full-screen display. This runs on every
            // wake, but re-creating an existing channel does not change its importance.
            ensureChannel(nm, CHANNEL_WAKE, "Wake TV", NotificationManager.IMPORTANCE_HIGH);
            b = new Notification.Builder(c, CHANNEL_WAKE);
        } else {
            b = new Notification.Builder(c);
        }
        b.setContentTitle("Flix Fix")
         .setContentText("Opening from your phone remote")
         .setSmallIcon(android.R.drawable.ic_media_play)
         .setAutoCancel(true)
         .setContentIntent(pi)
         .setFullScreenIntent(pi, true);
        nm.notify(NOTIF_WAKE, b.build());
        // This uses appCtx, not c, and cancels only NOTIF_WAKE. A tap before the delay ends
        // already dismisses it through setAutoCancel.
        MAIN.postDelayed(new Runnable() { @Override public void run() {
            try { NotificationManager manager = (NotificationManager)
                    appCtx.getSystemService(Context.NOTIFICATION_SERVICE);
                if (manager != null) manager.cancel(NOTIF_WAKE); } catch (Exception ignore) {}
        }}, 8000);
    }

    /**
     * The service allows no binding; callers reach the server through the static accessors.
     */
    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public void onCreate() {
        super.onCreate();
        // The server is created before the notification is built, so the status text can reflect
        // whether it is running.
        ensureServer(this);
        startInForeground();
        acquireWifiLock();
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        ensureServer(this);   // idempotent: restarts the server if it is not running
        startInForeground();
        return START_STICKY;  // ask the OS to recreate us if killed (server resumes on recreate)
    }

    @Override public void onDestroy() {
        releaseWifiLock();
        synchronized (RemoteService.class) {
            // This runs under the class lock, so ensureServer cannot return a server while it is
            // being stopped. An attached sink stays attached and simply receives nothing.
            if (server != null) { server.stop(); server = null; }
            // Clearing the payload stops a later attach from replaying participants from the
            // stopped server.
            lastParticipantsJson = null;
        }
        super.onDestroy();
    }

    // ---------- notification ----------

    @SuppressWarnings("deprecation")
    private void startInForeground() {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder b;
        // On O and later, a null NotificationManager falls back to the channel-less builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm != null) {
            ensureChannel(nm, CHANNEL_STATUS, "Phone remote", NotificationManager.IMPORTANCE_LOW);
            b = new Notification.Builder(this, CHANNEL_STATUS);
        } else {
            b = new Notification.Builder(this);
        }
        RemoteServer s = peekServer();
        // The text is fixed when built and is only refreshed by the next onStartCommand.
        String text = (s != null && s.isRunning()) ? "Ready on your WiFi" : "Starting...";
        Notification n = b.setContentTitle("Flix Fix phone remote")
         .setContentText(text)
         .setSmallIcon(android.R.drawable.stat_sys_upload)
         .setOngoing(true)
         .build();
        try {
            // From API 34 the foreground type is passed explicitly. A failing startForeground is
            // swallowed on every version.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(NOTIF_STATUS, n,
                        android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
            } else {
                startForeground(NOTIF_STATUS, n);
            }
        } catch (Exception ignore) {}
    }

    private static void ensureChannel(NotificationManager nm, String id, String name, int importance) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationChannel ch = new NotificationChannel(id, name, importance);
        ch.setShowBadge(false);
        nm.createNotificationChannel(ch);
    }

    // ---------- WifiLock ----------

    private WifiManager.WifiLock wifiLock;

    @SuppressWarnings("deprecation")
    private void acquireWifiLock() {
        // This guard prevents a second lock from being created. FULL_HIGH_PERF keeps the radio out
        // of power-save so LAN traffic from phones is not delayed.
        if (wifiLock != null) return;
        try {
            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wm == null) return;
            wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "welberel:lan");
            wifiLock.setReferenceCounted(false);
            wifiLock.acquire();
        } catch (Exception ignore) {}
    }

    private void releaseWifiLock() {
        try {
            if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
        } catch (Exception ignore) {}
        // The field is nulled even if release throws, so a later acquire creates a fresh lock.
        wifiLock = null;
    }
}
