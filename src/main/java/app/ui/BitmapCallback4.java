/*
 * Takes a source bitmap and hands a size-bounded result to a CaptureJob, picking the transform by
 * mode. Mode 0 blurs through WallpaperScreen.blurSnapshot, and any other value goes through
 * BlurController.captureBitmap with the screen's shade view. Both paths recycle the source
 * afterwards.
 */
package app.ui;

import android.graphics.Bitmap;

public final class BitmapCallback4 implements BitmapCallback, BitmapCallback2 {
    public final WallpaperScreen processor;
    public final CaptureJob callback;
    public final int mode;
    public final int targetWidth;
    public final int targetHeight;

    public BitmapCallback4(WallpaperScreen processor, CaptureJob callback, int targetWidth, int targetHeight,
                     int mode) {
        this.mode = mode;
        this.processor = processor;
        this.callback = callback;
        this.targetWidth = targetWidth;
        this.targetHeight = targetHeight;
    }
    @Override public void onBitmapReady(Bitmap originalBitmap) {
        int delivery = mode;
        int maxHeight = targetHeight;
        int maxWidth = targetWidth;
        CaptureJob consumer = callback;
        WallpaperScreen creator = processor;
        switch (delivery) {
            case 0:
                try {
                    Bitmap blurredWallpaper = creator.blurSnapshot(maxWidth, maxHeight, originalBitmap);
                    consumer.onBitmapCaptured(blurredWallpaper);
                } finally {
                    if (originalBitmap != null) {
                        originalBitmap.recycle();
                    }
                }
                break;
            default:
                try {
                    // A null source short-circuits to delivering null here, whereas mode 0 passes
                    // null straight to blurSnapshot.
                    Bitmap constrainedBitmap = originalBitmap == null ? null
                            : BlurController.captureBitmap(maxWidth, maxHeight, originalBitmap, creator.shadeView);
                    consumer.onBitmapCaptured(constrainedBitmap);
                } finally {
                    if (originalBitmap != null) {
                        originalBitmap.recycle();
                    }
                }
                break;
        }
    }
}
