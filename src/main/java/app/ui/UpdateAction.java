/*
 * Runnable that carries out one UpdateDialog action, chosen by an action code. Cases move the
 * dialog between its screens (current, ready, details, notes, incompatible, downloading, result)
 * and drive the UpdateManager: checking, cancelling, downloading, reconciling an install and
 * requesting the unknown-sources permission. Close actions reset the dialog and then may run the
 * saved onClose callback; any code above 23 behaves like code 1.
 */
package app.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class UpdateAction implements Runnable {
    public final int action;
    public final UpdateDialog owner;

    public UpdateAction(UpdateDialog owner, int action) {
        this.action = action;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                this.owner.showCurrent();
                return;
            case 1: {
                UpdateDialog dialog = this.owner;
                // The pending check is cancelled before the current screen is shown again.
                dialog.installer.checkCancelled();
                dialog.showCurrent();
                return;
            }
            case 2:
                this.owner.showDetails();
                return;
            case 3: {
                UpdateDialog dialog = this.owner;
                if (dialog.installer.readyToInstall) {
                    dialog.showReady();
                    return;
                } else {
                    dialog.showCurrent();
                    return;
                }
            }
            case 4: {
                UpdateDialog dialog = this.owner;
                HostActivity hostActivity = dialog.activity;
                UpdateManager updateManager = dialog.installer;
                // At level 4 the install is finished with a null result and Integer.MIN_VALUE;
                // otherwise the manager reconciles against what is installed. The level is then
                // read again, because either call can change it.
                if (updateManager.snapshotState().level == 4) {
                    updateManager.onInstallResult(null, Integer.MIN_VALUE);
                } else {
                    updateManager.reconcileInstall();
                }
                // Level 10 shows the install result; otherwise, while the dialog is "pending", a
                // message says the installed version has not changed yet.
                if (updateManager.snapshotState().level == 10) {
                    dialog.showInstallResult();
                    return;
                } else if (dialog.state.equals("pending")) {
                    // The detail text view is created and added to the content layout only once,
                    // then reused on later checks.
                    if (dialog.detailView == null) {
                        TextView textView = hostActivity.createTextView("", 12);
                        dialog.detailView = textView;
                        QuickControlsPanel.applyBaseTextStyle(textView, 15.36f, 23.04f, hostActivity.uiScale, -1);
                        dialog.detailView.setTag("update-install-result");
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -2);
                        layoutParams.topMargin = dialog.dp(16.0f);
                        dialog.contentLayout.addView(dialog.detailView, layoutParams);
                    }
                    dialog.detailView.setText("已安装版本尚未变化，请完成系统安装后再核对");
                    return;
                } else {
                    return;
                }
            }
            case 5: {
                UpdateDialog dialog = this.owner;
                HelpAction onClose = dialog.onClose;
                // The callback and its flag are read before reset() so that the values from before
                // the reset are the ones used.
                boolean runCallback = dialog.runCallbackOnClose;
                dialog.reset();
                if (runCallback && onClose != null) {
                    onClose.run();
                    return;
                }
                return;
            }
            case 6: {
                UpdateDialog dialog = this.owner;
                String str = dialog.installer.lastError;
                dialog.showDetails();
                return;
            }
            case 7: {
                UpdateDialog dialog = this.owner;
                if (dialog.updateInfo == null) {
                    dialog.showReady();
                    return;
                } else {
                    dialog.handleInstallAction();
                    return;
                }
            }
            case 8:
                this.owner.showInstallResult();
                return;
            case 9: {
                UpdateDialog dialog = this.owner;
                UpdateManager updateManager = dialog.installer;
                updateManager.reconcileInstall();
                // A non-compact state only notifies listeners. Otherwise the stored installPhase
                // is removed, phase goes back to 1 and the dialog adopts the available update
                // before restarting the install action.
                if (!updateManager.snapshotState().isCompact) {
                    updateManager.notifyStateChanged();
                    return;
                }
                updateManager.prefs.edit().remove("installPhase").apply();
                updateManager.phase = 1;
                updateManager.uiDirty = false;
                dialog.updateInfo = updateManager.availableUpdate;
                dialog.handleInstallAction();
                return;
            }
            case 10: {
                UpdateDialog dialog = this.owner;
                UpdateManager updateManager = dialog.installer;
                if (dialog.state.equals("checking")) {
                    updateManager.checkCancelled();
                }
                if (updateManager.downloading) {
                    updateManager.cancelDownload();
                }
                HelpAction onClose = dialog.onClose;
                boolean runCallback = dialog.runCallbackOnClose;
                dialog.reset();
                if (runCallback && onClose != null) {
                    onClose.run();
                    return;
                }
                return;
            }
            case 11:
                this.owner.handleInstallAction();
                return;
            case 12:
                this.owner.onCloseClick();
                return;
            case 13:
                this.owner.showCancelConfirm();
                return;
            case 14: {
                UpdateDialog dialog = this.owner;
                if (dialog.previousState.equals("incompatible")) {
                    dialog.showIncompatible();
                    return;
                } else if (dialog.installer.readyToInstall) {
                    dialog.showReady();
                    return;
                } else {
                    dialog.showCurrent();
                    return;
                }
            }
            case 15: {
                UpdateDialog dialog = this.owner;
                dialog.installer.cancelDownload();
                dialog.showCurrent();
                return;
            }
            case 16:
                this.owner.onDownloadState();
                return;
            case 17:
                this.owner.showReady();
                return;
            case 18: {
                UpdateDialog dialog = this.owner;
                // The pending flag is set before launching the settings screen and cleared if
                // launchExternal returns anything but 1, in which case that code is passed to
                // showPermissionMissing.
                dialog.permissionPending = true;
                DiagnosticLog2.logInfo("update.permission", "phase=request api=" + Build.VERSION.SDK_INT);
                HostActivity hostActivity = dialog.activity;
                Intent intent = new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", Uri.parse("package:" + hostActivity.getPackageName()));
                int launchExternal = UpdateInstaller.launchExternal("update.permission", new ActivityLaunchTask(hostActivity, intent, 0));
                if (launchExternal != 1) {
                    dialog.permissionPending = false;
                    dialog.showPermissionMissing(launchExternal);
                    return;
                }
                return;
            }
            case 19:
                this.owner.startInstall();
                return;
            case 20:
                this.owner.showNotes();
                return;
            case 21: {
                UpdateDialog dialog = this.owner;
                UpdateManager updateManager = dialog.installer;
                ApkMetadata selected = dialog.updateInfo;
                if (selected != null) {
                    ApkMetadata available = updateManager.availableUpdate;
                    // The download starts only when the selected update's sha256 equals the
                    // currently available one; with no selection or no match, a fresh check runs
                    // instead.
                    if (available != null && selected.sha256.equals(available.sha256)) {
                        dialog.showDownloading();
                        updateManager.startDownload();
                        dialog.refresh();
                        return;
                    }
                }
                dialog.startCheck();
                return;
            }
            case 22:
                this.owner.startCheck();
                return;
            case 23:
                this.owner.showDetails();
                return;
            default: {
                UpdateDialog dialog = this.owner;
                dialog.installer.checkCancelled();
                dialog.showCurrent();
                return;
            }
        }
    }
}
