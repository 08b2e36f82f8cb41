package app.tasks;

/**
 * A task that finishes when its outstanding parts are counted down (TaskRunner kind 7): the part
 * that brings count to zero completes it, a count below zero fails it. lock guards count and
 * finished.
 */
public final class RefCountedTask {
    public final Object lock = new Object();
    public long count;
    public boolean finished;
    public Throwable failure;

    public RefCountedTask(long count) {
        this.count = count;
    }

    /** Called under lock. */
    public void complete() {
        finished = true;
    }

    /** Called under lock. */
    public void fail(Throwable error) {
        failure = error;
        finished = true;
    }
}
