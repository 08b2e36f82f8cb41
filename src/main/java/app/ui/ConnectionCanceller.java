/*
 * Tracks at most one pending request and disconnects a request's HTTPS connection at most once.
 * The pending slot is guarded by this object's lock, and an AtomicBoolean held in the request's
 * secondary slot guards the disconnect.
 */
package app.ui;

import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

public final class ConnectionCanceller {
    /**
     * Shared pool with at most one thread, which ends after 5 idle seconds. Tasks wait in an
     * unbounded queue.
     */
    public static final ThreadPoolExecutor workerPool = new ThreadPoolExecutor(0, 1, 5L, TimeUnit.SECONDS, new LinkedBlockingQueue());
    public QuizSettingsStore pending;
    public final Executor executor = ConnectionCanceller.workerPool;

    /**
     * Takes and clears the pending request under the lock, then hands it to DeferredAction2 on the
     * pool outside the lock.
     */
    public final void cancelPending() {
        QuizSettingsStore quizSettingsStore;
        synchronized (this) {
            quizSettingsStore = this.pending;
            this.pending = null;
        }
        if (quizSettingsStore != null) {
            this.executor.execute(new DeferredAction2(6, quizSettingsStore));
        }
    }

    public final void cancelRequest(QuizSettingsStore quizSettingsStore) {
        synchronized (this) {
            // Clears pending only if it still holds this exact request, so a newer request is left
            // in place.
            if (this.pending == quizSettingsStore) {
                this.pending = null;
            }
        }
        // Only the first caller disconnects the request.
        if (((AtomicBoolean) quizSettingsStore.secondary).compareAndSet(false, true)) {
            ((HttpsURLConnection) quizSettingsStore.primary).disconnect();
        }
    }
}
