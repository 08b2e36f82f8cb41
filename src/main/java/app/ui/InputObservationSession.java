/*
 * Records a time-limited observation of the device's input-source state while the user works the
 * stock source menu, then stores, summarizes and exports the evidence as JSON files. The static
 * start method creates one session and stores it in currentSession. It persists that session,
 * posts timeout and warning tasks on the main looper and queues a capture task on a single-thread
 * executor. queryAndRecord runs one shell query, records its quality entry and passes its output
 * to appendRaw, all under the session's monitor. stopCapture, reached from finish or
 * recordOperation, closes the status and starts a daemon finishing thread; finishRun then persists
 * the result. Every evidence file write and read holds fileLock and checks a size limit.
 */
package app.ui;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.io.AtomicFile2;
import R.DiagnosticTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class InputObservationSession {
    /**
     * Capture limit of 120000 ms, two minutes; start posts the timeout task this far ahead, and
     * snapshot counts remaining time down from it.
     */
    private static final long LIMIT_MS = 0x1d4c0L;
    /**
     * A quarter of the limit, 30000 ms, at which start posts the warning task.
     */
    private static final long USER_WARNING_MS = LIMIT_MS / 4;
    /**
     * Cap on the serialized size of all raw entries together, 4 MiB, enforced by appendRaw.
     */
    private static final long RAW_LIMIT_BYTES = 4L * 1024 * 1024;
    /**
     * Cap of 8 MiB applied to each evidence file written or read and to the finished export
     * archive.
     */
    private static final long FILE_LIMIT_BYTES = 8L * 1024 * 1024;
    /**
     * Shared by writeAtomically and readEvidenceFile so a read never sees a half-finished write or
     * recovery.
     */
    public static final Object fileLock = new Object();
    /**
     * Read and replaced only while holding the class monitor; it stays set after stopping, so
     * isRecording also checks finalizing.
     */
    public static InputObservationSession currentSession;

    public final Context appContext;
    public final boolean rawIncluded;
    public final String captureId = UUID.randomUUID().toString();
    public final long startedRealtime = SystemClock.elapsedRealtime();
    public final long startedAt = System.currentTimeMillis();
    public final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Holds the reference to samples (put in the constructor), so samples appended later show up
     * in the persisted status.
     */
    public final JSONObject captureStatus = new JSONObject();
    public final JSONArray samples = new JSONArray();
    public final JSONArray rawEntries = new JSONArray();
    public final ArrayList ports;
    /**
     * running turns false once in stopCapture; finalizing then stays true until finishRun, so
     * isRecording keeps rejecting new sessions while the finishing thread works.
     */
    public volatile boolean running = true;
    public volatile boolean finalizing = false;
    /**
     * Running byte total of rawEntries, changed only inside synchronized appendRaw.
     */
    public long rawBytes;

    public final synchronized void stopCapture(String state) {
        // Only the first stop counts: a later call returns here, so the state written first, such
        // as time_limit, is never replaced by a later finished.
        if (!running) return;
        running = false; finalizing = true;
        // Removing the pending main-thread tasks and interrupting the executor stops further
        // scheduled work before the status is closed.
        mainHandler.removeCallbacks(timeoutTask); mainHandler.removeCallbacks(warningTask); executor.shutdownNow();
        try {
            // complete is computed from the samples as they stand now; for example, state
            // user_cancel gives sessionFinished false and complete false whatever the samples
            // hold.
            captureStatus.put("state", state).put("sessionFinished", "finished".equals(state) || "time_limit".equals(state)).put("complete", isCaptureComplete(samples, captureStatus.optBoolean("rawTruncated"), state)).put("endedAt", System.currentTimeMillis()).put("durationMs", SystemClock.elapsedRealtime() - startedRealtime);
            if (!captureStatus.has("analysis")) {
                // A default analysis text is written only when no earlier step stored one.
                captureStatus.put("analysis", "信息不足，暂不能自动配置；可导出反馈");
            }
        } catch (JSONException e) {
            DiagnosticLog2.logFailure("input.observation.stop_failed", e);
        }
        // The end time is taken once here and handed to the finishing task along with the state.
        long generatedAt = System.currentTimeMillis();
        Thread finish = new Thread(new DiagnosticTask(this, state, generatedAt, 2), "input-observation-finish");
        // As a daemon thread it does not keep the process alive; the status is saved to disk only
        // when that thread reaches finishRun.
        finish.setDaemon(true);
        finish.start();
    }

    public InputObservationSession(Context context, boolean rawIncluded, ArrayList ports) {
        // Keeps the application context so the session does not hold an activity beyond its life.
        appContext = context.getApplicationContext();
        this.rawIncluded = rawIncluded;
        this.ports = ports;
        try {
            // The user value is the UID divided by 100000, Android's per-user UID range, which
            // gives the profile number, e.g. UID 1010123 gives user 10.
            captureStatus.put("schemaVersion", 1).put("captureId", captureId).put("startedAt", startedAt).put("limitMs", LIMIT_MS).put("state", "PREPARING").put("rawIncluded", rawIncluded).put("user", android.os.Process.myUid() / 100000).put("fingerprint", Build.FINGERPRINT).put("model", Build.MODEL).put("api", Build.VERSION.SDK_INT).put("appBuild", 10103).put("samples", samples);
        } catch (JSONException e) {
            throw sneakyThrow(e);
        }
    }

    public final InputObservationTask warningTask = new InputObservationTask(this, 2);
    public final InputObservationTask timeoutTask = new InputObservationTask(this, 1);

    /**
     * True both while capturing and while the finishing thread still runs after a stop.
     */
    public static synchronized boolean isRecording() { return currentSession != null && (currentSession.running || currentSession.finalizing); }

    public static boolean isCaptureComplete(JSONArray captured, boolean rawTruncated, String state) throws JSONException {
        // Truncated raw data, no samples, or any state other than finished or time_limit makes the
        // capture incomplete at once.
        if (rawTruncated || captured.length() == 0 || (!"finished".equals(state) && !"time_limit".equals(state))) return false;
        String[] required = {"activities", "windows", "tv_input", "hdmi_control"};
        for (int i = 0; i < captured.length(); i++) {
            // A sample without a queryQuality object throws JSONException here rather than
            // counting as incomplete.
            JSONObject sample = captured.getJSONObject(i); JSONObject quality = sample.getJSONObject("queryQuality");
            if ("UNKNOWN".equals(sample.optString("pageState"))) return false;
            for (String query : required) {
                JSONObject item = quality.optJSONObject(query);
                // Each sample needs all four queries in state READ; one sample with, say, tv_input
                // marked as a timeout makes the whole capture incomplete.
                if (item == null || !"READ".equals(item.optString("state"))) return false;
            }
        }
        return true;
    }

    public static synchronized String start(Context context, boolean rawIncluded) {
        if (isRecording()) throw new IllegalStateException("正在记录原厂信号源操作");
        if (!AppHelpers.isShellAvailable()) throw new IllegalStateException("本机调试连接不可用，请先检查连接");
        InputObservationSession session = new InputObservationSession(context, rawIncluded, InputPairingManager.obtain(context).copyCandidates());
        // currentSession is set before persist, so the PREPARING status saved to preferences
        // matches the live session; the returned id lets callers match later status to this run.
        currentSession = session; session.persist(); session.mainHandler.postDelayed(session.timeoutTask, LIMIT_MS); session.mainHandler.postDelayed(session.warningTask, USER_WARNING_MS); session.executor.execute(new InputObservationTask(session, 0)); return session.captureId;
    }

    public static JSONObject currentStatus(Context context) {
        // Only the lookup holds the class lock; snapshot then locks the session itself.
        InputObservationSession session; synchronized (InputObservationSession.class) { session = currentSession; }
        if (session != null) return session.snapshot();
        // With no live session, a saved RUNNING or PREPARING state cannot still be true in this
        // process, so it is reported as INTERRUPTED; unreadable or missing data gives an empty
        // object.
        try { JSONObject saved = new JSONObject(context.getSharedPreferences("boot-app", Context.MODE_PRIVATE).getString("source-observation-status", "{}")); if ("RUNNING".equals(saved.optString("state")) || "PREPARING".equals(saved.optString("state"))) saved.put("state", "INTERRUPTED").put("complete", false); return saved; } catch (Exception ignored) { return new JSONObject(); }
    }

    public static synchronized void finish(String state) { InputObservationSession session = currentSession; if (session != null) session.stopCapture(state); }

    public static synchronized void recordOperation(int port, String source, String outcome, boolean confirmed) {
        InputObservationSession session = currentSession; if (session == null || !session.running) throw new IllegalStateException("本次记录已结束，请读取结果");
        // source must be user or agent and outcome one of menu, hdmi, failed or unknown.
        if (!java.util.Arrays.asList("user", "agent").contains(source) || !java.util.Arrays.asList("menu", "hdmi", "failed", "unknown").contains(outcome)) throw new IllegalArgumentException("实际观察结果无效");
        boolean hdmi = "hdmi".equals(outcome);
        // An HDMI outcome is accepted only from the user, with confirmation and a port from 1 to
        // 32; any other outcome stores port 0.
        if (hdmi && (port < 1 || port > 32 || !confirmed || !"user".equals(source))) throw new IllegalArgumentException("请由用户确认实际 HDMI 端口、画面与声音");
        // configurationVerified is always false when stored here.
        synchronized (currentSession) { try { currentSession.captureStatus.put("originalOperation", new JSONObject().put("source", source).put("outcome", outcome).put("hdmiPort", hdmi ? port : 0).put("pictureAudioConfirmed", hdmi && confirmed).put("configurationVerified", false)); } catch (JSONException e) { throw sneakyThrow(e); } }
        currentSession.stopCapture("finished");
    }

    /**
     * Example: with rawBytes at 4194000, a 500-byte item would give 4194500, over 4194304, so
     * rawTruncated is set and this and every later entry are dropped.
     */
    public final synchronized void appendRaw(String query, long at, String text) throws JSONException { if (!rawIncluded || captureStatus.optBoolean("rawTruncated")) return; JSONObject item = new JSONObject().put("query", query).put("at", at).put("text", text); long size = item.toString().getBytes(TextEncoding.CHARSET).length; if (rawBytes + size > RAW_LIMIT_BYTES) { captureStatus.put("rawTruncated", true); return; } rawBytes += size; rawEntries.put(item); }

    /**
     * The file copy is a reparsed clone so raw entries are added to it without changing
     * captureStatus; the preferences copy is only the short snapshot. Failures are logged, not
     * thrown.
     */
    public final synchronized void persist() { try { JSONObject copy = new JSONObject(captureStatus.toString()); if (rawIncluded) copy.put("raw", rawEntries); writeAtomically(appContext, "source-observation.json", copy); appContext.getSharedPreferences("boot-app", Context.MODE_PRIVATE).edit().putString("source-observation-status", snapshot().toString()).apply(); } catch (Exception e) { DiagnosticLog2.logFailure("input.observation.persist_failed", e); } }

    /** Ends the finishing step after the logcat capture: finalizing clears and the file copy is saved. */
    public final synchronized void finishRun() { finalizing = false; persist(); }

    public final String queryAndRecord(String name, String command, JSONObject quality) {
        // Checked before running the command and again after it, so output that arrives after a
        // stop is dropped and an empty string is returned.
        synchronized (this) { if (!running) return ""; }
        long at = System.currentTimeMillis(); long begin = SystemClock.elapsedRealtime();
        // A failed command stores the classified error state, exception type and timing instead of
        // READ, and returns an empty string.
        try { String output = AppHelpers.runShellCommand(command, false, null); synchronized (this) { if (!running) return ""; quality.put(name, new JSONObject().put("state", "READ").put("at", at).put("durationMs", SystemClock.elapsedRealtime() - begin)); appendRaw(name, at, output); } return output; } catch (Exception e) { try { quality.put(name, new JSONObject().put("state", AppHelpers.classifyError(e)).put("errorType", e.getClass().getSimpleName()).put("at", at).put("durationMs", SystemClock.elapsedRealtime() - begin)); } catch (JSONException ignored) {} return ""; }
    }

    /**
     * remainingMs is zero once stopped; while running, 50000 ms elapsed gives 70000, never below
     * zero.
     */
    public final synchronized JSONObject snapshot() { try { return summarizeStatus(captureStatus, running ? Math.max(0L, LIMIT_MS - (SystemClock.elapsedRealtime() - startedRealtime)) : 0L).put("finalizing", finalizing); } catch (JSONException e) { return new JSONObject(); } }

    public static JSONObject summarizeStatus(JSONObject status, long remainingMs) throws JSONException {
        // samples is reported as a count, 0 when the array is missing; state falls back to NONE.
        return new JSONObject().put("captureId", status.optString("captureId")).put("state", status.optString("state", "NONE")).put("samples", status.optJSONArray("samples") == null ? 0 : status.optJSONArray("samples").length()).put("remainingMs", remainingMs).put("rawIncluded", status.optBoolean("rawIncluded")).put("complete", status.optBoolean("complete")).put("analysis", status.optString("analysis", "信息不足，暂不能自动配置"));
    }

    public static boolean hasSavedEvidence(Context context) { return new File(context.getFilesDir(), "source-pairing-evidence.json").isFile() || new File(context.getFilesDir(), "source-observation.json").isFile(); }

    public static synchronized void saveEvidenceRecord(Context context, JSONObject record) throws IOException, JSONException {
        // The record is deep-copied through its JSON text, so the caller's object is not changed
        // by the metadata or by redaction.
        JSONObject copy = new JSONObject(record.toString()); copy.put("evidenceOnly", true).put("capturedAt", System.currentTimeMillis()).put("user", android.os.Process.myUid() / 100000).put("fingerprint", Build.FINGERPRINT).put("model", Build.MODEL).put("api", Build.VERSION.SDK_INT).put("appBuild", 10103); redactLabels(copy); writeAtomically(context, "source-pairing-evidence.json", copy);
    }

    public static JSONObject loadSavedStatus(Context context) {
        try {
            JSONObject out = new JSONObject();
            for (String name : new String[]{"source-pairing-evidence.json", "source-observation.json"}) {
                if (new File(context.getFilesDir(), name).isFile()) {
                    JSONObject item = readEvidenceFile(context, name);
                    // Raw entries are removed from loaded status; they appear only in the export.
                    item.remove("raw");
                    if ("RUNNING".equals(item.optString("state")) || "PREPARING".equals(item.optString("state"))) {
                        synchronized (InputObservationSession.class) {
                            // A saved running state is marked interrupted only when no session in
                            // this process is still running.
                            if (currentSession == null || !currentSession.running) item.put("state", "INTERRUPTED").put("complete", false);
                        }
                    }
                    out.put(name, item);
                }
            }
            return out;
        } catch (IOException | JSONException e) { throw sneakyThrow(e); }
    }

    public static File buildExportZip(Context context) throws IOException, JSONException {
        File zip = new File(context.getCacheDir(), "QuietTV-inputs-" + System.currentTimeMillis() + ".zip");
        JSONObject manifest = new JSONObject().put("schemaVersion", 1); JSONArray files = new JSONArray();
        try (ZipOutputStream stream = new ZipOutputStream(new java.io.FileOutputStream(zip))) {
            for (String name : new String[]{"source-pairing-evidence.json", "source-observation.json"}) {
                if (new File(context.getFilesDir(), name).isFile()) {
                    JSONObject item = readEvidenceFile(context, name);
                    // Unlike loadSavedStatus, a running state is marked interrupted here even if a
                    // session is live, and raw entries stay in.
                    if ("RUNNING".equals(item.optString("state")) || "PREPARING".equals(item.optString("state"))) item.put("state", "INTERRUPTED").put("complete", false);
                    // The manifest lists each entry's name, byte length and a SHA-256 of the exact
                    // bytes written.
                    byte[] bytes = item.toString(2).getBytes(TextEncoding.CHARSET); stream.putNextEntry(new ZipEntry(name)); stream.write(bytes); stream.closeEntry(); files.put(new JSONObject().put("name", name).put("bytes", bytes.length).put("sha256", DeviceInputProfile.sha256Hex(new String(bytes, TextEncoding.CHARSET))));
                }
            }
            manifest.put("files", files).put("scope", "系统读取、程序解析与用户确认分别记录；请求派发不证明画面声音正常。原始片段仅在用户选择后附加，请检查后私下分享。");
            stream.putNextEntry(new ZipEntry("manifest.json")); stream.write(manifest.toString(2).getBytes(TextEncoding.CHARSET)); stream.closeEntry();
        }
        // The limit is checked on the finished archive; an oversized one ends in IOException
        // instead of being returned.
        if (zip.length() > FILE_LIMIT_BYTES) throw new IOException("Input export exceeds limit");
        return zip;
    }

    public static void redactLabels(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject item = (JSONObject) value; JSONObject labels = item.optJSONObject("labels");
            // A string label is kept only if it reads like HDMI 2 or hdmi10; e.g. Living room is
            // dropped and counted. Non-string values are kept, and labels is replaced only when
            // something was omitted.
            if (labels != null) { JSONObject kept = new JSONObject(); int omitted = 0; java.util.Iterator<String> names = labels.keys(); while (names.hasNext()) { String key = names.next(); Object label = labels.get(key); if (label instanceof String && !((String) label).matches("(?i)^HDMI\\s*[0-9]{1,2}$")) omitted++; else kept.put(key, label); } if (omitted > 0) item.put("labels", kept).put("labelsOmitted", omitted); }
            // observed survives only as one of three fixed phrases; any other text is removed and
            // leaves just a flag saying whether it was non-empty.
            if (item.has("observed") && !java.util.Arrays.asList("用户确认原厂信号源菜单正常打开", "用户确认实际端口、画面与声音正常", "用户报告入口或画面声音异常").contains(item.optString("observed"))) { item.put("observationRecorded", !item.optString("observed").isEmpty()); item.remove("observed"); }
            if (item.has("label") && !item.optString("label").matches("(?i)^HDMI\\s*[0-9]{1,2}$")) { item.remove("label"); item.put("labelOmitted", true); }
            // The walk recurses into every child value, so nested objects and arrays are redacted
            // too.
            java.util.Iterator<String> children = item.keys(); while (children.hasNext()) redactLabels(item.get(children.next()));
        } else if (value instanceof JSONArray) {
            JSONArray items = (JSONArray) value; for (int i = 0; i < items.length(); i++) redactLabels(items.get(i));
        }
    }

    /**
     * Lines such as mActivePortId: 2 become a key with the trimmed value, limited to 80 hex,
     * separator and punctuation characters; finding none gives state UNKNOWN.
     */
    public static JSONObject parseRoutingDump(String text) throws JSONException { JSONObject out = new JSONObject(); java.util.regex.Matcher matcher = java.util.regex.Pattern.compile("(?m)^\\s*(mActivePortId|mActiveSource|mActiveRoutingPath)\\s*[:=]\\s*([0-9a-fA-FxX, .:-]{1,80})\\s*$").matcher(text); while (matcher.find()) out.put(matcher.group(1), matcher.group(2).trim()); if (out.length() == 0) out.put("state", "UNKNOWN"); return out; }

    public static String filterLogLines(long startAt, long endAt, String text) {
        // Log timestamps carry no year, so the years around the start time are tried.
        StringBuilder out = new StringBuilder(); java.text.SimpleDateFormat parser = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ROOT); parser.setLenient(false); java.util.Calendar calendar = java.util.Calendar.getInstance(); calendar.setTimeInMillis(startAt); int year = calendar.get(java.util.Calendar.YEAR);
        for (String line : text.split("\\r?\\n")) {
            // Only lines starting with an 18-character MM-dd HH:mm:ss.SSS stamp, such as 03-14
            // 10:22:05.123, are considered.
            if (line.length() < 18) continue; String time = line.substring(0, 18); if (!time.matches("\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}\\.\\d{3}")) continue;
            // Years are tried from the previous one upward and the first inside the window keeps
            // the line; a start on 31 December keeps 01-01 00:00:01.000 through next year. The
            // strict parser rejects dates like 02-29 in non-leap years.
            for (int candidateYear = year - 1; candidateYear <= year + 1; candidateYear++) { try { long parsed = parser.parse(candidateYear + "-" + time).getTime(); if (parsed >= startAt && parsed <= endAt) { out.append(line).append('\n'); break; } } catch (java.text.ParseException ignored) {} }
        } return out.toString();
    }

    public static void writeAtomically(Context context, String name, JSONObject object) throws IOException {
        // The size check runs before the lock and before any file is touched, so an oversized
        // object leaves the existing file as it was.
        byte[] bytes = object.toString().getBytes(TextEncoding.CHARSET); if (bytes.length > FILE_LIMIT_BYTES) throw new IOException("Input evidence exceeds limit");
        // If writing fails, failWrite is called and the same exception is rethrown to the caller.
        synchronized (fileLock) { AtomicFile2 file = new AtomicFile2(new File(context.getFilesDir(), name)); FileOutputStream out = file.startWrite(); try { out.write(bytes); file.finishWrite(out); } catch (Exception e) { file.failWrite(out); throw e; } }
    }

    public static JSONObject readEvidenceFile(Context context, String name) throws IOException, JSONException {
        synchronized (fileLock) {
            File file = new File(context.getFilesDir(), name);
            File newFile = new File(file.getPath() + ".new");
            File backupFile = new File(file.getPath() + ".bak");
            // Recover from an interrupted atomic write before reading.
            if (backupFile.exists()) {
                // A leftover .bak file is moved back over the main name before reading.
                AtomicFile2.rename(backupFile, file);
            }
            // A stale .new file is deleted only when the main file exists; a failed delete is
            // logged and reading goes on.
            if (newFile.exists() && file.exists() && !newFile.delete()) {
                Log.e("AtomicFile", "Failed to delete outdated new file " + newFile);
            }
            // The file is read in 8 KB chunks and reading stops with IOException once the buffer
            // would pass 8 MiB, then the bytes are decoded as UTF-8.
            try (InputStream input = new FileInputStream(file); ByteArrayOutputStream buffer = new ByteArrayOutputStream()) { byte[] chunk = new byte[8192]; int read; while ((read = input.read(chunk)) != -1) { if (buffer.size() + read > FILE_LIMIT_BYTES) throw new IOException("Input evidence exceeds limit"); buffer.write(chunk, 0, read); } return new JSONObject(buffer.toString("UTF-8")); }
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The return type lets callers write throw sneakyThrow(e), so the compiler knows the path
        // ends; the cast is unchecked, so the original exception itself is thrown.
        throw (T) thrown;
    }
}
