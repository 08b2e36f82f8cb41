package app.ui;

import android.graphics.Bitmap;
import android.os.SystemClock;

/**
 * Filters one captured wallpaper frame on the blur controller's executor: the frame is blurred at
 * the first and at the second blur level (one bitmap when both levels are equal), and the result
 * goes back to the main thread, where FrameCommitTask shows it or drops it if the controller has
 * moved on. The captured frame itself is recycled here.
 */
public final class BlurTask implements Runnable {
    public final BlurController target;
    public final int firstLevel;
    public final Bitmap bitmap;
    public final int secondLevel;
    public final int width;
    public final int height;
    public final int generation;
    public final boolean flag;
    public final long captureTime;
    public final long queuedAt;
    public final long startTime;

    public BlurTask(BlurController target, int firstLevel, Bitmap bitmap, int secondLevel, int width, int height,
            int generation, boolean flag, long captureTime, long queuedAt, long startTime) {
        this.target = target;
        this.firstLevel = firstLevel;
        this.bitmap = bitmap;
        this.secondLevel = secondLevel;
        this.width = width;
        this.height = height;
        this.generation = generation;
        this.flag = flag;
        this.captureTime = captureTime;
        this.queuedAt = queuedAt;
        this.startTime = startTime;
    }

    public final Bitmap blurred(int level) {
        if (level <= 0) return null;
        Bitmap copy = Bitmap.createScaledBitmap(bitmap, width, height, true);
        if (copy == bitmap) copy = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        else if (!copy.isMutable()) {
            Bitmap mutable = copy.copy(Bitmap.Config.ARGB_8888, true);
            copy.recycle();
            copy = mutable;
        }
        BlurController.blurBitmap(copy, width, height, level);
        return copy;
    }

    @Override
    public void run() {
        long filterStart = SystemClock.uptimeMillis();
        Bitmap first = null;
        Bitmap second = null;
        try {
            first = blurred(firstLevel);
            second = secondLevel == firstLevel ? first : blurred(secondLevel);
        } catch (RuntimeException | OutOfMemoryError e) {
            DiagnosticLog2.logFailure("wallpaper.blur.filter_failed", e);
            if (first != null) first.recycle();
            first = null;
            second = null;
        } finally {
            bitmap.recycle();
        }
        target.handler.post(new FrameCommitTask(target, first, second, generation, flag, captureTime, queuedAt,
                startTime, filterStart, SystemClock.uptimeMillis()));
    }
}
