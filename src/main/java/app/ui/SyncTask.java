/*
 * Background action for an apps-panel entry: a caller-side kind queues executor work, which posts
 * a CoverActionTask carrying the outcome back to the UI. Both constructors set the same fields;
 * only the parameter order differs.
 */
package app.ui;

import java.io.IOException;

public final class SyncTask implements Runnable {
    public final AppEntry2 request;
    public final DesktopBackupManager item;
    public final int kind;
    public final AppsPanel state;

    public SyncTask(AppsPanel state, AppEntry2 request, DesktopBackupManager item, int kind) {
        this.kind = kind;
        this.state = state;
        this.request = request;
        this.item = item;
    }

    public SyncTask(AppsPanel state, DesktopBackupManager item, AppEntry2 request, int kind) {
        this.kind = kind;
        this.state = state;
        this.item = item;
        this.request = request;
    }

    @Override
    public final void run() {
        // Kinds 0 and 1 run on the caller and hand the work to the executor: kind 0 queues kind 3,
        // and kind 1 queues kind 2. loading is set before queuing, so a repeated request while loading
        // queues nothing. Kind 0 also requires the panel to be active.
        switch (kind) {
            case 0:
                final AppsPanel panel = state;
                DesktopBackupManager manager0 = item;
                AppEntry2 request0 = request;
                if (panel.active && !panel.loading) {
                    panel.loading = true;
                    AppsPanel.setSheetEnabled(manager0, true);
                    panel.executor.execute(new SyncTask(panel, request0, manager0, 3));
                }
                return;
            case 1:
                final AppsPanel panel2 = state;
                DesktopBackupManager manager1 = item;
                AppEntry2 request1 = request;
                if (!panel2.loading) {
                    panel2.loading = true;
                    AppsPanel.setSheetEnabled(manager1, true);
                    panel2.executor.execute(new SyncTask(panel2, request1, manager1, 2));
                }
                return;
            // Kind 2 verifies the package, then removes its cover; null means success, otherwise
            // the IOException message, which may itself be null, is posted with CoverActionTask
            // kind 1.
            case 2:
                final AppsPanel panel3 = state;
                AppEntry2 request2 = request;
                DesktopBackupManager item2 = item;
                String message2;
                try {
                    ComponentChecker.verifyPackage(panel3, request2.packageName);
                    CoverStore.getInstance(panel3).removeCover(request2.packageName);
                    message2 = null;
                } catch (IOException ioException) {
                    message2 = ioException.getMessage();
                }
                panel3.postToUi(new CoverActionTask(panel3, item2, message2, 1));
                return;
            // Kind 3 re-checks on the executor that the panel is active, the app can still be
            // hidden and its child-mode rule is not active; any mismatch is reported as changed
            // state, and a false from hideApp as a save failure.
            default:
                final AppsPanel panel4 = state;
                AppEntry2 request3 = request;
                DesktopBackupManager item3 = item;
                String message3;
                try {
                    if (!panel4.active || !panel4.canHideApp(request3) || new ChildModeStore(panel4, 1).getRuleOrDefault(request3.packageName).isActive(false)) {
                        throw new IOException("应用状态已变化，请刷新后重试");
                    }
                    if (!new HomePrefs(panel4, 1).hideApp(request3.packageName)) {
                        throw new IOException("保存失败，请重试");
                    }
                    message3 = null;
                } catch (Exception exception3) {
                    message3 = exception3.getMessage() == null ? "隐藏未完成，请重试" : exception3.getMessage();
                }
                panel4.postToUi(new CoverActionTask(panel4, item3, message3, 0));
                return;
        }
    }
}
