/*
 * Cancel listener for the desktop-backup sheet that re-shows the dialog while the sheet is busy
 * and otherwise dismisses the sheet.
 */
package app.ui;

import android.content.DialogInterface;

public final class DialogCancelListener2 implements DialogInterface.OnCancelListener {
    public final DesktopBackupSheet state;
    public final SheetDialog dialogHolder;

    public DialogCancelListener2(DesktopBackupSheet state, SheetDialog dialogHolder) {
        this.state = state;
        this.dialogHolder = dialogHolder;
    }

    @Override
    public final void onCancel(DialogInterface ignored) {
        DesktopBackupSheet ownerState = this.state;
        // A cancel during work reopens the dialog, so the sheet cannot be closed mid-operation.
        if (ownerState.busy) {
            dialogHolder.dialog.show();
        } else if (!ownerState.busy && ownerState.sheet != null) {
            ownerState.sheet.dialog.dismiss();
        }
    }
}
