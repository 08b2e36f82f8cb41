/*
 * Callback through which a ready Bitmap is passed back to its requester.
 */
package app.ui;

import android.graphics.Bitmap;

public interface BitmapCallback {
    void onBitmapReady(Bitmap bitmap);
}
