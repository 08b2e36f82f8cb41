/*
 * Handles maintenance broadcasts for this app and answers each one with a JSON snapshot of device
 * and desktop-guard state. onReceive checks the action and operation: input, profile and entry
 * reads and tests, plus every "source_" operation, are copied and handed to a DispatchTask on a
 * shared single-thread executor. Every other operation runs synchronously through
 * handleMaintenance. handleMaintenance checks the caller's user, runs the requested action, and
 * then builds the reply from buildStatus plus extra sections that depend on the operation.
 * describeApp, buildStatus and getOriginalHome are shared helpers, and all three are public static
 * so the reply can be built without a receiver instance.
 */
package home.quiet.tv;

import app.action.DispatchTask;
import core.DialogState2;

import app.ui.LauncherResolver;
import app.ui.AdbGuard;
import app.ui.AdbLink;
import app.ui.AdbSession;
import app.ui.AppHelpers;
import app.ui.AppEntry2;
import app.ui.OperationExecutor;
import app.ui.ComponentChecker;
import app.ui.DefaultHomeState;
import app.ui.DesktopBackupManager;
import app.ui.DeviceInputProfile;
import app.ui.DeviceRules;
import app.ui.GuardStateObserver;
import app.ui.GuardStatus;
import app.ui.HomeGuardController;
import app.ui.InputObservationSession;
import app.ui.InputPairingManager;
import app.ui.QuietTvUtils;
import app.ui.QuizSettingsStore;
import app.ui.ConfigTask;
import app.ui.TakeoverRestorer;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Build;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** 设备维护广播：执行维护操作，并以 JSON 返回设备状态。 */
public final class DeviceMaintenanceReceiver extends BroadcastReceiver {
    /**
     * Shared by every receiver instance. Because it has one thread, deferred operations run one at
     * a time in the order they were queued.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();
    @Override public final void onReceive(Context context, Intent intent) {
        // The operation extra is read up front because it alone decides whether the request is
        // deferred or handled inline.
        String op = intent == null ? null : intent.getStringExtra("operation");
        // A request is deferred only when the action equals the package-scoped maintenance action
        // and the operation is in the fixed list or starts with "source_". Anything else,
        // including a wrong action or a null intent, falls through to the synchronous path.
        if (intent != null && (context.getPackageName() + ".DEVICE_MAINTENANCE").equals(intent.getAction()) && (Arrays.asList("input_list", "input_open", "profile_get", "profile_set", "profile_reset", "entry_list", "entry_status", "entry_test", "entry_confirm").contains(op) || op != null && op.startsWith("source_"))) {
            // goAsync lets the broadcast result be delivered after onReceive returns. The intent
            // is copied and the application context is taken so the background task does not hold
            // the receiver's short-lived context or the original intent object.
            final PendingResult pending = goAsync(); final Context appContext = context.getApplicationContext(); final Intent requestIntent = new Intent(intent);
            executor.execute(new DispatchTask(this, appContext, requestIntent, pending));
            return;
        }
        // Synchronous path: the result code and data come straight from handleMaintenance. On
        // success the code is -1, which matches Activity.RESULT_OK, and the data is the status
        // JSON. On failure the data is a message.
        DialogState2 response = handleMaintenance(context, intent);
        setResultCode(response.size); setResultData((String) response.data);
    }

    /** 汇总指定应用的信息及其能否被日常管理。 */
    public static JSONObject describeApp(Context context, String packageName) {
        // Every failure, including the checked NameNotFoundException for an unknown package, is
        // rethrown unchanged through sneakyThrow. handleMaintenance catches it and turns it into
        // the failure message.
        try {
            // The name needs at least two dot-separated segments of letters, digits or
            // underscores. For example "a.b" and "x_1.y.z" pass, while "abc" or "a-b.c" are
            // rejected before any package lookup.
            if (!packageName.matches("[A-Za-z0-9_]+(?:\\.[A-Za-z0-9_]+)+")) throw new IllegalArgumentException("包名无效");
            PackageManager packageManager = context.getPackageManager();
            // MATCH_UNINSTALLED_PACKAGES | MATCH_DISABLED_COMPONENTS
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 8704);
            // applicationInfo is checked here because the flags below would otherwise fail with a
            // NullPointerException.
            ApplicationInfo applicationInfo = packageInfo.applicationInfo;
            if (applicationInfo == null) throw new IllegalStateException("应用信息不可用");
            AppEntry2 info = new AppEntry2();
            info.packageName = packageName;
            info.cached = true;
            // FLAG_SYSTEM | FLAG_UPDATED_SYSTEM_APP
            info.preinstalled = (applicationInfo.flags & 0x81) != 0;
            info.installed = QuietTvUtils.isGameApp(applicationInfo);
            info.enabled = applicationInfo.enabled;
            // getLongVersionCode exists from API 28. Older releases fall back to the int
            // versionCode field.
            info.installTime = Build.VERSION.SDK_INT >= 28 ? packageInfo.getLongVersionCode() : packageInfo.versionCode;
            info.sizeKb = packageManager.getApplicationEnabledSetting(packageName);
            DeviceRules rules = DeviceRules.get(context);
            // An empty reason means OperationExecutor found nothing that protects this app. Any
            // non-empty reason blocks management and is also returned as "reason".
            String reason = new OperationExecutor(context, rules).getProtectionReason(info, true);
            // Management needs three things: no protection reason; for a preinstalled app, rule
            // permission for both DISABLE and ENABLE; and, where a version limit exists, support
            // for this version code. For example, a preinstalled app with an empty reason, both
            // actions allowed and no limit gives canManage true. Drop either permission and it
            // gives false.
            boolean canManage = reason.isEmpty() && (!info.preinstalled || rules.allows(packageName, "DISABLE") && rules.allows(packageName, "ENABLE"))
                    && (!rules.hasVersionLimit(packageName) || rules.supportsVersion(packageName, info.installTime));
            String versionName = packageInfo.versionName;
            JSONObject data = new JSONObject().put("package", packageName)
                    .put("label", applicationInfo.loadLabel(packageManager).toString())
                    .put("versionCode", info.installTime)
                    .put("version", versionName == null ? String.valueOf(info.installTime) : versionName)
                    .put("system", info.preinstalled).put("installed", info.installed).put("enabled", info.enabled)
                    .put("enabledSetting", info.sizeKb).put("canManage", canManage).put("reason", reason);
            JSONObject entry = rules.findEntry(packageName);
            // The purpose and impact text come from the matching rule entry. When no entry exists,
            // fixed default texts are used.
            return data.put("purpose", entry != null ? entry.optString("purpose", "用途待确认") : "用途待确认")
                    .put("impact", rules.findEntry(packageName) == null ? "停用后无法使用此应用，保留安装和数据" : rules.findEntry(packageName).optString("impact", "停用后无法使用此应用"));
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Runs one maintenance operation and fills the returned DialogState2: data gets the status
     * JSON and size is set to -1 on success. On failure data gets a message and size keeps its
     * initial value. A null intent or a foreign action returns the object unchanged. The optional
     * GuardStateObserver token opened here is always closed in the finally block, whatever the
     * outcome.
     */
    public static DialogState2 handleMaintenance(Context context, Intent intent) {
        String operation = "";
        String token = "";
        DialogState2 result = new DialogState2(5, (byte) 0);
        // A null intent returns before the try, so no operation token is opened and nothing is
        // logged.
        if (intent == null) return result;
        try {
            String prefix = context.getPackageName() + ".DEVICE_MAINTENANCE";
            if (!prefix.equals(intent.getAction())) return result;
            // The Android user id is the uid divided by the per-user range of 100000. For example,
            // uid 1010045 gives user 10 and uid 10045 gives user 0. A missing "user" extra reads
            // as -1 and never matches.
            int receiverUser = android.os.Process.myUid() / 100000;
            if (intent.getIntExtra("user", -1) != receiverUser) throw new IllegalArgumentException("目标用户不一致");
            operation = intent.getStringExtra("operation");
            // Only operations GuardStateObserver recognises get a token. The token stays empty for
            // the rest, and the finally block then skips logging.
            if (GuardStateObserver.isKnownAction(operation)) token = GuardStateObserver.beginOperation(context, operation);
            InputPairingManager active = InputPairingManager.getInstance();
            // These four operations change inputs or entries, so they are refused while a pairing
            // task is busy. When no pairing manager exists yet, getInstance returns null and the
            // check is skipped.
            if (active != null && Arrays.asList("input_open","profile_set","profile_reset","entry_test").contains(operation) && active.isBusy())
                throw new IllegalStateException("信号源配对正在进行，请先确认或停止该任务");
            InputPairingManager pairing;
            // All "source_" operations act on behalf of the "computer" owner. The evidence and
            // status cases do nothing here; their data is added to the reply further down.
            if (operation != null && operation.startsWith("source_")) {
                pairing = InputPairingManager.obtain(context);
                switch (operation) {
                    case "source_evidence": break;
                    case "source_search": pairing.startSearch("computer"); break;
                    case "source_status": break;
                    case "source_test": pairing.startRequest("computer", intent.getStringExtra("candidate"), intent.getStringExtra("scope"), intent.getStringExtra("revision"), intent.getStringExtra("label")); break;
                    case "source_confirm":
                        // The caller must state the outcome explicitly. Without this check, a
                        // missing extra would silently count as "did not work" through the false
                        // default.
                        if (!intent.hasExtra("worked")) throw new IllegalArgumentException("需要明确实际结果");
                        pairing.confirm("computer", intent.getStringExtra("request"), intent.getBooleanExtra("worked", false), intent.getBooleanExtra("physical", false), intent.getStringExtra("source"), intent.getStringExtra("observed"));
                        break;
                    case "source_restore": pairing.beginSave("computer", intent.getStringExtra("revision"), intent.getBooleanExtra("defaults", false)); break;
                    case "source_observe": pairing.beginPairing("computer", intent.getBooleanExtra("raw", false)); break;
                    case "source_observe_stop": {
                        // The owner is read under the pairing object's lock so the check sees a
                        // consistent value. Only a "computer"-owned capture may be stopped and
                        // recorded from here.
                        String owner; synchronized (pairing) { owner = pairing.owner; }
                        if (!"computer".equals(owner)) throw new IllegalStateException("请勿停止电视端采集");
                        String basis = intent.getStringExtra("source"), observed = intent.getStringExtra("observation_result");
                        // A missing hdmi_port extra is recorded as port 0.
                        InputObservationSession.recordOperation(intent.getIntExtra("hdmi_port", 0), basis, observed, intent.getBooleanExtra("physical", false));
                        break;
                    }
                    case "source_cancel": pairing.cancel("computer", false); break;
                    default: throw new IllegalArgumentException("不支持的信号源操作");
                }
            } else if (operation != null && operation.startsWith("remote_")) {
                new ConfigTask(context, 0).handleRemoteAction(operation, intent);
            } else {
            // A null operation is switched on as "" and falls to the default case, which throws.
            // So when the status code below runs, operation is always non-null.
            switch (operation == null ? "" : operation) {
            case "inspect": break;
            case "legacy_records": break;
            case "input_list": break;
            case "input_open": DeviceInputProfile.requestSource(context, intent.getStringExtra("source")); break;
            case "profile_get": break;
            case "profile_set":
            case "profile_reset":
                new DeviceInputProfile(context).saveProfile(intent.getStringExtra("profile_json"), intent.getStringExtra("revision"), "profile_reset".equals(operation)); break;
            case "entry_list":
            // List and status only validate the entry name here. The actual entry description is
            // attached to the reply by the "entry_" block after the switch.
            case "entry_status": String entry = intent.getStringExtra("entry"); ComponentChecker.validateEntry(entry); break;
            case "entry_test": {
                String testedEntry = intent.getStringExtra("entry"); ComponentChecker.validateEntry(testedEntry);
                ComponentChecker.runEntryTest(context, testedEntry, intent.getStringExtra("candidate"), intent.getStringExtra("scope")); break;
            }
            case "entry_confirm": {
                String confirmedEntry = intent.getStringExtra("entry"); ComponentChecker.validateEntry(confirmedEntry);
                // As with source_confirm, an absent "worked" extra is rejected rather than
                // defaulting to false.
                if (!intent.hasExtra("worked")) throw new IllegalArgumentException("需要明确的实际结果");
                ComponentChecker.confirmEntry(context, confirmedEntry, intent.getStringExtra("request"), intent.getBooleanExtra("worked", false), intent.getStringExtra("source")); break;
            }
            case "takeover_plan": break;
            case "takeover_record": new TakeoverRestorer(context, 1).saveTakeover(intent.getStringExtra("record_json"), intent.getStringExtra("revision")); break;
            case "rules_set": new LauncherResolver(context).applyRules(intent.getStringExtra("rules_json"), intent.getStringExtra("revision")); break;
            case "takeover_preference": new TakeoverRestorer(context, 1).restorePreference(intent.getStringExtra("revision"), intent.getIntExtra("index", -1)); break;
            case "management_config": {
                int port = intent.getIntExtra("port", -1);
                // Accepts only valid TCP port numbers, 1 to 65535. A missing extra reads as -1 and
                // is rejected.
                if (port < 1 || port > 65535) throw new IllegalArgumentException("本机 TCP ADB 端口无效");
                // commit writes synchronously and returns false if the write fails, so a failed
                // save reports failure instead of a false success.
                if (!context.getSharedPreferences("adb", Context.MODE_PRIVATE).edit().putInt("port", port).putBoolean("dailyManagement", true).commit()) throw new IllegalStateException("管理配置未保存"); break;
            }
            case "adb_guard_configure":
                intent.getStringExtra("home");
                intent.getIntExtra("port", -1);
                intent.getBooleanExtra("resume", false);
                ComponentChecker.unsupportedEntry();
                throw null;
            case "window_guard_configure":
                intent.getStringExtra("home");
                intent.getBooleanExtra("resume", false);
                ComponentChecker.unsupportedEntry();
                throw null;
            case "boot_home_reconcile":
                BootHomeActivity.reconcile(context);
                // After reconcile, the boot HOME status must report ready. Otherwise the operation
                // fails even though reconcile has already run.
                if (!BootHomeActivity.getStatus(context).optBoolean("ready")) throw new IllegalStateException("解锁前 HOME 入口未就绪，保留记录并核对原桌面恢复");
                break;
            case "remember_home": {
                DefaultHomeState baseState = new DesktopBackupManager(context, 6).inspectHome();
                String requestedHome = intent.getStringExtra("home");
                // The requested home is saved as a baseline only when it equals the current
                // enabled HOME component. That component must also not belong to this app and must
                // not be unavailable.
                if (requestedHome == null || !baseState.enabled || baseState.isOwnComponent(context) || baseState.isUnavailable(context) || !baseState.homeComponent.equals(requestedHome))
                    throw new IllegalStateException("原桌面与当前 HOME 不一致，未保存恢复基线");
                QuizSettingsStore recordForBase = new QuizSettingsStore(context, 1);
                // An existing baseline may only be re-saved with the same component. Replacing it
                // with a different one is refused.
                if (!recordForBase.getBaselineHome().isEmpty() && !recordForBase.getBaselineHome().equals(requestedHome))
                    throw new IllegalStateException("已有不同原桌面记录，不能覆盖");
                recordForBase.recordBaseline(baseState.homeComponent, baseState.homeComponent);
                break;
            }
            case "remember_takeover_home": {
                DesktopBackupManager guard = new DesktopBackupManager(context, 6);
                DefaultHomeState state = guard.inspectHome();
                String requestedHome = intent.getStringExtra("home");
                QuizSettingsStore record = new QuizSettingsStore(context, 1);
                // The requested home must be present, must not be one of this app's components
                // (the "package/" prefix check), and must be a launchable home.
                if (requestedHome == null || requestedHome.startsWith(context.getPackageName() + "/") || !guard.isLaunchableHome(requestedHome, true)) throw new IllegalStateException("专项原桌面不可用");
                String baseline = record.getBaselineHome();
                // wraithPair covers one case: the current HOME and the stored baseline both sit
                // under the fixed setup-package prefix, and the requested home sits under the
                // fixed launcher-package prefix.
                boolean wraithPair = state.enabled && state.homeComponent.startsWith("com.google.android.tungsten.setupwraith/") && requestedHome.startsWith("com.google.android.apps.tv.launcherx/") && baseline.startsWith("com.google.android.tungsten.setupwraith/");
                // Otherwise a stored baseline may only be confirmed with the same component, never
                // replaced.
                if (!baseline.isEmpty() && !baseline.equals(requestedHome) && !wraithPair) throw new IllegalStateException("不能覆盖历史原桌面");
                // The requested home must match the current HOME or the stored baseline, unless it
                // is the setup-to-launcher case. A disabled HOME state always fails.
                if (!state.enabled || (!requestedHome.equals(state.homeComponent) && !requestedHome.equals(baseline) && !(state.homeComponent.startsWith("com.google.android.tungsten.setupwraith/") && requestedHome.startsWith("com.google.android.apps.tv.launcherx/")))) throw new IllegalStateException("专项原桌面与当前 HOME 不符");
                // In the setup-to-launcher case, the existing baseline object is edited in place:
                // originalHome is replaced and resolvedSetupWizard is marked. A fresh baseline is
                // not recorded.
                if (wraithPair) record.putRecordField(record.getRecord().getJSONObject("baseline").put("originalHome", requestedHome).put("resolvedSetupWizard", true), "baseline");
                else record.recordBaseline(state.homeComponent, requestedHome);
                break;
            }
            case "pause": {
                HomeGuardController controller = new HomeGuardController(context);
                controller.pauseGuard("用户暂停桌面接管");
                // If proxyPausePending is still set after pauseGuard, the caller gets a failure
                // reply. The reply says the proxy pause is not confirmed yet.
                if (controller.prefs.getBoolean("proxyPausePending", false)) throw new IllegalStateException("代理暂停尚未确认"); break;
            }
            case "proxy_prepare": new DesktopBackupManager(context, 1).prepareProxyTransition(getOriginalHome(context)); break;
            case "proxy_repair": {
                HomeGuardController controller = new HomeGuardController(context, false, 1);
                // Repair applies only when the relay source is "PROXY". The mode defaults to
                // "AUTO" when unset, so an unset mode never needs the resume flag.
                if (!"PROXY".equals(controller.prefs.getString("relaySource", ""))) throw new IllegalStateException("当前未选择 HOME 代理");
                if ("OFF".equals(controller.prefs.getString("mode", "AUTO")) && !intent.getBooleanExtra("resume", false)) throw new IllegalStateException("接管已暂停，需要明确恢复");
                // applyProxyHome reports success with an empty string. Any other text becomes the
                // failure message.
                String failure = new DesktopBackupManager(context, 1).applyProxyHome();
                if (!failure.isEmpty()) throw new IllegalStateException(failure); break;
            }
            // A missing or non-numeric epoch makes parseLong throw. That surfaces as an ordinary
            // failure reply.
            case "proxy_finish": new DesktopBackupManager(context, 1).confirmProxyEpoch(Long.parseLong(intent.getStringExtra("epoch"))); break;
            case "finish_restore": {
                DefaultHomeState state = new DesktopBackupManager(context, 6).inspectHome();
                // Restore counts as finished only when the enabled HOME equals the original home
                // from getOriginalHome.
                if (!state.enabled || !state.homeComponent.equals(getOriginalHome(context))) throw new IllegalStateException("原桌面尚未恢复");
                HomeGuardController controller = new HomeGuardController(context);
                // The relay source, proxy package and pending pause flag are cleared together in
                // one commit, so either all three are saved or the operation fails.
                if (!controller.prefs.edit().putString("relaySource", "").remove("proxyPackage").putBoolean("proxyPausePending", false).commit()) throw new IllegalStateException("恢复状态未保存"); break;
            }
            // The takeover record is restored only while the guard mode is "OFF". With the "AUTO"
            // default, an unset mode also refuses.
            case "takeover_finish": if (!"OFF".equals(new HomeGuardController(context, false, 1).prefs.getString("mode", "AUTO"))) throw new IllegalStateException("恢复前必须暂停接管"); new TakeoverRestorer(context, 1).restoreTakeover(intent.getStringExtra("revision"), intent.getStringExtra("proof")); break;
            default: throw new IllegalArgumentException("不支持的维护操作");
            }
            }
            // The status is built after the action, so the reply reflects the state the operation
            // left behind.
            JSONObject status = buildStatus(context);
            String targetPackage = intent.getStringExtra("target_package");
            if (operation.startsWith("source_")) {
                status.put("sourcePairing", InputPairingManager.obtain(context).describeStatus());
                if ("source_evidence".equals(operation)) status.put("sourceEvidence", InputObservationSession.currentStatus(context));
            }
            // The "entry" extra is read again here; it was already checked by validateEntry in the
            // switch.
            if (operation.startsWith("entry_")) status.put("systemEntry", ComponentChecker.describeEntry(context, intent.getStringExtra("entry")));
            if (operation.startsWith("remote_")) status.put("remoteKeys", new ConfigTask(context, 0).getStatus());
            // The epoch is sent as a string, and as "-1" when none is stored.
            if (operation.startsWith("proxy_")) status.put("proxyEpoch", Long.toString(new HomeGuardController(context, false, 1).prefs.getLong("proxyEpoch", -1L)));
            if ("legacy_records".equals(operation)) {
                status.put("legacyRecords", new QuizSettingsStore(context, 1).getRecord());
                JSONArray providers = new JSONArray();
                // An authority is listed only when it resolves to a provider from the expected
                // package that also carries FLAG_SYSTEM. resolveContentProvider returns null for
                // unknown authorities.
                for (String authority : new String[]{"com.tcl.config.ConfigProvider", "com.tcl.providers.config"}) {
                    ProviderInfo info = context.getPackageManager().resolveContentProvider(authority, 0);
                    if (info != null && "com.tcl.providers.config".equals(info.packageName) && (info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) providers.put(authority);
                }
                status.put("tclProviders", providers);
            }
            // Any operation may ask for an app description. An invalid or unknown package throws
            // here and turns the whole reply into a failure, even though the action itself has
            // already run.
            if (targetPackage != null) status.put("app", describeApp(context, targetPackage));
            if (operation.startsWith("profile_") || "input_open".equals(operation)) status.put("inputProfile", new DeviceInputProfile(context).describeProfileState());
            if ("input_list".equals(operation)) status.put("inputs", DeviceInputProfile.describeInputs(context));
            if ("takeover_plan".equals(operation)) status.put("restorePlan", new TakeoverRestorer(context, 1).buildTakeover());
            result.data = status.toString();
            // The -1 result code is set only after the whole reply has been built, so any
            // exception before this point leaves the failure code.
            result.size = -1;
        } catch (Exception e) {
            // The result code is left untouched, so callers tell failure apart by the code. A
            // message-less exception yields the text "null" after the prefix.
            result.data = "维护未完成：" + e.getMessage();
        } finally {
            // The operation outcome is logged under the token with the final result code, so both
            // success and failure are recorded.
            if (!token.isEmpty()) GuardStateObserver.logOperationResult(context, token, operation, result.size);
        }
        return result;
    }

    /** 汇总设备维护状态。 */
    public static JSONObject buildStatus(Context context) {
        // Checked exceptions from JSON building and the helpers are rethrown unchanged. Callers
        // see them as the cause of a failed operation.
        try {
        DesktopBackupManager guard = new DesktopBackupManager(context, 6);
        DefaultHomeState state = guard.inspectHome();
        HomeGuardController status = new HomeGuardController(context, false, 1);
        // The original home comes from the fallback chain in getOriginalHome, so it can be
        // non-empty even when no baseline has been recorded.
        String baselineHome = getOriginalHome(context);
        JSONObject data = new JSONObject()
                .put("schemaVersion", 1)
                .put("package", context.getPackageName())
                .put("user", android.os.Process.myUid() / 100000)
                .put("fingerprint", android.os.Build.FINGERPRINT)
                .put("appVersion", 10103)
                .put("systemHome", state.enabled ? state.homeComponent : "")
                .put("originalHome", baselineHome)
                .put("originalUsable", new DesktopBackupManager(context, 6).isLaunchableHome(baselineHome, true))
                .put("paused", "OFF".equals(status.prefs.getString("mode", "AUTO")))
                .put("guardSupported", HomeGuardController.isSupportedDevice())
                .put("guardConfigured", status.prefs.getBoolean("configured", false))
                .put("directHomeConfigured", status.isDirectHomeActive())
                .put("keepAdb", AdbGuard.isKeepAdb(context))
                .put("adb", AdbGuard.buildStatusJson(context));
        JSONObject record = new QuizSettingsStore(context, 1).getRecord();
        JSONObject originalState = record.optJSONObject("originalState");
        if (originalState != null) data.put("originalState", originalState);
        JSONObject takeover = new QuizSettingsStore(context, 1).getRecord().optJSONObject("takeover");
        // The revision is the SHA-256 hex of the takeover record's JSON text, or of the empty
        // string when no record exists. Callers can pass this back as "revision" to detect
        // concurrent changes.
        data.put("takeoverRevision", DeviceInputProfile.sha256Hex(takeover == null ? "" : takeover.toString()));
        // The full takeover record is included only while its state is neither "restored" nor
        // "rolled-back".
        if (takeover != null && !"restored".equals(takeover.optString("state")) && !"rolled-back".equals(takeover.optString("state"))) data.put("takeoverRecord", takeover);
        data.put("routes", new HomeGuardController(context, false, 0).buildStatusJson());
        data.put("capabilities", new JSONArray().put("input-profile-v1").put("takeover-restore-v1").put("proxy-repair-v1").put("adaptation-rules-v1").put("takeover-record-v1"));
        data.getJSONArray("capabilities").put("input-profile-v2");
        data.getJSONArray("capabilities").put("system-entry-test-v1").put("source-pairing-v1").put("source-observation-v1");
        data.put("adaptation", new LauncherResolver(context).getRulesStatus());
        data.put("desktopStatus", GuardStatus.currentStatus(context).toJson());
        data.getJSONArray("capabilities").put("home-status-v1");
        data.getJSONArray("capabilities").put("daily-app-management-v1");
        // Observation and key-filter capabilities are advertised only on devices
        // HomeGuardController supports.
        if (HomeGuardController.isSupportedDevice()) {
            data.getJSONArray("capabilities").put("home-observation-v1").put("home-key-filter-v1");
        }
        AdbLink dailyLink = AdbLink.current();
        JSONObject adbGuard = new JSONObject().put("supported", false).put("configured", false);
        AppHelpers.touchPrefs(context);
        // bootEnabled is true only when the legacy receiver is explicitly enabled. The default
        // component state counts as false. adbConnected needs a current link whose session reports
        // connected.
        data.put("adbHomeGuard", adbGuard.put("enabled", false).put("home", new HomeGuardController(context, false, 1).prefs.getString("adbGuardHome", ""))
                .put("running", false).put("bootEnabled", context.getPackageManager().getComponentEnabledSetting(new ComponentName(context, LegacyAdbHomeGuardReceiver.class)) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED).put("adbConnected", dailyLink != null && ((AdbSession) dailyLink.session).isConnected()).put("lastLaunchVerifiedAt", 0L).put("port", context.getSharedPreferences("adb", Context.MODE_PRIVATE).getInt("port", 5555)).put("status", LegacyAdbHomeGuardService.statusMessage).put("physicalHomeVerified", false));
        JSONObject windowGuard = new JSONObject().put("supported", false).put("configured", false);
        context.getSharedPreferences("home-guard", Context.MODE_PRIVATE);
        windowGuard.put("enabled", false).put("home", ComponentChecker.getDefaultHome(context))
                .put("candidates", new JSONArray(Collections.emptyList()));
        LinkedHashSet<String> targets = new LinkedHashSet<>();
        ComponentChecker.getDefaultHome(context);
        context.getSharedPreferences("home-guard", Context.MODE_PRIVATE);
        data.put("windowHomeGuard", windowGuard.put("targets", new JSONArray(targets))
                .put("accessibilityAllowed", false).put("accessibilityBound", false).put("lastDispatchedAt", 0L).put("lastHomeObservedAt", 0L).put("physicalHomeVerified", false));
        SharedPreferences daily = context.getSharedPreferences("adb", Context.MODE_PRIVATE);
        // Daily management reflects the "adb" preferences written by management_config: the port
        // (default 5555) and the configured flag.
        data.put("dailyManagement", new JSONObject().put("transport", "tcp").put("port", daily.getInt("port", 5555)).put("configured", daily.getBoolean("dailyManagement", false)));
        data.getJSONArray("capabilities").put("legacy-records-v1").put("proxy-setup-v1").put("remote-keymap-v1");
        data.put("bootHome", BootHomeActivity.getStatus(context));
        // The boot-home capability is advertised only on API 24 and above.
        if (android.os.Build.VERSION.SDK_INT >= 24) data.getJSONArray("capabilities").put("boot-home-v1");
        DesktopBackupManager proxy = new DesktopBackupManager(context, 1);
        // The proxy block combines the guard's relay-source choice with the proxy install,
        // readiness and pending state reported by DesktopBackupManager.
        data.put("proxy", new JSONObject().put("selected", "PROXY".equals(status.prefs.getString("relaySource", ""))).put("available", proxy.isProxyInstalled()).put("component", proxy.proxyComponent()).put("ready", proxy.isProxyReady()).put("pending", proxy.hasPendingProxy()).put("pausePending", status.prefs.getBoolean("proxyPausePending", false)));
        return data;
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * The original home is the first non-empty value from four sources, in order: the recorded
     * baseline, the current default home, the saved ADB guard home, and finally
     * HomeGuardController's own home. If all are empty, the result is empty.
     */
    public static String getOriginalHome(Context context) {
        String baseline = new QuizSettingsStore(context, 1).getBaselineHome();
        if (!baseline.isEmpty()) return baseline;
        String defaultHome = ComponentChecker.getDefaultHome(context);
        if (!defaultHome.isEmpty()) return defaultHome;
        SharedPreferences guard = new HomeGuardController(context, false, 1).prefs;
        String home = guard.getString("adbGuardHome", "");
        if (home.isEmpty()) home = new HomeGuardController(context, false, 1).getHome();
        return home;
    }

    // 原样抛出受检异常，不在签名中声明。
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so the throwable leaves unchanged. Callers write
        // "throw sneakyThrow(e)", so the compiler treats the call as ending the method, and T is
        // inferred as an unchecked type there.
        throw (T) thrown;
    }

}
