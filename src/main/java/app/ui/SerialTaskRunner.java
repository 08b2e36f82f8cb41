/*
 * Runs at most one background task at a time on a single-thread executor, delivering the result
 * through a QuietTvBridge that holds the callback. schedule always calls cancel first, which drops
 * the previous bridge, interrupts and purges the previous task, and removes main-thread messages
 * tokened with this runner. A generation counter is bumped on each cancel, captured at scheduling
 * time and passed to each ThreadTask.
 */
package app.ui;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class SerialTaskRunner {
    public final ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>());
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public Future pendingTask;
    public QuietTvBridge pendingResult;
    public volatile int generation;
    public boolean disabled;
    public final void cancel() {
        generation++;
        if (pendingResult != null) { pendingResult.target = null; pendingResult = null; }
        if (pendingTask != null) { pendingTask.cancel(true); pendingTask = null; executor.purge(); }
        mainHandler.removeCallbacksAndMessages(this);
    }
    public final void schedule(final ThrowingSupplier task, final ErrorCallback callback) {
        cancel();
        // When disabled, scheduling still cancels earlier work but submits nothing.
        if (disabled) {
            return;
        }
        final int scheduledGeneration = generation;
        final QuietTvBridge result = new QuietTvBridge(11);
        result.target = callback;
        pendingResult = result;
        pendingTask = executor.submit(new ThreadTask(this, scheduledGeneration, task, result, 25));
    }
}
