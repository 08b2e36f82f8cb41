/*
 * Uncaught-exception handler that logs the failure's cause frames under one crash id. It waits
 * briefly for the log executor, then hands the failure to the previous handler or kills the
 * process.
 */
package app.ui;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public final class CrashReporter implements Thread.UncaughtExceptionHandler {
    public final Thread.UncaughtExceptionHandler previousHandler;
    public CrashReporter(Thread.UncaughtExceptionHandler previous) { previousHandler = previous; }
    @Override
    public final void uncaughtException(Thread thread, Throwable failure) {
        Thread.UncaughtExceptionHandler previous = previousHandler;
        try {
            // For example, time 255 on thread 7 gives the id "ff-7", which links the summary
            // record to each stack record.
            String crash = Long.toHexString(System.currentTimeMillis()) + "-" + thread.getId();
            ArrayList<String> frames = DiagnosticLog2.causeFrames(failure);
            DiagnosticLog2.instance.record("ERROR", "process.uncaught", "crash=" + crash + " parts=" + frames.size() + " type=" + DiagnosticLog2.truncate(failure.getClass().getName(), 96));
            for (int index = 0; index < frames.size(); index++) DiagnosticLog2.instance.record("ERROR", "process.uncaught.stack", "crash=" + crash + " part=" + (index + 1) + "/" + frames.size() + " " + frames.get(index));
            // Waits at most 500 ms for the submitted log task. A timeout or any other failure is
            // swallowed so that the finally block still runs.
            DiagnosticLog2.instance.executor.submit(new TaskRunnable3(1)).get(500, TimeUnit.MILLISECONDS);
        } catch (Exception ignored) {
        } finally {
            // With no previous handler, the process kills itself and exits with status 10.
            if (previous != null) previous.uncaughtException(thread, failure); else { android.os.Process.killProcess(android.os.Process.myPid()); System.exit(10); }
        }
    }
}
