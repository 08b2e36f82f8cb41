/*
 * Wraps a callback and a bitmap in a Runnable so the delivery can be queued and performed later;
 * running it passes the stored bitmap to onBitmapReady.
 */
package app.ui;

import android.graphics.Bitmap;

public final class BitmapDeliveryTask implements Runnable {
    public final int kind;
    public final BitmapCallback target;
    public final Bitmap bitmap;

    public BitmapDeliveryTask(BitmapCallback target, Bitmap bitmap, int kind) {
        this.kind = kind;
        this.target = target;
        this.bitmap = bitmap;
    }

    @Override
    public void run() {
        // Every kind value, 0 or otherwise, ends in the same onBitmapReady call with the stored
        // bitmap.
        switch (kind) {
            case 0: target.onBitmapReady(bitmap);break;
            default: target.onBitmapReady(bitmap);
        }
    }
}
