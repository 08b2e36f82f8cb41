/*
 * Builds a blurred backdrop from a wallpaper thumbnail and posts the outcome to the
 * WallpaperScreen's handler. When glass is off or the screen's cache key has changed, it posts a
 * plain TaskRunnable2 instead. Otherwise the blur is sized to the screen's container and handed,
 * with the selection flags, to a ThumbnailApplier.
 */
package app.ui;

import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;

public final class BackdropFilterTask implements Runnable {
    public final WallpaperScreen owner;
    public final String cacheKey;
    public final Bitmap sourceBitmap;
    public final boolean glassSelected;
    public final String presetId;
    public final boolean backgroundSelected;

    public BackdropFilterTask(
        WallpaperScreen owner,
        String key,
        Bitmap thumb,
        boolean glassSelected,
        String presetId,
        boolean backgroundSelected
    ) {
        this.owner = owner;
        cacheKey = key;
        sourceBitmap = thumb;
        this.glassSelected = glassSelected;
        this.presetId = presetId;
        this.backgroundSelected = backgroundSelected;
    }

    @Override
    public final void run() {
        WallpaperScreen w = owner;
        Handler h = w.handler;
        View c = w.container;
        GlassSettings utils = w.appState;
        Bitmap t = sourceBitmap;
        // A key mismatch means the result would no longer belong to the screen's current cache
        // key, so no blur is built.
        if (!utils.isGlassEnabled() || !cacheKey.equals(w.cacheKey())) {
            h.post(new TaskRunnable2(w, t, 29));
            return;
        }
        String k = cacheKey;
        Bitmap b = null;
        try {
            // On a runtime failure or out-of-memory the blurred bitmap stays null, and
            // ThumbnailApplier still gets the source thumbnail.
            b = DockDrawable.createBlurredBitmap(c.getWidth(), c.getHeight(), utils, t);
        } catch (RuntimeException | OutOfMemoryError e) {
            DiagnosticLog2.logFailure("wallpaper.backdrop.filter_failed", e);
        }
        h.post(new ThumbnailApplier(w, k, t, b, glassSelected, presetId, backgroundSelected));
    }
}
