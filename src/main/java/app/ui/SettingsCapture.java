/*
 * Watches the foreground Settings pages for a bounded window through an existing local ADB
 * session. start ends any earlier capture, checks that a diagnostic window is active and that an
 * ADB key, auto-connect and a TCP transport are available, and then creates the shared instance.
 * begin posts a main-thread timeout and hands the first step to the single-thread scheduler. Each
 * snapshot runs three allow-listed dumpsys queries, parses them, updates counters, logs when the
 * page changes and schedules the next step after INTERVAL_MS. Counters and status are guarded by
 * the instance lock, and finish stops the timeout, shell and scheduler once.
 */
package app.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import app.dialog.ActionTask;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public final class SettingsCapture {
    /**
     * Length of the whole window; both the delayed timeoutTask and the elapsed-time check in
     * snapshot use it.
     */
    private static final long LIMIT_MS = 30_000L;
    /**
     * Delay counted from the end of one snapshot, since the next one is only scheduled after the
     * current one completes.
     */
    private static final long INTERVAL_MS = 2_000L;
    public final SettingsLaunchAttempt callback;
    public final Context context;
    public final AdbSession shell;
    public final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Hex of the start time in milliseconds; it tags every log line of this capture.
     */
    public final String captureId = Long.toHexString(System.currentTimeMillis());
    public final long startMs = SystemClock.elapsedRealtime();
    /**
     * Caps component lookups at 24 distinct names per capture.
     */
    public final HashSet<String> reportedComponents = new HashSet<>();
    /**
     * Entries are "key:ExceptionType", kept in insertion order and listed in buildReport.
     */
    public final LinkedHashSet<String> blockedQueries = new LinkedHashSet<>();
    /**
     * Volatile so isWindowOpen can read it without taking the lock.
     */
    public volatile boolean running = true;
    public String statusText = "正在核对已有本机 ADB";
    public int sampleCount;
    public int changeCount;
    public int unknownCount;
    public String lastPage = "";
    /**
     * A negative value is reported as not confirmed.
     */
    public int userId = -1;
    /**
     * Process-wide state for the current or most recent capture, shared by the static entry
     * points.
     */
    public static SettingsCapture instance;
    public static SettingsLaunchAttempt sink;
    public static boolean finished;
    public static String statusMessage = "";
    public static String sessionTag = "";

    public SettingsCapture(Context context, SettingsLaunchAttempt callback) {
        this.callback = callback;
        this.context = context.getApplicationContext();
        // The shell is built with the application context stored on the line above, not the
        // caller's context.
        this.shell = new AdbSession(this.context, new FutureReleaser(1));
    }

    public final TimeLimitRunnable timeoutTask = new TimeLimitRunnable(this, 0);

    public static synchronized void start(Context context, SettingsLaunchAttempt callback) {
        sink = callback;
        finished = false;
        // Identifies the calling context by class name and identity hash.
        sessionTag = context.getClass().getSimpleName() + ":" + System.identityHashCode(context);
        // A new entry always ends a running capture first, with reason "next_entry", even if the
        // checks below then skip.
        if (isRunning()) instance.finish("next_entry");
        if (!ProbeDiagnostics.isActive()) {
            statusMessage = "设置页面连续观察未开启：请先记录问题，再在30秒内打开设置。";
            DiagnosticLog2.logInfo("settings.capture.skipped", "reason=no_active_diagnostic_window");
            return;
        }
        // Checked in order: missing key file, auto-connect off (defaults to on), last transport
        // "tls" (defaults to "tcp"). The first failing check names the reason, and an empty result
        // lets the capture proceed.
        String skip = !new File(context.getFilesDir(), "local-adb.p12").isFile() ? "no_existing_adb_key"
                : !context.getSharedPreferences("adb", Context.MODE_PRIVATE).getBoolean("autoConnect", true) ? "adb_paused"
                : "tls".equals(context.getSharedPreferences("adb", Context.MODE_PRIVATE).getString("lastTransport", "tcp")) ? "tcp_unavailable"
                : "";
        if (!skip.isEmpty()) {
            statusMessage = "设置页面自动观察未执行：" + skip + "；应用自身收到的导航按键仍会记录。";
            DiagnosticLog2.logInfo("settings.capture.skipped", "reason=" + skip);
            return;
        }
        statusMessage = "";
        instance = new SettingsCapture(context, callback);
        instance.begin();
    }

    public static synchronized boolean isRunning() { return instance != null && instance.running; }

    public static synchronized void stopCapture(String reason) { if (instance != null) instance.finish(reason); }

    public void begin() {
        DiagnosticLog2.logInfo("settings.capture.begin", "capture=" + captureId
                + " attempt=" + callback.state + " limitMs=" + LIMIT_MS + " intervalMs=" + INTERVAL_MS);
        // The timeout runs on the main looper, independent of the scheduler thread.
        handler.postDelayed(timeoutTask, LIMIT_MS);
        int generation = shell.nextGeneration();
        scheduler.execute(new ActionTask(generation, 14, this));
    }
    public synchronized String buildReport() {
        return "采集状态：" + statusText + "\n采集编号：" + captureId
                + "\n采样次数：" + sampleCount
                + "  结构变化：" + changeCount
                + "  前台未知：" + unknownCount
                + "\nAndroid 用户：" + (userId < 0 ? "未确认" : Integer.toString(userId))
                + "\n受阻查询：" + (blockedQueries.isEmpty() ? "未记录" : blockedQueries)
                + "\n范围：仅在主动标记的30秒诊断窗口内观察设置页面，每次快照后间隔2秒，窗口结束或导出时停止；仅本机当前用户的组件、action、Fragment候选及组件访问状态。不保存原始转储、Intent数据/extra值、页面文字或网络列表。"
                + "\n限制：采样可能遗漏短暂页面；Fragment候选不证明可见，普通View内部切换可能不可见；未知不代表没有页面。组件可见不证明允许直接启动或真机显示成功。";
    }
    /**
     * Logs only while still running; the finish reason is built from the stage and the exception's
     * simple name, and finish maps it to a status by its prefix.
     */
    public void reportFailure(String stage, Exception ex) {
        synchronized (this) {
            if (!running) return;
            DiagnosticLog2.logInfo("settings.capture.failed", "capture=" + captureId
                    + " stage=" + stage + " type=" + ex.getClass().getSimpleName());
        }
        finish(TagKeys.join(stage, "_").append(ex.getClass().getSimpleName()).toString());
    }
    public void checkComponent(String component) {
        // The size check comes before add, so at most 24 names are ever looked up; empty names and
        // repeats return at once.
        if (component.isEmpty() || reportedComponents.size() >= 24 || !reportedComponents.add(component)) return;
        try {
            ComponentName name = ComponentName.unflattenFromString(component);
            PackageManager pm = context.getPackageManager();
            ActivityInfo info = pm.getActivityInfo(name, 0);
            int appState = pm.getApplicationEnabledSetting(info.packageName);
            int componentState = pm.getComponentEnabledSetting(name);
            // A DEFAULT setting falls back to the manifest flag: appState DEFAULT with
            // applicationInfo.enabled true gives true, while an explicit DISABLED gives false
            // whatever the manifest says.
            boolean appEnabled = appState == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
                    ? info.applicationInfo.enabled : appState == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
            boolean componentEnabled = componentState == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
                    ? info.enabled : componentState == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
            DiagnosticLog2.logInfo("settings.capture.component",
                    "capture=" + captureId + " component=" + component
                            + " exported=" + info.exported
                            + " enabled=" + (appEnabled && componentEnabled)
                            + " system=" + ((info.applicationInfo.flags & android.content.pm.ApplicationInfo.FLAG_SYSTEM) != 0)
                            + " permission=" + (info.permission == null ? "none" : info.permission)
                            + " permissionGranted=" + (info.permission == null
                            || pm.checkPermission(info.permission, context.getPackageName())
                            == PackageManager.PERMISSION_GRANTED));
        } catch (PackageManager.NameNotFoundException | RuntimeException ex) {
            DiagnosticLog2.logInfo("settings.capture.component", "capture=" + captureId
                    + " component=" + component + " metadata=unavailable");
        }
    }
    /**
     * Also ends the capture once the diagnostic window closes, so every later step sees running as
     * false.
     */
    public boolean isWindowOpen() {
        if (!running) return false;
        if (ProbeDiagnostics.isActive()) return true;
        finish("diagnostic_window_end");
        return false;
    }
    public String query(String key, String command) throws IOException {
        if (!isWindowOpen()) return "";
        try {
            // Only these read-only dumps may be sent to the shell.
            if (!Arrays.asList(new String[]{"dumpsys activity activities", "dumpsys window windows",
                    "dumpsys activity top"}).contains(command)) {
                throw new IllegalArgumentException("Unsupported diagnostic query");
            }
            String output = shell.run(524288, 20000, command);
            // Text-only failures in the output are turned into an IOException so they are recorded
            // like thrown errors.
            if (output.contains("Permission Denial") || output.contains("Permission denied")
                    || output.contains("Can't find service") || output.startsWith("Unknown command")) {
                throw new IOException("Diagnostic query unavailable");
            }
            return output;
        } catch (Exception ex) {
            // With the shell disconnected the error reaches snapshot, which ends the capture;
            // otherwise each key and type pair is logged once and an empty string lets parsing
            // continue without that dump.
            if (!shell.isConnected()) throw ex;
            synchronized (this) {
                if (running && blockedQueries.add(key + ":" + ex.getClass().getSimpleName()))
                    DiagnosticLog2.logInfo("settings.capture.query_failed", "capture=" + captureId
                            + " source=" + key + " type=" + ex.getClass().getSimpleName());
            }
            return "";
        }
    }
    public void snapshot() {
        if (!isWindowOpen()) return;
        // A backup to timeoutTask, in case a step is still queued when the window has passed.
        if (SystemClock.elapsedRealtime() - startMs >= LIMIT_MS) {
            finish("time_limit");
            return;
        }
        try {
            shell.ensureConnected();
            String activities = query("activities", "dumpsys activity activities");
            String windows = query("windows", "dumpsys window windows");
            String top = query("top", "dumpsys activity top");
            FocusDumpInfo snapshot = FocusDumpInfo.parse(shell.userId, activities, windows, top);
            synchronized (this) {
                if (!running) return;
                sampleCount++;
                // A sample with no resumed component counts as an unknown foreground.
                if (snapshot.resumed.isEmpty()) unknownCount++;
                callback.onResultObserved(snapshot.resumed);
                callback.onResultObserved(snapshot.focused);
                String page = snapshot.toDebugString();
                // lastPage starts empty, so the first non-empty description counts as a change;
                // after that only differences are logged and counted.
                if (!page.equals(lastPage)) {
                    lastPage = page;
                    changeCount++;
                    DiagnosticLog2.logInfo("settings.capture.page", "capture=" + captureId
                            + " sample=" + sampleCount
                            + " user=" + userId
                            + " elapsedMs=" + (SystemClock.elapsedRealtime() - startMs)
                            + " " + snapshot.describeState());
                    DiagnosticLog2.logInfo("settings.capture.fragments", "capture=" + captureId
                            + " sample=" + sampleCount
                            + " count=" + snapshot.candidates.size()
                            + " scope=active_or_added_not_verified_visible limit=8");
                    for (String candidate : snapshot.candidates)
                        DiagnosticLog2.logInfo("settings.capture.fragment", "capture=" + captureId
                                + " sample=" + sampleCount
                                + " candidate=" + candidate);
                    checkComponent(snapshot.resumed);
                    // The focused component is looked up only when it differs from the resumed
                    // one.
                    if (!snapshot.focused.equals(snapshot.resumed)) checkComponent(snapshot.focused);
                }
            }
            // Rescheduled only while running, because finish calls shutdownNow and a shut-down
            // scheduler rejects new tasks.
            synchronized (this) { if (running) scheduler.schedule(new TimeLimitRunnable(this, 1), INTERVAL_MS, TimeUnit.MILLISECONDS); }
        } catch (Exception ex) {
            reportFailure("snapshot", ex);
        }
    }
    /**
     * Runs at most once per instance. The reason picks the status text by exact value or by the
     * "connect_" and "snapshot_" prefixes; shutdownNow also interrupts any step in progress.
     */
    public synchronized void finish(String reason) {
        if (!running) return;
        running = false;
        statusText = reason.startsWith("connect_") ? "连接失败，请检查本机 TCP ADB 与授权"
                : reason.startsWith("snapshot_") ? "采集受阻，详见日志"
                : "diagnostic_window_end".equals(reason) ? "诊断窗口结束"
                : "time_limit".equals(reason) ? "观察时限结束"
                : "screen_off".equals(reason) ? "息屏后已停止"
                : "export".equals(reason) ? "导出时已结束观察" : "观察已结束";
        DiagnosticLog2.logInfo("settings.capture.result", "capture=" + captureId
                + " reason=" + reason + " samples=" + sampleCount
                + " changes=" + changeCount + " unknown=" + unknownCount
                + " elapsedMs=" + (SystemClock.elapsedRealtime() - startMs));
        handler.removeCallbacks(timeoutTask);
        shell.close();
        scheduler.shutdownNow();
    }
}
