package app.frame;

import android.view.Choreographer;

import app.ui.QuietWallpaperRenderer;

/**
 * The display's vsync for the weather wallpaper. Weather frames are paced at 30 fps: a vsync that
 * comes before the next frame is due only waits for the following one; otherwise the frame is
 * drawn at the vsync's time. It is posted from the render thread's Choreographer, so it runs on
 * that thread.
 */
public final class FrameCallback implements Choreographer.FrameCallback {
    /** A vsync this close to the due time counts as on time (2 ms). */
    private static final long EARLY_SLACK = 2_000_000L;

    public final QuietWallpaperRenderer renderer;

    public FrameCallback(QuietWallpaperRenderer renderer) {
        this.renderer = renderer;
    }

    @Override
    public void doFrame(long frameTimeNanos) {
        QuietWallpaperRenderer r = renderer;
        r.frameCallbackPosted = false;
        if (r.stopped || r.failed || !r.active || r.gl == null) {
            return;
        }
        if (r.nextFrameTime != 0 && frameTimeNanos < r.nextFrameTime - EARLY_SLACK) {
            r.scheduleNextFrame();
            return;
        }
        r.frameTime = frameTimeNanos;
        r.drawFrame();
    }
}
