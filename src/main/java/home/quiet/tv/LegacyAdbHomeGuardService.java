/*
 * Starts, records a preference touch through AppHelpers, and stops itself at once without
 * restarting. On destroy, it logs the stopped status the first time it changes.
 */
package home.quiet.tv;

import app.ui.AppHelpers;
import app.ui.DiagnosticLog2;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public final class LegacyAdbHomeGuardService extends Service {
    public static volatile String statusMessage = "尚未启动";

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        AppHelpers.touchPrefs(this);
        stopSelf();
        return START_NOT_STICKY;
    }

    @Override
    public final void onDestroy() {
        // Skips repeat logging when the status already holds the stopped value.
        if (!"守护已停止".equals(statusMessage)) {
            statusMessage = "守护已停止";
            DiagnosticLog2.logInfo(
                    "adb_home_guard.status", "守护已停止");
        }
        stopForeground(true);
        super.onDestroy();
    }

}
