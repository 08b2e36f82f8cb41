package app.ui;

import android.graphics.Bitmap;

/**
 * One pending PixelCopy snapshot of the video wallpaper: the wallpaper and surface it was taken
 * from, the request epoch it belongs to, the callback that gets the result and the bitmap the copy
 * writes into. PixelCopyListener2 reads it when the copy finishes.
 */
public final class PixelCopyListener {
    public final VideoWallpaper wallpaper;
    public final WallpaperVideoSurface surface;
    public final int requestEpoch;
    public final BitmapCallback callback;
    public final Bitmap bitmap;

    public PixelCopyListener(VideoWallpaper wallpaper, WallpaperVideoSurface surface, int requestEpoch,
            BitmapCallback callback, Bitmap bitmap) {
        this.wallpaper = wallpaper;
        this.surface = surface;
        this.requestEpoch = requestEpoch;
        this.callback = callback;
        this.bitmap = bitmap;
    }
}
