/*
 * Applies the result of background work to one of three screens chosen by kind, casting context to
 * that screen. Kind 0 updates the APK install screen, kind 1 finishes saving a reordered home row,
 * and any other kind reloads quick-control content and posts a QuickContentApplier to the main
 * handler. The success and pending flags take a different meaning in each branch.
 */
package app.ui;

import android.content.ContextWrapper;

import home.quiet.tv.ApkInstallActivity;
import home.quiet.tv.HomeActivity;

import java.io.IOException;

public final class DeferredUiTask implements Runnable {
    public final int kind;
    public final ContextWrapper context;
    public final boolean success;
    public final boolean pending;

    public DeferredUiTask(ContextWrapper context, boolean success, boolean pending, int kind) {
        this.kind = kind;
        this.context = context;
        this.success = success;
        this.pending = pending;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                ApkInstallActivity self = (ApkInstallActivity) context;
                boolean ok = success;
                boolean indeterminate = pending;
                if (self.destroyed2) return;
                // A stored status of 0 or more outranks both flags. The default of -3, used when
                // no status is stored, falls through to the ok, pending and failure branches.
                int initial = self.getSharedPreferences("received-apk-install", ContextWrapper.MODE_PRIVATE).getInt("status", -3);
                if (initial >= 0) self.resolveInstallState(false);
                else if (ok) {
                    self.installationVerified = true;
                    self.busy = false;
                    self.statusText.setText("应用已安装");
                    Toaster.applyStatusIcon(self.statusText, 1);
                    self.actionButton.setEnabled(false);
                } else if (indeterminate) {
                    self.busy = true;
                    self.statusText.setText("安装仍在进行，请稍后核对");
                    // Keeps busy set and wires the button to ApkInstallTask kind 14. The failure
                    // branch below clears busy and uses kind 10 instead.
                    self.setActionButton("核对结果", new ApkInstallTask(self, 14));
                } else {
                    self.busy = false;
                    self.statusText.setText("安装尚未完成或已取消，可重新选择安装");
                    self.setActionButton("重新安装", new ApkInstallTask(self, 10));
                }
                return;
            }
            case 1: {
                HomeActivity self = (HomeActivity) context;
                boolean ok = success;
                // pending becomes 1 or 0, and notifyRowChanged receives its inverse. With
                // pending=true, 0 is passed and the drawer range notification is skipped. With
                // pending=false, 1 is passed and the range from position 2, sized to drawerApps,
                // is also notified.
                int reloadGeneration = pending ? 1 : 0;
                // Cleared before the destroyed check so the flag is reset even when the activity
                // returns early.
                self.savingOrder = false;
                if (self.isDestroyed()) return;
                if (ok) {
                    self.movedItemKey = "";
                    self.movedItem = null;
                } else self.restoreOrder();
                self.remoteKeys.restartIdleTimer();
                self.rowAdapter.notifyRowChanged(reloadGeneration ^ 1);
                if (reloadGeneration == 0) self.rowAdapter.observable.notifyRangeChanged(2, self.drawerApps.size(), null);
                self.refreshGrid(false);
                self.recordEvent("move_saved");
                Toaster.forActivity(self).enqueue(ok
                        ? "顺序已自动保存" : "保存失败，已恢复原顺序", ok ? 1 : 2);
                return;
            }
            default: {
                QuickControlsPage self = (QuickControlsPage) context;
                boolean ok = success;
                boolean skip = pending;
                TimedList selected = null;
                try {
                    // An IOException leaves selected null, and the applier is still posted with
                    // that null list.
                    selected = self.store.reload();
                } catch (IOException ignored) {
                }
                self.mainHandler.post(new QuickContentApplier(self, ok, selected, skip));
                return;
            }
        }
    }
}
