/*
 * Reads, checks and restores the TV's original home launcher over an authorized ADB shell session,
 * and reports the state of the home guard. The constructor captures the current AdbLink session
 * and its generation number. Every shell call first passes through requireSession or
 * confirmSession, which recheck the caller's authorization, the connection and that generation.
 * readOriginalDesktop checks several stored records of the original home against PackageManager,
 * the inspected default home and HOME intent priorities, and returns a JSON description.
 * restoreDesktop uses that description to run an enable or disable command and then confirms the
 * result through dumpsys. getStatus works independently and turns guard preferences into a status
 * object with one problem message.
 */
package app.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import util.PackageNames;
import home.quiet.tv.HomeActivity;
import home.quiet.tv.HomeGuardService;
import home.quiet.tv.HomeGuardUsageService;
import home.quiet.tv.MaintenanceHelpActivity;
import app.ui.TagKeys;
import app.ui.ComponentSelector;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance is tied to the session generation that existed when it was built, so it should be
 * rebuilt after the connection changes.
 */
public final class DesktopSwitcher {
    /**
     * Must return a Boolean; a false result aborts every session-based operation before any shell
     * command runs.
     */
    public final Callable authorizer;
    public final HomeGuardController configStore;
    public final AdbLink holder;
    public final TvClient owner;
    public final QuizSettingsStore settingsStore;
    public final AdbSession session;
    /**
     * Holds -1 when there was no session at construction; it is compared against the live
     * generation so work started on one connection is never finished on another.
     */
    public final int sessionVersion;

    /**
     * Snapshots AdbLink.current() once; the session stays null if no link exists, and the
     * session-dependent methods then reject work.
     */
    public DesktopSwitcher(TvClient owner, Callable call) {
        this.owner = owner;
        AdbLink adbLink = AdbLink.current();
        this.holder = adbLink;
        this.session = adbLink == null ? null : (AdbSession) adbLink.session;
        this.sessionVersion = this.session == null ? -1 : this.session.generation.get();
        this.settingsStore = new QuizSettingsStore(owner.context, 1);
        this.configStore = new HomeGuardController(owner.context, false, 1);
        this.authorizer = call;
    }

    /**
     * Checks in a fixed order: the authorizer first, then a silent return when there is no
     * connected session (requireSession rejects that case), then the generation, and finally a
     * live verify call.
     */
    public final void confirmSession() throws Exception {
        if (!((Boolean) this.authorizer.call()).booleanValue()) {
            throw new IOException("操作已取消或设置连接已结束。");
        }
        AdbSession adbSession = this.session;
        if (adbSession == null || !adbSession.isConnected()) {
            return;
        }
        if (this.sessionVersion != adbSession.generation.get()) {
            throw new IOException("管理连接已变化，请重新核对。");
        }
        try {
            // If verification fails, both the session and the link's connector are torn down
            // before the original exception is rethrown, so a connection that failed verification
            // cannot be reused.
            adbSession.verify();
        } catch (Exception exc) {
            AdbSession adbSession2 = this.session;
            if (adbSession2 != null) {
                adbSession2.close();
            }
            AdbLink adbLink = this.holder;
            if (adbLink != null) {
                ((ToggleControl) adbLink.connector).reset();
            }
            throw exc;
        }
    }

    /**
     * Every shell command in this class goes through here, so any transport failure closes the
     * shared session and resets the connector. The exception always reaches the caller unchanged.
     */
    public final String runShell(AdbSession adbSession, String command) throws IOException {
        try {
            return adbSession.exec(command);
        } catch (IOException e) {
            // A failed command leaves the connection usable; any other I/O error drops it.
            if (!(e instanceof CommandException)) {
                AdbSession adbSession2 = this.session;
                if (adbSession2 != null) {
                    adbSession2.close();
                }
                AdbLink adbLink = this.holder;
                if (adbLink != null) {
                    ((ToggleControl) adbLink.connector).reset();
                }
            }
            throw e;
        }
    }

    /**
     * desired selects an enabled-state command by index; body true targets the recorded component
     * and false targets its whole package. For example, desired 1, body false and user 0 run the
     * index-1 command with "--user 0" and the quoted package name.
     */
    public final void restoreDesktop(int desired, boolean body) throws Exception {
        AdbSession adbSessionRequireSession = requireSession();
        // Calling readOriginalDesktop again re-runs all record and home consistency checks, so a
        // restore never acts on stale or conflicting records.
        JSONObject original = readOriginalDesktop();
        String originalComponent = original.getString("original");
        String packageName = ComponentName.unflattenFromString(originalComponent).getPackageName();
        DumpResult stateParse = DumpResult.parse(runShell(adbSessionRequireSession, "dumpsys package " + TvClient.shellQuote(packageName)), adbSessionRequireSession.userId);
        long versionCode = stateParse.versionCode;
        // Refuses to write if dumpsys no longer shows the package installed with the recorded
        // version and package enabled setting, meaning the package changed since the record was
        // built.
        if (!stateParse.installed || versionCode != original.getLong("version") || stateParse.enabled != original.getInt("packageSetting")) {
            throw new IOException("原桌面包状态已变化，请重新核对。");
        }
        String commandByIndex = adbSessionRequireSession.commands.getCommandByIndex(desired);
        // An empty command string means this device's command set has nothing for the requested
        // state.
        if (commandByIndex.isEmpty()) {
            throw new IOException("系统不支持恢复此启用状态。");
        }
        StringBuilder commandBuilder = TagKeys.join(commandByIndex, " --user ");
        // The user id keeps the command scoped to the session's user rather than every user on the
        // device.
        commandBuilder.append(adbSessionRequireSession.userId);
        commandBuilder.append(" ");
        commandBuilder.append(TvClient.shellQuote(body ? originalComponent : packageName));
        runShell(adbSessionRequireSession, commandBuilder.toString());
        // Verifying again after the write ensures the confirming dumpsys below runs on a session
        // that is still authentic.
        adbSessionRequireSession.verify();
        DumpResult stateParse2 = DumpResult.parse(runShell(adbSessionRequireSession, "dumpsys package " + TvClient.shellQuote(packageName)), adbSessionRequireSession.userId);
        // Package targets must read back exactly the desired state. Component targets skip that
        // comparison because dumpsys reports package state, so the component is checked locally
        // with PackageManager just after.
        if (stateParse2.versionCode != versionCode || !stateParse2.installed || (!body && stateParse2.enabled != desired)) {
            throw new IOException("原桌面包状态写入后未确认。");
        }
        TvClient tvClient = this.owner;
        if (body && tvClient.context.getPackageManager().getComponentEnabledSetting(ComponentName.unflattenFromString(originalComponent)) != desired) {
            throw new IOException("原桌面组件状态写入后未确认。");
        }
    }

    /**
     * Returns null when no switch has been saved; readOriginalDesktop treats null the same as the
     * "quiet" phase.
     */
    public final JSONObject getDesktopSwitch() {
        return this.settingsStore.getRecord().optJSONObject("desktopSwitch");
    }

    /**
     * Never returns null, so callers can read or modify the result directly.
     */
    public final JSONObject getDesktopManagement() {
        JSONObject optJSONObject = this.settingsStore.getRecord().optJSONObject("desktopManagement");
        return optJSONObject == null ? new JSONObject() : optJSONObject;
    }

    public final void saveDesktopManagement(JSONObject management) {
        this.settingsStore.putRecordField(management, "desktopManagement");
    }

    /**
     * Keys that are absent from the guard preferences are stored as JSONObject.NULL, so the object
     * always has every requested key. For keys {"a","b"} with only "a" stored, the result is {"a":
     * value, "b": null}, which gives the hash in readOriginalDesktop a fixed key set.
     */
    public final JSONObject collectGuardState(String[] keys) throws JSONException {
        JSONObject state = new JSONObject();
        Map<String, ?> all = this.configStore.prefs.getAll();
        for (String key : keys) {
            state.put(key, all.containsKey(key) ? all.get(key) : JSONObject.NULL);
        }
        return state;
    }

    /**
     * Throws IOException with a user-facing message on the first failed check. On success it
     * returns the original component, its version and enabled settings, how HOME is currently
     * routed, and which restore commands this session can run.
     */
    public final JSONObject readOriginalDesktop() throws PackageManager.NameNotFoundException, IOException, JSONException {
        TvClient tvClient = this.owner;
        Context context = tvClient.context;
        Context context2 = tvClient.context;
        if (!HomeGuardController.isUserUnlocked(context)) {
            throw new IOException("请解锁电视后再切换桌面。");
        }
        String originalHome = settingsStore.getOriginalHome();
        HomeGuardController localGuardController = this.configStore;
        String guardHome = localGuardController.getHome();
        SharedPreferences sharedPreferencesPrefs = localGuardController.prefs;
        Context applicationContext = context2.getApplicationContext();
        applicationContext.getPackageManager();
        // Five independent records of the original home: the settings store, the guard's home, the
        // saved proxy original, ComponentChecker's saved home and the device-protected
        // "adbGuardHome" entry.
        String[] records = {originalHome, guardHome, sharedPreferencesPrefs.getString("proxyOriginal", ""), ComponentChecker.getSavedHome(context2), (Build.VERSION.SDK_INT >= 24 ? applicationContext.createDeviceProtectedStorageContext() : applicationContext).getSharedPreferences("home-guard", 0).getString("adbGuardHome", "")};
        String original = "";
        // Empty records are skipped; every other record must name the same component after
        // normalization. For example, "pkg/.Main" and "pkg/pkg.Main" both flatten to
        // "pkg/pkg.Main" and count as agreeing.
        for (int i = 0; i < 5; i++) {
            String record = records[i];
            if (!record.isEmpty()) {
                ComponentName component = ComponentName.unflattenFromString(record);
                if (component == null) {
                    throw new IOException("原桌面组件记录无效。");
                }
                String flattened = component.flattenToString();
                if (!original.isEmpty() && !original.equals(flattened)) {
                    throw new IOException("原桌面记录不一致，请先在桌面管理中核对。");
                }
                original = flattened;
            }
        }
        String fingerprint = Build.FINGERPRINT;
        // The current fingerprint is the default, so a missing firmware record passes; only a
        // stored, non-empty, different fingerprint blocks the switch.
        String storedFirmware = sharedPreferencesPrefs.getString("firmware", fingerprint);
        if (!storedFirmware.isEmpty() && !fingerprint.equals(storedFirmware)) {
            throw new IOException("固件已变化，请先核对原桌面接管配置。 ");
        }
        // If every record was empty, original is still "" and unflattening it yields null, which
        // lands in the error below.
        ComponentName originalComponent = ComponentName.unflattenFromString(original);
        // The original may not be this app, a proxy package or a TV package; restoring to one of
        // those would not return to the stock launcher.
        if (originalComponent == null || originalComponent.getPackageName().equals(context2.getPackageName()) || PackageNames.isProxyPackage(originalComponent.getPackageName()) || ImpressionTracker.isTvPackage(originalComponent.getPackageName())) {
            throw new IOException("没有可核对的原桌面记录，请先检查桌面管理。");
        }
        PackageManager packageManager = context2.getPackageManager();
        // 8704: MATCH_DISABLED_COMPONENTS | MATCH_UNINSTALLED_PACKAGES
        ActivityInfo activityInfo = packageManager.getActivityInfo(originalComponent, 8704);
        ApplicationInfo applicationInfo = activityInfo.applicationInfo;
        // 129: FLAG_SYSTEM | FLAG_UPDATED_SYSTEM_APP
        if (!activityInfo.exported || applicationInfo == null || !QuietTvUtils.isGameApp(applicationInfo) || (applicationInfo.flags & 129) == 0) {
            throw new IOException("原桌面不是当前用户已安装的系统桌面，请核对恢复记录。");
        }
        // These raw settings (0 default, 1 enabled, higher values disabled) are recorded as-is and
        // also decide the enabled flags below.
        int applicationEnabledSetting = packageManager.getApplicationEnabledSetting(applicationInfo.packageName);
        int componentEnabledSetting = packageManager.getComponentEnabledSetting(originalComponent);
        DefaultHomeState defaultHomeStateInspectHome = new DesktopBackupManager(context2, 6).inspectHome();
        Context applicationContext1 = context2.getApplicationContext().getApplicationContext();
        applicationContext1.getPackageManager();
        (Build.VERSION.SDK_INT >= 24 ? applicationContext1.createDeviceProtectedStorageContext() : applicationContext1).getSharedPreferences("home-guard", 0);
        Context applicationContext2 = context2.getApplicationContext();
        Context applicationContext3 = applicationContext2.getApplicationContext();
        applicationContext3.getPackageManager();
        SharedPreferences guardPrefs = (Build.VERSION.SDK_INT >= 24 ? applicationContext3.createDeviceProtectedStorageContext() : applicationContext3).getSharedPreferences("home-guard", 0);
        DeviceRules.loadDeviceRules(applicationContext2);
        // The proxy route counts only when the relay record says PROXY and the inspected default
        // home is the proxy.
        boolean viaProxy = "PROXY".equals(guardPrefs.getString("relaySource", "")) && defaultHomeStateInspectHome.isProxyHome(context2);
        // A proxy default home without a matching relay record is treated as an inconsistency.
        if (defaultHomeStateInspectHome.isProxyHome(context2) && !viaProxy) {
            throw new IOException("HOME 代理与接管记录不一致，请先核对。 ");
        }
        // When the default home cannot be inspected, it is accepted only if the guard relays HOME
        // through the original, observes HOME, still has the original available and has a current
        // route revision.
        boolean retainedHome = !defaultHomeStateInspectHome.enabled && ("RELAY".equals(sharedPreferencesPrefs.getString("routeHome", "")) && sharedPreferencesPrefs.getBoolean("observeHome", true) && localGuardController.isOriginalHomeAvailable() && new HomeGuardController(context2, false, 0).isRouteRevisionCurrent());
        // An inspected default home must be this app, the proxy or the recorded original; any
        // other launcher stops the switch.
        if ((!defaultHomeStateInspectHome.enabled && !retainedHome) || (defaultHomeStateInspectHome.enabled && !defaultHomeStateInspectHome.isDefaultHome(context2) && !defaultHomeStateInspectHome.isProxyHome(context2) && !defaultHomeStateInspectHome.homeComponent.equals(original))) {
            throw new IOException("当前 HOME 不属于已记录的新旧桌面，请先核对系统默认桌面。 ");
        }
        AdbSession adbSession = this.session;
        // Without a connected session the empty command set is used, so the capability flags below
        // report what cannot be done instead of failing.
        PackageCommands packageCommands = (adbSession == null || !adbSession.isConnected()) ? PackageCommands.EMPTY : adbSession.commands;
        PackageInfo packageInfo = packageManager.getPackageInfo(applicationInfo.packageName, 8704);
        // A component counts as enabled only when its manifest flag is on and its setting is 0 or
        // 1; a setting of 2 makes it disabled.
        boolean componentEnabled = activityInfo.enabled && (componentEnabledSetting == 0 || componentEnabledSetting == 1);
        boolean packageEnabled = applicationInfo.enabled && (applicationEnabledSetting == 0 || applicationEnabledSetting == 1);
        // The stock home is a dependency whenever HOME reaches users through it: retained,
        // proxied, relayed or currently default.
        boolean dependsOnStock = retainedHome || viaProxy || "RELAY".equals(sharedPreferencesPrefs.getString("routeHome", "")) || defaultHomeStateInspectHome.homeComponent.equals(original);
        JSONObject desktopSwitch = getDesktopSwitch();
        ComponentName homeActivity = new ComponentName(context2, (Class<?>) HomeActivity.class);
        // Finds the HOME intent priority of the original and of this app's HomeActivity; a
        // launcher that is not found keeps Integer.MIN_VALUE.
        Iterator<ResolveInfo> it = packageManager.queryIntentActivities(DesktopBackupManager.homeIntent(), 8704).iterator();
        int stockPriority = Integer.MIN_VALUE;
        int ownPriority = Integer.MIN_VALUE;
        while (it.hasNext()) {
            ResolveInfo next = it.next();
            if (next.activityInfo != null) {
                ComponentName candidate = new ComponentName(next.activityInfo.packageName, next.activityInfo.name);
                if (candidate.equals(originalComponent)) {
                    stockPriority = next.priority;
                }
                if (candidate.equals(homeActivity)) {
                    ownPriority = next.priority;
                }
            }
        }
        // The stock launcher must be disabled only when nothing depends on it and it would outrank
        // this app for HOME. For example, stock priority 1 against own 0 gives true, while both
        // missing gives equal MIN_VALUE and false.
        boolean requiresStockDisabled = !dependsOnStock && stockPriority > ownPriority;
        int restorePackageSetting = applicationEnabledSetting;
        // While a switch is in progress (phase not "quiet"), restore targets come from the saved
        // baseline rather than from the current settings, which the switch may already have
        // changed.
        if (desktopSwitch != null && desktopSwitch.optJSONObject("baseline") != null && !"quiet".equals(desktopSwitch.optString("phase"))) {
            restorePackageSetting = desktopSwitch.getJSONObject("baseline").getInt("packageSetting");
        }
        int restoreComponentSetting = componentEnabledSetting;
        if (desktopSwitch != null && desktopSwitch.optJSONObject("baseline") != null && !"quiet".equals(desktopSwitch.optString("phase"))) {
            restoreComponentSetting = desktopSwitch.getJSONObject("baseline").getInt("componentSetting");
        }
        JSONObject jSONObjectPut = new JSONObject().put("original", original).put("label", activityInfo.loadLabel(packageManager).toString());
        // Dividing the uid by 100000 gives the Android user id; for example, uid 1010123 gives
        // user 10.
        JSONObject jSONObjectPut2 = jSONObjectPut.put("version", Build.VERSION.SDK_INT >= 28 ? packageInfo.getLongVersionCode() : packageInfo.versionCode).put("user", android.os.Process.myUid() / 100000).put("fingerprint", Build.FINGERPRINT);
        // guardKey is a SHA-256 of the config-key snapshot, so a later comparison can detect any
        // change to those guard settings.
        JSONObject jSONObjectPut3 = jSONObjectPut2.put("guardKey", SettingSyncSession.sha256Hex(collectGuardState(TvClient.configKeys))).put("guardIdentity", collectGuardState(TvClient.configKeys)).put("guard", collectGuardState(TvClient.statusKeys)).put("home", defaultHomeStateInspectHome.homeComponent).put("homeKnown", defaultHomeStateInspectHome.enabled).put("retainedHome", retainedHome);
        // disableAllowed requires that the device rules name this same home with
        // "disableVerified", match this user and version, and not require the package to stay
        // enabled.
        return jSONObjectPut3.put("stockHome", !viaProxy && !retainedHome ? original : defaultHomeStateInspectHome.homeComponent).put("packageSetting", applicationEnabledSetting).put("componentSetting", componentEnabledSetting).put("packageEnabled", packageEnabled).put("componentEnabled", componentEnabled).put("stockEnabled", packageEnabled && componentEnabled).put("dependsOnStock", dependsOnStock).put("proxy", viaProxy).put("requiresStockDisabled", (desktopSwitch == null || "quiet".equals(desktopSwitch.optString("phase"))) ? requiresStockDisabled : desktopSwitch.getJSONObject("baseline").optBoolean("requiresStockDisabled")).put("externalHelper", this.configStore.isHelperActive()).put("routeLabel", (desktopSwitch == null || "quiet".equals(desktopSwitch.optString("phase"))) ? viaProxy ? "HOME 代理中转" : dependsOnStock ? "原桌面中转" : "直接 HOME" : desktopSwitch.getJSONObject("baseline").optString("routeLabel")).put("canHome", (packageCommands.setHomeActivityCommand.isEmpty() || packageCommands.resolveActivityCommand.isEmpty()) ? false : true).put("canEnable", packageCommands.hasEnable).put("canRestorePackage", !packageCommands.getCommandByIndex(restorePackageSetting).isEmpty()).put("canRestoreComponent", !packageCommands.getCommandByIndex(restoreComponentSetting).isEmpty()).put("canDisable", packageCommands.hasDisableUser).put("disableAllowed", (DeviceRules.loadDeviceRules(context2).getHomeComponent().equals(original) && DeviceRules.loadDeviceRules(context2).isHomeFlagSet("disableVerified")) ? (DeviceRules.loadDeviceRules(context2).matchesHomeUserVersion(android.os.Process.myUid() / 100000, Build.VERSION.SDK_INT >= 28 ? packageInfo.getLongVersionCode() : packageInfo.versionCode) && !this.configStore.shouldKeepPackageEnabled(applicationInfo.packageName, DeviceRules.loadDeviceRules(this.configStore.appContext))) : false);
    }

    /**
     * Runs the resolve command for MAIN/HOME and takes the first output line shaped like
     * package/class. For example, "com.example.launcher/.MainActivity" is returned as
     * "com.example.launcher/com.example.launcher.MainActivity", and lines such as "priority=0" are
     * skipped.
     */
    public final String queryHomeComponent(AdbSession adbSession) throws IOException {
        if (adbSession.commands.resolveActivityCommand.isEmpty()) {
            throw new IOException("系统没有可核对的 HOME 查询命令。");
        }
        String component = "";
        for (String line : runShell(adbSession, adbSession.commands.resolveActivityCommand + " --brief --user " + adbSession.userId + " -a android.intent.action.MAIN -c android.intent.category.HOME").split("\\r?\\n")) {
            String trimmed = line.trim();
            // The bare "android" package is allowed so that a system-owned resolver component is
            // recognised as an answer instead of making the query ambiguous.
            if (trimmed.matches("(?:android|[A-Za-z0-9_]+(?:\\.[A-Za-z0-9_]+)+)/[A-Za-z0-9_.$]+")) {
                component = trimmed;
                break;
            }
        }
        if (component.isEmpty()) {
            throw new IOException("系统 HOME 查询结果不明确。");
        }
        return ComponentName.unflattenFromString(component).flattenToString();
    }

    /**
     * Builds a status snapshot with no session. The labeled block finds at most one problem
     * message: "break problem" keeps the current message, while leaving "ready" by break or
     * fall-through clears it.
     */
    public final JSONObject getStatus() throws JSONException {
        JSONObject status = new JSONObject();
        JSONObject verification = new JSONObject();
        TvClient tvClient = this.owner;
        DefaultHomeState defaultHomeStateInspectHome = new DesktopBackupManager(tvClient.context, 6).inspectHome();
        Context context = tvClient.context;
        HomeGuardController localGuardController = new HomeGuardController(context, false, 0);
        boolean zIsProxyRelay = localGuardController.isProxyRelay();
        HomeGuardController localGuardController2 = this.configStore;
        // The guard is paused only when mode is exactly "OFF"; a missing mode defaults to "AUTO".
        boolean paused = "OFF".equals(localGuardController2.prefs.getString("mode", "AUTO"));
        SharedPreferences sharedPreferences = localGuardController2.prefs;
        boolean configured = sharedPreferences.getBoolean("configured", false) || zIsProxyRelay;
        boolean guardNeeded = configured && (zIsProxyRelay || sharedPreferences.getBoolean("observeHome", true));
        // Authorization holds if any one of proxy relay, the accessibility service or the usage
        // service is active.
        boolean authorized = zIsProxyRelay || localGuardController2.isAccessibilityServiceEnabled() || HomeGuardUsageService.isRunning();
        boolean zIsProxyReady = !paused && (zIsProxyRelay ? new DesktopBackupManager(context, 1).isProxyReady() : localGuardController2.isObservationActive());
        String message = "";
        problem:
        {
            if (!paused && configured) {
                Context appContext = localGuardController.appContext;
                HomeGuardController linkedController = (HomeGuardController) localGuardController.delegate;
                if (!linkedController.isAutomaticMode()) {
                    message = "自动配置尚未启用";
                } else if (!localGuardController.isRouteRevisionCurrent()) {
                    message = "设备或启动配置已变化";
                } else {
                    // Preset so that a failure to read the takeover record, caught below, leaves
                    // this message as the reported problem.
                    message = "配置记录无法读取";
                    try {
                        JSONObject takeover = new QuizSettingsStore(appContext, 1).getRecord().optJSONObject("takeover");
                        // Only these three states mark a finished takeover; any other state means
                        // an earlier switch was left half done.
                        if (takeover != null && !Arrays.asList("applied", "restored", "rolled-back").contains(takeover.optString("state"))) {
                            message = "上次桌面切换未完成，请先恢复原桌面";
                            break problem;
                        }
                    } catch (Exception e) {
                        break problem;
                    }
                    if (localGuardController.prefs.getBoolean("proxyPausePending", false)) {
                        message = "代理暂停回执待确认";
                    } else {
                        // Leaving this block means no problem was found.
                        ready:
                        {
                            // In proxy mode a ready proxy skips the remaining checks and exits the
                            // block with no problem.
                            if (localGuardController.isProxyRelay()) {
                                DesktopBackupManager proxyManager = new DesktopBackupManager(appContext, 1);
                                if (!proxyManager.isProxyReady()) {
                                    if (!proxyManager.isHelperInstalled()) {
                                        message = "未安装匹配的 HOME 中转助手，将使用原主页识别中转";
                                    } else {
                                        try {
                                            // The status request can change the helper's state, so
                                            // readiness is read again before its reported problem
                                            // is used.
                                            BaseBundle bundle = proxyManager.request(null, "status");
                                            if (proxyManager.isProxyReady()) {
                                                message = "代理已就绪，实体 HOME 和开机场景待验证";
                                            } else {
                                                message = bundle.getString("problem", "代理尚未配置");
                                            }
                                        } catch (IOException e) {
                                            message = e.getMessage();
                                        }
                                    }
                                    // Fallback for when the helper or the exception supplied empty
                                    // text, so a proxy that is not ready always reports some
                                    // problem.
                                    if (message.isEmpty()) {
                                        message = "HOME 代理尚未就绪";
                                    }
                                    break problem;
                                }
                            } else {
                                // A direct route requires that this app is still the system
                                // default home.
                                if ("DIRECT".equals(localGuardController.getRouteHome())) {
                                    message = "无法核对系统默认桌面";
                                    try {
                                        if (!new DesktopBackupManager(appContext, 6).inspectHome().isDefaultHome(appContext)) {
                                            message = "系统默认桌面已变化";
                                            break problem;
                                        }
                                    } catch (Exception e) {
                                        break problem;
                                    }
                                    // When not observing, only supported vendors are checked, and
                                    // a problem is reported only if a home candidate matches a
                                    // listed vendor component that has no relay configured.
                                    if (!linkedController.isObserving()) {
                                        if (!HomeGuardCoordinator.isVendorSupported()) {
                                            break ready;
                                        }
                                        ArrayList vendorHomes = ComponentChecker.listComponents(new ComponentSelector(26));
                                        // One fixed vendor home component is added to the
                                        // selector's list.
                                        vendorHomes.add("com.tianci.movieplatform/com.coocaa.homepage.vast.HomePageActivity");
                                        ArrayList homeCandidates = linkedController.findHomeCandidates();
                                        int size = homeCandidates.size();
                                        for (int index = 0; index < size; index++) {
                                            if (vendorHomes.contains(((ComponentRef) homeCandidates.get(index)).component.flattenToString())) {
                                                message = "酷开私有主页尚未配置中转";
                                                break problem;
                                            }
                                        }
                                        break ready;
                                    }
                                } else if (!"RELAY".equals(localGuardController.getRouteHome())) {
                                    message = "启动方式尚未确认";
                                    break problem;
                                }
                                message = linkedController.getGuardStatusMessage();
                                if (!message.isEmpty()) {
                                    break problem;
                                }
                                // With direct HOME keys the accessibility service must be running;
                                // otherwise a recovery problem or an inactive observation is
                                // reported.
                                if (linkedController.isDirectHomeKeysEnabled()) {
                                    if (!HomeGuardService.isRunning()) {
                                        message = "等待系统连接无障碍";
                                        break problem;
                                    }
                                } else {
                                    message = HomeGuardCoordinator.getRecoveryProblem(appContext);
                                    if (!message.isEmpty()) {
                                        break problem;
                                    }
                                    if (!linkedController.isObservationActive()) {
                                        message = "等待系统连接桌面服务";
                                        break problem;
                                    }
                                }
                            }
                        }
                        // Reached only when every check above passed, so no problem is reported.
                        message = "";
                    }
                }
            }
        }
        // Computed apart from the message block and from this instance's own settings store, so
        // review can be flagged even when a problem was already found.
        JSONObject takeover = this.settingsStore.getRecord().optJSONObject("takeover");
        boolean needsReview = takeover != null && !Arrays.asList("applied", "restored", "rolled-back").contains(takeover.optString("state"));
        // These extra review triggers apply only while the guard is active and needed; any one of
        // them, such as a stale route revision or an unrecognised route, sets needsReview.
        if (!paused && guardNeeded) {
            needsReview |= !localGuardController.isRouteRevisionCurrent() || localGuardController.isProxyUpgradePending() || !localGuardController2.isOriginalHomeAvailable() || localGuardController2.isObserving() && HomeGuardCoordinator.isBindingChanged(context) || "DIRECT".equals(localGuardController.getRouteHome()) && !defaultHomeStateInspectHome.isDefaultHome(context) || zIsProxyRelay && !defaultHomeStateInspectHome.isProxyHome(context) || !Arrays.asList("DIRECT", "RELAY").contains(localGuardController.getRouteHome());
        }
        // The review message is used only when no more specific problem was found.
        if (needsReview && message.isEmpty()) {
            message = "原有桌面配置或恢复记录需要核对，请通过电脑继续原任务。";
        }
        boolean guardReady = zIsProxyReady & (!needsReview);
        // Records the last verification result for each HOME scene, whether or not verification is
        // currently possible.
        for (String scene : new String[]{"home", "reboot", "coldBoot", "wake"}) {
            verification.put(scene, localGuardController.getSceneResult(scene));
        }
        // Stays as the generic label when the default home is unknown or its activity cannot be
        // looked up.
        String systemHomeLabel = "其他桌面";
        if (defaultHomeStateInspectHome.enabled && !defaultHomeStateInspectHome.homeComponent.isEmpty()) {
            try {
                PackageManager packageManager = context.getPackageManager();
                systemHomeLabel = packageManager.getActivityInfo(ComponentName.unflattenFromString(defaultHomeStateInspectHome.homeComponent), 0).loadLabel(packageManager).toString();
            } catch (PackageManager.NameNotFoundException | SecurityException ignored) {
            }
        }
        return status.put("homeOwn", defaultHomeStateInspectHome.isDefaultHome(context)).put("homeKnown", defaultHomeStateInspectHome.enabled).put("systemHomeLabel", systemHomeLabel).put("systemHome", defaultHomeStateInspectHome.homeComponent).put("quietUsable", defaultHomeStateInspectHome.pending).put("paused", paused).put("configured", configured).put("guardNeeded", guardNeeded).put("guardReady", guardReady).put("authorized", authorized).put("routeValid", localGuardController.isRouteRevisionCurrent()).put("needsReview", needsReview).put("problem", message).put("externalHelper", localGuardController2.isHelperActive()).put("proxyPausePending", localGuardController2.prefs.getBoolean("proxyPausePending", false)).put("verification", verification).put("canVerify", localGuardController.isRouteRevisionCurrent()).put("systemSelection", MaintenanceHelpActivity.findHomeSettingsIntent(context) != null);
    }

    public final void saveDesktopSwitch(JSONObject desktopSwitch) {
        this.settingsStore.putRecordField(desktopSwitch, "desktopSwitch");
    }

    /**
     * confirmSession returns quietly when there is no connected session, so this call rejects that
     * case and rechecks the generation before handing the session out.
     */
    public final AdbSession requireSession() throws Exception {
        confirmSession();
        AdbSession adbSession = this.session;
        if (adbSession != null && adbSession.isConnected() && this.sessionVersion == adbSession.generation.get()) {
            return adbSession;
        }
        throw new IOException("需要已授权的本机管理连接。");
    }

    /**
     * Runs the callable directly when already on the main thread, since posting and waiting would
     * block that thread on itself. Otherwise it posts to the owner's handler and waits up to 5
     * seconds.
     */
    public final Object runOnMainThread(Callable callable) throws Exception {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return callable.call();
        }
        FutureTask futureTask = new FutureTask(callable);
        ((Handler) this.owner.handler).post(futureTask);
        try {
            return futureTask.get(5L, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            // Cancelling without interrupt only stops a task that has not started; one already
            // running may still finish after this exception.
            futureTask.cancel(false);
            throw new IOException("电视操作响应未确认，请重新核对。", e);
        } catch (ExecutionException e2) {
            // An Exception cause is rethrown unwrapped so callers see the original failure; other
            // Throwables such as Errors are wrapped in IOException.
            Throwable cause = e2.getCause();
            if (cause instanceof Exception) {
                throw ((Exception) cause);
            }
            throw new IOException("电视操作失败", cause);
        }
    }
}
