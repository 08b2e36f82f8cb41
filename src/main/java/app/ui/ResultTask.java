/*
 * Carries a background job's outcome back for display, with everything it needs fixed at
 * construction. The dialog constructor leaves the panel null and the panel constructor leaves the
 * dialog null. run therefore checks the panel first to choose its path, and mode matters only on
 * the dialog path.
 */
package app.ui;

/**
 * 在对话框仍有效且任务代号一致时写回错误提示；模式 1 先清除接收标记，模式 2 不刷新按钮。
 * Built for an AppsPanel, it reports the outcome of an unhide on the main thread instead.
 */
public final class ResultTask implements Runnable {
    public final int mode;

    public final MediaImportDialog task;

    public final int token;

    public final Exception error;

    public final AppsPanel panel;
    public final boolean restored;
    public final String message;

    public ResultTask(MediaImportDialog task, int token, Exception error, int mode) {
        this.mode = mode;
        this.task = task;
        this.token = token;
        this.error = error;
        this.panel = null;
        this.restored = false;
        this.message = null;
    }

    public ResultTask(AppsPanel panel, boolean restored, String message, int mode) {
        this.mode = mode;
        this.task = null;
        this.token = 0;
        this.error = null;
        this.panel = panel;
        this.restored = restored;
        this.message = message;
    }

    @Override
    public final void run() {
        // A non-null panel is the only sign of the AppsPanel path, so the mode passed with it is
        // never consulted.
        if (panel != null) {
            // The unhide has finished: the details show actions again and the list reloads.
            panel.loading = false;
            // The restored flag only chooses between an info message and a toast for the same
            // text.
            if (restored) panel.showInfo(message);
            else panel.showToast(message);
            panel.renderDetail();
            panel.requestRefresh();
            return;
        }
        switch (mode) {
            case 0: {
                // The token must match the dialog's current generation. A result from a superseded
                // job, or one arriving after the dialog is gone, is then dropped instead of
                // overwriting the newer notice.
                if (task.dialog != null && token == task.generation) {
                    task.noticeText = task.errorMessage(error);
                    task.updateButtons();
                }
                return;
            }
            case 1: {
                // The receiving flag is cleared before the generation check, so it is reset even
                // when the result itself is discarded.
                task.receiving.set(false);
                if (task.dialog != null && token == task.generation) {
                    task.noticeText = task.errorMessage(error);
                    task.updateButtons();
                }
                return;
            }
            default: {
                if (task.dialog != null && token == task.generation) {
                    task.noticeText = task.errorMessage(error);
                }
                return;
            }
        }
    }
}
