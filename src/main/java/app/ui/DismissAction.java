/*
 * Closes the TvDialog held by an AboutInfo, then asks the FileTransferPage to read the given
 * FileEntry with flags chosen by kind.
 */
package app.ui;

import app.media.AboutInfo;

public final class DismissAction implements Runnable {
    public final FileEntry item;
    public final FileTransferPage owner;
    public final int kind;
    public final AboutInfo dialog;

    public DismissAction(FileTransferPage owner, AboutInfo dialog, FileEntry entry, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.dialog = dialog;
        this.item = entry;
    }

    @Override
    public final void run() {
        // Dismissal always comes before readItem. Kind 0 sets only the third boolean, 1 only the
        // second, 2 none, and any other kind only the first.
        switch (this.kind) {
            case 0:
                ((TvDialog) this.dialog.host).dismiss();
                this.owner.readItem(this.item, false, false, true);
                return;
            case 1:
                ((TvDialog) this.dialog.host).dismiss();
                this.owner.readItem(this.item, false, true, false);
                return;
            case 2:
                ((TvDialog) this.dialog.host).dismiss();
                this.owner.readItem(this.item, false, false, false);
                return;
            default:
                ((TvDialog) this.dialog.host).dismiss();
                this.owner.readItem(this.item, true, false, false);
                return;
        }
    }
}
