/*
 * Applies a new output surface to a QuietWallpaperRenderer: it rebuilds EGL for the surface,
 * re-uploads the bitmap and requests a frame, and an update whose generation no longer matches the
 * owner's renderState, or that arrives after stop or while inactive, does nothing.
 */
package app.ui;

import android.view.Surface;

public final class SurfaceUpdate implements Runnable {
    public final QuietWallpaperRenderer target;
    public final Surface surface;
    public final int width;
    public final int height;
    public final int generation;

    public SurfaceUpdate(QuietWallpaperRenderer target, int generation, Surface surface, int width, int height) {
        this.target = target;
        this.generation = generation;
        this.surface = surface;
        this.width = width;
        this.height = height;
    }

    @Override
    public final void run() {
        QuietWallpaperRenderer worker = this.target;
        int generation = this.generation;
        Surface surface = this.surface;
        int width = this.width;
        int height = this.height;
        // The generation check drops surface updates superseded by later ones, so only the newest
        // surface gets initialised.
        if (!worker.stopped && generation == worker.owner.renderState && worker.owner.active) {
            // The old EGL state is released before the new surface is recorded, and the render and
            // failure flags are reset so the new surface starts from a clean state.
            worker.releaseEgl();
            worker.inputTexture = null;
            worker.inputSurface = surface;
            worker.surfaceVersion = generation;
            worker.surfaceWidth = width;
            worker.surfaceHeight = height;
            worker.rendered = false;
            worker.frameDrawn = false;
            worker.failed = false;
            try {
                worker.initEgl();
                worker.uploadBitmap();
                worker.requestFrame();
            } catch (Exception | OutOfMemoryError e) {
                worker.handleFailure(e);
            }
        }
    }
}
