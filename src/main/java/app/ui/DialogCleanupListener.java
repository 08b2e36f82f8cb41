package app.ui;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * Clean-up when a dialog closes. Kind 1: the file transfer page's QR dialog. The page forgets the
 * dialog (unless a newer one replaced it) and the dialog's own copy of the QR bitmap is freed.
 */
public final class DialogCleanupListener implements DialogInterface.OnDismissListener {
    public final FileTransferPage page;
    public final ImageView image;
    public final DesktopBackupManager holder;
    public final int kind;

    public DialogCleanupListener(FileTransferPage page, ImageView image, DesktopBackupManager holder, int kind) {
        this.page = page;
        this.image = image;
        this.holder = holder;
        this.kind = kind;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        switch (kind) {
            default: {
                if (page.qrDialog == holder.dialog) page.qrDialog = null;
                Drawable drawable = image.getDrawable();
                image.setImageDrawable(null);
                if (drawable instanceof BitmapDrawable) {
                    Bitmap copy = ((BitmapDrawable) drawable).getBitmap();
                    if (copy != null && !copy.isRecycled()) copy.recycle();
                }
                return;
            }
        }
    }
}
