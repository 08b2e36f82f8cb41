/*
 * Runnable that hands a bitmap to an ImageView for a BatchIconDialog, or recycles the bitmap if
 * the dialog has been released by the time it runs. Every kind value takes these same steps.
 */
package app.ui;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

public final class BitmapApplier implements Runnable {
    public final BatchIconDialog owner;
    public final ImageView view;
    public final Bitmap bitmap;
    public final int kind;
    public BitmapApplier(BatchIconDialog dialog, ImageView image, Bitmap source,
                  int option) {
        kind = option;
        owner = dialog;
        view = image;
        bitmap = source;
    }

    @Override public final void run() {
        switch (kind) {
            case 0 -> { BatchIconDialog d = owner;
            ImageView image = view;
            Bitmap source = bitmap;
            // The released check happens when the task runs, not when it is built. A bitmap posted
            // just before release is therefore recycled instead of being set on the dialog's view.
            if (!d.released) {
                image.setImageDrawable(new BitmapDrawable(
                        d.activity.getResources(), source));
            } else {
                source.recycle();
            } }
            case 1 -> { BatchIconDialog d = owner;
            ImageView image = view;
            Bitmap source = bitmap;
            if (!d.released) {
                image.setImageDrawable(new BitmapDrawable(
                        d.activity.getResources(), source));
            } else {
                source.recycle();
            } }
            default -> { BatchIconDialog d = owner;
            ImageView image = view;
            Bitmap source = bitmap;
            if (!d.released) {
                image.setImageDrawable(new BitmapDrawable(
                        d.activity.getResources(), source));
            } else {
                source.recycle();
            } }
        }
    }
}
