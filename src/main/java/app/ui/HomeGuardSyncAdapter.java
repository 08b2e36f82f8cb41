package app.ui;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.SystemClock;

import home.quiet.tv.HomeGuardService;

public final class HomeGuardSyncAdapter extends AbstractThreadedSyncAdapter {

    public HomeGuardSyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }

    @Override
    public final void onPerformSync(Account account,
                              Bundle extras,
                              String authority,
                              ContentProviderClient provider,
                              SyncResult syncResult) {
        Context context = getContext();
        // Acts only on supported systems once the user is unlocked, and only for the "settings"
        // authority and the app's own sync account.
        if (!SyncRecoveryHelper.isSyncSupported()
                || !HomeGuardController.isUserUnlocked(context)
                || !"settings".equals(authority)
                || !SyncRecoveryHelper.getSyncAccount(context).equals(account)) {
            return;
        }

        HomeGuardController guard = new HomeGuardController(context, true, 1);
        AdbGuard.requestRestore(context);
        // In local-only mode, a stopped service or an off screen restarts the revival clock, and
        // an off screen also suppresses revival. A stopped service is always asked to revive, but
        // the attempt is recorded only when not throttled.
        if (guard.isHomeRouteUsable()) {
            DiagnosticLog2.logInfo("home_guard.sync.callback", "local_only=true");
            if (!HomeGuardService.isRunning() || !HomeGuardController.isScreenInteractive(context)) {
                HomeGuardCoordinator.revivalElapsedStart = SystemClock.elapsedRealtime();
                if (!HomeGuardController.isScreenInteractive(context)) {
                    HomeGuardCoordinator.revivalSuppressed = true;
                }
            }
            if (!HomeGuardService.isRunning()) {
                if (HomeGuardCoordinator.shouldRevive(context)) {
                    HomeGuardCoordinator.recordRevivalAttempt(context);
                }
                HomeGuardCoordinator.requestRevival(context, "系统同步恢复");
            }
            return;
        }

        // Otherwise, another sync is requested unless the guard is observing or the ADB guard is
        // ready.
        if (guard.isObserving() || AdbGuard.isReady(context)) {
            return;
        }
        SyncRecoveryHelper.requestSync(context);
    }
}
