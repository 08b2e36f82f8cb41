/*
 * Deletes a received file in two stages. Kind 0 runs on a worker thread, asks the catalog to
 * delete the record, and posts a kind 1 task to the main handler carrying a warning that is empty
 * on success. Kind 1 ignores the result if the controller is no longer alive or its requestToken
 * has changed. Otherwise it clears busy and either goes back to the list or shows the warning in
 * the still-open confirm dialog. The label, dialog and buttons travel through both stages so that
 * the second stage can re-enable them.
 */
package app.ui;

import android.view.View;
import android.widget.TextView;

import java.io.IOException;

public final class FileTask implements Runnable {
    public final TextView label;
    public final FileToolsController host;
    public final int token;
    /**
     * Holds the DiagnosticArchive in kind 0 and the selected file id in kind 1.
     */
    public final Object data;
    /**
     * Holds the selected file id in kind 0 and the warning in kind 1; the two constructors swap
     * these slots.
     */
    public final String message;
    public final SheetDialog dialog;
    public final View confirmButton;
    public final View cancelButton;
    public final int kind;

    public FileTask(FileToolsController host, DiagnosticArchive archive, int token, String selectedFileId,
             TextView label, SheetDialog dialog, View confirmButton,
             View cancelButton) {
        this.kind = 0;
        this.host = host;
        this.data = archive;
        this.token = token;
        this.message = selectedFileId;
        this.label = label;
        this.dialog = dialog;
        this.confirmButton = confirmButton;
        this.cancelButton = cancelButton;
    }

    public FileTask(FileToolsController host, int token, String warning, String selectedFileId, TextView label,
             SheetDialog dialog, View confirmButton, View cancelButton) {
        this.kind = 1;
        this.host = host;
        this.token = token;
        this.message = warning;
        this.data = selectedFileId;
        this.label = label;
        this.dialog = dialog;
        this.confirmButton = confirmButton;
        this.cancelButton = cancelButton;
    }

    @Override
    public final void run() {
        if (kind == 0) {
            // Deletes the received file off the main thread, then reports back.
            FileToolsController host = this.host;
            DiagnosticArchive record = (DiagnosticArchive) this.data;
            int token = this.token;
            String selectedFileId = this.message;
            TextView label = this.label;
            SheetDialog dialog = this.dialog;
            View confirmButton = this.confirmButton;
            View cancelButton = this.cancelButton;
            String warning;
            try {
                CatalogStore database = host.catalog;
                database.deleteReceivedFile(record.id);
                warning = "";
            } catch (IOException exception) {
                // Any non-empty text here is read as a failure by the kind 1 stage.
                warning = "文件删除未完成，请重新读取核对";
            }
            // Posted on both outcomes, so the main thread always finishes the deletion flow.
            host.mainHandler.post(new FileTask(host, token, warning, selectedFileId,
                    label, dialog, confirmButton, cancelButton));
            return;
        }
        // Applies the deletion result on the main thread.
        FileToolsController host = this.host;
        int token = this.token;
        String warning = this.message;
        String selectedFileId = (String) this.data;
        TextView label = this.label;
        SheetDialog dialog = this.dialog;
        View confirmButton = this.confirmButton;
        View cancelButton = this.cancelButton;
        // The token check drops results from a deletion the controller has since replaced, and the
        // alive check drops results for a controller that is gone.
        if (!host.isAlive() || token != host.requestToken) {
            return;
        }
        host.busy = false;
        // An empty warning means success: the confirm dialog closes, the view returns to the list
        // with focus on the deleted file's id, and observers are notified.
        if (warning.isEmpty()) {
            host.dismissDeleteConfirm();
            host.receipt = null;
            host.phase = "list";
            host.focusKey = selectedFileId;
            host.errorMessage = "";
            host.connection.notifyObservers();
            // A reload already in progress is not started a second time.
            if (!host.reloading) {
                host.loadList();
            }
            HostActivity pageActivity = host.host;
            Toaster.showSuccess(pageActivity, "接收文件已删除");
        } else {
            // On failure the warning is kept, shown in the label, and the dialog and both buttons
            // are enabled again; focus returns to confirm so the user can retry.
            host.deleteWarning = warning;
            label.setText(warning);
            label.setVisibility(View.VISIBLE);
            dialog.root.setEnabled(true);
            dialog.dialog.setCancelable(true);
            confirmButton.setEnabled(true);
            cancelButton.setEnabled(true);
            confirmButton.requestFocusFromTouch();
        }
    }
}
