/*
 * Copies a video surface's pixels into a new ARGB_8888 bitmap for a VideoWallpaper snapshot. It
 * first checks that the wallpaper's requestEpoch still equals the generation captured at
 * construction. It then allocates the bitmap and passes it, with the owner's handler and a
 * PixelCopyListener, to DeviceUtils.copyScreenPixels. Each early failure is logged and reported to
 * the callback through that handler with its own code: 0 for a changed generation, 1 for a failed
 * allocation and 2 for a runtime exception from the copy call.
 */
package app.ui;

import android.graphics.Bitmap;
import android.view.Surface;

public final class PixelCopyTask implements Runnable {
    public final VideoWallpaper owner;
    public final int requestGeneration;
    public final BitmapCallback callback;
    public final int filterMode;
    public final int maxBitmapSize;
    public final Surface surface;
    public final WallpaperVideoSurface widthHint;

    public PixelCopyTask(
        VideoWallpaper owner,
        int requestGeneration,
        BitmapCallback callback,
        int filterMode,
        int maxBitmapSize,
        Surface surface,
        WallpaperVideoSurface widthHint) {
        this.owner = owner;
        this.requestGeneration = requestGeneration;
        this.callback = callback;
        this.filterMode = filterMode;
        this.maxBitmapSize = maxBitmapSize;
        this.surface = surface;
        this.widthHint = widthHint;
    }

    @Override
    public final void run() {
        VideoWallpaper current = owner;
        int requestGeneration = this.requestGeneration;
        BitmapCallback callback = this.callback;
        int filterMode = this.filterMode;
        int maxBitmapSize = this.maxBitmapSize;
        Surface surface = this.surface;
        WallpaperVideoSurface widthHint = this.widthHint;
        // A newer request has replaced this one, so no bitmap is allocated.
        if (requestGeneration != current.requestEpoch) {
            current.logSnapshotFailure("copy_generation_changed");
            current.handler.post(new CallbackRunner(callback, 0));
            return;
        }
        Bitmap bitmap;
        try {
            // filterMode and maxBitmapSize are passed as the bitmap's width and height.
            bitmap = Bitmap.createBitmap(
                filterMode,
                maxBitmapSize,
                Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError error) {
            current.logSnapshotFailure("copy_allocation_failed");
            current.handler.post(new CallbackRunner(callback, 1));
            return;
        }
        try {
            DeviceUtils.copyScreenPixels(
                surface,
                bitmap,
                current.handler,
                new PixelCopyListener(
                    current,
                    widthHint,
                    requestGeneration,
                    callback,
                    bitmap));
        } catch (RuntimeException error) {
            current.logSnapshotFailure("pixel_copy_exception");
            // Only this failing path recycles the bitmap; on success it stays with the
            // PixelCopyListener.
            bitmap.recycle();
            current.handler.post(new CallbackRunner(callback, 2));
        }
    }
}
