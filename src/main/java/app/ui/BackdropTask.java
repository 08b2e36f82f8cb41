/*
 * Prepares a wallpaper backdrop off the caller's path: when run, it scales the cover bitmap to the
 * target size and saves it, with the thumbnail, to the owner's backdrop cache. The work happens
 * only if the generation token is still active, the URI is still the catalog's current wallpaper,
 * and the cache key still matches one rebuilt from current settings. This drops results that a
 * newer request has made stale.
 */
package app.ui;

import android.graphics.Bitmap;

public final class BackdropTask implements Runnable {
    public final WallpaperScreen owner;
    public final int token;
    public final String uri;
    public final String key;
    public final int width;
    public final int height;
    public final Bitmap cover;
    public final Bitmap thumbnail;

    public BackdropTask(WallpaperScreen owner, int token, String uri, String key, int width, int height, Bitmap cover, Bitmap thumbnail) {
        this.owner = owner;
        this.token = token;
        this.uri = uri;
        this.key = key;
        this.width = width;
        this.height = height;
        this.cover = cover;
        this.thumbnail = thumbnail;
    }

    @Override
    public void run() {
        Bitmap bitmap = this.cover;
        Bitmap thumb = this.thumbnail;
        WallpaperScreen wallpaperStagePage = this.owner;
        WallpaperStore store = wallpaperStagePage.settings;
        GlassSettings state = wallpaperStagePage.appState;
        int generation = this.token;
        if (state.isGenerationActive(generation) && this.uri.equals(store.copyCatalog().current)) {
            int targetWidth = this.width;
            int targetHeight = this.height;
            // Rebuilding the key from current settings catches a size or setting change made after
            // this task was queued.
            if (this.key.equals(QuietTvBridge.buildCacheKey(store, this.uri, targetWidth, targetHeight))) {
                try {
                    Bitmap scaled = QuietTvBridge.scaleToFit(targetWidth, targetHeight, bitmap);
                    // The generation is checked again after scaling, since a newer generation may
                    // have started while the bitmap was being scaled.
                    if (state.isGenerationActive(generation)) {
                        wallpaperStagePage.backdropCache.saveBackdrop(this.key, scaled, thumb);
                    }
                    // The scaled copy is recycled right after the save call, so saveBackdrop must
                    // finish using it before returning.
                    scaled.recycle();
                } catch (RuntimeException | OutOfMemoryError ignored) {
                    DiagnosticLog2.logInfo("wallpaper.backdrop.save_failed", "cover preparation");
                }
            }
        }
    }
}
