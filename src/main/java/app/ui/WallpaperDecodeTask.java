/*
 * Runnable that obtains a wallpaper bitmap, either from a ready cache pair or by loading it at the
 * display size, derives a blurred copy, and posts the results through host.handler. Its generation
 * is compared with host.generation before loading, after loading and after blurring, and a
 * mismatch drops the work so older requests do not reach the screen. A load failure posts a
 * ThreadTask instead, so the host still hears back for that generation.
 */
package app.ui;

import android.graphics.Bitmap;
import android.util.DisplayMetrics;


import java.io.IOException;

public final class WallpaperDecodeTask implements Runnable {
    public final WallpaperScreen host;
    public final int generation;
    public final CachedPair cached;
    public final ThemeInfo target;
    public final DisplayMetrics metrics;
    public final boolean cacheable;
    public final String key;
    public final String wallpaperId;
    public final String sourceUri;
    public final Runnable onDone;
    /**
     * Only passed on to WallpaperApplyTask3 on the non-cacheable path.
     */
    public final boolean fromCache;

    public WallpaperDecodeTask(WallpaperScreen host, int generation,
                        CachedPair cached, ThemeInfo target,
                        DisplayMetrics metrics, boolean cacheable,
                        String key, String wallpaperId, String sourceUri,
                        Runnable onDone, boolean fromCache) {
        this.host = host;
        this.generation = generation;
        this.cached = cached;
        this.target = target;
        this.metrics = metrics;
        this.cacheable = cacheable;
        this.key = key;
        this.wallpaperId = wallpaperId;
        this.sourceUri = sourceUri;
        this.onDone = onDone;
        this.fromCache = fromCache;
    }

    @Override public void run() {
        final WallpaperScreen host = this.host;
        final int generation = this.generation;
        final CachedPair cached = this.cached;
        final ThemeInfo target = this.target;
        final DisplayMetrics metrics = this.metrics;
        final boolean cacheable = this.cacheable;
        final String key = this.key;
        final String wallpaperId = this.wallpaperId;
        final String sourceUri = this.sourceUri;
        final Runnable onDone = this.onDone;
        final boolean fromCache = this.fromCache;
        // Leaves before any loading when a newer request has changed host.generation. The discard
        // is logged only when tryAcquireProbe grants the probe, which limits repeated log lines.
        if (generation != host.generation) {
            if (ProbeDiagnostics.tryAcquireProbe("wallpaper.image_discard", 1000L)) {
                ProbeDiagnostics.log("wallpaper.image.discard",
                        "request=" + generation + " stage=before_decode reason=generation_changed");
            }
            return;
        }
        try {
            Bitmap image;
            // A ready cache pair supplies its first element as the sharp bitmap and skips the
            // load.
            if (cached != null && cached.ready) {
                image = (Bitmap) cached.first;
            } else {
                image = AppHelpers.loadWallpaperBitmap(host.activity, host.settings, target,
                        metrics.widthPixels, metrics.heightPixels);
            }
            // Checked again because loading can take long enough for a newer request to start.
            if (generation != host.generation) {
                if (ProbeDiagnostics.tryAcquireProbe("wallpaper.image_discard", 1000L)) {
                    ProbeDiagnostics.log("wallpaper.image.discard",
                            "request=" + generation
                                    + " stage=after_decode reason=generation_changed");
                }
                return;
            }
            // Cacheable requests post the sharp image through DispatchTask before the blur is
            // computed, then post the blur separately through BitmapApplyTask.
            if (cacheable) {
                // Stores the backdrop only while this key still matches the current wallpaper's
                // cache key. This first store has no blur; the one after blurring passes both
                // images.
                if (key.equals(host.settings.getCacheKey(host.settings.getCurrentWallpaper()))) {
                    QuietTvBridge.storeBackdrop(wallpaperId, image, null, true);
                }
                host.handler.post(new DispatchTask(host, generation, key,
                        sourceUri, image, onDone, 8));
                Bitmap blur = DockDrawable.createBlurredBitmap(
                        metrics.widthPixels, metrics.heightPixels, host.appState, image);
                if (generation != host.generation) {
                    return;
                }
                if (key.equals(host.settings.getCacheKey(host.settings.getCurrentWallpaper()))) {
                    QuietTvBridge.storeBackdrop(wallpaperId, image, blur, true);
                }
                host.handler.post(new BitmapApplyTask(host, generation, blur, key, image));
            } else {
                // Non-cacheable requests blur first and post the sharp and blurred images together
                // in one WallpaperApplyTask3.
                Bitmap blur = DockDrawable.createBlurredBitmap(
                        metrics.widthPixels, metrics.heightPixels, host.appState, image);
                if (generation != host.generation) {
                    return;
                }
                host.handler.post(new WallpaperApplyTask3(host, generation, fromCache,
                        image, blur, key, sourceUri, onDone));
            }
        } catch (IOException | OutOfMemoryError error) {
            // Both IOException and OutOfMemoryError are logged. A ThreadTask carrying the
            // generation, key and onDone is then posted, so the host still gets a completion for
            // this request.
            DiagnosticLog2.logFailure("wallpaper.decode.failed", error);
            host.handler.post(new ThreadTask(host, generation, onDone, key, 29));
        }
    }
}
