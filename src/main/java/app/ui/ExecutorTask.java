/*
 * Runnable that drives background flushing for a DiagnosticLog2, with the work chosen by kind.
 */
package app.ui;

import android.os.SystemClock;

import java.io.IOException;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONException;

public final class ExecutorTask implements Runnable {
    public final int kind;
    public final DiagnosticLog2 host;

    public ExecutorTask(DiagnosticLog2 host, int kind) {
        this.kind = kind;
        this.host = host;
    }

    @Override
    public final void run() {
        switch (kind) {
            // Kind 0 calls flushBatch(16) and in finally clears flushScheduled under the log's
            // lock, so the flag is reset even if flushing throws; entries still pending then get a
            // new flush scheduled.
            case 0:
                DiagnosticLog2 log = host;
                try {
                    log.flushBatch(16);
                    return;
                } finally {
                    synchronized (log) {
                        log.flushScheduled = false;
                        if (log.buffer.hasPending()) {
                            log.scheduleFlush();
                        }
                    }
                }
            // Kind 1 hands a kind-2 task to the log's executor; a rejected submission is ignored
            // and nothing is written.
            case 1:
                DiagnosticLog2 log2 = host;
                try {
                    log2.executor.execute(new ExecutorTask(log2, 2));
                    return;
                } catch (RejectedExecutionException execution) {
                    return;
                }
            // Other kinds call flushBatch(32), then check the recording deadline against elapsed
            // realtime; I/O or JSON errors are not thrown but kept by class name in incidentError.
            default:
                DiagnosticLog2 log3 = host;
                log3.flushBatch(32);
                try {
                    log3.structuredWriter.checkRecordingDeadline(SystemClock.elapsedRealtime());
                    return;
                } catch (IOException | JSONException error) {
                    log3.incidentError = error.getClass().getSimpleName();
                    return;
                }
        }
    }
}
