package home.quiet.tv;

import app.ui.ApkInstallTask;
import app.ui.ComponentChecker;
import app.ui.DiagnosticLog2;
import app.ui.QuietTvUtils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInstaller;

/**
 * Receives the PackageInstaller result of a received-APK install session that
 * QuietTvUtils.installReceivedApk committed. The result counts only when its action and session
 * match the record in the "received-apk-install" preferences. It stores the outcome there as
 * ApkInstallActivity.resolveInstallState reads it (status -1 waiting for the user's confirmation,
 * with the installer intent kept in QuietTvUtils.lastExternalIntent; 0 success; a positive
 * platform status with a "reason" for a failure), then lets a resumed ApkInstallActivity
 * re-read it.
 */
public final class ApkInstallReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;
        SharedPreferences prefs = context.getSharedPreferences("received-apk-install", 0);
        int expectedSession = prefs.getInt("session", -1);
        String expectedAction = prefs.getString("action", "");
        if (expectedSession < 0 || expectedAction.isEmpty() || !expectedAction.equals(intent.getAction())
                || intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, expectedSession) != expectedSession) {
            DiagnosticLog2.logInfo("received_apk.install.result_ignored", "reason=session_mismatch");
            return;
        }
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, Integer.MIN_VALUE);
        if (status == Integer.MIN_VALUE) return;
        int legacyStatus = intent.getIntExtra("android.content.pm.extra.LEGACY_STATUS", Integer.MIN_VALUE);
        String message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
        String category = status == PackageInstaller.STATUS_PENDING_USER_ACTION ? "confirmation"
                : status == PackageInstaller.STATUS_SUCCESS ? "success"
                : ComponentChecker.classifyInstallStatus(status, legacyStatus, message);
        QuietTvUtils.logInstallStage("received_apk", prefs.getString("diagnosticAttempt", "unknown"), "session",
                "result", expectedSession, prefs.getLong("diagnosticStarted", -1L),
                prefs.getString("diagnosticIdentity", ""), "status=" + status + " reason=" + category);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (confirm != null) {
                QuietTvUtils.lastExternalIntent = confirm;
                prefs.edit().putInt("status", -1).commit();
            } else {
                prefs.edit().putInt("status", PackageInstaller.STATUS_FAILURE).putString("reason", "confirmation_missing").commit();
            }
        } else if (status == PackageInstaller.STATUS_SUCCESS) {
            prefs.edit().putInt("status", 0).commit();
        } else {
            // Failure codes are positive; a negative one would read as "still running".
            prefs.edit().putInt("status", Math.max(1, status)).putString("reason", category).commit();
        }
        ApkInstallTask resume = QuietTvUtils.pendingResource;
        if (resume != null) resume.run();
    }
}
