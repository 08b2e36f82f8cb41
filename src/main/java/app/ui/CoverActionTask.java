/*
 * Applies a finished operation's result to an AppsPanel and its sheet on whatever thread runs it,
 * with mode choosing one of three handlers. Every branch first clears the panel's loading flag,
 * then touches the sheet and panel only while the panel is active. In modes 0 and 1 a null message
 * means success and dismisses the dialog; a non-null message is wrapped in an IOException for
 * showSheetError. All fields are fixed by the constructor and only read in run.
 */
package app.ui;

import android.widget.LinearLayout;

import java.util.Objects;

import java.io.IOException;

public final class CoverActionTask implements Runnable {
    public final AppsPanel controller;
    public final DesktopBackupManager holder;
    public final String message;
    /**
     * Selects the branch in run; any value other than 0 or 1 takes the default branch.
     */
    public final int mode;

    public CoverActionTask(AppsPanel controller, DesktopBackupManager holder, String message, int mode) {
        this.mode = mode;
        this.controller = controller;
        this.holder = holder;
        this.message = message;
    }

    // mode 0: app hidden, mode 1: default cover restored, otherwise: show the result text with a close button
    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                AppsPanel controller = this.controller;
                DesktopBackupManager holder = this.holder;
                String message = this.message;
                // Cleared before the active check, so the loading flag resets even when the result
                // is dropped.
                controller.loading = false;
                if (controller.active) {
                    // The sheet is disabled before both the success and the error path.
                    AppsPanel.setSheetEnabled(holder, false);
                    if (message == null) {
                        ((FocusAwareDialog) holder.store).dismiss();
                        // On success the dialog is dismissed first, then the list refresh and
                        // detail redraw follow.
                        controller.requestRefresh();
                        controller.renderDetail();
                        controller.showInfo("已隐藏，可在隐藏应用中恢复");
                        return;
                    }
                    controller.showSheetError(holder, new IOException(message));
                    return;
                }
                return;
            }
            case 1: {
                AppsPanel controller = this.controller;
                DesktopBackupManager holder = this.holder;
                String message = this.message;
                controller.loading = false;
                if (controller.active) {
                    AppsPanel.setSheetEnabled(holder, false);
                    // Unlike mode 0, renderDetail runs before the success check, so the detail
                    // view is redrawn on failure too.
                    controller.renderDetail();
                    if (message == null) {
                        ((FocusAwareDialog) holder.store).dismiss();
                        controller.showInfo("已恢复默认封面");
                        return;
                    }
                    controller.showSheetError(holder, new IOException(message));
                    return;
                }
                return;
            }
            default: {
                AppsPanel controller = this.controller;
                DesktopBackupManager holder = this.holder;
                String message = this.message;
                controller.loading = false;
                // The refresh mark and the QR dock dismissal take effect even when inactive.
                controller.initialized = true;
                controller.qrDock.dismiss();
                if (controller.active) {
                    AppsPanel.setSheetEnabled(holder, false);
                    ((LinearLayout) holder.source).removeAllViews();
                    holder.showMessage(message);
                    ((SheetDialog) holder.owner).buttonBar.removeAllViews();
                    FocusAwareDialog dialog = (FocusAwareDialog) holder.store;
                    // A null store fails here with NullPointerException rather than later inside
                    // the dismiss task.
                    Objects.requireNonNull(dialog);
                    DialogDismissTask2 dismissAction = new DialogDismissTask2(dialog, 0);
                    ((SheetDialog) holder.owner).addButtonToBar("关闭", dismissAction).requestFocus();
                    // This mode never checks message for null; the refresh is requested whatever
                    // text was shown.
                    controller.requestRefresh();
                    return;
                }
                return;
            }
        }
    }
}
