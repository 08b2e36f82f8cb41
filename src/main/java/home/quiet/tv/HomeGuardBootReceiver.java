package home.quiet.tv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.ui.DiagnosticLog2;
import app.ui.HomeGuardController;
import app.ui.HomeGuardCoordinator;
import app.ui.SyncRecoveryHelper;

/**
 * Boot (and locked-boot / package-replaced) broadcasts: prepares the pre-unlock HOME entry and,
 * once the user is unlocked, asks the guard to revive and the sync recovery to re-arm.
 */
public final class HomeGuardBootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent == null ? null : intent.getAction();
        DiagnosticLog2.logInfo("home_guard.boot_receiver", "action=" + action);
        BootHomeActivity.prepare(context);
        if (!HomeGuardController.isUserUnlocked(context)) return;
        HomeGuardCoordinator.requestRevival(context, "开机广播");
        SyncRecoveryHelper.requestSync(context);
        HomeGuardUsageService.startIfNeeded(context);
    }
}
