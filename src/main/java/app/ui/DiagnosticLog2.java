/*
 * Buffers diagnostic events in memory and writes them in batches on a single background thread.
 * record() mirrors selected events to Logcat, then takes the buffer lock to drop one-second
 * repeats, apply queue caps and queue the entry, and then calls scheduleFlush() to queue a flush
 * task. flushBatch() drains entries under the same lock, adds drop and repeat summaries, and
 * formats and redacts rows after releasing it. It then hands the rows to writer and to the
 * optional structured writer. Static helpers reach the shared instance to log errors, intents, key
 * events and TLS probes, and toJson() reports the per-channel counters kept in the buffer.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;

import app.core.PresetThreadFactory;
import app.core.StatusCodes;


import java.io.IOException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.SSLSocketFactory;

import org.json.JSONException;
import org.json.JSONObject;

public final class DiagnosticLog2 {
    /**
     * Static helpers copy this into a local once, so the null check and the later use see the same
     * instance.
     */
    public static volatile DiagnosticLog2 instance;
    public final DiagnosticSession formatter;
    /**
     * Assigned outside this class; while it is null, flushBatch counts every batch as failed.
     */
    public DiagnosticLog writer;
    /**
     * One worker thread with a 32-slot task queue. Core-thread timeout is enabled in the
     * constructor, so the thread exits after 5 seconds idle and is restarted by the next task.
     * Tasks run in submission order, and execute throws RejectedExecutionException once the queue
     * is full.
     */
    public final ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 5L, TimeUnit.SECONDS,
            new ArrayBlockingQueue(32), new PresetThreadFactory(3));
    /**
     * Set by scheduleFlush and guarded by this object's monitor, so repeated calls do not stack up
     * flush tasks.
     */
    public boolean flushScheduled;
    public final EventStats buffer = new EventStats();
    /**
     * Counts batches that were not written, either because writer was null or because
     * appendEntries threw. toJson reports this count.
     */
    public int writeFailedBatches;
    public IOException writeError;
    public QuizSettingsStore structuredWriter;
    /**
     * Holds the simple class name of the last structured-writer exception. An empty string means
     * there was none, and toJson reports it as JSON null.
     */
    public String incidentError = "";

    public DiagnosticLog2(Context context) {
        executor.allowCoreThreadTimeOut(true);
        // On API 24 and above, storage uses the context returned by
        // DeviceUtils.getProtectedContextA. Earlier versions use the given context.
        Context storageContext = Build.VERSION.SDK_INT >= 24 ? DeviceUtils.getProtectedContextA(context) : context;
        formatter = new DiagnosticSession(context, true);
        // This task is queued before any flush task, and the single worker runs tasks in order, so
        // it runs before any flush scheduled later. formatter is assigned first, so the task
        // always finds it set.
        executor.execute(new TaskDispatcher(this, storageContext, 20));
    }

    public final void record(String level, String event, String detail) {
        String name = event;
        long currentTimeMillis = System.currentTimeMillis();
        long elapsedRealtime = SystemClock.elapsedRealtime();
        // Only this fixed set of names and prefixes is mirrored to Logcat, using the untruncated
        // event name. Every event still goes through the buffer below.
        if (event.equals("process.start") || event.startsWith("bluetooth.") || event.startsWith("system.operation.") || event.startsWith("system.configuration.") || event.startsWith("input.route.") || event.startsWith("install.evidence.") || event.startsWith("app.launch.") || event.startsWith("app.autostart.") || event.startsWith("external_activity.") || event.equals("input.window") || event.equals("home.window_focus") || event.equals("home_guard.key_filter")) {
            Log.i("QuietTVDiagnostics", DiagnosticLog.redact("wallMs=" + currentTimeMillis + " event=" + event + " " + this.formatter.formatMessage(detail, elapsedRealtime)));
        }
        EventStats eventStats = this.buffer;
        synchronized (eventStats) {
            // Names are cut to 96 chars and details to 1000, which bounds the dedup keys and the
            // stored rows. A null detail becomes the empty string.
            if (name.length() > 96) {
                name = name.substring(0, 96);
            }
            String trimmedDetail = detail == null ? "" : detail.length() > 1000 ? detail.substring(0, 1000) : detail;
            // In recent, path holds the level, sha256 holds the trimmed detail, and bytes holds
            // the elapsedRealtime of the last stored occurrence of that name.
            final FileInfo fileInfo = EventStats.isReportable(level, name) ? (FileInfo) eventStats.recent.get(name) : null;
            // Identical event repeated within one second is only counted
            if (fileInfo != null && fileInfo.path.equals(level) && fileInfo.sha256.equals(trimmedDetail) && elapsedRealtime >= fileInfo.bytes && elapsedRealtime - fileInfo.bytes < 1000) {
                // Example: a reportable event stored at elapsed 5000 and repeated at 5600 with the
                // same level and detail is only counted here. A repeat at 6000 gives 6000 - 5000 =
                // 1000, which is not below 1000, so it is queued and becomes the new reference. A
                // stored time later than now never matches.
                fileInfo.revision++;
                eventStats.failedCount++;
                eventStats.record(1, currentTimeMillis, name);
                return;
            }
            // ERROR events, names ending in .begin or .result, and process.start are critical.
            // They pass the soft cap and are never picked for eviction.
            final boolean critical = "ERROR".equals(level) || name.endsWith(".begin") || name.endsWith(".result") || "process.start".equals(name);
            // Soft cap: once 24 entries are queued, a non-critical event is dropped. It is counted
            // in droppedRecent, which the drain later reports as log.queue_dropped.
            if (!critical && eventStats.pending.size() >= 24) {
                eventStats.droppedRecent++;
                eventStats.droppedTotal++;
                eventStats.record(2, currentTimeMillis, name);
                return;
            }
            // Only critical events reach this hard cap, because non-critical ones already stop at
            // 24. The oldest non-critical entry is evicted to make room; if all 32 entries are
            // critical, the new event is rejected instead. Either way droppedRecent grows by one.
            if (this.buffer.pending.size() >= 32) {
                boolean evicted = false;
                Iterator it = this.buffer.pending.iterator();
                while (true) {
                    if (!it.hasNext()) {
                        break;
                    }
                    LogEntry logEntry = (LogEntry) it.next();
                    if (!logEntry.critical) {
                        this.buffer.record(3, currentTimeMillis, logEntry.event);
                        it.remove();
                        evicted = true;
                        break;
                    }
                }
                eventStats.droppedRecent++;
                eventStats.droppedTotal++;
                if (!evicted) {
                    this.buffer.record(2, currentTimeMillis, name);
                    return;
                }
            }
            // record is called with kind 0 on this queued path. Kinds 1, 2 and 3 were used above
            // for repeats, rejections and evictions.
            eventStats.pending.addLast(new LogEntry(currentTimeMillis, elapsedRealtime, level, name, trimmedDetail, critical));
            eventStats.record(0, currentTimeMillis, name);
            // Dedup state is kept only for reportable events, for at most 16 names. When full, the
            // first entry the map's iterator yields is removed, and its pending repeat count moves
            // to sentCount so it is still reported.
            if (EventStats.isReportable(level, name)) {
                // Refreshing an existing entry restarts the one-second window from this stored
                // occurrence. Its pending repeat count in revision is left as it is.
                if (fileInfo != null) {
                    fileInfo.path = level;
                    fileInfo.sha256 = trimmedDetail;
                    fileInfo.bytes = elapsedRealtime;
                } else {
                    if (eventStats.recent.size() >= 16) {
                        Iterator<FileInfo> it2 = eventStats.recent.values().iterator();
                        FileInfo next = it2.next();
                        eventStats.sentCount += next.revision;
                        it2.remove();
                    }
                    AbstractMap byNameMap = eventStats.recent;
                    FileInfo created = new FileInfo();
                    created.path = level;
                    created.sha256 = trimmedDetail;
                    created.bytes = elapsedRealtime;
                    byNameMap.put(name, created);
                }
            }
        }
        // Called after the buffer lock is released. scheduleFlush synchronizes on this object, not
        // on buffer.
        this.scheduleFlush();
    }

    /**
     * Drains up to maxEntries entries. Drop and repeat summaries are appended only once the queue is empty,
     * so they follow the entries they describe. Writing happens after the lock is released, so
     * record() never waits on I/O.
     */
    public final void flushBatch(int maxEntries) {
        long currentTimeMillis = System.currentTimeMillis();
        EventStats eventStats = this.buffer;
        ArrayList<LogEntry> list;
        synchronized (eventStats) {
            list = new ArrayList();
            // Entries leave oldest first. Example: with maxEntries 20 and 50 pending, 20 are taken
            // and no summaries are added, because the queue is not yet empty.
            for (int count = 0; count < maxEntries && !eventStats.pending.isEmpty(); count++) {
                list.add((LogEntry) eventStats.pending.removeFirst());
            }
            if (eventStats.pending.isEmpty()) {
                if (eventStats.droppedRecent > 0) {
                    list.add(new LogEntry(currentTimeMillis, "WARN", "log.queue_dropped", "count=" + eventStats.droppedRecent, true));
                    eventStats.droppedRecent = 0;
                }
                if (eventStats.sentCount > 0) {
                    list.add(new LogEntry(currentTimeMillis, "INFO", "log.repeat_suppressed", "event=evicted_events count=" + eventStats.sentCount, false));
                    eventStats.sentCount = 0;
                }
                // Each name with pending repeats gets its own summary and its count is reset to
                // zero. The name stays in recent, so later repeats still dedup against it.
                for (Map.Entry entry : (Set<Map.Entry>) eventStats.recent.entrySet()) {
                    if (((FileInfo) entry.getValue()).revision > 0) {
                        list.add(new LogEntry(currentTimeMillis, "INFO", "log.repeat_suppressed", "event=" + ((String) entry.getKey()) + " count=" + ((FileInfo) entry.getValue()).revision, false));
                        ((FileInfo) entry.getValue()).revision = 0;
                    }
                }
            }
        }
        if (!list.isEmpty()) {
            if (this.writer != null) {
                // Each row is "wallMs level event detail", passed through redact, ended with a
                // newline and encoded with Charsets.DEFAULT. An entry with a negative elapsedMs is
                // formatted against the current elapsedRealtime instead.
                final ArrayList rowList = new ArrayList(list.size());
                for (LogEntry logEntry : list) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(logEntry.wallMs);
                    sb.append(" ");
                    sb.append(logEntry.level);
                    sb.append(" ");
                    sb.append(logEntry.event);
                    sb.append(" ");
                    final String detail = logEntry.detail;
                    long elapsedMs = logEntry.elapsedMs;
                    sb.append(this.formatter.formatMessage(detail, elapsedMs >= 0 ? elapsedMs : SystemClock.elapsedRealtime()));
                    rowList.add((DiagnosticLog.redact(sb.toString()) + "\n").getBytes(Charsets.DEFAULT));
                }
                try {
                    // The whole batch goes to appendEntries in one call, and recordAll then marks
                    // every entry in the batch as written or failed together.
                    this.writer.appendEntries(rowList);
                    this.buffer.recordAll(list, true);
                } catch (IOException unused) {
                    this.writeFailedBatches++;
                    this.buffer.recordAll(list, false);
                }
                // Structured output is tried whether or not the plain write succeeded. An
                // IOException or JSONException here only sets incidentError and leaves
                // writeFailedBatches unchanged.
                QuizSettingsStore quizSettingsStore = this.structuredWriter;
                if (quizSettingsStore != null) {
                    try {
                        quizSettingsStore.appendPostLog(list, rowList);
                        this.structuredWriter.checkRecordingDeadline(SystemClock.elapsedRealtime());
                    } catch (IOException | JSONException e) {
                        this.incidentError = e.getClass().getSimpleName();
                    }
                }
            } else {
                // With no writer, the drained batch is counted as failed and is not put back into
                // the queue.
                this.writeFailedBatches++;
                this.buffer.recordAll(list, false);
            }
        }
    }

    public final synchronized void scheduleFlush() {
        // Once the flag is set, later calls return at once until it is cleared. Here it is cleared
        // only when the executor rejects the task, and buffer.flush() then runs on the calling
        // thread.
        if (this.flushScheduled) {
            return;
        }
        this.flushScheduled = true;
        try {
            this.executor.execute(new ExecutorTask(this, 0));
        } catch (RejectedExecutionException unused) {
            this.flushScheduled = false;
            this.buffer.flush();
        }
    }

    /**
     * Returns "unknown" when no instance exists or the value is null, empty, "unknown" or "null".
     * Otherwise the result is the prefix, a dash and the first 20 hex chars of SHA-256 over
     * salt:prefix:value. Because the prefix is inside the hashed text, the same value under two
     * prefixes gives different keys.
     */
    public static String hashedKey(String prefix, String value) {
        DiagnosticLog2 diagnosticLog2 = instance;
        if (diagnosticLog2 == null || value == null || value.isEmpty() || value.equals("unknown") || value.equals("null")) {
            return "unknown";
        }
        DiagnosticSession diagnosticSession = diagnosticLog2.formatter;
        return prefix + "-" + DiagnosticSession.sha256Hex((diagnosticSession.salt + ":" + prefix + ":" + value).getBytes(Charsets.DEFAULT)).substring(0, 20);
    }

    /**
     * A null snapshot yields a fixed placeholder. Example: a 20000-char snapshot keeps its first
     * 16000 chars, followed by a new line holding the truncation marker.
     */
    public static String snapshotOrDefault(String snapshot) {
        return snapshot == null ? "未采集" : snapshot.length() <= 16000 ? snapshot : snapshot.substring(0, 16000) + "\n[snapshotTruncated=true]";
    }

    /**
     * Requires maxLength >= 3; a cut result is exactly maxLength chars long. Example: truncate("abcdefgh", 6)
     * gives "abc...".
     */
    public static String truncate(String text, int maxLength) {
        return text.length() > maxLength ? text.substring(0, maxLength - 3) + "..." : text;
    }

    public static ArrayList causeFrames(Throwable th) {
        // Follows at most three throwables along the cause chain and reads at most 24 frames of
        // each. Example: 30 frames give eight lines covering frames 0 to 23, and the last line
        // shows omittedFrames=6. A throwable with no frames still gives one line, because the loop
        // bound is max(1, min). On the third throwable, the last line adds causesTruncated when a
        // further cause exists.
        ArrayList arrayList = new ArrayList();
        int causeIndex = 0;
        while (th != null && causeIndex < 3) {
            StackTraceElement[] stackTrace = th.getStackTrace();
            int min = Math.min(24, stackTrace.length);
            // One line per group of up to three frames
            for (int frame = 0, next; frame < Math.max(1, min); frame = next) {
                next = frame + 3;
                int groupEnd = Math.min(next, min);
                StringBuilder sb = new StringBuilder(TagKeys.labeled(causeIndex, "cause=", " type=").append(truncate(th.getClass().getName(), 96)).append(" frameCount=").append(stackTrace.length).append(" firstFrame=").append(frame));
                while (frame < groupEnd) {
                    sb.append(" <- ");
                    sb.append(truncate(stackTrace[frame].toString(), 200));
                    frame++;
                }
                if (groupEnd == min) {
                    sb.append(" omittedFrames=");
                    sb.append(stackTrace.length - min);
                    if (causeIndex == 2 && th.getCause() != null) {
                        sb.append(" causesTruncated=true");
                    }
                }
                arrayList.add(sb.toString());
            }
            th = th.getCause();
            causeIndex++;
        }
        return arrayList;
    }

    public static void logError(String event, String message, Throwable th) {
        DiagnosticLog2 diagnosticLog2 = instance;
        if (diagnosticLog2 != null) {
            // The message and the throwable description are joined by a space. The ERROR level
            // makes the entry critical, so the soft queue cap never drops it.
            diagnosticLog2.record("ERROR", event, TagKeys.join(message, " ").append(describeThrowable(th)).toString());
            // The key resource.failure and the 30000 ms window are shared with logFailure. A
            // resource check, labelled with this event, is scheduled only when tryAcquireProbe
            // returns true.
            if (ProbeDiagnostics.tryAcquireProbe("resource.failure", 30000L)) {
                ProbeDiagnostics.scheduleResourceCheck("failure_" + event);
            }
        }
    }

    public static void logFailure(String event, Throwable th) {
        DiagnosticLog2 diagnosticLog2 = instance;
        if (diagnosticLog2 != null) {
            // Weather and daily-wallpaper failures first get an extra ERROR event named event +
            // ".reason" with a short summary. It adds status=statusCode when the throwable is a
            // WeatherServiceException.
            if (event.startsWith("weather.") || event.startsWith("wallpaper.daily.")) {
                diagnosticLog2.record("ERROR", event + ".reason", ComponentChecker.summarize(th) + (th instanceof WeatherServiceException ? " status=" + ((WeatherServiceException) th).statusCode : ""));
            }
            diagnosticLog2.record("ERROR", event, describeThrowable(th));
            if (ProbeDiagnostics.tryAcquireProbe("resource.failure", 30000L)) {
                ProbeDiagnostics.scheduleResourceCheck("failure_" + event);
            }
        }
    }

    public static void logInfo(String event, String detail) {
        DiagnosticLog2 diagnosticLog2 = instance;
        if (diagnosticLog2 != null) {
            diagnosticLog2.record("INFO", event, detail);
        }
    }

    /**
     * The component is printed in short form, or as implicit when none is set. Only category names
     * that start with android.intent.category. and match the 1 to 100 char pattern are listed, at
     * most eight, sorted, while total counts every category. Example: ten matching categories give
     * eight listed and total=10. A null category set prints none.
     */
    public static String describeIntent(Intent intent) {
        String categoryText;
        StringBuilder sb = new StringBuilder();
        sb.append("action=");
        sb.append(intent.getAction());
        sb.append(" component=");
        sb.append(intent.getComponent() == null ? "implicit" : intent.getComponent().flattenToShortString());
        sb.append(" package=");
        sb.append(intent.getPackage());
        sb.append(" scheme=");
        sb.append(intent.getScheme());
        sb.append(" flags=0x");
        sb.append(Integer.toHexString(intent.getFlags()));
        sb.append(" categories=");
        final Set categories = intent.getCategories();
        if (categories == null) {
            categoryText = "none";
        } else {
            ArrayList kept = new ArrayList();
            for (String category : (Set<String>) categories) {
                if (category.startsWith("android.intent.category.") && category.matches("[A-Za-z0-9_.]{1,100}") && kept.size() < 8) {
                    kept.add(category);
                }
            }
            Collections.sort(kept);
            categoryText = kept + " total=" + categories.size();
        }
        sb.append(categoryText);
        return sb.toString();
    }

    /**
     * Runs CallableTask2 on the worker thread and waits at most five seconds. Exceptions from the
     * wait propagate to the caller, and an IOException is thrown when no instance exists.
     */
    public static void fetchSnapshot() throws IOException, InterruptedException, ExecutionException, TimeoutException {
        DiagnosticLog2 diagnosticLog2 = instance;
        if (diagnosticLog2 != null) {
            String snapshot = (String) diagnosticLog2.executor.submit(new CallableTask2(2, diagnosticLog2)).get(5L, TimeUnit.SECONDS);
        } else {
            throw new IOException("Diagnostic log unavailable");
        }
    }

    public static void logKeyEvent(String source, KeyEvent keyEvent) {
        // Only the first event of a press passes: non-navigation keys and auto-repeats are
        // ignored. The next check keeps only ACTION_DOWN (0) and ACTION_UP (1).
        if (keyEvent == null || !isNavigationKey(keyEvent.getKeyCode()) || keyEvent.getRepeatCount() != 0) {
            return;
        }
        if (keyEvent.getAction() != 0 && keyEvent.getAction() != 1) {
            return;
        }
        StringBuilder concatStrings = StatusCodes.concatStrings("source=", source, " keyCode=");
        concatStrings.append(keyEvent.getKeyCode());
        concatStrings.append(" action=");
        concatStrings.append(keyEvent.getAction());
        concatStrings.append(" eventTime=");
        concatStrings.append(keyEvent.getEventTime());
        String prefix = concatStrings.toString();
        String message;
        // lastKeyTime and keyCount are updated under the lock on InputEventLogger.class, and ageMs
        // is computed from that same lastKeyTime before the lock is released. ageMs is clamped at
        // zero. Example: an uptime of 10050 and an event time of 10000 give 50.
        synchronized (InputEventLogger.class) {
            InputEventLogger.lastKeyTime = SystemClock.uptimeMillis();
            InputEventLogger.keyCount++;
            StringBuilder sb2 = new StringBuilder(prefix);
            sb2.append(" scanCode=");
            final int scanCode = keyEvent.getScanCode();
            sb2.append(scanCode);
            sb2.append(" inputSource=");
            sb2.append(keyEvent.getSource());
            sb2.append(" deviceId=");
            sb2.append(keyEvent.getDeviceId());
            sb2.append(" downTime=");
            sb2.append(keyEvent.getDownTime());
            sb2.append(" ageMs=");
            sb2.append(Math.max(0L, InputEventLogger.lastKeyTime - keyEvent.getEventTime()));
            sb2.append(" cancelled=");
            sb2.append(keyEvent.isCanceled());
            sb2.append(" flags=");
            sb2.append(keyEvent.getFlags());
            sb2.append(" repeatCount=");
            sb2.append(keyEvent.getRepeatCount());
            sb2.append(" longPress=");
            sb2.append(keyEvent.isLongPress());
            message = sb2.toString();
        }
        // Logged after the lock is released, so record does not run while InputEventLogger.class
        // is held.
        logInfo("input.navigation", message);
    }

    public static boolean isNavigationKey(int keyCode) {
        // Accepts the listed key codes and the range 19 to 23 inclusive. logKeyEvent ignores all
        // other codes.
        return keyCode == 3 || keyCode == 4 || keyCode == 82 || keyCode == 178 || (keyCode >= 19 && keyCode <= 23) || keyCode == 66 || keyCode == 160;
    }

    public static void logTlsProbe(SSLSocketFactory socketFactory) {
        DiagnosticLog2 diagnosticLog2 = instance;
        if (diagnosticLog2 == null) {
            return;
        }
        try {
            // Success and failure are both logged at INFO under weather.tls. Runtime exceptions
            // from the probe are caught as well, so the probe never throws to the caller.
            String probeResult = ComponentChecker.probeTls(socketFactory);
            diagnosticLog2.record("INFO", "weather.tls", probeResult);
        } catch (IOException | RuntimeException e) {
            diagnosticLog2.record("INFO", "weather.tls", "probe_failed " + ComponentChecker.summarize(e));
        }
    }

    public static String describeThrowable(Throwable th) {
        // For at most three throwables, appends the class name, up to eight frames and a space.
        // Length is checked only after each throwable is appended, so the result can pass 900
        // chars before the loop stops.
        StringBuilder sb = new StringBuilder();
        int causeIndex = 0;
        while (th != null && causeIndex < 3) {
            sb.append(th.getClass().getName());
            StackTraceElement[] stackTrace = th.getStackTrace();
            for (int frame = 0; frame < Math.min(8, stackTrace.length); frame++) {
                sb.append(" <- ");
                sb.append(stackTrace[frame]);
            }
            sb.append(' ');
            if (sb.length() > 900) {
                break;
            }
            th = th.getCause();
            causeIndex++;
        }
        return sb.toString();
    }

    public static void logMemoryTrim(int trimLevel) {
        // Does nothing before an instance exists. The trim level goes to ProbeDiagnostics.log
        // rather than to record. A resource check runs only when tryAcquireProbe grants
        // resource.trim with 30000 ms.
        if (instance != null) {
            ProbeDiagnostics.log("diagnostic.memory", "trimLevel=" + trimLevel);
            if (ProbeDiagnostics.tryAcquireProbe("resource.trim", 30000L)) {
                ProbeDiagnostics.scheduleResourceCheck("trim");
            }
        }
    }

    public final JSONObject toJson() throws JSONException {
        JSONObject put = new JSONObject().put("scope", "current_process");
        EventStats eventStats = this.buffer;
        JSONObject channels;
        // Counters are read under the buffer lock, the same lock record uses. Slots 0 to 8 of each
        // array map, in order, to the fields named here. A zero in slot 7 or 8 is written as JSON
        // null, so an unset time does not show as 0.
        synchronized (eventStats) {
            channels = new JSONObject();
            for (Map.Entry entry : (Set<Map.Entry>) eventStats.categoryStats.entrySet()) {
                long[] counts = (long[]) entry.getValue();
                final String channel = (String) entry.getKey();
                JSONObject put2 = new JSONObject().put("acceptedToQueue", counts[0]).put("suppressed", counts[1]).put("rejected", counts[2]).put("evicted", counts[3]);
                JSONObject put3 = put2.put("written", counts[4]).put("writeFailed", counts[5]).put("lastObservedAtMs", counts[6]);
                final long firstMissing = counts[7];
                channels.put(channel, put3.put("firstMissingAtMs", firstMissing == 0 ? JSONObject.NULL : Long.valueOf(firstMissing)).put("lastMissingAtMs", counts[8] == 0 ? JSONObject.NULL : Long.valueOf(counts[8])));
            }
        }
        return put.put("channels", channels).put("writeFailedBatches", this.writeFailedBatches).put("observerLimits", "Only registered and permitted observers during process lifetime; absent channels are not evidence of absence").put("incidentError", this.incidentError.isEmpty() ? JSONObject.NULL : this.incidentError);
    }
}
