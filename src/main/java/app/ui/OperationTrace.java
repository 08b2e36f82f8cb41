/*
 * Records a named operation as log events: one begin event, a phase event for each stage change
 * and one result event, each tagged with an attempt id. Times come from the wall clock and from
 * elapsedRealtime, which reads as zero when DiagnosticLog2.instance is null, and durations are
 * clamped at zero. A thread-local parent id set by setParent is added as parent scope to traces
 * created later on that thread. Once complete records a result, further stage changes and results
 * are ignored; these methods are synchronized so several threads can call them.
 */
package app.ui;

import android.os.SystemClock;

import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

import app.dispatch.SwitchDispatcher;

public final class OperationTrace {
  /**
   * Shared by all traces so ids started in the same millisecond still differ.
   */
  public static final AtomicLong sequence = new AtomicLong();
  public static final ThreadLocal<String> threadParent = new ThreadLocal<>();
  public final String name;
  public final String attemptId;
  public final long startWall;
  public final long startElapsed;
  public final SwitchDispatcher log;
  public String stage = "START";
  public long stageStart;
  public String result = "RUNNING";
  public String reason = "";
  public long endWall;
  public long endElapsed;

  public OperationTrace(final String name, final String parent) {
    this(name, System.currentTimeMillis(), DiagnosticLog2.instance != null ? SystemClock.elapsedRealtime() : 0L, new ChildRecordAction(parent, 7));
  }

  public OperationTrace(final String name, final long startWall, final long startElapsed, final EventCallback parent) {
    this.name = name;
    this.startWall = startWall;
    this.startElapsed = startElapsed;
    // The first stage is timed from the start of the trace.
    stageStart = startElapsed;
    final String parentName = threadParent.get();
    final String scope = parentName == null ? "" : " parent=" + parentName;
    log = new SwitchDispatcher(parent, scope, 11);
    // Example: a startWall of 255 with the counter reaching 3 gives ff-3.
    attemptId = makeAttemptId(startWall);
    log.onEvent(name + ".begin", "attempt=" + attemptId + " startedAt=" + startWall);
  }

  public static String makeAttemptId(final long startWall) {
    return Long.toHexString(startWall) + "-" + sequence.incrementAndGet();
  }

  public static String classifyFailure(final Exception exception) {
    Throwable current = exception;
    // Checks the exception and at most seven causes below it; a timeout anywhere among them gives
    // TIMEOUT.
    for (int index = 0; current != null && index < 8; index++) {
      if (current instanceof SocketTimeoutException || current instanceof TimeoutException) return "TIMEOUT";
      current = current.getCause();
    }
    return "FAILED";
  }

  public static String sanitizeCategory(final String category) {
    // Names outside this list, and null, become other, so only listed categories reach the output.
    return Arrays
      .asList(
        "appearance",
        "feedback",
        "greeting",
        "wallpaper",
        "dock",
        "buttons",
        "weather",
        "catalog",
        "quick",
        "screensaver",
        "uploads",
        "tasks",
        "audio",
        "apps",
        "child",
        "childUsage",
        "quiz",
        "parent",
        "weatherInfo",
        "boot",
        "guard",
        "management",
        "inputs",
        "files",
        "memos",
        "backup",
        "update",
        "diagnostics",
        "components",
        "desktopSwitch",
        "icons"
      )
      .contains(category)
      ? category
      : "other";
  }

  public static String currentParent() {
    final String current = threadParent.get();
    return current == null ? "none" : current;
  }

  public static void setParent(final String parentId) {
    // Null clears the thread's parent instead of storing it.
    if (parentId == null) {
      threadParent.remove();
    } else {
      threadParent.set(parentId);
    }
  }

  public void setStage(final String stage) {
    enterStage(stage, DiagnosticLog2.instance != null ? SystemClock.elapsedRealtime() : 0L);
  }

  public synchronized void enterStage(final String stage, final long current) {
    // No event once the trace has finished, nor when the stage is unchanged.
    if (!"RUNNING".equals(result) || this.stage.equals(stage)) return;
    // Example: started at 1000, entering B at 1300 logs previousMs=300 elapsedMs=300; entering C
    // at 1800 logs previousMs=500 elapsedMs=800.
    log.onEvent(
      name + ".phase",
      "attempt=" +
        attemptId +
        " stage=" +
        stage +
        " previous=" +
        this.stage +
        " previousMs=" +
        Math.max(0L, current - stageStart) +
        " elapsedMs=" +
        Math.max(0L, current - startElapsed)
    );
    this.stage = stage;
    stageStart = current;
  }

  public void finish(final String result, final String reason) {
    complete(result, reason, System.currentTimeMillis(), DiagnosticLog2.instance != null ? SystemClock.elapsedRealtime() : 0L);
  }

  public synchronized void complete(
    final String result,
    final String reason,
    final long endWall,
    final long endElapsed
  ) {
    // Only the first completion counts; later calls leave the recorded result untouched.
    if (!"RUNNING".equals(this.result)) return;
    this.result = result;
    this.reason = reason;
    this.endWall = endWall;
    this.endElapsed = endElapsed;
    log.onEvent(name + ".result", describe(endElapsed));
  }

  public synchronized String describe(final long current) {
    // A running trace is measured up to current, a finished one stays fixed at endElapsed.
    final long finished = "RUNNING".equals(result) ? current : endElapsed;
    return "attempt=" +
      attemptId +
      " startedAt=" +
      startWall +
      " stage=" +
      stage +
      " stageMs=" +
      Math.max(0L, finished - stageStart) +
      " elapsedMs=" +
      Math.max(0L, finished - startElapsed) +
      " result=" +
      result +
      " reason=" +
      reason +
      (endWall == 0L ? "" : " endedAt=" + endWall);
  }
}
