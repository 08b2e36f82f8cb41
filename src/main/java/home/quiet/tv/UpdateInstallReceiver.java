package home.quiet.tv;

import app.ui.ComponentChecker;
import app.ui.DiagnosticLog2;
import app.ui.QuietTvUtils;
import app.ui.UpdateManager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;

/** 处理会话安装的结果广播。 */
public final class UpdateInstallReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The result is accepted only if it matches the stored session in three ways: a stored id
        // exists, the action embeds that id, and the session extra equals it.
        if (!ComponentChecker.isSessionInstallSupported(Build.VERSION.SDK_INT) || intent == null) return;
        UpdateManager updateMgr = UpdateManager.getInstance(context);
        int expectedSession = updateMgr.prefs.getInt("installSession", -1);
        if (expectedSession < 0) {
            DiagnosticLog2.logInfo("update.install.result_ignored", "reason=session_mismatch");
            return;
        }
        String expectedAction = updateMgr.appContext.getPackageName() + ".UPDATE_INSTALL." + expectedSession;
        if (!expectedAction.equals(intent.getAction())) {
            DiagnosticLog2.logInfo("update.install.result_ignored", "reason=session_mismatch");
            return;
        }
        // A missing session extra defaults to the expected id, so only a differing value is
        // rejected.
        int sessionId = intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, expectedSession);
        if (sessionId != expectedSession) {
            DiagnosticLog2.logInfo("update.install.result_ignored", "reason=session_mismatch");
            return;
        }
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, Integer.MIN_VALUE);
        // Without a status the broadcast is ignored, and the install state is left untouched.
        if (status == Integer.MIN_VALUE) return;
        updateMgr.installSessionId = expectedSession;
        updateMgr.installing = false;
        int legacyStatus = intent.getIntExtra("android.content.pm.extra.LEGACY_STATUS", Integer.MIN_VALUE);
        String statusMessage = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
        String category = status == PackageInstaller.STATUS_PENDING_USER_ACTION ? "confirmation"
                : status == PackageInstaller.STATUS_SUCCESS ? "success"
                : ComponentChecker.classifyInstallStatus(status, legacyStatus, statusMessage);
        DiagnosticLog2.logInfo("update.install.result", "attempt=" + updateMgr.attemptId
                + " route=session session=" + expectedSession + " status=" + status
                + " legacyStatus=" + (legacyStatus == Integer.MIN_VALUE ? "unavailable" : legacyStatus)
                + " platformReason=" + ComponentChecker.describePlatformReason(statusMessage, legacyStatus)
                + " reason=" + category);
        updateMgr.logUpdateEvent(expectedSession, "result",
                QuietTvUtils.describeInstallStatus(status, legacyStatus, statusMessage));
        // Diagnostics are submitted only for final results, not for a confirmation request.
        if (status != PackageInstaller.STATUS_PENDING_USER_ACTION) {
            updateMgr.submitDiagnostics(null);
        }
        // Confirmation keeps the session and its prefs, so the final result broadcast still
        // matches.
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            updateMgr.pendingIntent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (updateMgr.pendingIntent == null) {
                updateMgr.parseLength("confirmation_missing");
            } else {
                updateMgr.phase = 7;
                updateMgr.uiDirty = true;
                updateMgr.prefs.edit().putString("installPhase", "confirmation").apply();
                updateMgr.notifyStateChanged();
            }
            return;
        }
        // From here the result is final. The session is cleared in memory and in prefs so later
        // broadcasts are ignored.
        updateMgr.installSessionId = -1;
        updateMgr.pendingIntent = null;
        updateMgr.prefs.edit().remove("installSession").remove("installPhase").apply();
        if ("invalid".equals(category)) {
            // An invalid package is no longer treated as ready, and its hash is dropped.
            updateMgr.readyToInstall = false;
            updateMgr.prefs.edit().remove("readyHash").apply();
        }
        if (status == PackageInstaller.STATUS_SUCCESS) {
            updateMgr.phase = 9;
            updateMgr.lastError = "安装结果待核对，请重新打开 Quiet TV";
            updateMgr.reconcileInstall();
            // If reconcileInstall moved the phase to 10, the UI is not marked dirty.
            if (updateMgr.phase != 10) updateMgr.uiDirty = true;
            updateMgr.notifyStateChanged();
        } else updateMgr.setErrorAndPhase(ComponentChecker.failureMessage(category),
                "cancelled".equals(category) ? 12 : 11);
    }
}
