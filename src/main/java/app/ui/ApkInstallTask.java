/*
 * Runs one step of the received-APK install flow for an ApkInstallActivity, picked by the action
 * code given at construction. Most codes call straight into the activity. Case 2 does the real
 * work: it reads and checks the received APK, logs it, and then installs it either through a
 * session or by preparing a file for a DispatchTask. It posts each outcome back as a new task
 * through runOnUiThread. Cases 2, 4 and 8 check the activity's destroyed2 flag, so nothing more is
 * started once the activity is torn down.
 */
package app.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import home.quiet.tv.ApkInstallActivity;

import java.io.File;
import java.io.IOException;

// Each action code selects one install step to run.
public final class ApkInstallTask implements Runnable {
    /**
     * Selects the branch taken by run(). Unknown codes fall to the default branch, which, like
     * code 11, calls resolveInstallState(true).
     */
    public final int action;
    public final ApkInstallActivity activity;

    public ApkInstallTask(ApkInstallActivity activity2, int i) {
        this.action = i;
        this.activity = activity2;
    }

    @Override
    public final void run() {
        ApkInstallActivity installActivity = this.activity;
        switch (this.action) {
            case 0:
                installActivity.deleteStaleCopy();
                return;
            case 1:
                installActivity.showPermissionPrompt();
                return;
            case 2:
                try {
                    File receivedApk = installActivity.resolveSourceFile();
                    // The display name comes from the launching intent's source-name extra. When
                    // that extra is absent, the name is read from the catalog record for fileId in
                    // the received-files folder under the app's files directory.
                    String stringExtra = installActivity.getIntent().getStringExtra("source-name");
                    if (stringExtra == null) {
                        stringExtra = new CatalogStore(new File(installActivity.getFilesDir(), "received-files")).readRecord(installActivity.fileId).name;
                    }
                    ApkInfo apkInfo = ApkInfo.fromApk(installActivity, receivedApk, stringExtra);
                    // Stops if the parsed APK's digest differs from the one recorded in the
                    // session, so a file that changed since it was chosen is not installed. The
                    // message asks the user to go back and choose again.
                    if (!installActivity.session.digest.equals(apkInfo.digest)) {
                        throw new ServerIoException("安装包已变化，请返回后重新选择");
                    }
                    String str = installActivity.diagnosticAttempt;
                    int sdkInt = Build.VERSION.SDK_INT;
                    // The method label is session only when the SDK supports session installs and
                    // no fallback has been taken yet. The same test picks the branch below and the
                    // label in the failure log.
                    QuietTvUtils.logInstallStage("received_apk", str, (ComponentChecker.supportsSessionInstall(sdkInt) && !installActivity.fallbackUsed) ? "session" : "file", "verified", -1, installActivity.diagnosticStarted, QuietTvUtils.buildDiagnosticIdentity(apkInfo), "");
                    // Logs a readback tagged baseline with the package name, versions, signatures
                    // and installedUpdateTime, before any install step runs.
                    QuietTvUtils.logInstallReadback(installActivity, "received_apk", installActivity.diagnosticAttempt, (ComponentChecker.supportsSessionInstall(sdkInt) && !installActivity.fallbackUsed) ? "session" : "file", apkInfo.packageName, apkInfo.versionName, apkInfo.versionCode, apkInfo.signatures, apkInfo.installedUpdateTime, null, "baseline");
                    // If the activity was destroyed meanwhile, it stops after logging and posts no
                    // UI task.
                    if (installActivity.destroyed2) {
                        return;
                    }
                    if (ComponentChecker.supportsSessionInstall(sdkInt) && !installActivity.fallbackUsed) {
                        // An install session that is already active is reported as an error asking
                        // the user to check the result later, rather than starting a second one.
                        if (QuietTvUtils.hasActiveInstallSession(installActivity)) {
                            throw new ServerIoException("已有安装任务正在进行，请稍后核对结果");
                        }
                        try {
                            QuietTvUtils.installReceivedApk(installActivity, installActivity.fileId, apkInfo, receivedApk, new app.io.CancelCheck(18, installActivity), installActivity.diagnosticAttempt, installActivity.diagnosticStarted);
                        } catch (UnsupportedOperationException e2) {
                            // An UnsupportedOperationException from the session install is not
                            // reported. Instead, code 4 switches to the file path on the UI
                            // thread.
                            installActivity.runOnUiThread(new ApkInstallTask(installActivity, 4));
                            return;
                        }
                        // Once the session install call returns, code 11 resolves the install
                        // state on the UI thread.
                        installActivity.runOnUiThread(new ApkInstallTask(installActivity, 11));
                        return;
                    }
                    // File path: resolveInstallFile gives the file to install, and a DispatchTask
                    // carrying the parsed info and that file is posted to the UI thread.
                    File installFile = apkInfo.resolveInstallFile(installActivity, receivedApk);
                    QuietTvUtils.logInstallStage("received_apk", installActivity.diagnosticAttempt, "file", "prepared", -1, installActivity.diagnosticStarted, QuietTvUtils.buildDiagnosticIdentity(apkInfo), "");
                    installActivity.runOnUiThread(new app.action.DispatchTask(installActivity, apkInfo, installFile, 7));
                    return;
                } catch (IOException | RuntimeException e) {
                    // Every IOException or runtime failure, including the digest and
                    // active-session checks above, is logged with only the exception's simple
                    // class name. The identity comes from the session, since apkInfo may not exist
                    // yet. The error is then shown through InstallErrorRunnable.
                    QuietTvUtils.logInstallStage("received_apk", installActivity.diagnosticAttempt, (ComponentChecker.supportsSessionInstall(Build.VERSION.SDK_INT) && !installActivity.fallbackUsed) ? "session" : "file", "failed", -1, installActivity.diagnosticStarted, QuietTvUtils.buildDiagnosticIdentity(installActivity.session), "type=" + e.getClass().getSimpleName());
                    installActivity.runOnUiThread(new InstallErrorRunnable(installActivity, e, 1));
                    return;
                }
            case 3:
                // From API 26 this opens the unknown-sources screen for this package only. Older
                // systems get the general security settings screen.
                Intent intent = Build.VERSION.SDK_INT >= 26 ? new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", Uri.parse("package:" + installActivity.getPackageName())) : new Intent("android.settings.SECURITY_SETTINGS");
                StringBuilder stringBuilderAppend2 = new StringBuilder();
                stringBuilderAppend2.append("phase=request api=");
                stringBuilderAppend2.append(Build.VERSION.SDK_INT);
                stringBuilderAppend2.append(" action=");
                stringBuilderAppend2.append(intent.getAction());
                DiagnosticLog2.logInfo("received_apk.permission", stringBuilderAppend2.toString());
                try {
                    // The outcome returns to the activity under request code 7411.
                    installActivity.startActivityForResult(intent, 7411);
                    return;
                } catch (ActivityNotFoundException | SecurityException e4) {
                    // If no screen handles the intent, or the launch is refused, it is logged and
                    // the user is told to allow app installs in the TV's system settings.
                    DiagnosticLog2.logFailure("received_apk.permission_failed", e4);
                    installActivity.showError("系统未提供安装来源授权入口，请在电视系统设置中允许安装应用");
                    return;
                }
            case 4:
                // The fallback to file install is skipped once the activity is destroyed.
                if (!installActivity.destroyed2) {
                    installActivity.fallbackToFile();
                    return;
                }
                return;
            case 5:
                installActivity.finish();
                return;
            case 6:
                try {
                    // Abandons the received install and then restarts it through code 8 on the UI
                    // thread. An IOException goes to the error runnable instead.
                    QuietTvUtils.abandonReceivedInstall(installActivity);
                    installActivity.runOnUiThread(new ApkInstallTask(installActivity, 8));
                    return;
                } catch (IOException e5) {
                    installActivity.runOnUiThread(new InstallErrorRunnable(installActivity, e5, 1));
                    return;
                }
            case 7:
                installActivity.dispatchInstall();
                return;
            case 8:
                if (!installActivity.destroyed2) {
                    // Clears busy before calling beginInstall again, unless the activity is
                    // already destroyed.
                    installActivity.busy = false;
                    installActivity.beginInstall();
                    return;
                }
                return;
            case 9:
                installActivity.finish();
                KeyTracker.flushPending();
                return;
            case 10:
                installActivity.beginInstall();
                return;
            case 11:
                installActivity.resolveInstallState(true);
                return;
            case 12:
                // Compares the installed package with the stored baseline and checks for an active
                // session. It logs the readback and then hands both results to DeferredUiTask on
                // the UI thread.
                boolean zB = installActivity.session.isInstalledNewer(installActivity, installActivity.baseline);
                boolean sessionActive = QuietTvUtils.hasActiveInstallSession(installActivity);
                installActivity.logReadback(zB);
                installActivity.runOnUiThread(new DeferredUiTask(installActivity, zB, sessionActive, 0));
                return;
            case 13:
                installActivity.retryVerification();
                return;
            default:
                installActivity.resolveInstallState(true);
                return;
        }
    }
}
