/*
 * Callback interface that receives a ready Bitmap.
 */
package app.ui;

import android.graphics.Bitmap;

public interface BitmapCallback2 extends BitmapCallback {
    void onBitmapReady(Bitmap bitmap);
}
