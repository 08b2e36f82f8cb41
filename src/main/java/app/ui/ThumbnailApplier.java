/*
 * Applies bitmaps captured for a WallpaperScreen, or discards them if the screen has moved on. It
 * always clears the screen's capturing flag first. It recycles any bitmap it does not hand over,
 * and it stores the fallback frame under the expected key.
 */
package app.ui;

import android.graphics.Bitmap;

public final class ThumbnailApplier implements Runnable {
    public final WallpaperScreen owner;
    public final String expectedKey;
    public final Bitmap bitmap;
    public final Bitmap fallbackBitmap;
    public final boolean animate;
    public final String caption;
    public final boolean captionVisible;

    public ThumbnailApplier(WallpaperScreen owner, String expectedKey, Bitmap bitmap, Bitmap fallbackBitmap, boolean animate, String caption, boolean captionVisible) {
        this.owner = owner;
        this.expectedKey = expectedKey;
        this.bitmap = bitmap;
        this.fallbackBitmap = fallbackBitmap;
        this.animate = animate;
        this.caption = caption;
        this.captionVisible = captionVisible;
    }

    @Override
    public final void run() {
        this.owner.capturing = false;
        // The result is stale if the screen can no longer render video or its cache key has
        // changed since capture. In that case both bitmaps are recycled and nothing is shown.
        boolean stale = !this.owner.canRenderVideo() || !this.expectedKey.equals(this.owner.cacheKey());
        if (stale) {
            this.bitmap.recycle();
            if (this.fallbackBitmap != null) {
                this.fallbackBitmap.recycle();
                return;
            }
            return;
        }
        // Only an animated result replaces the backdrop, its caption and its cached flag;
        // otherwise the main bitmap is recycled at once.
        if (this.animate) {
            this.owner.backdrop = this.bitmap;
            this.owner.backdropWallpaper = this.caption;
            this.owner.backdropCached = this.captionVisible;
            this.owner.backdropView.setImageBitmap(this.bitmap);
        } else {
            this.bitmap.recycle();
        }
        if (this.fallbackBitmap != null) {
            // The pending callback runs every time a frame is stored, but a redraw is requested
            // only when the frame key changes.
            boolean queueRedraw = !this.expectedKey.equals(this.owner.capturedFrameKey);
            this.owner.frameSnapshot = this.fallbackBitmap;
            this.owner.capturedFrameKey = this.expectedKey;
            Runnable pendingCallback = this.owner.pendingCallback;
            if (pendingCallback != null) {
                pendingCallback.run();
            }
            if (queueRedraw) {
                this.owner.requestRedraw();
            }
        }
    }
}
