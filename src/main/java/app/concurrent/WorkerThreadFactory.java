package app.concurrent;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Daemon worker threads for a background pool, named after the pool's kind (6: the phone job
 * queue of CatalogStore) and a running number, so a pool never keeps the process alive.
 */
public final class WorkerThreadFactory implements ThreadFactory {
    public final int kind;
    private final AtomicInteger count = new AtomicInteger();

    public WorkerThreadFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public Thread newThread(Runnable work) {
        Thread thread = new Thread(work, (kind == 6 ? "phone-job-" : "worker-" + kind + "-") + count.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    }
}
