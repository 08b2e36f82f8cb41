/*
 * Links a SurfaceHolder's lifecycle to a renderer's handler for a wallpaper view. On creation, or
 * when the surface size does not match the target, the host is asked to resize the surface. A
 * matching size bumps the host's renderState and posts the surface to the renderer. On destruction
 * a detach task is posted, and the thread blocks for up to three seconds until that task counts
 * down a latch.
 */
package app.ui;

import android.view.Surface;
import android.view.SurfaceHolder;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class SurfaceCallback implements SurfaceHolder.Callback {
    public final WallpaperTextureView host;

    public SurfaceCallback(WallpaperTextureView host) { this.host = host; }

    @Override public void surfaceCreated(SurfaceHolder holder) { WallpaperTextureView.updateSurfaceSize(host); }

    @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // The target is the container width clamped to 1..1280, with the height set to keep the
        // container's aspect ratio. Example: a 1920×1080 container gives 1280×720.
        int targetWidth = Math.max(1, Math.min(1280, host.container.getWidth()));
        int targetHeight = Math.max(1, Math.round(targetWidth * host.container.getHeight()
                / (float) Math.max(1, host.container.getWidth())));
        if (!host.active || width != targetWidth || height != targetHeight) { WallpaperTextureView.updateSurfaceSize(host); return; }
        host.frameReported = false;
        QuietWallpaperRenderer renderer = host.renderer;
        Surface surface = holder.getSurface();
        int state = ++host.renderState;
        renderer.handler.post(new SurfaceUpdate(renderer, state, surface, width, height));
        host.updateRender();
    }

    @Override public void surfaceDestroyed(SurfaceHolder holder) {
        // This is a post-increment, so the detach task receives the value from before the bump.
        int state = host.renderState++;
        QuietWallpaperRenderer renderer = host.renderer;
        CountDownLatch latch = new CountDownLatch(1);
        // Handler.post returns false when the looper is exiting, and in that case no wait happens.
        if (renderer.handler.post(new TaskRunnable4(renderer, state, latch, 10))) {
            try {
                if (!latch.await(3L, TimeUnit.SECONDS)) DiagnosticLog2.logInfo(
                        "wallpaper.gpu.detach_timeout", "native output detachment unconfirmed"); }
            catch (InterruptedException error) {
                Thread.currentThread().interrupt(); }
        }
    }
}
