/*
 * Holds the settings captured for one blur frame and sends the resulting bitmap on. The generation
 * and flag fields keep the controller's state from when the capture was requested. A null frame or
 * a stale frame is counted, traced and ends the controller's busy state. A current frame is queued
 * as a BlurTask on the controller's executor, along with its timings.
 */
package app.ui;

import android.graphics.Bitmap;
import android.os.SystemClock;

public final class CaptureJob {
    public final BlurController target;
    public final int generation;
    public final int width;
    public final int height;
    public final int rotation;
    public final int quality;
    public final boolean flag;
    public final long captureTime;

    public final long startTime;

    public CaptureJob(BlurController target, int generation, int width, int height, int rotation,
            int quality, boolean flag, long captureTime, long startTime) {
        this.target = target;
        this.generation = generation;
        this.width = width;
        this.height = height;
        this.rotation = rotation;
        this.quality = quality;
        this.flag = flag;
        this.captureTime = captureTime;
        this.startTime = startTime;
    }

    /**
     * The three branches exclude each other. The first two call releaseBusy themselves, while the
     * third does not, so the busy state stays held while the bitmap goes on to BlurTask.
     */
    public void onBitmapCaptured(Bitmap bitmap) {
        BlurController target = this.target;
        long captureTime = this.captureTime;
        long startTime = this.startTime;
        if (bitmap == null) {
            target.nullFrames++;
            target.trace("empty", "capture=" + captureTime
                    + " reason=source_returned_null captureMs="
                    + (SystemClock.uptimeMillis() - startTime));
            target.releaseBusy();
        } else if (!target.isBlurVisible() || generation != target.generation
                || flag != target.renderEffect) {
            // The frame is stale: the blur was hidden or its settings changed meanwhile.
            target.discarded++;
            target.trace("discard", "capture=" + captureTime
                    + " stage=before_filter reason=" + target.skipReason(generation, flag));
            // No later stage receives this bitmap, so its memory is freed here.
            bitmap.recycle();
            target.releaseBusy();
        } else {
            // Marks when filtering was queued, separate from startTime and captureTime, which are
            // passed on unchanged.
            long uptimeMillis = SystemClock.uptimeMillis();
            target.executor.execute(new BlurTask(target, rotation, bitmap, quality, width, height,
                    generation, flag, captureTime, uptimeMillis, startTime));
        }
    }
}
