package home.quiet.tv;

import android.os.Build;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import app.ui.DiagnosticLog2;
import app.ui.HomeGuardCoordinator;
import app.ui.QuietTvBridge;

/**
 * A notification listener kept only for its binding: the system keeps notification listeners
 * bound across standby on firmware that drops accessibility services, so each (re)connection
 * is a chance to bring the home guard back. Notifications themselves are ignored.
 */
public final class HomeGuardRevivalListener extends NotificationListenerService {
    public static volatile boolean connected;
    public static int connectCount;

    @Override
    public void onListenerConnected() {
        super.onListenerConnected();
        connected = true;
        connectCount++;
        new QuietTvBridge(9, getApplicationContext()).recordListenerRecovery("listener_connected", connectCount);
        HomeGuardCoordinator.requestRevival(this, "通知监听连接");
    }

    @Override
    public void onListenerDisconnected() {
        connected = false;
        DiagnosticLog2.logInfo("home_guard.listener", "disconnected");
        if (Build.VERSION.SDK_INT >= 24) {
            try {
                requestRebind(new android.content.ComponentName(this, HomeGuardRevivalListener.class));
            } catch (RuntimeException e) {
                DiagnosticLog2.logFailure("home_guard.listener.rebind", e);
            }
        }
        super.onListenerDisconnected();
    }

    @Override
    public void onNotificationPosted(StatusBarNotification notification) {
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification notification) {
    }
}
