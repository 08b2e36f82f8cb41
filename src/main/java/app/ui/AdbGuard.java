/*
 * Keeps the global adb_enabled setting switched on once the user has opted in through a stored
 * preference, the SDK check passes and the app can write secure settings. setKeepAdb stores the
 * choice and, when enabling, registers a content observer on the setting and asks for a restore.
 * requestRestore runs at most one AdbRestoreTask at a time on a one-thread executor, with
 * restoreRequested recording that another pass is wanted. restoreAdbSetting writes the setting and
 * reads it back, while tryRestartAdb probes a saved local port once per process soon after boot
 * and toggles the setting when nothing answers.
 */
package app.ui;

import app.tasks.AdbRestoreTask;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AdbGuard {
    private static final String SETTING_ADB_ENABLED = "adb_enabled";
    private static final String KEY = "keepAdb";
    private static final long MAX_RESTART_ELAPSED_MS = 180_000L;
    /**
     * With a core size of 0 and an unbounded queue, the pool keeps at most one thread, runs queued
     * tasks one after another, and lets the idle thread end after 5 seconds.
     */
    public static final ThreadPoolExecutor executor = new ThreadPoolExecutor(0, 1, 5L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>());
    /**
     * requestRestore submits a task only when it flips this from false to true; while it stays
     * true, later requests just set restoreRequested.
     */
    public static final AtomicBoolean starting = new AtomicBoolean();
    public static final AtomicBoolean restoreRequested = new AtomicBoolean();
    /**
     * Set only after a registration succeeds, so a denied registration is tried again on the next
     * call.
     */
    public static boolean observerRegistered;
    /**
     * Set before the port probe, so a failed or interrupted restart is not tried again in this
     * process.
     */
    public static boolean restartAttempted;

    public static boolean isDeviceSupported() {
        String manufacturer = Build.MANUFACTURER;
        String brand = Build.BRAND;
        return ImpressionTracker.isAtLeastLollipop(Build.VERSION.SDK_INT);
    }

    public static boolean isKeepAdb(Context c) {
        // Missing preference reads as false, so the feature stays off until setKeepAdb stores
        // true.
        return new HomeGuardController(c, false, 1).prefs.getBoolean(KEY, false);
    }

    public static boolean isReady(Context c) {
        boolean supported = isDeviceSupported();
        boolean keepAdb = isKeepAdb(c);
        boolean permissionGranted = HomeGuardCoordinator.hasSecureSettingsPermission(c);
        return supported && keepAdb && permissionGranted;
    }

    /**
     * Returns true at once if the setting already reads 1; otherwise it writes 1 and succeeds only
     * when the write reports success and a fresh read shows 1. A denied read (null) counts as off.
     */
    public static boolean restoreAdbSetting(Context c) {
        if (!isReady(c)) {
            return false;
        }
        try {
            if (Boolean.TRUE.equals(readAdbEnabled(c))) {
                return true;
            }
            boolean wrote = Settings.Global.putInt(
                    c.getContentResolver(), SETTING_ADB_ENABLED, 1);
            boolean enabled = Boolean.TRUE.equals(readAdbEnabled(c));
            DiagnosticLog2.logInfo("home_guard.adb.restore",
                    "written=" + wrote + " readback=" + enabled);
            return wrote && enabled;
        } catch (SecurityException | IllegalStateException e) {
            DiagnosticLog2.logFailure("home_guard.adb.restore_failed", e);
            return false;
        }
    }

    public static boolean isRomSupported() {
        String manufacturer = Build.MANUFACTURER;
        String brand = Build.BRAND;
        return ImpressionTracker.isPortUsable(Build.VERSION.SDK_INT, 1,
                ImpressionTracker.isXiaomiLollipopOrLater(Build.VERSION.SDK_INT));
    }

    /**
     * The port is stored only if it passes the usability check for this SDK; commit writes
     * synchronously and its result is returned.
     */
    public static boolean savePort(Context c, int port) {
        return ImpressionTracker.isPortUsable(Build.VERSION.SDK_INT, port, isRomSupported())
                && c.getSharedPreferences("adb", 0).edit()
                .putInt("port", port).commit();
    }

    public static void tryRestartAdb(Context c) {
        if (!isReady(c)) {
            return;
        }
        try {
            if (!restoreAdbSetting(c) || !isRomSupported() || !HomeGuardController.isUserUnlocked(c)) {
                return;
            }
            // 0 is the default for a port never saved, and the range check below rejects it.
            int port = c.getSharedPreferences("adb", 0).getInt("port", 0);
            // Each condition ends the attempt: an earlier attempt, SDK 30 or newer, 180,000 ms (3
            // minutes) of uptime or more, or a port outside 1–65535. For example, port 5555 at 60
            // s of uptime passes all of them.
            if (restartAttempted
                    || Build.VERSION.SDK_INT >= 30
                    || SystemClock.elapsedRealtime() >= MAX_RESTART_ELAPSED_MS
                    || port <= 0
                    || port > 65535) {
                return;
            }
            restartAttempted = true;
            try (Socket socket = new Socket()) {
                // A connection within 400 ms means something listens on the port, so the setting
                // is left alone.
                socket.connect(new InetSocketAddress("127.0.0.1", port), 400);
                return;
            } catch (IOException ignored) {
            }
            // The port did not answer: switch the setting off and on again to restart adbd.
            if (!isReady(c) || !Settings.Global.putInt(
                    c.getContentResolver(), SETTING_ADB_ENABLED, 0)) {
                return;
            }
            // The finally block writes 1 back even when the sleep is interrupted, and the catch
            // restores the interrupt flag.
            try {
                Thread.sleep(1_000L);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            } finally {
                Settings.Global.putInt(c.getContentResolver(), SETTING_ADB_ENABLED, 1);
            }
            DiagnosticLog2.logInfo("home_guard.adb.restart", "attempted=true once_per_process=true");
        } catch (SecurityException e) {
            DiagnosticLog2.logFailure("home_guard.adb.restore_failed", e);
        }
    }

    /**
     * Checks run in order (opt-in, device support, permission), and the first one that fails picks
     * the text; only when all pass does the setting's readback decide it.
     */
    public static String getStatusText(Context c) {
        if (!isKeepAdb(c)) {
            return "未开启";
        }
        if (!isDeviceSupported()) {
            return "当前档位不支持";
        }
        if (!HomeGuardCoordinator.hasSecureSettingsPermission(c)) {
            return "缺少写安全设置权限";
        }
        return Boolean.TRUE.equals(readAdbEnabled(c))
                ? "调试开关已开启，重启后连接待验证"
                : "调试开关恢复未确认";
    }

    public static JSONObject buildStatusJson(Context c) throws JSONException {
        // A null read (permission denied) is stored as JSON null, and rebootVerified is always
        // false.
        Boolean setting = readAdbEnabled(c);
        return new JSONObject()
                .put("supported", isDeviceSupported())
                .put("selected", isKeepAdb(c))
                .put("ready", isReady(c))
                .put("permissionGranted", HomeGuardCoordinator.hasSecureSettingsPermission(c))
                .put("settingEnabled", setting == null ? JSONObject.NULL : setting)
                .put("rebootVerified", false);
    }

    /**
     * Turning the option off is always attempted, but turning it on is refused on unsupported
     * devices. When enabling, both registerAdbObserver and the call after it may request a
     * restore, and the starting flag lets only one task run.
     */
    public static boolean setKeepAdb(Context c, boolean v) {
        if (v && !isDeviceSupported()) {
            return false;
        }
        boolean ok = new HomeGuardController(c, true, 1).prefs.edit().putBoolean(KEY, v).commit();
        if (ok) {
            SyncRecoveryHelper.requestSync(c);
            if (v) {
                registerAdbObserver(c);
                requestRestore(c);
            }
        }
        return ok;
    }

    public static void registerAdbObserver(Context c) {
        if (!isDeviceSupported()) {
            return;
        }
        if (observerRegistered) {
            return;
        }
        // The application context keeps the observer from holding on to the caller's context.
        Context appContext = c.getApplicationContext();
        try {
            appContext.getContentResolver().registerContentObserver(
                    Settings.Global.getUriFor(SETTING_ADB_ENABLED),
                    false,
                    new SettingsObserver(appContext, new Handler(Looper.getMainLooper()), 0));
            observerRegistered = true;
        } catch (SecurityException ignored) {
            DiagnosticLog2.logInfo("home_guard.adb.observer_unavailable", "setting_observer_denied");
        }
        // A restore is requested even when registration was denied.
        requestRestore(appContext);
    }

    public static void requestRestore(Context c) {
        if (!isReady(c)) {
            return;
        }
        // Set before the compareAndSet, so a task that is already running can see the new request.
        restoreRequested.set(true);
        if (!starting.compareAndSet(false, true)) {
            return;
        }
        executor.execute(new AdbRestoreTask(c.getApplicationContext(), 3));
    }

    /**
     * Tri-state result: true only for the value 1, false for any other value or a missing setting
     * (default 0), and null when reading throws SecurityException.
     */
    public static Boolean readAdbEnabled(Context c) {
        try {
            return Settings.Global.getInt(
                    c.getContentResolver(), SETTING_ADB_ENABLED, 0) == 1;
        } catch (SecurityException e) {
            return null;
        }
    }

}
