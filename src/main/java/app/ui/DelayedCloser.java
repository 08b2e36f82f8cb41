/*
 * Schedules a DispatchRunnable, holding this handle and a Closeable, to run after a delay in
 * milliseconds. close() cancels that run while it is still pending.
 */
package app.ui;

import app.core.DispatchRunnable;

import java.io.Closeable;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/** 延迟调度的关闭句柄；close() 会取消尚未执行的调度。 */
public final class DelayedCloser implements Closeable {
    public final ScheduledFuture scheduled;
    public boolean closed;
    public boolean finished;

    public DelayedCloser(ScheduledExecutorService scheduler, Closeable target, long delay) {
        scheduled = scheduler.schedule(new DispatchRunnable(this, target, 16), delay, TimeUnit.MILLISECONDS);
    }

    public synchronized boolean isFinished() {
        return finished;
    }

    @Override public synchronized void close() {
        closed = true;
        // cancel(false) does not interrupt a run that has already begun, so that run can finish.
        scheduled.cancel(false);
    }
}
