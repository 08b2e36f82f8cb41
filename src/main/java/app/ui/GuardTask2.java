/*
 * Runs one of four background jobs chosen by mode and casts first and second to the types that job
 * needs. Mode 0 writes guard settings from a JSON payload, reapplies the proxy home and vendor
 * boot when asked, checks that the switches read back, and then starts sync and guard services.
 * Mode 1 checks that a quick controls presenter is still current, mode 2 runs a wrapped callable
 * only while a condition is available, and any other mode starts the APK install screen. Failures
 * reach the caller as exceptions thrown from call.
 */
package app.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import home.quiet.tv.ApkInstallActivity;
import home.quiet.tv.HomeActivity;
import home.quiet.tv.HomeGuardUsageService;
import home.quiet.tv.VendorBootActivity;

import java.io.IOException;
import java.util.concurrent.Callable;

import org.json.JSONObject;

/**
 * Background task selected by mode: restoring guard settings, checking that quick controls are
 * still current, running a call while a condition holds, or starting an APK installation.
 */
public final class GuardTask2 implements Callable {

    @Override
    public Object call() throws Exception {
        switch (mode) {
            case 0: {
                DesktopSwitcher owner = (DesktopSwitcher) first;
                JSONObject payload = (JSONObject) second;
                TvClient context = owner.owner;
                HomeGuardController settings = owner.configStore;
                // This check runs before any preference is written, so an active helper leaves the
                // stored settings untouched.
                if (settings.isHelperActive()) {
                    throw new IOException("独立中转助手状态已变化，请先核对原方案。");
                }
                JSONObject desired = payload.getJSONObject("guard");
                SharedPreferences.Editor editor = settings.prefs.edit();
                String[] keys = TvClient.statusKeys;
                // Copies the first five status keys. A missing or JSON null value removes the key,
                // and a Boolean is stored as a boolean. Any other value is cast to String, so a
                // number in the payload fails with ClassCastException before anything is
                // committed.
                for (int index = 0; index < 5; index++) {
                    String key = keys[index];
                    Object value = desired.opt(key);
                    if (value == null || value == JSONObject.NULL) {
                        editor.remove(key);
                    } else if (value instanceof Boolean) {
                        editor.putBoolean(key, (Boolean) value);
                    } else {
                        editor.putString(key, (String) value);
                    }
                }
                // The commit must land first, because the proxy step and the final check below
                // read back from the same preferences.
                ChildModeStore.commitOrRewrite(settings.prefs, editor);
                // The proxy home is reapplied only when the payload asks for it and the stored
                // mode is not OFF (the default is AUTO). A non-empty error string aborts the
                // restore.
                if (payload.optBoolean("proxy")
                        && !"OFF".equals(settings.prefs.getString("mode", "AUTO"))) {
                    String error = new DesktopBackupManager(context.context, 1).applyProxyHome();
                    if (!error.isEmpty()) {
                        throw new IOException(error);
                    }
                }
                if (desired.optBoolean("vendorBoot")) {
                    HomeGuardController manager = new HomeGuardController(context.context,
                            false, 0);
                    String error;
                    // Each path through this labeled block leaves error empty only on success.
                    // Except for a failed commit, each failure also disables vendor boot.
                    resolve: {
                        if (!((HomeGuardController) manager.delegate).isAutomaticMode()) {
                            HomeGuardController.disableVendorBoot(manager.appContext);
                            error = "中转已暂停，跳板保持关闭";
                        } else if (!(error = manager.getVendorBootProblem()).isEmpty()) {
                            HomeGuardController.disableVendorBoot(manager.appContext);
                        } else {
                            SharedPreferences.Editor transaction = manager.beginRouteEdit();
                            // Route test flags are cleared only when vendor boot was not already
                            // active, so an existing setup keeps its test results.
                            if (!manager.isVendorBootActive()) {
                                transaction.remove("routeTest_reboot").remove("routeTest_coldBoot");
                            }
                            // Stores the flag together with the current build fingerprint and
                            // route revision. A commit that returns false becomes an error.
                            if (!transaction.putBoolean("vendorBoot", true)
                                    .putString("vendorFirmware", Build.FINGERPRINT)
                                    .putString("vendorRevision", manager.getRouteRevision()).commit()) {
                                error = "开机配置未保存";
                            } else {
                                try {
                                    manager.appContext.getPackageManager()
                                            .setComponentEnabledSetting(new ComponentName(
                                                    manager.appContext, VendorBootActivity.class),
                                                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                                                    PackageManager.DONT_KILL_APP);
                                } catch (RuntimeException exception) {
                                    // The system can refuse to enable the component. Vendor boot
                                    // is already disabled at that point, so break resolve skips
                                    // the activity check below.
                                    HomeGuardController.disableVendorBoot(manager.appContext);
                                    error = "系统未允许启用开机跳板";
                                    break resolve;
                                }
                                // Checks the active state again after enabling the component and
                                // undoes vendor boot if it no longer holds.
                                if (!manager.isVendorBootActive()) {
                                    HomeGuardController.disableVendorBoot(manager.appContext);
                                    error = "配置已暂停或身份已变化，跳板保持关闭";
                                } else {
                                    error = "";
                                }
                            }
                        }
                    }
                    if (!error.isEmpty()) {
                        throw new IOException(error);
                    }
                }
                // Reads back mode and adbGuardEnabled and compares them with the payload, where a
                // missing mode counts as AUTO and a missing flag as false. A restore that did not
                // stick therefore fails instead of reporting success.
                if (!settings.prefs.getString("mode", "AUTO")
                        .equals(desired.optString("mode", "AUTO"))
                        || settings.prefs.getBoolean("adbGuardEnabled", false)
                                != desired.optBoolean("adbGuardEnabled")) {
                    throw new IOException("接管开关恢复后未确认。");
                }
                Context appContext = context.context;
                SyncRecoveryHelper.requestSync(appContext);
                HomeGuardUsageService.startIfNeeded(appContext);
                AppHelpers.touchPrefs(appContext);
                AdbGuard.requestRestore(appContext);
                if (settings.isAutomaticMode()) {
                    HomeGuardCoordinator.requestRevival(appContext,
                            "\u7528\u6237\u5207\u56de Quiet TV");
                }
                return null;
            }
            case 1: {
                HomeActivity owner = (HomeActivity) first;
                QuickControlsPresenter controller = (QuickControlsPresenter) second;
                // Returns true only while this presenter is still the activity's inline controls
                // and the activity is neither finishing nor destroyed.
                return owner.inlineControls == controller && !owner.isFinishing()
                        && !owner.isDestroyed();
            }
            case 2: {
                Condition2 condition = (Condition2) first;
                Callable table = (Callable) second;
                // An unavailable condition ends the call with ConnectionClosedException before the
                // wrapped callable runs. Otherwise the callable's result is returned unchanged.
                if (!condition.isAvailable()) {
                    throw new ConnectionClosedException();
                }
                return table.call();
            }
            default: {
                FileTransferBridge owner = (FileTransferBridge) first;
                DiagnosticArchive request = (DiagnosticArchive) second;
                Context appContext = owner.context;
                // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a context that is not
                // an Activity. The JSON below reports a waiting state right away and does not wait
                // for the installation to finish.
                appContext.startActivity(new Intent(appContext, ApkInstallActivity.class)
                        .putExtra("file", request.id).putExtra("begin-install", true)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return new JSONObject().put("message",
                                "已请求在电视核对安装包并继续安装，请完成系统确认后刷新应用列表")
                        .put("state", "waitingTelevision");
            }
        }
    }

    /**
     * Selects the branch in call. Any value other than 0, 1 or 2 takes the install path.
     */
    public final int mode;

    public final Object first;

    public final Object second;

    public GuardTask2(Object first, Object second, int mode) {
        this.mode = mode;
        this.first = first;
        this.second = second;
    }
}
