package app.welberel.tv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;

/**
 * The start: runs the app under Robolectric, its host here, and plays the page's part.
 * MainActivity is launched from the manifest's launcher entry through create, start and resume;
 * then each line on standard input is one of
 *   METHOD [JSON]   call that method of the WelbeRelShell object and print what it returns
 *   key NAME        dispatch KeyEvent.KEYCODE_NAME down and up to the activity
 *   back            press Back
 *   wait SECONDS    run the main looper for that long
 *   shot FILE.png   save what the activity's window shows
 *   quit
 * Every event the shell dispatches to the page is printed as "event NAME JSON" when it happens.
 * As the system, it runs the services the app starts and stops, and hands an intent for the
 * running activity to it.
 * robolectric.properties (src/test/resources) sets the SDK, a 1920x1080 TV screen and PageWebView.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShellHost {

    private static final long TICK_MS = 20;

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(ShellHost.class);
        for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, launch).setup();
        Activity activity = controller.get();
        WebView web = find(activity.getWindow().getDecorView(), WebView.class);
        Object shell = shadowOf(web).getJavascriptInterface("WelbeRelShell");
        System.out.println("started " + launcher.getSimpleName() + " on " + shadowOf(web).getLastLoadedUrl());

        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (Exception ignored) {
            }
            lines.add("quit");
        }, "stdin");
        reader.setDaemon(true);
        reader.start();

        while (true) {
            String line = lines.poll(TICK_MS, TimeUnit.MILLISECONDS);
            if (line == null) {
                tick(controller);
                continue;
            }
            line = line.trim();
            if (line.isEmpty()) continue;
            String[] parts = line.split("\\s+", 2);
            String word = parts[0];
            String rest = parts.length > 1 ? parts[1] : null;
            try {
                if (word.equals("quit")) {
                    break;
                } else if (word.equals("wait")) {
                    long end = System.currentTimeMillis() + Math.round(Double.parseDouble(rest) * 1000);
                    while (System.currentTimeMillis() < end) {
                        tick(controller);
                        Thread.sleep(TICK_MS);
                    }
                } else if (word.equals("key") || word.equals("back")) {
                    int code = KeyEvent.keyCodeFromString("KEYCODE_" + (rest == null ? "BACK" : rest));
                    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
                    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
                } else if (word.equals("shot")) {
                    View window = activity.getWindow().getDecorView();
                    Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(),
                            Bitmap.Config.ARGB_8888);
                    window.draw(new Canvas(bitmap));
                    try (OutputStream out = new FileOutputStream(rest)) {
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    }
                    System.out.println("saved " + rest);
                } else {
                    System.out.println(call(shell, word, rest));
                }
            } catch (Exception e) {
                System.out.println("error " + e);
            }
            tick(controller);
        }
        System.out.flush();
    }

    /** Runs what is due on the main looper, moving its clock on with real time, does the
     *  system's part for the activities and services the app started or stopped, and prints the
     *  page's new events. */
    private void tick(ActivityController<? extends Activity> controller) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(TICK_MS));
        ShadowApplication system = shadowOf(RuntimeEnvironment.getApplication());
        for (Intent intent; (intent = system.getNextStartedActivity()) != null; ) {
            System.out.println("activity started " + intent);
            // The launch mode sends an intent for the running activity to onNewIntent.
            if (intent.getComponent() != null
                    && intent.getComponent().getClassName().equals(controller.get().getClass().getName())) {
                controller.newIntent(intent);
            }
        }
        for (Intent intent; (intent = system.getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            if (!services.containsKey(name)) {
                services.put(name, Robolectric.buildService(
                        Class.forName(name).asSubclass(Service.class), intent).create());
                System.out.println("service created " + name);
            }
            services.get(name).startCommand(0, ++startId);
        }
        for (Intent intent; (intent = system.getNextStoppedService()) != null; ) {
            ServiceController<? extends Service> service = services.remove(intent.getComponent().getClassName());
            if (service != null) {
                service.destroy();
                System.out.println("service destroyed " + intent.getComponent().getClassName());
            }
        }
        for (String[] event : PageWebView.take()) System.out.println("event " + event[0] + " " + event[1]);
    }

    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;

    private static String call(Object shell, String name, String json) throws Exception {
        for (Method method : shell.getClass().getMethods()) {
            if (!method.getName().equals(name) || !method.isAnnotationPresent(JavascriptInterface.class)) continue;
            Object value = method.getParameterCount() == 0 ? method.invoke(shell) : method.invoke(shell, json);
            return method.getReturnType() == void.class ? "done" : String.valueOf(value);
        }
        return "no such method: " + name;
    }

    /** The first view of that type in the tree under view, or null. */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                T found = find(group.getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
