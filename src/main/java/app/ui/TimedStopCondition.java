/*
 * Availability check over shared UploadServer state that a loop can poll to decide whether to keep
 * running.
 */
package app.ui;

/** 未关闭且（空闲模式或未到截止时间）时可继续；空闲模式下会刷新最近活动时间。 */
public final class TimedStopCondition implements Availability3 {
    public final UploadServer store;
    public final boolean stopWhenIdle;
    public final long deadline;

    public TimedStopCondition(UploadServer store, boolean stopWhenIdle, long deadline) {
        this.store = store;
        this.stopWhenIdle = stopWhenIdle;
        this.deadline = deadline;
    }

    @Override
    public boolean isAvailable() {
        UploadServer state = store;
        boolean idle = stopWhenIdle;
        long currentDeadline = deadline;
        if (idle) {
            // In idle mode every poll writes the current time into lastActivityNanos, so the check
            // itself counts as activity on the shared server state.
            state.lastActivityNanos = System.nanoTime();
        }
        // Closing the server stops the check in both modes. The deadline is compared with
        // System.nanoTime, so it must be on that same clock, and idle mode ignores it entirely.
        return !state.closed && (idle || System.nanoTime() < currentDeadline);
    }
}
