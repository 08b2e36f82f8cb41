/*
 * Kind 0 scrolls the open sheet to position. Any other kind reads the button snapshot and posts a
 * HomeButtonRestoreTask back through the owner's handler, passing position, the snapshot (null on
 * failure) and the error message ("" on success).
 */
package app.ui;

import app.data.HomeButtonsSnapshot;

import java.io.IOException;

// kind 0 scrolls the sheet to position; any other kind loads the snapshot off the main thread.
public final class ScrollOrLoadRunnable
implements Runnable {
    public final int kind;
    public final HomeButtonSheet owner;
    public final int position;

    /**
     * The arguments are taken as owner, position, kind.
     */
    public ScrollOrLoadRunnable(HomeButtonSheet homeButtonSheet, int n, int n2) {
        this.kind = n2;
        this.owner = homeButtonSheet;
        this.position = n;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                SheetDialog dialog = this.owner.dialog;
                if (dialog != null) {
                    dialog.scrollView.scrollTo(0, this.position);
                }
                return;
            }
            default: {
                HomeButtonsSnapshot homeButtonsSnapshot;
                String string;
                try {
                    homeButtonsSnapshot = this.owner.slotLabels.getButtons();
                    string = "";
                }
                catch (IOException iOException) {
                    // On IOException the snapshot is null and the exception's message is passed
                    // instead.
                    string = iOException.getMessage();
                    homeButtonsSnapshot = null;
                }
                this.owner.handler.post(new HomeButtonRestoreTask(this.owner, this.position, homeButtonsSnapshot, string, 0));
                return;
            }
        }
    }
}
