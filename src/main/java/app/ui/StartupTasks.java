package app.ui;

import android.content.Context;

/**
 * The start-up steps that need an unlocked user. The Application runs them at process start when
 * the user is already unlocked; otherwise the unlock broadcast runs them here.
 */
public final class StartupTasks {
    private StartupTasks() {}

    public static void run(Context context) {
        if (!HomeGuardController.isUserUnlocked(context)) return;
        BackupExecutor.getInstance(context);
        new HomeGuardController(context, true, 0).upgradeRoute(false);
        SyncRecoveryHelper.requestSync(context);
        ((ToggleControl) AdbLink.getInstance(context).connector).connect(false);
        PairingManager pairing = PairingManager.getInstance(context);
        if (pairing.prefsStore.hasTokens()) pairing.startConnecting();
        DiagnosticLog2.logInfo("process.unlocked", "startup_tasks=done");
    }
}
