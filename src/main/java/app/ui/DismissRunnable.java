/*
 * Dismisses a sheet's dialog unless the media library panel has a confirmation pending; both kinds
 * behave the same.
 */
package app.ui;

public final class DismissRunnable implements Runnable {
    public final int kind;
    public final MediaLibraryPanel owner;
    public final SheetDialog dialog;

    public DismissRunnable(MediaLibraryPanel owner, SheetDialog dialog, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.dialog = dialog;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                // confirmPending is read when the runnable runs, not when it is created, so a
                // confirmation started in between keeps the dialog open.
                if (!owner.confirmPending) {
                    dialog.dialog.dismiss();
                }
                break;
            default:
                if (!owner.confirmPending) {
                    dialog.dialog.dismiss();
                }
                break;
        }
    }
}
