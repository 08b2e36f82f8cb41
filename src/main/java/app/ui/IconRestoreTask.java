/*
 * Restores a package's default icon from a dialog, or starts a weather refresh, depending on kind.
 * Kind 0 runs on the UI thread: it marks the page busy, locks the dialog and queues a kind 1 task
 * on the page's single executor. Kind 1 runs there, removes the stored cover only if it still
 * matches the expected one, and posts an IconUpdateTask to the main thread with an error message,
 * or null on success. Any other kind starts a WeatherRefresher, or releases a latch when the task
 * may not continue. The eight untyped fields are cast differently by each kind.
 */
package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.view.ViewGroup;

import app.dispatch.StatusReporter;
import app.maintenance.AppActionHandler;

import java.io.IOException;
import java.io.Serializable;
import java.util.concurrent.CountDownLatch;

public final class IconRestoreTask implements Runnable {
    public final int kind;
    public final Object owner;
    public final Object dialogHolder;
    public final Object primaryButton;
    public final Object secondaryButton;
    public final Serializable key;
    public final Serializable value;
    public final Serializable label;

    /**
     * General constructor; what each argument means depends on taskKind.
     */
    public IconRestoreTask(Object manager, Object dialog, Object primaryPad,
            Object cancel, Serializable target, Serializable expectedIcon,
            Serializable actionLabel, int taskKind) {
        kind = taskKind;
        owner = manager;
        dialogHolder = dialog;
        primaryButton = primaryPad;
        secondaryButton = cancel;
        key = target;
        value = expectedIcon;
        label = actionLabel;
    }

    /**
     * Always builds a kind 1 task; the fields are filled in a different order from the parameters.
     */
    public IconRestoreTask(BatchModePanel page, String packageName, String expectedIcon,
            SheetDialog dialog, String displayLabel, AlphaFadeView primaryPad,
            AlphaFadeView cancel) {
        kind = 1;
        owner = page;
        key = packageName;
        value = expectedIcon;
        dialogHolder = dialog;
        label = displayLabel;
        primaryButton = primaryPad;
        secondaryButton = cancel;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                BatchModePanel page = (BatchModePanel) this.owner;
                SheetDialog optionsDialog = (SheetDialog) this.dialogHolder;
                AlphaFadeView width = (AlphaFadeView) this.primaryButton;
                AlphaFadeView element = (AlphaFadeView) this.secondaryButton;
                String optionLabel = (String) this.key;
                String packageName = (String) this.value;
                String value = (String) this.label;
                // A second tap while a restore is running does nothing.
                if (page.busy) {
                    return;
                }
                page.busy = true;
                page.updateButtonStates();
                Dialog nativeDialog = optionsDialog.dialog;
                ViewGroup group = optionsDialog.buttonBar;
                // The dialog is made uncancellable and every control in it is disabled, so nothing
                // in it can start another action or dismiss it while the restore runs.
                nativeDialog.setCancelable(false);
                optionsDialog.root.setEnabled(false);
                width.setEnabled(false);
                element.setEnabled(false);
                int rowIndex = 0;
                while (rowIndex < group.getChildCount()) {
                    group.getChildAt(rowIndex).setEnabled(false);
                    rowIndex += 1;
                }
                optionsDialog.addMessage(page.localize("正在恢复默认图标…", "Restoring default icon…"));
                // The second constructor sets kind 1, so the key field arrives there as the
                // package name and the value field as the expected cover name.
                page.singleExecutor.execute(new IconRestoreTask(page, optionLabel, packageName, optionsDialog, value, width, element));
                return;
            }
            case 1: {
                BatchModePanel page = (BatchModePanel) this.owner;
                String packageName = (String) this.key;
                String expectedIcon = (String) this.value;
                SheetDialog optionsDialog = (SheetDialog) this.dialogHolder;
                String displayLabel = (String) this.label;
                AlphaFadeView primaryPad = (AlphaFadeView) this.primaryButton;
                AlphaFadeView cancel = (AlphaFadeView) this.secondaryButton;
                String error;
                try {
                    // Any IOException or RuntimeException thrown here is turned into a message by
                    // the catch blocks below.
                    ComponentChecker.check(page.activity, packageName);
                    // Holding the settings lock makes the comparison and the removal one step for
                    // any code that locks the same object. If the cover changed since the user
                    // confirmed, an IOException stops the removal.
                    synchronized (page.settings) {
                        if (!expectedIcon.equals(page.settings.getCoverName(packageName))) {
                            throw new IOException(page.localize("当前图标已变化，请重新确认", "Icon changed; confirm again"));
                        }
                        page.settings.removeCover(packageName);
                        error = null;
                    }
                } catch (IOException e) {
                    error = e.getMessage();
                    if (error == null) {
                        error = page.localize("恢复默认失败", "Unable to restore default icon");
                    }
                } catch (RuntimeException e) {
                    error = e.getMessage();
                    if (error == null) {
                        error = page.localize("恢复默认失败", "Unable to restore default icon");
                    }
                }
                // A null error tells the update task the restore succeeded.
                page.runOnMain(new IconUpdateTask(page, error, optionsDialog, displayLabel, primaryPad, cancel));
                return;
            }
            default: {
                StatusReporter activator = (StatusReporter) owner;
                PhoneTask task = (PhoneTask) dialogHolder;
                CountDownLatch latch = (CountDownLatch) primaryButton;
                WeatherRefresher[] handle = (WeatherRefresher[]) secondaryButton;
                boolean[] resultRef = (boolean[]) key;
                boolean[] queuedRef = (boolean[]) value;
                String[] finishedChannel = (String[]) label;

                // When the task may not continue, the latch is counted down at once so a thread
                // waiting on it is released without a refresh.
                if (!task.canContinue()) {
                    latch.countDown();
                } else {
                    // The one-element arrays act as out-parameters shared with the handler, and
                    // handle[0] lets the caller reach the running refresher.
                    handle[0] = new WeatherRefresher((Context) activator.context, true,
                            new AppActionHandler(resultRef, queuedRef, finishedChannel, latch));
                    handle[0].start();
                    // The flag is set before refresh is called, so it is already true if the
                    // handler reads it during that call.
                    queuedRef[0] = true;
                    handle[0].refresh(true);
                }
                return;
            }
        }
    }
}
