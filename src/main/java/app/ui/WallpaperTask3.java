/*
 * Each kind acts directly on the owning renderer's fields: one captures the current thread's
 * Choreographer, one draws a frame, one hands a captured backdrop bitmap to the main thread, and
 * one tears the renderer down.
 */
package app.ui;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.view.Choreographer;

/** Render-thread tasks of the wallpaper renderer; {@code kind} selects the task. */
public final class WallpaperTask3 implements Runnable {
    public final int kind;
    public final QuietWallpaperRenderer owner;

    public WallpaperTask3(final QuietWallpaperRenderer owner, final int n) {
        this.kind = n;
        this.owner = owner;
    }

    @Override
    public final void run() {
        final int kind = this.kind;
        final QuietWallpaperRenderer quietWallpaperRenderer = this.owner;
        switch (kind) {
            default: {
                // Choreographer.getInstance returns the calling thread's instance and needs a
                // Looper on that thread, so this binds frame callbacks to whichever thread runs
                // the task.
                quietWallpaperRenderer.choreographer = Choreographer.getInstance();
                break;
            }
            case 2: {
                quietWallpaperRenderer.drawFrame();
                break;
            }
            case 1: {
                // Does nothing unless a backdrop was requested. A capture that is not ready yet
                // (null) retries through frameRunnable after 16 ms, about one frame at 60 Hz.
                if (quietWallpaperRenderer.backdropTarget != null) {
                    try {
                        final Bitmap capture = quietWallpaperRenderer.backdropReader.readCapturedBitmap();
                        if (capture == null) {
                            quietWallpaperRenderer.handler.postDelayed(quietWallpaperRenderer.frameRunnable, 16L);
                            return;
                        }
                        // The target and the pending flag are cleared before posting, so the
                        // bitmap is delivered once and a new request can start; delivery runs on
                        // the main handler.
                        final BitmapCallback2 backdropTarget = quietWallpaperRenderer.backdropTarget;
                        quietWallpaperRenderer.backdropTarget = null;
                        quietWallpaperRenderer.backdropPending = false;
                        quietWallpaperRenderer.owner.mainHandler.post(new BitmapDeliveryTask(backdropTarget, capture, 0));
                        break;
                    }
                    catch (OutOfMemoryError | RuntimeException ex) {
                        // Out-of-memory and runtime failures are logged and end backdrop capture
                        // through stopBackdrop instead of propagating.
                        DiagnosticLog2.logFailure("wallpaper.backdrop.capture_failed", ex);
                        quietWallpaperRenderer.stopBackdrop();
                        break;
                    }
                }
                break;
            }
            case 0: {
                // Marks the renderer stopped and inactive before freeing anything. The texture is
                // held in a local so releaseEgl runs before the SurfaceTexture itself is released;
                // the bitmap is recycled only if it is not already; and quitSafely lets messages
                // already due finish before the render thread stops.
                quietWallpaperRenderer.stopped = true;
                quietWallpaperRenderer.active = false;
                quietWallpaperRenderer.pendingTask = null;
                final SurfaceTexture inputTexture = quietWallpaperRenderer.inputTexture;
                quietWallpaperRenderer.releaseEgl();
                quietWallpaperRenderer.inputTexture = null;
                if (inputTexture != null) {
                    inputTexture.release();
                }
                final Bitmap backgroundBitmap = quietWallpaperRenderer.backgroundBitmap;
                if (backgroundBitmap != null && !backgroundBitmap.isRecycled()) {
                    quietWallpaperRenderer.backgroundBitmap.recycle();
                }
                quietWallpaperRenderer.backgroundBitmap = null;
                quietWallpaperRenderer.renderThread.quitSafely();
                break;
            }
        }
    }
}
