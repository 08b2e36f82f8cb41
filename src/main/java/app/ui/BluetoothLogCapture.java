/*
 * Keeps a rolling on-device log of Bluetooth-related system evidence and exports it. startCapture
 * submits at most one CaptureTask at a time, only while an existing ADB link is connected, and
 * throttles non-immediate triggers. writeEntries redacts, timestamps and appends lines to a
 * two-segment DiagnosticLog. appendLog copies a status header and both segments into an export
 * file. The static status, future, timestamp and log fields are shared and guarded by the class
 * lock.
 */
package app.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.SystemClock;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.common.ParseResult;
import app.core.PresetThreadFactory;

public abstract class BluetoothLogCapture {
    private static final long CAPTURE_INTERVAL_MILLIS = 3_000;
    /**
     * Core size 0 and maximum 1 give at most one worker, which exits after 5 idle seconds; the
     * queue holds one further task.
     */
    public static final ThreadPoolExecutor executor =
            new ThreadPoolExecutor(0, 1, 5, TimeUnit.SECONDS, new ArrayBlockingQueue<>(1),
                    new PresetThreadFactory(2));
    public static Future captureFuture;
    /**
     * Elapsed-realtime milliseconds of the last started capture; -1 means none has started, which
     * disables the throttle.
     */
    public static long lastCaptureTime = -1;
    public static DiagnosticLog logFile;
    public static String captureStatus = "尚未采集；需要已有且已连接的本机ADB";
    public static String detail = "";
    public static synchronized void appendLog(Context context, File destination) throws IOException {
        try (OutputStream bundle = new BufferedOutputStream(new FileOutputStream(destination, true))) {
            String meta = "\n[蓝牙相关系统日志]\n采集状态：" + captureStatus +
                    "\n范围：蓝牙事件触发及导出时读取已有ADB可见的近期日志与状态，未持续录制；进程退出和未连接期间可能缺失。每项最多64条结构化记录，两段日志合计最多2MiB。\n" +
                    "隐私：只保存状态码、固定事件、服务类名、进程与匿名设备编号；任意消息、设备名称、MAC、配对码和密钥不保存。unparsed和omitted表示未保留部分，不代表没有故障。\n";
            bundle.write(meta.getBytes(Charsets.UTF_8));
            if (logFile == null) {
                File logDirectory = new File(context.getFilesDir(), "bluetooth-system-log");
                // Only an existing directory is opened here, so an export made before any entry
                // was written contains just the header.
                if (logDirectory.isDirectory()) logFile = new DiagnosticLog(logDirectory);
            }
            if (logFile != null) {
                File[] segments = logFile.files;
                // Older segment first, then the one currently being written.
                DiagnosticLog.copySegment(segments[1 - logFile.active], bundle);
                DiagnosticLog.copySegment(segments[logFile.active], bundle);
            }
        }
    }
    public static void collectComponentMetadata(Context context, String cause,
            ParseResult serviceDump) throws IOException {
        LinkedHashSet<String> components = new LinkedHashSet<>();
        // Matches a service=package/class token that starts the line or follows a space, and that
        // ends the line or precedes a space.
        Pattern servicePattern = Pattern.compile("(?:^| )service=([A-Za-z0-9_.]+/[A-Za-z0-9_.$]+)(?: |$)");
        ArrayList<String> lines = (ArrayList<String>) serviceDump.lines;
        // The LinkedHashSet drops repeated components while keeping first-seen order, which
        // decides which eight are inspected.
        for (String line : lines) { Matcher matcher = servicePattern.matcher(line); if (matcher.find()) components.add(matcher.group(1)); }
        ArrayList<String> entries = new ArrayList<>(); int inspectionLimit = 8;
        for (String component : components) {
            // The pre-decrement lets exactly eight through: the ninth component takes the count to
            // -1 and stops the loop.
            if (--inspectionLimit < 0) break;
            String meta = "capture=" + cause + " source=component_metadata component=" + component +
                    " scope=application_user ";
            try {
                ComponentName name = ComponentName.unflattenFromString(component);
                PackageManager packageManager = context.getPackageManager();
                ServiceInfo info = packageManager.getServiceInfo(name,
                        PackageManager.MATCH_DISABLED_COMPONENTS);
                meta += "status=read" +
                        " appEnabledSetting=" + packageManager.getApplicationEnabledSetting(
                                name.getPackageName()) +
                        " componentEnabledSetting=" + packageManager.getComponentEnabledSetting(
                                name) +
                        " manifestEnabled=" + info.enabled +
                        " manifestApplicationEnabled=" + info.applicationInfo.enabled;
            } catch (PackageManager.NameNotFoundException | RuntimeException exception) {
                // A lookup failure still yields a line, carrying only the exception's simple class
                // name.
                meta += "status=unknown type=" + exception.getClass().getSimpleName();
            }
            entries.add(meta);
        }
        // Summary line; for example, 11 distinct components give inspected=8 omitted=3.
        entries.add("capture=" + cause + " source=component_metadata inspected=" + Math.min(8,
                components.size()) + " omitted=" + Math.max(0, components.size() - 8) +
                " limits=visible_services_only_not_dependency_proof");
        writeEntries(context, entries);
    }
    public static void awaitCapture(Context context) {
        Future collection = startCapture(context, "export", true);
        if (collection != null)
            try {
                // Waits up to 12 s; a timeout leaves the capture running and only updates the
                // status.
                collection.get(12, TimeUnit.SECONDS);
            } catch (TimeoutException exception) {
                synchronized (BluetoothLogCapture.class) {
                    captureStatus = "本次采集尚未结束；导出仅包含已保存证据";
                }
            } catch (InterruptedException exception) {
                // Restores the interrupt flag and leaves the status unchanged.
                Thread.currentThread().interrupt();
            } catch (ExecutionException exception) {
                synchronized (BluetoothLogCapture.class) { captureStatus = "本次采集失败：" + exception.getCause().getClass().getSimpleName(); }
            }
    }
    public static synchronized Future startCapture(Context context, String cause,
            boolean immediate) {
        // A capture still in progress is returned instead of starting another, even for immediate
        // requests.
        if (captureFuture != null && !captureFuture.isDone()) return captureFuture;
        long now = SystemClock.elapsedRealtime();
        // Non-immediate triggers within 3,000 ms of the last start are dropped. With the last
        // start at 10,000 and now at 12,500 the gap is 2,500, so this returns null; at 13,000 it
        // proceeds.
        if (!immediate && lastCaptureTime >= 0 && now - lastCaptureTime < CAPTURE_INTERVAL_MILLIS)
            return null;
        AdbLink adb = AdbLink.current();
        // Returning here leaves lastCaptureTime unchanged, so the next trigger is not throttled.
        if (adb == null || !((AdbSession) adb.session).isConnected()) {
            captureStatus = "未采集：已有本机ADB未连接；不会自动连接或申请授权";
            return null;
        }
        Context applicationContext = context.getApplicationContext();
        AdbSession session = (AdbSession) adb.session;
        // The port is passed only if the session is still connected at this point; otherwise 0 is
        // passed.
        int sessionId = session.isConnected() ? session.port : 0;
        int sessionCount = ((AdbSession) adb.session).userId;
        // Set before submitting, so the throttle counts from the start of a capture, not its end.
        lastCaptureTime = now;
        captureStatus = "正在采集蓝牙系统证据";
        captureFuture = executor.submit(new CaptureTask(applicationContext,
                sessionId, sessionCount, cause, 0));
        return captureFuture;
    }
    public static synchronized void writeEntry(Context context, String entry) throws IOException {
        writeEntries(context, Collections.singletonList(entry));
    }
    public static synchronized void writeEntries(Context context, List<String> entries) throws IOException {
        if (logFile == null)
            logFile = new DiagnosticLog(new File(context.getFilesDir(), "bluetooth-system-log"));
        ArrayList<byte[]> encodedEntries = new ArrayList<>();
        for (String entry : entries)
            encodedEntries.add((DiagnosticLog.redact(System.currentTimeMillis() + " " + entry) +
                    "\n").getBytes(Charsets.UTF_8));
        logFile.appendEntries(encodedEntries);
    }

    public static synchronized String getStatus() {
        return captureStatus;
    }
}
