package home.quiet.tv;

import app.ui.ToggleControl;
import app.ui.AdbGuard;
import app.ui.AdbLink;
import app.ui.ProbeDiagnostics;
import app.ui.AppHelpers;
import app.ui.BluetoothObserver;
import app.ui.CrashReporter;
import app.ui.BackupExecutor;
import app.ui.DiagnosticLog2;
import app.ui.GuardStateObserver;
import app.ui.HomeGuardController;
import app.ui.HomeGuardCoordinator;
import app.ui.LifecycleTracker;
import app.ui.PairingManager;
import app.ui.SyncRecoveryHelper;
import app.ui.SystemEventReceiver;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import compat.IconLoader;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

public class QuietApplication extends Application {
    /**
     * Reads the process name from the NUL-terminated /proc/self/cmdline, using at most 256 bytes.
     * If reading fails, it falls back to matching this pid in the running-process list. An unknown
     * name counts as not the wallpaper process.
     */
    public boolean isWallpaperProcess() {
        byte[] buf = new byte[256];
        try (FileInputStream fis = new FileInputStream("/proc/self/cmdline")) {
            int n = fis.read(buf);
            int len = 0;
            while (len < n && buf[len] != 0) len++;
            return new String(buf, 0, len, "UTF-8").equals(getPackageName() + ":wallpaper");
        } catch (IOException | SecurityException ignored) {
            ActivityManager am =
                    (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> processes =
                    am == null ? null : am.getRunningAppProcesses();
            if (processes != null) {
                int pid = android.os.Process.myPid();
                for (ActivityManager.RunningAppProcessInfo process : processes) {
                    if (process.pid == pid) {
                        return (getPackageName() + ":wallpaper").equals(process.processName);
                    }
                }
            }
            return false;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The wallpaper process skips all app initialisation, so DiagnosticLog may be
        // uninitialised there.
        if (isWallpaperProcess()) {
            return;
        }
        // 仅首次初始化诊断日志与全局异常处理
        synchronized (DiagnosticLog2.class) {
            if (DiagnosticLog2.instance == null) {
                DiagnosticLog2.instance = new DiagnosticLog2(getApplicationContext());
                ProbeDiagnostics.appContext = getApplicationContext();
                // An existing main handler is kept.
                if (ProbeDiagnostics.mainHandler == null) {
                    ProbeDiagnostics.mainHandler = new Handler(Looper.getMainLooper());
                }
                DiagnosticLog2.logInfo("process.start",
                        "schema=2 version=2.0.6 build=10103 api=" + Build.VERSION.SDK_INT + " homeMode=standard");
                Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
                // The crash reporter receives the previous default handler.
                Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(previousHandler));
            }
        }
        BluetoothObserver.start(this);
        GuardStateObserver.start(this);
        // These steps run only once the user is unlocked. The unlock broadcast registered below
        // exists only from API 24.
        if (HomeGuardController.isUserUnlocked(this)) {
            BackupExecutor.getInstance(this);
        }
        BootHomeActivity.prepare(this);
        if (HomeGuardController.isUserUnlocked(this)) {
            new HomeGuardController(this, true, 0)
                    .upgradeRoute(false);
        }
        HomeGuardCoordinator.requestRevival(this, "进程启动");
        registerActivityLifecycleCallbacks(new LifecycleTracker());
        SyncRecoveryHelper.requestSync(this);
        AdbGuard.registerAdbObserver(this);
        if (HomeGuardController.isUserUnlocked(this)) {
            ((ToggleControl) AdbLink.getInstance(this).connector).connect(false);
            PairingManager pairing = PairingManager.getInstance(this);
            if (pairing.prefsStore.hasTokens()) pairing.startConnecting();
        }
        AppHelpers.touchPrefs(this);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) filter.addAction(Intent.ACTION_USER_UNLOCKED);
        // Not exported, so other apps cannot send to this receiver.
        IconLoader.registerReceiver(this, new SystemEventReceiver(1),
                filter, Context.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // -1 marks a low-memory call rather than a trim level.
        DiagnosticLog2.logMemoryTrim(-1);
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Skipped in the wallpaper process, where onCreate did not set up the log.
        if (!isWallpaperProcess()) DiagnosticLog2.logMemoryTrim(level);
    }

}
