/*
 * Applies a file-transfer page update only while generation still equals the page's sessionId, so
 * callbacks from an earlier session do nothing. Kind 0 reports a received file and reloads the
 * list; every other kind marks the page as sending and redraws it.
 */
package app.ui;

import app.core.WallpaperState;

/** File-transfer UI callbacks carry the page generation to reject stale work. */
public final class ReceiveUpdateTask implements Runnable {
    public final int generation;
    public final int kind;
    public final WallpaperState owner;

    public ReceiveUpdateTask(final WallpaperState owner, final int generation, final int n) {
        this.kind = n;
        this.owner = owner;
        this.generation = generation;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            default: {
                final WallpaperState owner = this.owner;
                if (this.generation == ((FileTransferPage)owner.data).sessionId) {
                    final FileTransferPage owner2 = (FileTransferPage)owner.data;
                    owner2.sending = true;
                    owner2.updateViews();
                    break;
                }
                break;
            }
            case 0: {
                final WallpaperState owner3 = this.owner;
                if (this.generation == ((FileTransferPage)owner3.data).sessionId) {
                    final FileTransferPage owner4 = (FileTransferPage)owner3.data;
                    // Only an active page gets the status text and a list refresh, and refreshList
                    // is called with false.
                    if (owner4.active) {
                        owner4.statusView.setText("已接收文件");
                        ((FileTransferPage)owner3.data).refreshList(false);
                        break;
                    }
                    break;
                }
                break;
            }
        }
    }
}
