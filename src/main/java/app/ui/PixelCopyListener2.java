/*
 * Passes the copied bitmap, or null, to the request's callback, depending on the copy status and
 * whether the request is still current.
 */
package app.ui;

import android.graphics.Bitmap;
import android.view.PixelCopy;

import app.ui.TagKeys;

// Handles the PixelCopy result for a wallpaper capture request
public final class PixelCopyListener2 implements PixelCopy.OnPixelCopyFinishedListener {
    public final Bitmap bitmap;
    public final PixelCopyListener request;

    public PixelCopyListener2(Bitmap bitmap, PixelCopyListener pixelCopyListener) {
        this.bitmap = bitmap;
        this.request = pixelCopyListener;
    }

    @Override // android.view.PixelCopy.OnPixelCopyFinishedListener
    public final void onPixelCopyFinished(int result) {
        Bitmap bitmap = this.bitmap;
        PixelCopyListener request = this.request;
        // Logs status, size and success only when the probe limiter grants this key.
        if (ProbeDiagnostics.tryAcquireProbe("wallpaper.pixel_copy", 1000L)) {
            ProbeDiagnostics.log("wallpaper.blur.pixel_copy", TagKeys.labeled(result, "status=", " width=").append(bitmap.getWidth()).append(" height=").append(bitmap.getHeight()).append(" success=").append(result == 0).toString());
        }
        // PixelCopy reports success as 0.
        boolean success = result == 0;
        VideoWallpaper videoWallpaper = request.wallpaper;
        WallpaperVideoSurface requestedSurface = request.surface;
        int requestedEpoch = request.requestEpoch;
        BitmapCallback bitmapCallback = request.callback;
        Bitmap bitmap2 = request.bitmap;
        // Delivery needs a successful copy, a rendered wallpaper and a surface and epoch that
        // still match the current request, so results for stale requests are dropped.
        if (success && videoWallpaper.rendered && videoWallpaper.isCurrentRequest(requestedSurface, requestedEpoch)) {
            bitmapCallback.onBitmapReady(bitmap2);
        } else {
            // In that case the request's bitmap is recycled and the callback still receives null;
            // this.bitmap is used only for the log.
            bitmap2.recycle();
            bitmapCallback.onBitmapReady(null);
        }
    }
}
