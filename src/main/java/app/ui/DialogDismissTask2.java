package app.ui;

import android.app.Dialog;

public final class DialogDismissTask2 implements Runnable {
    public final int mode;
    public final Dialog dialog;

    public DialogDismissTask2(final Dialog dialog, final int mode) {
        this.mode = mode;
        this.dialog = dialog;
    }

    /**
     * Every mode only dismisses the dialog, so mode has no effect on the outcome.
     */
    @Override
    public final void run() {
        switch (mode) {
        default:
            dialog.dismiss();
            return;
        }
    }
}
