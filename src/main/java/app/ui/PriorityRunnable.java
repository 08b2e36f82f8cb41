/*
 * Runs the wrapped task after setting the current thread to Process.THREAD_PRIORITY_BACKGROUND
 * (10); both kind values do the same. The thread keeps that priority after the task returns.
 */
package app.ui;

import android.os.Process;

public final class PriorityRunnable implements Runnable {
    public final int kind;
    public final Runnable task;

    public PriorityRunnable(Runnable runnable, int i) {
        this.kind = i;
        this.task = runnable;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                Process.setThreadPriority(10);
                this.task.run();
                return;
            default:
                Process.setThreadPriority(10);
                this.task.run();
                return;
        }
    }
}
