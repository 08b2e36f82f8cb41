/*
 * Acts on a wallpaper renderer's background bitmap, and mode picks the action. Mode 0 installs the
 * bitmap and redraws; any other mode recycles the bitmap unless the renderer still uses it.
 */
package app.ui;

import android.graphics.Bitmap;

public final class BitmapSwapTask implements Runnable {
    public final int mode;
    public final QuietWallpaperRenderer owner;
    public final Bitmap bitmap;

    public BitmapSwapTask(final QuietWallpaperRenderer owner, final Bitmap bitmap, final int mode) {
        this.mode = mode;
        this.owner = owner;
        this.bitmap = bitmap;
    }

    @Override
    public final void run() {
        switch (mode) {
        case 0:
            QuietWallpaperRenderer worker = this.owner;
            // A stopped renderer ignores the new bitmap, so nothing is uploaded or drawn.
            if (!worker.stopped) {
                worker.backgroundBitmap = this.bitmap;
                worker.uploadBitmap();
                worker.requestFrame();
            }
            return;
        default:
            QuietWallpaperRenderer innerWorker = this.owner;
            Bitmap current = innerWorker.backgroundBitmap;
            Bitmap plate = this.bitmap;
            // Only a bitmap that is no longer the renderer's background and is not yet recycled is
            // freed, so the bitmap on screen is never recycled here.
            if (current != plate && !plate.isRecycled()) {
                plate.recycle();
            }
        }
    }
}
