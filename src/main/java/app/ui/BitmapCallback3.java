package app.ui;

import android.graphics.Bitmap;

/**
 * Receives a small capture of the shown wallpaper (kind 0 from the GPU weather layer, kind 1 from
 * the video layer) and hands it to the wallpaper screen, which keeps it as the backdrop of the
 * current key and caption. A video capture may arrive on a worker thread, so kind 1 hands it over
 * on the screen's main handler.
 */
public final class BitmapCallback3 implements BitmapCallback2 {
    public final WallpaperScreen owner;
    public final String key;
    public final String caption;
    public final boolean progressive;
    public final int kind;

    public BitmapCallback3(WallpaperScreen owner, String key, String caption, boolean progressive, int kind) {
        this.owner = owner;
        this.key = key;
        this.caption = caption;
        this.progressive = progressive;
        this.kind = kind;
    }

    @Override
    public void onBitmapReady(Bitmap bitmap) {
        switch (kind) {
            case 0:
                owner.cacheFrame(bitmap, key, caption, progressive);
                return;
            default:
                owner.handler.post(() -> owner.cacheFrame(bitmap, key, caption, progressive));
        }
    }
}
