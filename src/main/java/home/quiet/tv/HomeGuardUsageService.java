package home.quiet.tv;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import app.ui.DiagnosticLog2;
import app.ui.HomeGuardController;
import app.ui.ImpressionTracker;
import app.ui.PollingTask;

/**
 * The home guard for Fire OS (API 25, Amazon launcher) where no accessibility service is bound:
 * a started service that reads the latest foreground usage event every second (PollingTask kind
 * 14) and hands the user back to this home when the original launcher comes to the front.
 */
public final class HomeGuardUsageService extends Service {
    public static volatile HomeGuardUsageService instance;

    public final Handler handler = new Handler(Looper.getMainLooper());
    public final ImpressionTracker foregroundTracker = new ImpressionTracker();
    public final PollingTask poller = new PollingTask(14, this);
    /** Set when this home was brought to the front; cleared once another app is in front. */
    public boolean started;
    /** A home request is waiting for this home to come up. */
    public boolean triggerPending;

    public static boolean isRunning() {
        return instance != null;
    }

    public static boolean isBound() {
        return isRunning();
    }

    /** The usage monitor stands in for the accessibility guard. */
    public static boolean isAvailable() {
        return isRunning();
    }

    /** Only the Amazon launcher on API 25 is watched through usage events. */
    public static boolean isAmazonHomeMonitorNeeded(Context context) {
        if (Build.VERSION.SDK_INT != 25) return false;
        HomeGuardController controller = new HomeGuardController(context, false, 1);
        return controller.isObserving() && controller.getHome().startsWith("com.amazon.tv.launcher/")
                && HomeGuardService.hasUsageAccess(context);
    }

    public static void startIfNeeded(Context context) {
        if (!isRunning() && !HomeGuardService.isRunning() && isAmazonHomeMonitorNeeded(context)) {
            context.startService(new Intent(context, HomeGuardUsageService.class));
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        DiagnosticLog2.logInfo("home_guard.usage_service", "created");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handler.removeCallbacks(poller);
        handler.post(poller);
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(poller);
        if (instance == this) instance = null;
        DiagnosticLog2.logInfo("home_guard.usage_service", "destroyed");
        super.onDestroy();
    }
}
