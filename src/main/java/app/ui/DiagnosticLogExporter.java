package app.ui;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public abstract class DiagnosticLogExporter {
    public static final ArrayDeque recentLogs = new ArrayDeque();

    /**
     * Synchronized because recentLogs is a plain ArrayDeque. Waits up to 15 s for the archive, and
     * a timeout throws before the deque changes. At most 4 archives are kept: adding a fifth
     * deletes the oldest first, and a failed delete is only logged while the file still leaves the
     * deque.
     */
    public static synchronized File exportLog(Context context, String eventTag, String diagnosticReason)
            throws IOException, InterruptedException, ExecutionException, TimeoutException {
        BluetoothLogCapture.awaitCapture(context);
        String extra = DeviceReport.buildReport(context, eventTag, diagnosticReason)
                + AppUtils.versionSuffix(context);
        DiagnosticLog2 log = DiagnosticLog2.instance;
        if (log == null) {
            throw new IOException("Diagnostic log unavailable");
        }
        File archive = (File) log.executor.submit(new RequestTask(log,
                context.getApplicationContext(), extra)).get(15L, TimeUnit.SECONDS);
        ArrayDeque<File> logs = recentLogs;
        if (logs.size() == 4) {
            File old = logs.removeFirst();
            if (!old.delete() && old.exists()) {
                DiagnosticLog2.logInfo("diagnostic.cache_retained", "reason=delete_failed");
            }
        }
        logs.addLast(archive);
        return archive;
    }
}
