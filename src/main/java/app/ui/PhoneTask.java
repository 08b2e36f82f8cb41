/*
 * A background phone task whose volatile fields hold state, message, progress and cancel flags for
 * reading from other threads, with a trace logger tagged at construction. Workers call
 * checkNotInterrupted between steps, which throws once the task is cancelled, the connection is
 * lost, or the thread is interrupted. updateProgress records progress and logs a stage only when
 * the 25% bucket changes; toJson builds a synchronized snapshot and isFinished tests for the
 * terminal states.
 */
package app.ui;

import java.io.InterruptedIOException;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class PhoneTask {
    /**
     * Used only in the log tag: a kind outside this list is logged as "other".
     */
    private static final List<String> KINDS = Arrays.asList(
            "apply", "restore", "batch", "delete", "rename", "export", "mark",
            "import", "refresh", "check", "download", "install", "uninstall", "hide", "show", "disable", "enable",
            "open", "upload", "admit", "automatic", "retry");

    public final String id = UUID.randomUUID().toString();
    public final OperationTrace logger;
    public final String title;
    public final String backupName;
    public final Condition2 connection;
    public final String domain;
    public final String source;
    public volatile String state = "queued";
    public volatile String message = "等待处理";
    public JSONObject result;
    public volatile int progress = -1;
    public volatile boolean cancellable = true;
    public volatile boolean cancelled;
    public volatile boolean connected;
    public final String taskKind;
    public volatile boolean started;
    /**
     * Last logged progress bucket, -1 for indeterminate; compared and set only in updateProgress.
     */
    public int lastStep = -1;
    public volatile boolean paused;

    public PhoneTask(String source, String title, String backupName, Condition2 connection,
                     String domain, String taskKind) {
        this.source = source;
        this.domain = domain;
        this.taskKind = taskKind;
        this.title = title;
        this.connection = connection;
        this.backupName = backupName;
        // The task id is hashed for the log, and a backup name is added, hashed, only for a
        // restore in the backup domain.
        logger = new OperationTrace(
                "phone.task",
                "task=" + DiagnosticLog2.hashedKey("task", id)
                        + " domain=" + OperationTrace.sanitizeCategory(domain)
                        + " kind=" + (KINDS.contains(taskKind) ? taskKind : "other")
                        + (("backup".equals(domain) && "restore".equals(taskKind))
                                ? " backup=" + DiagnosticLog2.hashedKey("backup", backupName) : ""));
    }

    public boolean canContinue() {
        // A task marked connected keeps going even if the connection now reports unavailable;
        // cancellation always stops it.
        return !cancelled && (connected || connection.isAvailable());
    }

    public void checkNotInterrupted() throws InterruptedIOException {
        if (!canContinue() || Thread.currentThread().isInterrupted()) {
            throw new InterruptedIOException("任务已取消或连接已结束");
        }
    }

    /**
     * A null result removes the "result" key, since org.json's put drops a key whose value is
     * null.
     */
    public synchronized JSONObject toJson() throws JSONException {
        return new JSONObject()
                .put("id", id)
                .put("domain", domain)
                .put("kind", taskKind)
                .put("title", title)
                .put("state", state)
                .put("message", message)
                .put("progress", progress)
                .put("cancellable", cancellable)
                .put("result", result);
    }

    public void updateProgress(String message, int progress) {
        this.message = message;
        this.progress = progress;
        // Progress maps to 25% buckets capped at 4: 60 gives 2 (PROGRESS_50), 130 gives 4
        // (PROGRESS_100), and any negative value gives INDETERMINATE.
        int step = progress < 0 ? -1 : Math.min(4, progress / 25);
        if (step == lastStep) return;
        lastStep = step;
        String code = "PROGRESS_" + (step < 0 ? "INDETERMINATE" : String.valueOf(step * 25));
        logger.setStage(code);
    }

    public boolean isFinished() {
        // "unknown" counts as terminal alongside completed, failed and cancelled.
        return Arrays.asList("completed", "failed", "cancelled", "unknown").contains(state);
    }
}
