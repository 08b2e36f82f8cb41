package app.ui;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;

import home.quiet.tv.UpdateInstallReceiver;

/**
 * Install-session steps of the updater, picked by kind. Kind 0 commits the written session on the
 * worker, with UpdateInstallReceiver as the result target under the action
 * {@code <package>.UPDATE_INSTALL.<session>}, and posts the outcome back (TaskRunnable4 kind 3).
 * Kinds 1, 3 and 4 abandon a session that is no longer wanted. Kind 2 runs on the main thread when
 * the download of a generation has ended and the APK check begins.
 */
public final class InstallSessionTask implements Runnable {
    public final UpdateManager manager;
    public final int value;
    public final int kind;

    public InstallSessionTask(UpdateManager manager, int value, int kind) {
        this.manager = manager;
        this.value = value;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                commit(value);
                return;
            case 2:
                // Only the newest download generation moves on to verifying.
                if (value == manager.verifyGeneration && manager.downloading) {
                    manager.downloading = false;
                    manager.switchingSession = false;
                    manager.verifying = true;
                    manager.notifyStateChanged();
                }
                return;
            default:
                manager.abandonSession(value);
        }
    }

    public void commit(int sessionId) {
        Context context = manager.appContext;
        UpdateSessionException failure = null;
        try {
            PackageInstaller installer = context.getPackageManager().getPackageInstaller();
            Intent result = new Intent(context.getPackageName() + ".UPDATE_INSTALL." + sessionId)
                    .setClass(context, UpdateInstallReceiver.class)
                    .setPackage(context.getPackageName());
            // The receiver reads the status extras, so the PendingIntent must stay mutable.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT
                    | (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0);
            PendingIntent callback = PendingIntent.getBroadcast(context, sessionId, result, flags);
            try (PackageInstaller.Session session = installer.openSession(sessionId)) {
                session.commit(callback.getIntentSender());
            }
        } catch (java.io.IOException | RuntimeException error) {
            String reason = error instanceof SecurityException ? "blocked" : "commit_failed";
            failure = new UpdateSessionException(reason, "commit", sessionId, -1L, error);
        }
        manager.mainHandler.post(new TaskRunnable4(manager, sessionId, failure, 3));
    }
}
