package app.ui;

import android.app.Dialog;

/**
 * A button action on a dialog; kind 0 (the only one the callers use) closes the dialog, as the
 * "Back" and "Keep editing" buttons do.
 */
public final class DialogAction implements Runnable {
    public final Dialog dialog;
    public final int kind;

    public DialogAction(Dialog dialog, int kind) {
        this.dialog = dialog;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            default:
                if (dialog.isShowing()) dialog.dismiss();
                return;
        }
    }
}
