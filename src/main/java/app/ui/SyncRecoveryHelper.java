/*
 * Sets up, pauses and checks an Android sync account whose automatic sync on the "settings"
 * authority backs home guard recovery. enableSync walks a chain of preconditions and records the
 * first one that fails, or the final state, as a status string in the guard's preferences.
 * pauseSync turns automatic sync off, except when AdbGuard is ready, in which case it requests a
 * sync instead. isSyncEnabled repeats the checks without changing anything, and requestSync hands
 * work to one background thread.
 */
package app.ui;

import app.tasks.ContextTask;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import home.quiet.tv.R;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public abstract class SyncRecoveryHelper {
    /**
     * With no core threads and an unbounded queue, tasks run one at a time on a single worker,
     * which ends after 5 seconds idle.
     */
    public static final ThreadPoolExecutor EXECUTOR = new ThreadPoolExecutor(0, 1, 5L, TimeUnit.SECONDS, new LinkedBlockingQueue<>());

    /**
     * Matches registered accounts of the configured type by the configured name or by one fixed
     * second name. When none matches, it returns a new Account object that is not registered.
     */
    public static Account getSyncAccount(Context context) {
        String string = context.getString(R.string.home_guard_sync_account_name);
        String string2 = context.getString(R.string.home_guard_sync_account_type);
        for (Account account : AccountManager.get(context).getAccountsByType(string2)) {
            if (string.equals(account.name) || "Quiet TV 桌面恢复".equals(account.name)) {
                return account;
            }
        }
        return new Account(string, string2);
    }

    /**
     * Being synchronized stops two callers from registering the account or changing its sync flags
     * at the same time.
     */
    public static synchronized void enableSync(Context context) {
        if (isSyncSupported() && HomeGuardController.isUserUnlocked(context)) {
            HomeGuardController guard = new HomeGuardController(context, true, 1);
            Account account = getSyncAccount(context);
            try {
                Account[] accountsByType = AccountManager.get(context).getAccountsByType(account.type);
                boolean registered = false;
                for (Account existing : accountsByType) {
                    if (account.equals(existing)) {
                        registered = true;
                        break;
                    }
                }
                boolean adbReady = AdbGuard.isReady(context);
                // Without observing or ADB, an existing registration has its sync turned off, and
                // the status records the pause.
                if (!guard.isObserving() && !adbReady) {
                    if (registered) {
                        pauseSync(context);
                    }
                    setSyncStatus(guard, "已暂停");
                    return;
                }
                // Each later check returns at the first unmet condition and leaves the account as
                // it was.
                if (!guard.isHomeRouteUsable() && !adbReady) {
                    setSyncStatus(guard, "原主页或中转条件不可用");
                    return;
                }
                if (!HomeGuardCoordinator.hasSecureSettingsPermission(context)) {
                    setSyncStatus(guard, "写安全设置权限未授予");
                    return;
                }
                // The account is added only when it is not found, and a failed add stops setup
                // before any sync flag is written.
                if (!registered && !AccountManager.get(context).addAccountExplicitly(account, null, null)) {
                    setSyncStatus(guard, "同步恢复账号未能创建");
                    return;
                }
                // A flag is written only when it is not already set, so repeating the call changes
                // nothing.
                if (ContentResolver.getIsSyncable(account, "settings") <= 0) {
                    ContentResolver.setIsSyncable(account, "settings", 1);
                }
                if (!ContentResolver.getSyncAutomatically(account, "settings")) {
                    ContentResolver.setSyncAutomatically(account, "settings", true);
                }
                // The final status depends on the global auto-sync switch, which this code never
                // changes.
                setSyncStatus(guard, ContentResolver.getMasterSyncAutomatically() ? "已配置，等待系统调度" : "系统自动同步已关闭");
            } catch (SecurityException | IllegalArgumentException e) {
                // Either exception records a general refusal status and logs the failure under its
                // own key.
                setSyncStatus(guard, "系统不允许配置同步恢复");
                DiagnosticLog2.logFailure("home_guard.sync.setup_failed", e);
            }
        }
    }

    public static void pauseSync(Context context) {
        if (isSyncSupported() && HomeGuardController.isUserUnlocked(context)) {
            // With ADB ready, a sync is requested instead of turning sync off.
            if (AdbGuard.isReady(context)) {
                requestSync(context);
                return;
            }
            try {
                Account account = getSyncAccount(context);
                if (ContentResolver.getSyncAutomatically(account, "settings")) {
                    ContentResolver.setSyncAutomatically(account, "settings", false);
                }
                // Any sync already queued or running for the account is also cancelled.
                ContentResolver.cancelSync(account, "settings");
            } catch (SecurityException | IllegalArgumentException e) {
                DiagnosticLog2.logFailure("home_guard.sync.pause_failed", e);
            }
        }
    }

    public static boolean isSyncEnabled(Context context) {
        // Each enableSync precondition must still hold; here the guard is built with false instead
        // of true, and an exception counts as not enabled.
        if (isSyncSupported() && HomeGuardController.isUserUnlocked(context) && (new HomeGuardController(context, false, 1).isHomeRouteUsable() || AdbGuard.isReady(context)) && HomeGuardCoordinator.hasSecureSettingsPermission(context)) {
            try {
                Account account = getSyncAccount(context);
                if (ContentResolver.getMasterSyncAutomatically() && ContentResolver.getIsSyncable(account, "settings") > 0) {
                    if (ContentResolver.getSyncAutomatically(account, "settings")) {
                        return true;
                    }
                }
            } catch (SecurityException | IllegalArgumentException unused) {
            }
        }
        return false;
    }

    public static void requestSync(Context context) {
        if (isSyncSupported() && HomeGuardController.isUserUnlocked(context)) {
            Context applicationContext = context.getApplicationContext();
            EXECUTOR.execute(new ContextTask(applicationContext, 5));
        }
    }

    public static void setSyncStatus(HomeGuardController guard, String status) {
        SharedPreferences prefs = guard.prefs;
        // Writes only when the value changes; a missing key reads as the empty string.
        if (!status.equals(prefs.getString("syncRecoveryStatus", ""))) {
            prefs.edit().putString("syncRecoveryStatus", status).apply();
        }
    }

    public static boolean isSyncSupported() {
        String manufacturer = Build.MANUFACTURER;
        String brand = Build.BRAND;
        return ImpressionTracker.isAtLeastLollipop(Build.VERSION.SDK_INT);
    }
}
