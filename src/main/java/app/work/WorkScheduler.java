package app.work;

/** Holds the worker that TaskRunner kind 8 wakes up. */
public final class WorkScheduler {
    /** Runs its pending work when triggered. */
    public interface Worker {
        void trigger();
    }

    public final Worker worker;

    public WorkScheduler(Worker worker) {
        this.worker = worker;
    }
}
