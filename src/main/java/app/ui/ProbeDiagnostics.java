/*
 * Process-wide diagnostics state kept in static fields: an incident name with an active deadline,
 * main-thread delay statistics, a keyed rate limiter for extra probes, and a single-thread
 * executor for resource checks. Probes and resource checks do nothing until appContext is set.
 * isActive compares elapsedRealtime with deadlineElapsedMs. toJson snapshots these values and
 * reads the limiter's counters while holding its lock.
 */
package app.ui;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;

import app.core.PresetThreadFactory;
import R.DiagnosticTask;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ProbeDiagnostics {
    public static Handler mainHandler;
    public static Context appContext;
    public static volatile long deadlineElapsedMs;
    public static volatile int mainDelaySamples;
    public static volatile long maxMainDelayMs;
    public static volatile long totalMainDelayMs;
    public static final QuietTvBridge probeLimiter = new QuietTvBridge(4);
    /**
     * There is at most one worker, which ends after 5 idle seconds, and a queue of 4. Further
     * submissions are rejected with RejectedExecutionException rather than blocking.
     */
    public static final ThreadPoolExecutor executor = new ThreadPoolExecutor(0, 1, 5L, TimeUnit.SECONDS, new ArrayBlockingQueue(4), new PresetThreadFactory(4));
    public static volatile String incident = "none";

    public static boolean isActive() {
        return appContext != null && SystemClock.elapsedRealtime() < deadlineElapsedMs;
    }

    /** Outside an active incident probes are throttled harder: a longer interval and a smaller budget. */
    public static boolean tryAcquireProbe(String key, long intervalMs) {
        if (appContext == null) {
            return false;
        }
        try {
            // Example: with no active incident and intervalMs 500, the key gets a 2000 ms interval
            // and a limit of 15. During an incident it keeps 500 ms and a limit of 120. A limiter
            // exception counts as a refusal.
            return probeLimiter.tryAcquire(key, SystemClock.elapsedRealtime(), !isActive() ? Math.max(2000L, intervalMs) : intervalMs, isActive() ? 120 : 15);
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    public static void log(String tag, String message) {
        try {
            // The incident name is tagged only while an incident is active, otherwise "none".
            // Runtime exceptions are swallowed so a logging failure does not reach the caller.
            DiagnosticLog2.logInfo(tag, "incident=" + (isActive() ? incident : "none") + " " + message);
        } catch (RuntimeException ignored) {
        }
    }

    public static void scheduleResourceCheck(String reason) {
        if (appContext == null) {
            return;
        }
        long elapsedRealtime = SystemClock.elapsedRealtime();
        // The incident and time are captured now, so the queued task reports the state at
        // scheduling time rather than when it runs.
        String currentIncident = incident;
        try {
            executor.execute(new DiagnosticTask(reason, currentIncident, elapsedRealtime, 1));
        } catch (RejectedExecutionException ignored) {
            log("diagnostic.resource", "status=queue_full reason=" + reason);
        }
    }

    public static JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject().put("scope", "current_process").put("incident", incident).put("active", isActive()).put("deadlineElapsedMs", deadlineElapsedMs).put("mainDelaySamples", mainDelaySamples).put("maxMainDelayMs", maxMainDelayMs).put("totalMainDelayMs", totalMainDelayMs);
        JSONObject admissionJson;
        // The limiter's monitor is held while walking its map of per-key counters.
        synchronized (probeLimiter) {
            admissionJson = new JSONObject();
            for (Map.Entry<String, UsageLimit> entry : ((LinkedHashMap<String, UsageLimit>) probeLimiter.target).entrySet()) {
                UsageLimit counter = entry.getValue();
                admissionJson.put(entry.getKey(), new JSONObject().put("accepted", counter.sessionStart).put("sampledOut", counter.remainingMillis));
            }
        }
        return json.put("extraProbeAdmission", admissionJson);
    }
}
