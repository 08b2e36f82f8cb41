/*
 * Cleans up after a batch sheet dialog closes. It cancels the download in the first slot of the
 * shared handle array and clears the page's preview if it still points at this dialog. While the
 * page is not released, it moves focus back to the row in the custom sheet tagged "batch-choice-"
 * plus the chosen package name.
 */
package app.ui;

import android.content.DialogInterface;
import android.view.View;

public final class BatchDismissListener implements DialogInterface.OnDismissListener {
    public final BatchIconDialog page;
    public final DownloadHandle[] handles;
    public final SheetDialog dialog;
    public final ChoiceItem choice;

    public BatchDismissListener(BatchIconDialog page, DownloadHandle[] handles, SheetDialog dialog, ChoiceItem choice) {
        this.page = page;
        this.handles = handles;
        this.dialog = dialog;
        this.choice = choice;
    }

    @Override // android.content.DialogInterface.OnDismissListener
    public final void onDismiss(DialogInterface dialogInterface) {
        BatchIconDialog page = this.page;
        // The handle is read from a one-element array when the dialog is dismissed, not fixed when
        // the listener is built; an empty (null) slot skips the cancel.
        DownloadHandle handle = this.handles[0];
        if (handle != null) {
            handle.cancel();
        }
        // Clears preview only if it is still this dialog, so a newer dialog shown meanwhile
        // is kept.
        if (page.preview == this.dialog) {
            page.preview = null;
        }
        if (!page.released) {
            SheetDialog sheet = page.custom;
            if (sheet != null) {
                View view = sheet.root.findViewWithTag("batch-choice-" + this.choice.packageName);
                if (view != null) {
                    view.requestFocus();
                }
            }
        }
    }
}
