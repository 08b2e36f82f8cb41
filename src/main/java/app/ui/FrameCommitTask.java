/*
 * Delivers a finished blur frame to a BlurController. A frame is discarded if blur is hidden or if
 * generation or render mode changed since capture: its bitmaps are recycled, counted and traced
 * with a reason. Otherwise next goes to blurView, previous goes to secondBlurView, the counters
 * are updated and the stage timings are traced. releaseBusy runs on every path, including when
 * both bitmaps are null.
 */
package app.ui;

import android.graphics.Bitmap;
import android.os.SystemClock;

public final class FrameCommitTask implements Runnable {
    public final BlurController owner;
    public final Bitmap bitmap;
    public final Bitmap previousBitmap;
    public final int generation;
    public final boolean mirrored;
    public final long captureId;
    public final long queuedAt;
    public final long captureStartedAt;
    public final long filterStartedAt;
    public final long filterDoneAt;

    public FrameCommitTask(BlurController owner, Bitmap bitmap, Bitmap previousBitmap, int generation,
        boolean renderEffect, long captureId, long queuedAt, long captureStartedAt, long filterStartedAt,
        long filterDoneAt) {
        this.owner = owner;
        this.bitmap = bitmap;
        this.previousBitmap = previousBitmap;
        this.generation = generation;
        // Holds the renderEffect value from capture time; a mismatch with the controller's current
        // value discards the frame.
        this.mirrored = renderEffect;
        this.captureId = captureId;
        this.queuedAt = queuedAt;
        this.captureStartedAt = captureStartedAt;
        this.filterStartedAt = filterStartedAt;
        this.filterDoneAt = filterDoneAt;
    }

    @Override
    public final void run() {
        BlurController current = owner;
        Bitmap next = bitmap;
        Bitmap previous = previousBitmap;
        if (next != null || previous != null) {
            if (!current.isBlurVisible() || generation != current.generation || mirrored != current.renderEffect) {
                current.discarded++;
                current.trace("discard", "capture=" + captureId
                    + " stage=before_submit reason=" + current.skipReason(generation, mirrored));
                if (next != null) {
                    next.recycle();
                }
                // Both references can point to the same bitmap, and this identity check stops it
                // being recycled twice.
                if (previous != null && previous != next) {
                    previous.recycle();
                }
            } else {
                current.blurView.setImageBitmap(next);
                // When previous and next are the same bitmap, the second view gets null so that
                // one bitmap is not set on both views.
                current.secondBlurView.setImageBitmap(previous == next ? null : previous);
                current.updateViews();
                current.submitted++;
                current.lastSuccessUptime = SystemClock.uptimeMillis();
                // Example: captureStartedAt 100, queuedAt 130, filterStartedAt 135, filterDoneAt
                // 160 and a commit at 170 give captureMs 30, queueWaitMs 5, filterMs 25 and
                // commitWaitMs 10. All timestamps must use the uptime clock.
                current.trace("submit", "capture=" + captureId + " requestedGeneration="
                    + generation + " captureMs=" + (queuedAt - captureStartedAt)
                    + " queueWaitMs=" + (filterStartedAt - queuedAt)
                    + " filterMs=" + (filterDoneAt - filterStartedAt)
                    + " commitWaitMs=" + (current.lastSuccessUptime - filterDoneAt));
            }
        }
        current.releaseBusy();
    }
}
