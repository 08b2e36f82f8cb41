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

/**
 * Process-wide diagnostic event buffer. record() fills a bounded queue under the buffer lock, and
 * a single-thread executor drains it to the writer.
 */
public final class DiagnosticLog2 {
    public static volatile DiagnosticLog2 instance;
    public final DiagnosticSession formatter;
    public DiagnosticLog writer;
    /**
     * One worker thread and at most 32 waiting tasks. The core thread may time out after 5 s idle,
     * so an idle logger holds no thread. Further tasks are rejected, and scheduleFlush handles
     * that.
     */
    public final ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 5L, TimeUnit.SECONDS,
            new ArrayBlockingQueue(32), new PresetThreadFactory(3));
    public boolean flushScheduled;
    public final EventStats buffer = new EventStats();
    public int writeFailedBatches;
    public IOException writeError;
    public QuizSettingsStore structuredWriter;
    public String incidentError = "";

    public DiagnosticLog2(Context context) {
        executor.allowCoreThreadTimeOut(true);
        Context storageContext = Build.VERSION.SDK_INT >= 24 ? DeviceUtils.getProtectedContextA(context) : context;
        formatter = new DiagnosticSession(context, true);
        // With a single worker, this start task runs before any task queued on the executor after
        // it.
        executor.execute(new TaskDispatcher(this, storageContext, 20));
    }

    public final void record(String str, String str2, String str3) {
        DiagnosticLog2 diagnosticLog2 = this;
        String str4 = str2;
        long currentTimeMillis = System.currentTimeMillis();
        long elapsedRealtime = SystemClock.elapsedRealtime();
        // Only these event families are also mirrored to logcat, redacted. Every event still goes
        // through the buffer below.
        if (str2.equals("process.start") || str2.startsWith("bluetooth.") || str2.startsWith("system.operation.") || str2.startsWith("system.configuration.") || str2.startsWith("input.route.") || str2.startsWith("install.evidence.") || str2.startsWith("app.launch.") || str2.startsWith("app.autostart.") || str2.startsWith("external_activity.") || str2.equals("input.window") || str2.equals("home.window_focus") || str2.equals("home_guard.key_filter")) {
            Log.i("QuietTVDiagnostics", DiagnosticLog.redact("wallMs=" + currentTimeMillis + " event=" + str2 + " " + diagnosticLog2.formatter.formatMessage(str3, elapsedRealtime)));
        }
        EventStats eventStats = diagnosticLog2.buffer;
        synchronized (eventStats) {
            // Names are capped at 96 chars and details at 1000 before they are compared. Two names
            // that share their first 96 chars therefore share one dedup slot.
            if (str4.length() > 96) {
                str4 = str4.substring(0, 96);
            }
            String str5 = str3 == null ? "" : str3.length() > 1000 ? str3.substring(0, 1000) : str3;
            // In recent, path holds the level, sha256 holds the trimmed detail, and bytes holds
            // the elapsedRealtime of the last stored occurrence of that name.
            final FileInfo fileInfo = EventStats.isReportable(str, str4) ? (FileInfo) eventStats.recent.get(str4) : null;
            // Identical event repeated within one second is only counted
            if (fileInfo != null && fileInfo.path.equals(str) && fileInfo.sha256.equals(str5) && elapsedRealtime >= fileInfo.bytes && elapsedRealtime - fileInfo.bytes < 1000) {
                fileInfo.revision++;
                eventStats.failedCount++;
                eventStats.record(1, currentTimeMillis, str4);
                return;
            }
            // Critical entries are errors, .begin/.result markers and process.start. They skip the
            // 24-entry soft cap below.
            final boolean z = "ERROR".equals(str) || str4.endsWith(".begin") || str4.endsWith(".result") || "process.start".equals(str4);
            // Soft cap: once 24 entries are queued, a non-critical event is dropped. It is counted
            // in droppedRecent, which the drain later reports as log.queue_dropped.
            if (!z && eventStats.pending.size() >= 24) {
                eventStats.droppedRecent++;
                eventStats.droppedTotal++;
                eventStats.record(2, currentTimeMillis, str4);
                return;
            }
            // Hard cap of 32: the oldest non-critical entry is evicted to make room. If every
            // queued entry is critical, the new event is dropped instead. Both paths count one
            // drop.
            if (diagnosticLog2.buffer.pending.size() >= 32) {
                boolean z2 = false;
                Iterator it = diagnosticLog2.buffer.pending.iterator();
                while (true) {
                    if (!it.hasNext()) {
                        break;
                    }
                    LogEntry logEntry = (LogEntry) it.next();
                    if (!logEntry.critical) {
                        diagnosticLog2.buffer.record(3, currentTimeMillis, logEntry.event);
                        it.remove();
                        z2 = true;
                        break;
                    }
                }
                eventStats.droppedRecent++;
                eventStats.droppedTotal++;
                if (!z2) {
                    diagnosticLog2.buffer.record(2, currentTimeMillis, str4);
                    return;
                }
            }
            EventStats eventStats2 = diagnosticLog2.buffer;
            eventStats2.pending.addLast(new LogEntry(currentTimeMillis, elapsedRealtime, str, str4, str5, z));
            eventStats2.record(0, currentTimeMillis, str4);
            // Dedup state is kept only for reportable events, for at most 16 names. When full, the
            // first entry the map's iterator yields is removed, and its pending repeat count moves
            // to sentCount so it is still reported.
            if (EventStats.isReportable(str, str4)) {
                if (fileInfo != null) {
                    fileInfo.path = str;
                    fileInfo.sha256 = str5;
                    fileInfo.bytes = elapsedRealtime;
                } else {
                    if (eventStats2.recent.size() >= 16) {
                        Iterator<FileInfo> it2 = eventStats2.recent.values().iterator();
                        FileInfo next = it2.next();
                        eventStats2.sentCount += next.revision;
                        it2.remove();
                    }
                    AbstractMap byNameMap = eventStats2.recent;
                    FileInfo created = new FileInfo();
                    created.path = str;
                    created.sha256 = str5;
                    created.bytes = elapsedRealtime;
                    byNameMap.put(str4, created);
                }
            }
        }
        // Called outside the buffer lock. The early returns above skip it, and their counts are
        // written by a later flush.
        diagnosticLog2.scheduleFlush();
    }

    /**
     * Drains up to i entries. Drop and repeat summaries are appended only once the queue is empty,
     * so they follow the entries they describe. Writing happens after the lock is released, so
     * record() never waits on I/O.
     */
    public final void flushBatch(int i) {
        long currentTimeMillis = System.currentTimeMillis();
        EventStats eventStats = this.buffer;
        ArrayList arrayList;
        synchronized (eventStats) {
            arrayList = new ArrayList();
            for (int i2 = 0; i2 < i && !eventStats.pending.isEmpty(); i2++) {
                arrayList.add((LogEntry) eventStats.pending.removeFirst());
            }
            if (eventStats.pending.isEmpty()) {
                if (eventStats.droppedRecent > 0) {
                    arrayList.add(new LogEntry(currentTimeMillis, "WARN", "log.queue_dropped", "count=" + eventStats.droppedRecent, true));
                    eventStats.droppedRecent = 0;
                }
                if (eventStats.sentCount > 0) {
                    arrayList.add(new LogEntry(currentTimeMillis, "INFO", "log.repeat_suppressed", "event=evicted_events count=" + eventStats.sentCount, false));
                    eventStats.sentCount = 0;
                }
                for (Map.Entry entry : (Set<Map.Entry>) eventStats.recent.entrySet()) {
                    if (((FileInfo) entry.getValue()).revision > 0) {
                        arrayList.add(new LogEntry(currentTimeMillis, "INFO", "log.repeat_suppressed", "event=" + ((String) entry.getKey()) + " count=" + ((FileInfo) entry.getValue()).revision, false));
                        ((FileInfo) entry.getValue()).revision = 0;
                    }
                }
            }
        }
        ArrayList<LogEntry> list = arrayList;
        if (!list.isEmpty()) {
            if (this.writer != null) {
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
                    long j = logEntry.elapsedMs;
                    // A negative elapsedMs falls back to the current clock.
                    sb.append(this.formatter.formatMessage(detail, j >= 0 ? j : SystemClock.elapsedRealtime()));
                    rowList.add((DiagnosticLog.redact(sb.toString()) + "\n").getBytes(Charsets.DEFAULT));
                }
                try {
                    this.writer.appendEntries(rowList);
                    // The whole batch counts as written or failed together. A failure adds one to
                    // writeFailedBatches per batch, not per entry.
                    this.buffer.recordAll(list, true);
                } catch (IOException unused) {
                    this.writeFailedBatches++;
                    this.buffer.recordAll(list, false);
                }
                // The structured copy is attempted even if the plain write failed. Its errors only
                // keep the exception class name, which toJson reports.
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
                this.writeFailedBatches++;
                this.buffer.recordAll(list, false);
            }
        }
    }

    /**
     * The lock plus flushScheduled keep at most one flush task scheduled from here. On rejection
     * the flag is cleared so a later record can retry, and buffer.flush() runs on the calling
     * thread.
     */
    public final synchronized void scheduleFlush() {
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
     * Result is the prefix, "-", and the first 20 hex chars of SHA-256 over "salt:prefix:value".
     * The same value under different prefixes gives unrelated keys. A missing logger, or a null,
     * empty, "unknown" or "null" value, gives "unknown".
     */
    public static String hashedKey(String str, String str2) {
        DiagnosticLog2 diagnosticLog2 = instance;
        if (diagnosticLog2 == null || str2 == null || str2.isEmpty() || str2.equals("unknown") || str2.equals("null")) {
            return "unknown";
        }
        DiagnosticSession diagnosticSession = diagnosticLog2.formatter;
        return str + "-" + DiagnosticSession.sha256Hex((diagnosticSession.salt + ":" + str + ":" + str2).getBytes(Charsets.DEFAULT)).substring(0, 20);
    }

    public static String snapshotOrDefault(String str) {
        // Null becomes the placeholder text. Anything over 16000 chars is cut to 16000, and a
        // truncation marker line is appended.
        return str == null ? "未采集" : str.length() <= 16000 ? str : str.substring(0, 16000) + "\n[snapshotTruncated=true]";
    }

    /**
     * Requires i >= 3; a cut result is exactly i chars long. Example: truncate("abcdefgh", 6)
     * gives "abc...".
     */
    public static String truncate(String str, int i) {
        return str.length() > i ? str.substring(0, i - 3) + "..." : str;
    }

    /**
     * Covers up to three throwables in the cause chain, with the first 24 frames of each, three
     * frames per line. Example: 10 frames give lines at firstFrame 0, 3, 6 and 9, and the last
     * shows omittedFrames=0. A throwable with no frames still yields one line.
     */
    public static ArrayList causeFrames(Throwable th) {
        ArrayList arrayList = new ArrayList();
        int i = 0;
        while (th != null && i < 3) {
            StackTraceElement[] stackTrace = th.getStackTrace();
            int min = Math.min(24, stackTrace.length);
            // One line per group of up to three frames
            for (int i2 = 0, next; i2 < Math.max(1, min); i2 = next) {
                next = i2 + 3;
                int min2 = Math.min(next, min);
                StringBuilder sb = new StringBuilder(TagKeys.labeled(i, "cause=", " type=").append(truncate(th.getClass().getName(), 96)).append(" frameCount=").append(stackTrace.length).append(" firstFrame=").append(i2));
                while (i2 < min2) {
                    sb.append(" <- ");
                    sb.append(truncate(stackTrace[i2].toString(), 200));
                    i2++;
                }
                // Only the last line of each throwable reports frames beyond 24. On the third
                // throwable, it also flags deeper causes that were cut off.
                if (min2 == min) {
                    sb.append(" omittedFrames=");
                    sb.append(stackTrace.length - min);
                    if (i == 2 && th.getCause() != null) {
                        sb.append(" causesTruncated=true");
                    }
                }
                arrayList.add(sb.toString());
            }
            th = th.getCause();
            i++;
        }
        return arrayList;
    }

    public static void logError(String str, String str2, Throwable th) {
        DiagnosticLog2 diagnosticLog2 = instance;
        if (diagnosticLog2 != null) {
            diagnosticLog2.record("ERROR", str, TagKeys.join(str2, " ").append(describeThrowable(th)).toString());
            // Uses the same 30 s probe key as logFailure, so one window covers failures from both.
            if (ProbeDiagnostics.tryAcquireProbe("resource.failure", 30000L)) {
                ProbeDiagnostics.scheduleResourceCheck("failure_" + str);
            }
        }
    }

    public static void logFailure(String str, Throwable th) {
        DiagnosticLog2 diagnosticLog2 = instance;
        if (diagnosticLog2 != null) {
            // Weather and daily-wallpaper failures first get an extra .reason event with a
            // summary, plus statusCode for WeatherServiceException.
            if (str.startsWith("weather.") || str.startsWith("wallpaper.daily.")) {
                diagnosticLog2.record("ERROR", str + ".reason", ComponentChecker.summarize(th) + (th instanceof WeatherServiceException ? " status=" + ((WeatherServiceException) th).statusCode : ""));
            }
            diagnosticLog2.record("ERROR", str, describeThrowable(th));
            if (ProbeDiagnostics.tryAcquireProbe("resource.failure", 30000L)) {
                ProbeDiagnostics.scheduleResourceCheck("failure_" + str);
            }
        }
    }

    public static void logInfo(String str, String str2) {
        DiagnosticLog2 diagnosticLog2 = instance;
        if (diagnosticLog2 != null) {
            diagnosticLog2.record("INFO", str, str2);
        }
    }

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
            ArrayList arrayList2 = new ArrayList();
            for (String str : (Set<String>) categories) {
                // Keeps at most 8 android.intent.category names matching the character class,
                // sorted for a stable order. total still counts every category, including the ones
                // filtered out.
                if (str.startsWith("android.intent.category.") && str.matches("[A-Za-z0-9_.]{1,100}") && arrayList2.size() < 8) {
                    arrayList2.add(str);
                }
            }
            Collections.sort(arrayList2);
            categoryText = arrayList2 + " total=" + categories.size();
        }
        sb.append(categoryText);
        return sb.toString();
    }

    public static void fetchSnapshot() throws IOException, InterruptedException, ExecutionException, TimeoutException {
        DiagnosticLog2 diagnosticLog2 = instance;
        if (diagnosticLog2 != null) {
            // Runs on the logger's single worker, so it waits behind queued flushes. Waiting is
            // limited to 5 s.
            String snapshot = (String) diagnosticLog2.executor.submit(new CallableTask2(2, diagnosticLog2)).get(5L, TimeUnit.SECONDS);
        } else {
            throw new IOException("Diagnostic log unavailable");
        }
    }

    public static void logKeyEvent(String str, KeyEvent keyEvent) {
        // Only navigation keys are logged, and only the first event of a press; auto-repeats are
        // skipped.
        if (keyEvent == null || !isNavigationKey(keyEvent.getKeyCode()) || keyEvent.getRepeatCount() != 0) {
            return;
        }
        // Only ACTION_DOWN (0) and ACTION_UP (1) pass.
        if (keyEvent.getAction() != 0 && keyEvent.getAction() != 1) {
            return;
        }
        StringBuilder concatStrings = StatusCodes.concatStrings("source=", str, " keyCode=");
        concatStrings.append(keyEvent.getKeyCode());
        concatStrings.append(" action=");
        concatStrings.append(keyEvent.getAction());
        concatStrings.append(" eventTime=");
        concatStrings.append(keyEvent.getEventTime());
        int i = InputEventLogger.keyCount;
        String sb = concatStrings.toString();
        String sb3;
        // lastKeyTime and keyCount change under the InputEventLogger class lock. ageMs is clamped
        // at 0.
        synchronized (InputEventLogger.class) {
            InputEventLogger.lastKeyTime = SystemClock.uptimeMillis();
            InputEventLogger.keyCount++;
            StringBuilder sb2 = new StringBuilder(sb);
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
            sb3 = sb2.toString();
        }
        logInfo("input.navigation", sb3);
    }

    public static boolean isNavigationKey(int i) {
        return i == 3 || i == 4 || i == 82 || i == 178 || (i >= 19 && i <= 23) || i == 66 || i == 160;
    }

    public static void logTlsProbe(SSLSocketFactory sSLSocketFactory) {
        DiagnosticLog2 diagnosticLog2 = instance;
        if (diagnosticLog2 == null) {
            return;
        }
        try {
            String probeResult = ComponentChecker.probeTls(sSLSocketFactory);
            diagnosticLog2.record("INFO", "weather.tls", probeResult);
        } catch (IOException | RuntimeException e) {
            diagnosticLog2.record("INFO", "weather.tls", "probe_failed " + ComponentChecker.summarize(e));
        }
    }

    public static String describeThrowable(Throwable th) {
        StringBuilder sb = new StringBuilder();
        int i = 0;
        // Covers up to three causes with eight frames each. Length is checked only after a whole
        // throwable is appended, so the text can pass 900 chars by one throwable's worth.
        while (th != null && i < 3) {
            sb.append(th.getClass().getName());
            StackTraceElement[] stackTrace = th.getStackTrace();
            for (int i2 = 0; i2 < Math.min(8, stackTrace.length); i2++) {
                sb.append(" <- ");
                sb.append(stackTrace[i2]);
            }
            sb.append(' ');
            if (sb.length() > 900) {
                break;
            }
            th = th.getCause();
            i++;
        }
        return sb.toString();
    }

    public static void logMemoryTrim(int i) {
        if (instance != null) {
            QuietTvBridge quietTvBridge = ProbeDiagnostics.probeLimiter;
            ProbeDiagnostics.log("diagnostic.memory", "trimLevel=" + i);
            if (ProbeDiagnostics.tryAcquireProbe("resource.trim", 30000L)) {
                ProbeDiagnostics.scheduleResourceCheck("trim");
            }
        }
    }

    /**
     * Counters are copied under the buffer lock. A zero in slot 7 or 8 means no missing time, and
     * is emitted as JSON null.
     */
    public final JSONObject toJson() throws JSONException {
        JSONObject put = new JSONObject().put("scope", "current_process");
        EventStats eventStats = this.buffer;
        JSONObject jSONObject;
        synchronized (eventStats) {
            jSONObject = new JSONObject();
            for (Map.Entry entry : (Set<Map.Entry>) eventStats.categoryStats.entrySet()) {
                long[] jArr = (long[]) entry.getValue();
                final String str = (String) entry.getKey();
                JSONObject put2 = new JSONObject().put("acceptedToQueue", jArr[0]).put("suppressed", jArr[1]).put("rejected", jArr[2]).put("evicted", jArr[3]);
                JSONObject put3 = put2.put("written", jArr[4]).put("writeFailed", jArr[5]).put("lastObservedAtMs", jArr[6]);
                final long j = jArr[7];
                jSONObject.put(str, put3.put("firstMissingAtMs", j == 0 ? JSONObject.NULL : Long.valueOf(j)).put("lastMissingAtMs", jArr[8] == 0 ? JSONObject.NULL : Long.valueOf(jArr[8])));
            }
        }
        // An empty incidentError means no error and is emitted as null.
        return put.put("channels", jSONObject).put("writeFailedBatches", this.writeFailedBatches).put("observerLimits", "Only registered and permitted observers during process lifetime; absent channels are not evidence of absence").put("incidentError", this.incidentError.isEmpty() ? JSONObject.NULL : this.incidentError);
    }
}
