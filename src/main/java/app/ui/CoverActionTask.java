package app.ui;

import android.widget.LinearLayout;

import java.util.Objects;

import java.io.IOException;

/**
 * Carries the outcome of a cover or hide operation into run(); a null message means success, and
 * any other message is reported as an IOException.
 */
public final class CoverActionTask implements Runnable {
    public final AppNameCache controller;
    public final BackupUtils holder;
    public final String message;
    public final int mode;

    public CoverActionTask(AppNameCache controller, BackupUtils holder, String message, int mode) {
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
                AppNameCache controller = this.controller;
                BackupUtils holder = this.holder;
                String message = this.message;
                // Cleared before the active check, so the pending flag resets even when the result
                // is dropped.
                controller.pending = false;
                // While the controller is inactive, the result is discarded and no UI is touched.
                if (controller.active) {
                    AppNameCache.setBusy(holder, false);
                    if (message == null) {
                        ((FocusAwareDialog) holder.store).dismiss();
                        controller.setVisible(false);
                        controller.setHidden(true);
                        controller.showMessage("已隐藏，可在隐藏应用中恢复");
                        return;
                    }
                    controller.onError(holder, new IOException(message));
                    return;
                }
                return;
            }
            case 1: {
                AppNameCache controller = this.controller;
                BackupUtils holder = this.holder;
                String message = this.message;
                controller.pending = false;
                if (controller.active) {
                    AppNameCache.setBusy(holder, false);
                    // Reset runs before the message check, so it happens on failure as well as
                    // success.
                    controller.reset();
                    if (message == null) {
                        ((FocusAwareDialog) holder.store).dismiss();
                        controller.showMessage("已恢复默认封面");
                        return;
                    }
                    controller.onError(holder, new IOException(message));
                    return;
                }
                return;
            }
            default: {
                AppNameCache controller = this.controller;
                BackupUtils holder = this.holder;
                String message = this.message;
                controller.pending = false;
                // Loaded and the listener's hide() take effect even when inactive.
                controller.loaded = true;
                controller.listener.hide();
                if (controller.active) {
                    AppNameCache.setBusy(holder, false);
                    ((LinearLayout) holder.source).removeAllViews();
                    holder.showMessage(message);
                    ((SheetDialog) holder.owner).buttonBar.removeAllViews();
                    FocusAwareDialog dialog = (FocusAwareDialog) holder.store;
                    // Fails here if the dialog is null, before a dismiss action is built for it.
                    Objects.requireNonNull(dialog);
                    DialogDismissTask2 dismissAction = new DialogDismissTask2(dialog, 0);
                    ((SheetDialog) holder.owner).addButtonToBar("关闭", dismissAction).requestFocus();
                    controller.refresh();
                    return;
                }
                return;
            }
        }
    }
}
