/*
 * Tracks cancellation of one icon download, shared across threads through volatile fields.
 */
package app.ui;

import java.io.InterruptedIOException;
import java.net.HttpURLConnection;

public final class DownloadHandle {
    public final ExportCallback task; public volatile HttpURLConnection connection; public volatile boolean canceled;
    public DownloadHandle(ExportCallback task) { this.task = task; }
    /**
     * Copies connection to a local so a concurrent change cannot null it between the check and
     * disconnect.
     */
    public final void cancel() { canceled = true; HttpURLConnection current = connection; if (current != null) current.disconnect(); }
    public final void throwIfCanceled() throws InterruptedIOException {
        // isInterrupted leaves the thread's interrupt flag set.
        if (canceled || Thread.currentThread().isInterrupted() || task != null && !task.exporter.canContinue())
            throw new InterruptedIOException("图标下载已取消");
    }
}
