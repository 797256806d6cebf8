/*
 * Static pass-through helpers. Each non-empty method forwards its arguments unchanged to one
 * framework constructor or instance call and returns the result, so notification, audio-dynamics,
 * lock-screen and foreground-service calls come through one class.
 */
package app.welberel.tv;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.Context;
import android.media.audiofx.DynamicsProcessing;

/**
 * Thin wrappers around framework calls added after the app's minimum API level.
 * Callers check the API level before using them.
 */
public final class ApiHelper {

    public static Notification.Builder createNotificationBuilder(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }

    public static NotificationChannel createNotificationChannel(String channelId, CharSequence name, int importance) {
        return new NotificationChannel(channelId, name, importance);
    }

    /**
     * Arguments keep the framework constructor's order: for pre-EQ, mbc and post-EQ, an in-use
     * flag followed by its band count, then the limiter flag.
     */
    public static DynamicsProcessing.Config.Builder createDynamicsConfigBuilder(
            int variant, int channelCount,
            boolean preEqInUse, int preEqBandCount,
            boolean mbcInUse, int mbcBandCount,
            boolean postEqInUse, int postEqBandCount,
            boolean limiterInUse) {
        return new DynamicsProcessing.Config.Builder(
                variant, channelCount,
                preEqInUse, preEqBandCount,
                mbcInUse, mbcBandCount,
                postEqInUse, postEqBandCount,
                limiterInUse);
    }

    /**
     * The processor attaches to the audio session given by audioSessionId.
     */
    public static DynamicsProcessing createDynamicsProcessing(
            int priority, int audioSessionId, DynamicsProcessing.Config config) {
        return new DynamicsProcessing(priority, audioSessionId, config);
    }

    public static void noOp() {
    }

    /**
     * MainActivity.applyWakeFlags calls this and setTurnScreenOn only on O_MR1 or later; older
     * devices get window flags instead.
     */
    public static void setShowWhenLocked(MainActivity activity, boolean showWhenLocked) {
        activity.setShowWhenLocked(showWhenLocked);
    }

    public static void setTurnScreenOn(MainActivity activity, boolean turnScreenOn) {
        activity.setTurnScreenOn(turnScreenOn);
    }

    public static void noOpSecond() {
    }

    /**
     * Uses the three-argument startForeground, which also passes a foreground service type.
     */
    public static void startForeground(RemoteService service, int id, Notification notification, int foregroundServiceType) {
        service.startForeground(id, notification, foregroundServiceType);
    }
}
