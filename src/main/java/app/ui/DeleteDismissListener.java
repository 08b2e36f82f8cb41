package app.ui;

import android.app.Dialog;
import android.content.DialogInterface;

/**
 * The wallpaper delete confirmation closing (kind 2): the screen forgets the dialog, and focus
 * goes back to the tile named in target[0] (the deleted one's neighbour after a delete, the same
 * tile after Cancel) while the picker is still open.
 */
public final class DeleteDismissListener implements DialogInterface.OnDismissListener {
    public final WallpaperScreen screen;
    public final Dialog dialog;
    public final String[] target;
    public final int kind;

    public DeleteDismissListener(WallpaperScreen screen, Dialog dialog, String[] target, int kind) {
        this.screen = screen;
        this.dialog = dialog;
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void onDismiss(DialogInterface closed) {
        if (screen.deleteDialog == dialog) {
            screen.deleteDialog = null;
        }
        if (screen.picker != null && target[0] != null) {
            screen.focusSelected(target[0]);
        }
    }
}
