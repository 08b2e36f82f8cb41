/*
 * Runnable that acts on a SheetDialog holder according to a fixed action code: code 0 dismisses
 * its dialog, and any other code fades in the holder's root view, but only while the dialog is
 * showing and its window has focus.
 */
package app.ui;

import android.app.Dialog;

public final class DialogDismissTask implements Runnable {
    public final SheetDialog holder;
    public final int action;

    public DialogDismissTask(SheetDialog holder, int action) {
        this.holder = holder;
        this.action = action;
    }

    @Override
    public void run() {
        switch (action) {
            case 0:
                holder.dialog.dismiss(); break;
            default:
                {
                    // Animate in only once the dialog window actually has focus.
                    final Dialog dialog = holder.dialog;
                    if (dialog.isShowing() && dialog.getWindow().getDecorView().hasWindowFocus())
                        ViewAnimations.fadeInScale(holder.root);
                    break;
                }
        }
    }
}
