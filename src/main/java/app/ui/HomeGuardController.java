/*
 * Keeps the home-guard configuration in one SharedPreferences file. From it, decides whether the
 * saved original home, its observation targets, the vendor boot route, the proxy relay and the
 * recorded test scenes still fit the current firmware and package versions. An instance built with
 * mode 1 is the store: its delegate is the PackageManager and its rules a ConfigHolder. Any other
 * mode builds a wrapper whose delegate is such a store, sharing the store's prefs and holding
 * DeviceRules. Methods cast delegate and rules to the form they need, so package queries run on
 * the store while revision, vendor boot, scene and status methods run on the wrapper, and many
 * methods build the other form on the fly. Route changes go through beginRouteEdit, which stamps
 * the current route revision; scene results count only while that stamp equals getRouteRevision.
 */
package app.ui;

import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.UserManager;
import android.provider.Settings;

import home.quiet.tv.HomeActivity;
import home.quiet.tv.HomeGuardService;
import home.quiet.tv.HomeGuardUsageService;
import home.quiet.tv.LegacyAdbHomeGuardService;
import home.quiet.tv.VendorBootActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Coordinates the persisted guard state, route selection and startup recovery
 * eligibility.
 */
public final class HomeGuardController {
    /**
     * Revision for which upgradeRoute last started a proxy upgrade in this process; it is shared
     * by all instances and set before the attempt, so a failed attempt is not repeated for the
     * same revision unless upgradeRoute is called with force.
     */
    public static String lastRevisionApplied = "";

    /**
     * Both constructor branches store the application context here, never the caller's own
     * context.
     */
    public final Context appContext;
    /**
     * The PackageManager in the store and a store instance in the wrapper; a method that casts it
     * to one form throws ClassCastException when called on the other, so each method must be
     * called on the form it casts for.
     */
    public final Object delegate;
    /**
     * The wrapper takes its store's instance, so writes through either form are seen by both; from
     * API 24 it lives in device-protected storage and can be read before the user unlocks.
     */
    public final SharedPreferences prefs;
    /**
     * A ConfigHolder in the store and DeviceRules in the wrapper; getVendorBootRecord and
     * getVendorBootProblem cast it to DeviceRules and therefore need the wrapper.
     */
    public final Object rules;

    /**
     * Mode 1 is the preference store backed by the package manager; any other mode
     * wraps such a store together with the device rules.
     */
    public HomeGuardController(Context context, boolean migrate, int mode) {
        // The store branch sets up storage and optional migration; every other mode value takes
        // the wrapper branch.
        switch (mode) {
            case 1: {
                rules = new app.config.ConfigHolder(28);
                Context applicationContext = context.getApplicationContext();
                appContext = applicationContext;
                delegate = applicationContext.getPackageManager();
                int sdk = Build.VERSION.SDK_INT;
                // Device-protected storage from API 24 lets the guard read its state during direct
                // boot, before credential-protected storage is available; older levels use the
                // normal storage.
                Context storageContext = sdk >= 24
                        ? applicationContext.createDeviceProtectedStorageContext()
                        : applicationContext;
                prefs = storageContext.getSharedPreferences("home-guard", 0);
                // With migrate false the store opens the file as it is and never converts older
                // keys.
                if (migrate) {
                    // The older file sits in credential-protected storage, so migration waits for
                    // unlock; the migrated flag stops it from running again, and a locked or
                    // already-migrated start simply skips this step.
                    if (sdk >= 24 && isUserUnlocked(applicationContext) && !prefs.getBoolean("migrated", false)) {
                        SharedPreferences legacy = applicationContext.getSharedPreferences("home-guard", 0);
                        Editor editor = prefs.edit();
                        // An existing mode key means this store was already set up, so nothing is
                        // copied over it and only the migrated flag is written.
                        if (!prefs.contains("mode")) {
                            boolean oldEnabled = legacy.contains("enabled");
                            boolean wasEnabled = legacy.getBoolean("enabled", false);
                            String status = legacy.getString("status", "");
                            // The new mode is AUTO when ImpressionTracker.shouldSkipMessage
                            // accepts the legacy status and enabled values, otherwise OFF;
                            // configured follows whether the older file ever held a home.
                            boolean keepActive = ImpressionTracker.shouldSkipMessage(status, oldEnabled, wasEnabled);
                            editor.putString("mode", keepActive ? "AUTO" : "OFF")
                                    .putBoolean("configured", legacy.contains("home"));
                            // Only these three string keys are carried over; any other legacy key
                            // stays behind in the older file.
                            String[] keys = {"home", "firmware", "status"};
                            for (String key : keys) {
                                if (legacy.contains(key)) {
                                    editor.putString(key, legacy.getString(key, ""));
                                }
                            }
                        }
                        // commit writes synchronously, so the migrated flag is stored before the
                        // constructor returns and a second construction will not migrate again.
                        editor.putBoolean("migrated", true).commit();
                    } else if (sdk < 24 && !prefs.contains("mode")) {
                        // Below API 24 the older and newer files are the same file, so the mode is
                        // derived in place from the enabled and status keys already there.
                        boolean oldEnabled = prefs.contains("enabled");
                        boolean wasEnabled = prefs.getBoolean("enabled", false);
                        String status = prefs.getString("status", "");
                        boolean keepActive = ImpressionTracker.shouldSkipMessage(status, oldEnabled, wasEnabled);
                        prefs.edit()
                                .putString("mode", keepActive ? "AUTO" : "OFF")
                                .putBoolean("configured", prefs.contains("home"))
                                .commit();
                    }
                }
                return;
            }
            default: {
                Context applicationContext = context.getApplicationContext();
                appContext = applicationContext;
                // The wrapper always builds its own store from the same context with migrate
                // passed through, so its prefs are exactly the store's prefs.
                HomeGuardController store = new HomeGuardController(applicationContext, migrate, 1);
                delegate = store;
                prefs = store.prefs;
                rules = DeviceRules.of(applicationContext);
                return;
            }
        }
    }

    /**
     * Delegates to ImpressionTracker.isAtLeastLollipop on the running SDK level; isAutomaticMode,
     * autoSelectHome, getVendorBootProblem, getGuardStatusMessage and isSystemHomeReady all check
     * it first.
     */
    public static boolean isSupportedDevice() {
        return ImpressionTracker.isAtLeastLollipop(Build.VERSION.SDK_INT);
    }

    /**
     * Below API 24 there is no locked state to wait for, so the answer there is true; on newer
     * levels a missing UserManager counts as locked.
     */
    public static boolean isUserUnlocked(Context context) {
        if (Build.VERSION.SDK_INT < 24) {
            return true;
        }
        UserManager manager = (UserManager) context.getSystemService(Context.USER_SERVICE);
        return manager != null && manager.isUserUnlocked();
    }

    /**
     * The user counts as present only when no boot cover is active, the user is unlocked, the
     * screen is interactive and the keyguard is not locked; a missing KeyguardManager counts as
     * not present.
     */
    public static boolean isUserPresent(Context context) {
        KeyguardManager keyguard = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        return !BootCoverState.active
                && isUserUnlocked(context)
                && isScreenInteractive(context)
                && keyguard != null && !keyguard.isKeyguardLocked();
    }

    /**
     * Static so callers need no instance; it builds its own migrating store to reach the shared
     * preferences.
     */
    public static void disableVendorBoot(Context context) {
        Context applicationContext = context.getApplicationContext();
        HomeGuardController controller = new HomeGuardController(applicationContext, true, 1);
        Editor editor = controller.prefs.edit();
        // Reboot and cold-boot results are removed only when vendor boot was on, so turning off a
        // route that is already off keeps those results.
        if (controller.prefs.getBoolean("vendorBoot", false)) {
            editor.remove("routeTest_reboot").remove("routeTest_coldBoot");
        }
        // The flag is switched off with apply before the component is touched, so the stored state
        // reads off even when the component change fails.
        editor.putBoolean("vendorBoot", false).apply();
        try {
            applicationContext.getPackageManager().setComponentEnabledSetting(
                    new ComponentName(applicationContext, VendorBootActivity.class),
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    PackageManager.DONT_KILL_APP);
        } catch (RuntimeException e) {
            // Reached only when setComponentEnabledSetting throws; the status message records that
            // the component state was not confirmed.
            controller.setStatus("跳板已停用，组件关闭未确认");
        }
    }

    /**
     * A missing PowerManager counts as a dark screen.
     */
    public static boolean isScreenInteractive(Context context) {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return powerManager != null && powerManager.isInteractive();
    }

    /**
     * Store-only, since isOriginalHomeAvailable queries packages through delegate; all four
     * conditions must hold, and a locked user fails them.
     */
    public boolean isGuardFullyReady() {
        return isObserving()
                && isNativeObserverSelected()
                && isOriginalHomeAvailable()
                && isSystemHomeReady();
    }

    /**
     * Store-level check that direct HOME with original-home observation is chosen: unlocked,
     * configured, observing, routeHome DIRECT and no direct HOME keys. The revision check needs a
     * wrapper, which is built here on each call.
     */
    public boolean isNativeObserverSelected() {
        Context context = appContext;
        if (!isUserUnlocked(context)
                || !prefs.getBoolean("configured", false)
                || !prefs.getBoolean("observeHome", true)
                || isDirectHomeKeysEnabled()
                || !"DIRECT".equals(prefs.getString("routeHome", ""))) {
            return false;
        }
        return new HomeGuardController(context, false, 0).isRouteRevisionCurrent();
    }

    /**
     * Store-only. Accepts a flattened component only when it parses, belongs to another package
     * for which ImpressionTracker.isTvPackage is false, is an enabled activity of an enabled
     * system app passing QuietTvUtils.isGameApp, and matches expectedVersion. A negative
     * expectedVersion skips the version test: -1 accepts any installed version, 42 only version
     * code 42.
     */
    public boolean isEligibleComponent(String value, long expectedVersion) {
        PackageManager packageManager = (PackageManager) delegate;
        ComponentName component = ComponentName.unflattenFromString(value);
        if (component == null
                || appContext.getPackageName().equals(component.getPackageName())
                || ImpressionTracker.isTvPackage(component.getPackageName())) {
            return false;
        }
        try {
            ActivityInfo activity = packageManager.getActivityInfo(component, 0);
            PackageInfo packageInfo = packageManager.getPackageInfo(component.getPackageName(), 0);
            // getLongVersionCode exists from API 28; earlier levels widen the int versionCode, and
            // the same pattern recurs throughout this class.
            long versionCode = Build.VERSION.SDK_INT >= 28
                    ? packageInfo.getLongVersionCode() : packageInfo.versionCode;
            return activity.enabled
                    && activity.applicationInfo.enabled
                    && (activity.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0
                    && QuietTvUtils.isGameApp(activity.applicationInfo)
                    && (expectedVersion < 0 || versionCode == expectedVersion);
        } catch (PackageManager.NameNotFoundException | SecurityException e) {
            return false;
        }
    }

    /**
     * Observation is live when home can be observed and either HomeGuardService is both enabled in
     * settings and running, or HomeGuardUsageService is bound.
     */
    public boolean isObservationActive() {
        return canObserveHome()
                && ((isAccessibilityServiceEnabled() && HomeGuardService.isRunning()) || HomeGuardUsageService.isBound());
    }

    /**
     * Store-only. Builds a string that changes whenever the saved home, the profile's observation
     * record or the installed version of any observation or boot target changes; getSceneResult
     * compares it with the value stored per scene. Targets whose package is gone are left out
     * instead of failing. Example: home a/a.M, no record, one eligible target a/a.M at version 7
     * gives a/a.M||a/a.M:7.
     */
    public String observationSignature() {
        StringBuilder signature = new StringBuilder(getHome());
        JSONObject observation = getObservationRecord();
        signature.append('|').append(observation == null ? "" : observation.toString());
        Set<String> targets = getObservationTargets();
        LinkedHashSet<String> bootTargets = new LinkedHashSet<>();
        // Boot targets are appended after observation targets; the LinkedHashSet keeps first-seen
        // order and drops duplicates, so the same state always yields the same signature.
        collectTargets(bootTargets, getObservationRecord(), "bootTargets");
        targets.addAll(bootTargets);
        for (String target : targets) {
            try {
                // Every entry was added as a flattened ComponentName that had already parsed, so
                // parsing it again here does not give null.
                PackageInfo info = ((PackageManager) delegate).getPackageInfo(
                        ComponentName.unflattenFromString(target).getPackageName(), 0);
                signature.append('|').append(target).append(':').append(
                        Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode);
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }
        return signature.toString();
    }

    /**
     * Store-only. Yields the profile's home.observation object only when the saved home is
     * available, equals the home in DeviceRules, and matchesHomeUserVersion accepts the current
     * user and the home's installed version; every other case, including a lookup failure, yields
     * null, which callers treat as no record.
     */
    public JSONObject getObservationRecord() {
        if (!isOriginalHomeAvailable()) {
            return null;
        }
        DeviceRules deviceRules = DeviceRules.of(appContext);
        JSONObject profile = (JSONObject) deviceRules.profile;
        JSONObject home = profile == null ? null : profile.optJSONObject("home");
        JSONObject observation = home == null ? null : home.optJSONObject("observation");
        if (observation == null || !getHome().equals(deviceRules.getHome())) {
            return null;
        }
        ComponentName homeComponent = ComponentName.unflattenFromString(getHome());
        try {
            PackageInfo info = ((PackageManager) delegate).getPackageInfo(homeComponent.getPackageName(), 0);
            long version = Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode;
            // Each Android user's uids occupy a block of 100000, so the quotient is the user id;
            // uid 1010123 gives user 10.
            return deviceRules.matchesHomeUserVersion(android.os.Process.myUid() / 100000, version) ? observation : null;
        } catch (PackageManager.NameNotFoundException | SecurityException e) {
            return null;
        }
    }

    /**
     * Store-only. Matching on the package followed by a slash means a.b matches a.b/a.b.M but not
     * a.bc/a.bc.M.
     */
    public boolean isBootTarget(String packageName) {
        Set<String> targets = getObservationTargets();
        LinkedHashSet<String> bootTargets = new LinkedHashSet<>();
        collectTargets(bootTargets, getObservationRecord(), "bootTargets");
        targets.addAll(bootTargets);
        for (String target : targets) {
            if (target.startsWith(packageName + "/")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Acts only on the single device build checked by the next method; true stores the current
     * boot id from ChildModeStore.bootId, false clears it, and the contains check avoids a write
     * when nothing is stored.
     */
    public void recordOriginalVisitBoot(boolean record) {
        if (isMiTvHomeDevice()) {
            if (record) {
                prefs.edit().putString("originalVisitBoot", ChildModeStore.bootId(appContext)).commit();
                return;
            }
            if (prefs.contains("originalVisitBoot")) {
                prefs.edit().remove("originalVisitBoot").commit();
            }
        }
    }

    /**
     * True only for one exact build: SDK 34, the vendor check, a fixed Build.MODEL and
     * Build.DEVICE, and one fixed saved home; the same model on another SDK level or with another
     * home fails.
     */
    public boolean isMiTvHomeDevice() {
        return Build.VERSION.SDK_INT == 34
                && ImpressionTracker.isXiaomiDevice()
                && "MiTV-MFTR0".equals(Build.MODEL)
                && "freeguy".equals(Build.DEVICE)
                && "com.mitv.tvhome/com.mitv.tvhome.MainActivityUserMode".equals(getHome());
    }

    /**
     * Turns the guard off and returns whether the OFF state was stored. The preference change is
     * committed first; only after it succeeds are boot plans, wake, services, observation, sync,
     * vendor boot and proxy torn down, so anything reading the mode meanwhile already sees OFF.
     */
    public boolean pauseGuard(String message) {
        Context context = appContext;
        // The snapshot is taken before the edit so a failed commit can be rolled back key by key.
        Map<String, ?> values = prefs.getAll();
        if (!prefs.edit()
                .putString("mode", "OFF")
                .putBoolean("enabled", false)
                .putBoolean("adbGuardEnabled", false)
                .putString("status", message)
                .remove("originalVisitBoot")
                .remove("proxyUpgradeRevision")
                .commit()) {
            // On a failed commit the six touched keys are put back from the snapshot: booleans and
            // strings as they were, keys that were absent or of another type removed, so the
            // in-memory view returns to its prior state.
            Editor restore = prefs.edit();
            for (String key : new String[]{"mode", "enabled", "adbGuardEnabled", "status", "originalVisitBoot", "proxyUpgradeRevision"}) {
                Object value = values.get(key);
                if (value instanceof Boolean) {
                    restore.putBoolean(key, (Boolean) value);
                } else if (value instanceof String) {
                    restore.putString(key, (String) value);
                } else {
                    restore.remove(key);
                }
            }
            restore.commit();
            DiagnosticLog2.logInfo("home_guard.pause_failed", "preferences unchanged");
            // False means none of the teardown below has run.
            return false;
        }
        // The pending user boot is cancelled only once the user is unlocked; on a locked start it
        // is left in place.
        if (isUserUnlocked(context)) {
            new ChildModeStore(context, 0).cancelUserBoot("guard_paused");
        }
        DiagnosticLog2.logInfo("home_guard.pause", message);
        AppHelpers.clearGuardWake(context);
        context.stopService(new Intent(context, LegacyAdbHomeGuardService.class));
        HomeGuardCoordinator.destroy();
        HomeGuardService.resetObservation();
        SyncRecoveryHelper.pauseSync(context);
        // HomeGuardUsageService is stopped here only on API 25; other levels leave it to its own
        // lifecycle.
        if (Build.VERSION.SDK_INT == 25) {
            context.stopService(new Intent(context, HomeGuardUsageService.class));
        }
        disableVendorBoot(context);
        // A failed proxy pause does not undo the pause: a note is appended to the status and the
        // method still returns true.
        if (!new DesktopBackupManager(context, 1).pauseProxy()) {
            setStatus(message + "；代理暂停回执待确认，主程序启动入口已关闭");
        }
        return true;
    }

    /**
     * Store-only, as it reads observation targets. Keeps packageName enabled when it owns an
     * eligible non-home observation or boot target while observing with a profile record, owns the
     * vendor boot component, is exempted by the profile or by proxyOriginal, or is the saved
     * home's package, unless the guard is off and the profile marks that same home
     * disableVerified.
     */
    public boolean shouldKeepPackageEnabled(String packageName, DeviceRules deviceRules) {
        ComponentName home = ComponentName.unflattenFromString(getHome());
        ComponentName originalHome = ComponentName.unflattenFromString(prefs.getString("proxyOriginal", ""));
        boolean homePackage = home != null && home.getPackageName().equals(packageName);
        if (isObserving()) {
            JSONObject profile = (JSONObject) deviceRules.profile;
            JSONObject profileHome = profile == null ? null : profile.optJSONObject("home");
            if ((profileHome == null ? null : profileHome.optJSONObject("observation")) != null) {
                Set<String> targets = getObservationTargets();
                LinkedHashSet<String> bootTargets = new LinkedHashSet<>();
                collectTargets(bootTargets, getObservationRecord(), "bootTargets");
                targets.addAll(bootTargets);
                for (String target : targets) {
                    if (!target.equals(getHome()) && target.startsWith(packageName + "/")) {
                        return true;
                    }
                }
            }
        }
        // The package behind ComponentChecker.bootComponent is always kept, whatever the mode.
        ComponentName vendorBoot = ComponentName.unflattenFromString(ComponentChecker.bootComponent(appContext));
        if (vendorBoot != null && vendorBoot.getPackageName().equals(packageName)) {
            return true;
        }
        JSONObject preflight = (JSONObject) deviceRules.profile;
        JSONObject match = preflight == null ? null : preflight.optJSONObject("home");
        // The profile's original home is exempt when preserveOriginal is set or disableVerified is
        // not; with disableVerified alone it falls to the later checks.
        boolean exemptOriginal = match != null
                && deviceRules.getHome().startsWith(packageName + "/")
                && (match.optBoolean("preserveOriginal") || !match.optBoolean("disableVerified"));
        if (!exemptOriginal && match != null) {
            JSONObject vendor = match.optJSONObject("vendorBoot");
            exemptOriginal = vendor != null && packageName.equals(vendor.optString("systemPackage"));
            // The profile's target lists are read raw here, without the eligibility and version
            // filter of collectTargets, so a target listed in the profile protects its package
            // even when it would not be observed.
            JSONObject observation = match.optJSONObject("observation");
            if (!exemptOriginal && observation != null) {
                for (String key : new String[]{"targets", "bootTargets"}) {
                    JSONArray targets = observation.optJSONArray(key);
                    if (targets != null) {
                        for (int i = 0; i < targets.length(); i++) {
                            if (targets.optJSONObject(i) != null
                                    && targets.optJSONObject(i).optString("component").startsWith(packageName + "/")) {
                                exemptOriginal = true;
                                break;
                            }
                        }
                    }
                    if (exemptOriginal) {
                        break;
                    }
                }
            }
            JSONArray required = match.optJSONArray("requiredPackages");
            if (!exemptOriginal && required != null) {
                for (int i = 0; i < required.length(); i++) {
                    if (packageName.equals(required.optString(i))) {
                        exemptOriginal = true;
                        break;
                    }
                }
            }
        }
        // The package of the stored proxyOriginal component is exempt on its own, independent of
        // the profile.
        exemptOriginal = exemptOriginal
                || (originalHome != null && originalHome.getPackageName().equals(packageName));
        // Example: saved home a/a.M equals the profile home, disableVerified is set and
        // preserveOriginal is not. While observing, package a is kept; with the guard off,
        // protectInactiveHome is true and a is not kept unless another exemption applies.
        boolean protectInactiveHome = homePackage
                && getHome().equals(deviceRules.getHome())
                && deviceRules.isHomeFlagSet("disableVerified");
        return exemptOriginal || (homePackage && (isObserving() || !protectInactiveHome));
    }

    /**
     * Wrapper-only, as beginRouteEdit checks the route revision. Moves home handling to the proxy
     * relay with observation off; home and wake results are dropped, while reboot and cold-boot
     * results survive if the revision is still current. The commit happens before the observer and
     * sync are torn down.
     */
    public void switchToRelay() {
        beginRouteEdit()
                .putString("routeHome", "RELAY")
                .putString("relaySource", "PROXY")
                .putBoolean("observeHome", false)
                .putBoolean("configured", true)
                .putBoolean("directHomeKeys", false)
                .remove("routeTest_home")
                .remove("routeTest_wake")
                .commit();
        HomeGuardCoordinator.destroy();
        HomeGuardService.resetObservation();
        Context context = appContext;
        SyncRecoveryHelper.pauseSync(context);
        if (Build.VERSION.SDK_INT == 25) {
            context.stopService(new Intent(context, HomeGuardUsageService.class));
        }
    }

    /**
     * Only relaySource PROXY counts; an empty or OBSERVER source means no proxy relay.
     */
    public boolean isProxyRelay() {
        return "PROXY".equals(prefs.getString("relaySource", ""));
    }

    /**
     * Wrapper-only. Pending only while proxyUpgradeRevision equals the current route revision,
     * which upgradeRoute stores and clears and beginRouteEdit clears.
     */
    public boolean isProxyUpgradePending() {
        return isProxyRelay() && ((HomeGuardController) delegate).isAutomaticMode()
                && getRouteRevision().equals(prefs.getString("proxyUpgradeRevision", ""));
    }

    /**
     * Store-only. A running helper blocks observation even when a home is saved and the guard is
     * on.
     */
    public boolean canObserveHome() {
        return isObserving() && isOriginalHomeAvailable() && !isHelperActive();
    }

    /**
     * Wrapper-only. Turns the stored flag off when vendor boot is no longer valid; an already-off
     * flag is left alone, so no component change happens.
     */
    public void syncVendorBoot() {
        if (prefs.getBoolean("vendorBoot", false) && !isVendorBootActive()) {
            disableVendorBoot(appContext);
        }
    }

    /**
     * Store-only. Returns the set built by getObservationTargets, adding two fixed activities of
     * the saved home's package on the device matched above when they are eligible at any version.
     */
    public LinkedHashSet<String> getVendorBootCandidates() {
        LinkedHashSet<String> candidates = getObservationTargets();
        if (isMiTvHomeDevice()) {
            for (String value : new String[]{"BootActivity", "StrategicLayerActivity"}) {
                String component = TagKeys.concat("com.mitv.tvhome/com.mitv.tvhome.", value);
                if (isEligibleComponent(component, -1)) {
                    candidates.add(component);
                }
            }
        }
        return candidates;
    }

    /**
     * Store-level. Once direct HOME keys are chosen only that path's readiness counts, and
     * observation readiness is ignored.
     */
    public boolean isHomeRouteUsable() {
        if (isDirectHomeKeysEnabled()) {
            return isDirectHomeKeysReady();
        }
        return canObserveHome();
    }

    /**
     * Wrapper-only. When the stored route revision is accepted as a predecessor, it restamps the
     * revision, carries vendorRevision along, decides whether a proxy upgrade is pending and
     * clears all scene results. Then, when a proxy upgrade is pending and not yet tried for this
     * revision in this process, or force is set, it verifies and re-prepares the proxy under
     * DesktopBackupManager.proxyLock.
     */
    public void upgradeRoute(boolean force) {
        Context context = appContext;
        // A locked user returns before anything is read or written.
        if (!isUserUnlocked(context)) {
            return;
        }
        String previousRevision = prefs.getString("routeRevision", "");
        String currentRevision = getRouteRevision();
        // The proxy package is chosen the same way as in getRouteRevision.
        HomeGuardController proxyState = new HomeGuardController(context.getApplicationContext(), false, 1);
        boolean xiaomi = ImpressionTracker.isXiaomiDevice();
        String previousProxySignature = "";
        boolean proxySelected = "PROXY".equals(proxyState.prefs.getString("relaySource", ""))
                || proxyState.prefs.getBoolean("proxyPausePending", false);
        String proxyPackage = proxyState.prefs.getString("proxyPackage", "");
        if (proxySelected) {
            if (!util.PackageNames.isProxyPackage(proxyPackage)) {
                proxyPackage = "home.quiet.tv.proxy";
            }
        } else if (xiaomi) {
            proxyPackage = "com.ts.launcher";
        } else {
            proxyPackage = "home.quiet.tv.proxy";
        }
        // By precedence this is: the default proxy package is chosen, or the relay is not a proxy
        // and neither the chosen nor the default proxy package is installed. Only then is the
        // signature without the package segment built, so a revision stored in that form can also
        // be accepted.
        if ("home.quiet.tv.proxy".equals(proxyPackage)
                || !isProxyRelay() && getPackageVersion(proxyPackage) < 0L
                && getPackageVersion("home.quiet.tv.proxy") < 0L) {
            previousProxySignature = buildRouteSignature("home.quiet.tv.proxy", false);
        }
        // AppHelpers.equalsRetained decides whether the stored revision is carried over; when it
        // accepts neither form, none of the keys below are written.
        if (AppHelpers.equalsRetained(previousRevision, currentRevision)
                || !previousProxySignature.isEmpty()
                && AppHelpers.equalsRetained(previousRevision, previousProxySignature)) {
            Map<String, ?> previous = prefs.getAll();
            ArrayList<String> touchedKeys = new ArrayList<>(Arrays.asList(
                    "routeRevision", "vendorRevision", "proxyUpgradeRevision",
                    "proxyVisibleAt", "proxyVisibleEpoch"));
            Editor edit = prefs.edit().putString("routeRevision", currentRevision);
            // vendorRevision moves with routeRevision only when it was stamped with the same
            // previous revision, so a vendor route set up under an older revision stays invalid.
            if (previousRevision.equals(prefs.getString("vendorRevision", ""))) {
                edit.putString("vendorRevision", currentRevision);
            }
            // An upgrade is marked pending only for an automatic proxy relay with no proxy setup,
            // proxy pending or proxy pause flag outstanding; otherwise any pending mark is
            // dropped.
            if (isProxyRelay() && ((HomeGuardController) delegate).isAutomaticMode()) {
                HomeGuardController proxy = new HomeGuardController(
                        context.getApplicationContext(), false, 1);
                // proxyPending is read through getAll so a value stored with another type counts
                // as false instead of making getBoolean throw ClassCastException.
                if (proxy.prefs.getBoolean("proxySetupPending", false)
                        || Boolean.TRUE.equals(proxy.prefs.getAll().get("proxyPending"))
                        || prefs.getBoolean("proxyPausePending", false)) {
                    edit.remove("proxyUpgradeRevision");
                } else {
                    edit.putString("proxyUpgradeRevision", currentRevision);
                }
            } else {
                edit.remove("proxyUpgradeRevision");
            }
            // Scene results recorded for the previous revision must be tested again
            for (String method : new String[]{"home", "reboot", "coldBoot", "wake"}) {
                for (String prefix : new String[]{"routeTest_", "routeTestAt_", "routeTestEvidence_"}) {
                    touchedKeys.add(prefix + method);
                    edit.remove(prefix + method);
                }
            }
            edit.remove("proxyVisibleAt").remove("proxyVisibleEpoch");
            // On a failed commit each touched key is restored from the snapshot, strings and longs
            // as they were and anything else removed; the store's status reports it and the proxy
            // step is skipped.
            if (!edit.commit()) {
                Editor restore = prefs.edit();
                for (String key : touchedKeys) {
                    Object value = previous.get(key);
                    if (value instanceof String) {
                        restore.putString(key, (String) value);
                    } else if (value instanceof Long) {
                        restore.putLong(key, (Long) value);
                    } else {
                        restore.remove(key);
                    }
                }
                restore.commit();
                ((HomeGuardController) delegate).setStatus("升级配置未保存，原配置已保留");
                return;
            }
            DiagnosticLog2.logInfo("home_guard.upgrade", "configuration_preserved scenes_require_retest");
        }
        // Checked after the restamp so the new proxyUpgradeRevision is seen; lastRevisionApplied
        // is set before any check, limiting attempts to one per revision per process unless
        // forced.
        if (isProxyUpgradePending()
                && (force || !currentRevision.equals(lastRevisionApplied))) {
            lastRevisionApplied = currentRevision;
            DesktopBackupManager controller = new DesktopBackupManager(context, 1);
            // Holding proxyLock serializes proxy changes; canUpgradeProxy is asked again after
            // each remote step, so a change while waiting aborts without setting status.
            synchronized (DesktopBackupManager.proxyLock) {
                if (!controller.canUpgradeProxy(currentRevision)) {
                    return;
                }
                try {
                    QuizSettingsStore record = new QuizSettingsStore((Context) controller.context, 1);
                    JSONObject takeover = record.getRecord().optJSONObject("takeover");
                    // A missing takeover record passes; any state other than applied, restored or
                    // rolled-back means a desktop switch is unfinished and the upgrade stops with
                    // a message.
                    if (takeover != null && !Arrays.asList("applied", "restored", "rolled-back")
                            .contains(takeover.optString("state"))) {
                        throw new IOException("上次桌面切换尚未完成");
                    }
                    // The saved home must match the original recorded by QuizSettingsStore and,
                    // further down, the original the proxy reports; any mismatch stops the
                    // upgrade.
                    if (!((HomeGuardController) controller.guard).getHome().equals(record.getOriginalHome())) {
                        throw new IOException("本机原桌面恢复记录不一致，请通过电脑核对");
                    }
                    // The proxy must be active and be the component the system currently resolves
                    // for HOME.
                    if (!controller.isProxyActive()
                            || !controller.proxyComponent().equals(
                            new DesktopBackupManager((Context) controller.context, 6).inspectHome().homeComponent)) {
                        throw new IOException("代理或系统 HOME 已变化，请通过电脑核对");
                    }
                    if (!((HomeGuardController) controller.guard).getHome().equals(
                            controller.callProxy(null, "status").getString("original", ""))) {
                        throw new IOException("代理原桌面恢复记录不一致");
                    }
                    // When the proxy is not ready, a fresh epoch is prepared with the saved home
                    // as original; the reply must be valid, echo that epoch and report mode
                    // ORIGINAL before enable is sent with the same epoch.
                    if (!controller.isProxyReady()) {
                        long replacementEpoch = controller.nextProxyEpoch();
                        Bundle retainedCall = DesktopBackupManager.epochBundle(replacementEpoch);
                        retainedCall.putString("original", ((HomeGuardController) controller.guard).getHome());
                        Bundle retained = controller.callProxy(
                                retainedCall, "prepare");
                        if (!retained.getBoolean("valid")
                                || replacementEpoch != retained.getLong("epoch")
                                || !"ORIGINAL".equals(retained.getString("mode"))) {
                            throw new IOException("代理恢复基线未确认");
                        }
                        if (!controller.canUpgradeProxy(currentRevision)) {
                            return;
                        }
                        Bundle activationCall = DesktopBackupManager.epochBundle(
                                replacementEpoch);
                        controller.callProxy(activationCall, "enable");
                    }
                    if (!controller.canUpgradeProxy(currentRevision)) {
                        return;
                    }
                    // After enable, the proxy must report ready; otherwise the upgrade stays
                    // pending with a message.
                    if (!controller.isProxyReady()) {
                        throw new IOException("代理升级恢复未确认");
                    }
                    // Clearing proxyUpgradeRevision marks the upgrade done; if that commit fails
                    // the value is written back so the upgrade stays pending, and the failure is
                    // raised.
                    if (!((SharedPreferences) controller.prefs).edit().remove("proxyUpgradeRevision").commit()) {
                        ((SharedPreferences) controller.prefs).edit()
                                .putString("proxyUpgradeRevision", currentRevision).commit();
                        throw new IOException("代理恢复结果未保存");
                    }
                    ((HomeGuardController) controller.guard).setStatus("代理已恢复，当前版本实体场景待验证");
                } catch (Exception e) {
                    // Every failure lands here with its message or a default text; status is set
                    // only while the upgrade is still allowed, and the result is logged as
                    // pending.
                    String reason = e.getMessage() == null ? "代理通信未完成" : e.getMessage();
                    if (controller.canUpgradeProxy(currentRevision)) {
                        ((HomeGuardController) controller.guard).setStatus("配置已保留，代理恢复未完成：" + reason);
                    }
                    DiagnosticLog2.logInfo("home_proxy.upgrade", "result=pending reason=" + reason);
                }
            }
        }
    }

    // 获取路由版本，用来判断升级用
    public String getRouteRevision() {
        // Wrapper-only through buildRouteSignature. The proxy in use is chosen when relaySource is
        // PROXY or a proxy pause is pending, falling back to the default proxy package when the
        // stored name fails PackageNames.isProxyPackage; otherwise a fixed vendor launcher package
        // on devices passing the vendor check, otherwise the default proxy package.
        Context context = appContext;
        HomeGuardController proxyState = new HomeGuardController(context.getApplicationContext(), false, 1);
        boolean xiaomi = ImpressionTracker.isXiaomiDevice();
        boolean proxySelected = "PROXY".equals(proxyState.prefs.getString("relaySource", ""))
                || proxyState.prefs.getBoolean("proxyPausePending", false);
        String selectedProxy = proxyState.prefs.getString("proxyPackage", "");
        if (proxySelected) {
            if (!util.PackageNames.isProxyPackage(selectedProxy)) {
                selectedProxy = "home.quiet.tv.proxy";
            }
        } else if (xiaomi) {
            selectedProxy = "com.ts.launcher";
        } else {
            selectedProxy = "home.quiet.tv.proxy";
        }
        return buildRouteSignature(selectedProxy, true);
    }

    /**
     * Wrapper-only. Joins with colons the build fingerprint, two fixed segments, the saved home,
     * the home package's version, the version of the profile's vendorBoot systemPackage,
     * optionally TagKeys.concat of the package name and a colon, and that package's version; -1
     * stands for a missing package or record. Any firmware update, home change or version change
     * of these packages gives a new revision.
     */
    public String buildRouteSignature(String packageName, boolean includeCurrentProxy) {
        HomeGuardController controller = (HomeGuardController) delegate;
        ComponentName observedHome = ComponentName.unflattenFromString(controller.getHome());
        JSONObject vendorBoot = getVendorBootRecord();
        return Build.FINGERPRINT + ":" + 10103 + ":" + true + ":"
                + controller.getHome() + ":"
                + (observedHome == null ? -1L : getPackageVersion(observedHome.getPackageName())) + ":"
                + (vendorBoot == null ? -1L : getPackageVersion(vendorBoot.optString("systemPackage"))) + ":"
                + (includeCurrentProxy ? TagKeys.concat(packageName, ":") : "")
                + getPackageVersion(packageName);
    }

    /**
     * A proxy pause is attempted only when the home really changes; the observer is reset either
     * way. The fingerprint is saved with the home, and syncVendorBoot runs on a fresh wrapper
     * after the commit, so it sees the new home and turns vendor boot off if it no longer fits.
     */
    public void setHome(ComponentName component) {
        boolean alreadySaved = component.flattenToString().equals(getHome());
        if (!alreadySaved) {
            new DesktopBackupManager(appContext, 1).pauseProxy();
        }
        HomeGuardCoordinator.destroy();
        HomeGuardService.resetObservation();
        prefs.edit().putBoolean("configured", true)
                .putString("home", component.flattenToString())
                .putString("firmware", Build.FINGERPRINT)
                .commit();
        new HomeGuardController(appContext, true, 0).syncVendorBoot();
    }

    /**
     * Empty when no home was ever saved; parsing an empty value gives null, which callers check.
     */
    public String getHome() {
        return prefs.getString("home", "");
    }

    /**
     * Both the global accessibility switch and HomeGuardService in the colon-separated enabled
     * list are required; entries that do not parse never match.
     */
    public boolean isAccessibilityServiceEnabled() {
        Context context = appContext;
        if (Settings.Secure.getInt(
                context.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 0) != 1) {
            return false;
        }
        String enabled = Settings.Secure.getString(
                context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        ComponentName expected = new ComponentName(context, HomeGuardService.class);
        if (enabled != null) {
            for (String value : enabled.split(":")) {
                if (expected.equals(ComponentName.unflattenFromString(value))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Wrapper-only. Collects one JSON snapshot, with the store answering package-based questions
     * and this wrapper the revision-based ones. Failures reading the system HOME or the takeover
     * record are caught and reported as fields instead of ending the snapshot.
     */
    public JSONObject buildStatusJson() throws JSONException {
        HomeGuardController store = (HomeGuardController) delegate;
        JSONObject status = new JSONObject()
                .put("packageMode", "standard")
                .put("observationTargets", new JSONArray(store.getObservationTargets()))
                .put("homeRoute", getRouteHome())
                .put("observeHome", prefs.getBoolean("observeHome", true))
                .put("nativeObserverConfigured", store.isGuardFullyReady())
                .put("nativeObserverSelected", store.isNativeObserverSelected())
                .put("directHomeSelected", isRouteRevisionCurrent() && store.isDirectHomeKeysEnabled())
                .put("relaySource", prefs.getString("relaySource", "UNKNOWN"));
        Context context = appContext;
        // The proxy package is chosen the same way as in getRouteRevision, so the reported package
        // is the one the revision is built from.
        HomeGuardController proxyState = new HomeGuardController(context.getApplicationContext(), false, 1);
        boolean xiaomi = ImpressionTracker.isXiaomiDevice();
        boolean proxySelected = "PROXY".equals(proxyState.prefs.getString("relaySource", ""))
                || proxyState.prefs.getBoolean("proxyPausePending", false);
        String selectedProxyPackage = proxyState.prefs.getString("proxyPackage", "");
        if (proxySelected) {
            if (!util.PackageNames.isProxyPackage(selectedProxyPackage)) {
                selectedProxyPackage = "home.quiet.tv.proxy";
            }
        } else if (xiaomi) {
            selectedProxyPackage = "com.ts.launcher";
        } else {
            selectedProxyPackage = "home.quiet.tv.proxy";
        }
        // proxyVisibleAt is reported only when the revision is current and proxyVisibleEpoch
        // equals proxyEpoch; the defaults -1 and -2 differ, so a missing key never matches and 0
        // is reported. bootRoute prefers VENDOR over GUARD.
        status
                .put("proxyPackage", selectedProxyPackage)
                .put("proxyUpgradePending", isProxyUpgradePending())
                .put("proxyAvailable", new DesktopBackupManager(context, 1).isProxyInstalled())
                .put("proxyReady", new DesktopBackupManager(context, 1).isProxyReady())
                .put("proxyPausePending", prefs.getBoolean("proxyPausePending", false))
                .put("proxyVisibleAt", isRouteRevisionCurrent()
                        && prefs.getLong("proxyVisibleEpoch", -1L) == prefs.getLong("proxyEpoch", -2L)
                        ? prefs.getLong("proxyVisibleAt", 0L)
                        : 0L)
                .put("bootRoute", isVendorBootActive() ? "VENDOR" : store.isObserving() ? "GUARD" : "UNKNOWN")
                .put("wakeRoute", store.isObserving() ? "GUARD" : "UNKNOWN")
                .put("paused", "OFF".equals(prefs.getString("mode", "AUTO")))
                .put("automatic", store.isAutomaticMode())
                .put("vendorBootEnabled", isVendorBootActive())
                .put("vendorBootBasis", getVendorBootRecord() != null
                        ? "verified_profile"
                        : ImpressionTracker.isAtLeastLollipop(Build.VERSION.SDK_INT)
                        && ImpressionTracker.isSkyworthOrCoocaa()
                        ? "runtime_candidate_unverified" : "unavailable")
                .put("scenes", new JSONObject()
                        .put("home", getSceneResult("home"))
                        .put("reboot", getSceneResult("reboot"))
                        .put("coldBoot", getSceneResult("coldBoot"))
                        .put("wake", getSceneResult("wake"))
                );
        try {
            // A failure to inspect HOME leaves only systemHomeKnown false, without systemHome or
            // entryUsable.
            DefaultHomeState system = new DesktopBackupManager(context, 6).inspectHome();
            status.put("systemHome", system.systemHome)
                    .put("systemHomeKnown", system.systemHomeKnown)
                    .put("entryUsable", system.entryUsable);
        } catch (Exception e) {
            status.put("systemHomeKnown", false);
        }
        JSONObject sceneEvidence = new JSONObject();
        for (String method : new String[]{"home", "reboot", "coldBoot", "wake"}) {
            // A scene is credited to the user only when the revision is current and a result is
            // stored; otherwise its time is 0 and its evidence id empty.
            boolean currentEvidence = isRouteRevisionCurrent()
                    && prefs.contains("routeTest_" + method);
            sceneEvidence.put(method, new JSONObject()
                    .put("result", getSceneResult(method))
                    .put("source", currentEvidence ? "user" : "unverified")
                    .put("recordedAt", currentEvidence
                            ? prefs.getLong("routeTestAt_" + method, 0L) : 0L)
                    .put("evidenceId", currentEvidence
                            ? prefs.getString("routeTestEvidence_" + method, "") : ""));
        }
        try {
            JSONObject takeover = new QuizSettingsStore(context, 1).getRecord()
                    .optJSONObject("takeover");
            if (takeover != null) {
                status.put("takeover", new JSONObject()
                        .put("recipe", takeover.optString("recipe"))
                        .put("state", takeover.optString("state"))
                        .put("steps", takeover.optJSONArray("steps"))
                        .put("deviceAcceptance", "separate_scene_evidence"));
            }
        } catch (Exception ignored) {
            // A takeover record that cannot be read is flagged instead of failing the whole
            // status.
            status.put("takeoverRecord", "unreadable");
        }
        status.put("sceneEvidence", sceneEvidence);
        status.put("vendorBootProblem", getVendorBootProblem());
        status.put("usageObserverBound", HomeGuardUsageService.isBound());
        status.put("tclPolicyStatus", prefs.getString("tclPolicyStatus", "未配置"));
        status.put("listenerRecovery", prefs.getString("listenerRecovery", "未触发"));
        status.put("listenerRecoveryAttempt", prefs.getInt("listenerRecoveryAttempt", 0));
        status.put("accessibilityAllowed", store.isAccessibilityServiceEnabled());
        status.put("accessibilityBound", HomeGuardService.isRunning());
        status.put("recoveryPermissions", HomeGuardCoordinator.buildStatusJson(context));
        status.put("usageRequired", HomeGuardService.isUsageRequired(context));
        status.put("usageAllowed", HomeGuardService.hasUsageAccess(context));
        status.put("configurationProblem", store.isObserving()
                ? HomeGuardCoordinator.getRecoveryProblem(context) : "");
        status.put("syncRecovery", new HomeGuardController(context, false, 1).prefs
                .getString("syncRecoveryStatus", "尚未配置"));
        status.put("syncRecoveryReady", SyncRecoveryHelper.isSyncEnabled(context));
        status.put("keepAdb", AdbGuard.isKeepAdb(context));
        status.put("keepAdbReady", AdbGuard.isReady(context));
        status.put("keepAdbStatus", AdbGuard.getStatusText(context));
        status.put("adb", AdbGuard.buildStatusJson(context));
        status.put("observationReady", store.isObservationActive());
        status.put("directHomeConfigured", store.isDirectHomeActive());
        status.put("homeActionReady", store.isHomeActionReady());
        status.put("homeActionChannelBound", HomeGuardService.isRunning());
        // JSON null when HomeGuardService is not running, since key filtering cannot be asked
        // then.
        status.put("homeKeyFilterCapable", HomeGuardService.isRunning()
                ? Boolean.valueOf(HomeGuardService.canFilterKeys()) : JSONObject.NULL);
        return status;
    }

    public void setStatus(String value) {
        // Writes and logs only when the text changes, so repeating the same status neither
        // rewrites it nor logs it twice; apply makes the write asynchronous.
        if (!value.equals(prefs.getString("status", ""))) {
            prefs.edit().putString("status", value).apply();
            DiagnosticLog2.logInfo("home_guard.status", value);
        }
    }

    public void collectTargets(LinkedHashSet<String> targets, JSONObject observation, String key) {
        // Store-only through isEligibleComponent. A null observation or a missing or non-array key
        // adds nothing.
        JSONArray records = observation == null ? null : observation.optJSONArray(key);
        if (records == null) {
            return;
        }
        for (int i = 0; i < records.length(); i++) {
            JSONObject record = records.optJSONObject(i);
            if (record != null) {
                String target = record.optString("component");
                // A record without versionCode passes -1, which accepts any installed version.
                if (isEligibleComponent(target, record.optLong("versionCode", -1))) {
                    // Re-flattening turns a short form such as a/.M into a/a.M, the same form
                    // getHome stores, so duplicates collapse in the set.
                    targets.add(ComponentName.unflattenFromString(target).flattenToString());
                }
            }
        }
    }

    /**
     * A missing mode counts as AUTO, but configured must also be true, so nothing is automatic
     * until a home setup or enableGuard sets it.
     */
    public boolean isAutomaticMode() {
        return isSupportedDevice()
                && prefs.getBoolean("configured", false)
                && "AUTO".equals(prefs.getString("mode", "AUTO"));
    }

    /**
     * Wrapper-only. A result counts only while the revision is current and the stored
     * routeTargetRevision_ for the scene equals the store's observationSignature. With no
     * observation record the missing key defaults to the signature itself and passes; with a
     * record, the scene must have been stored against that exact signature.
     */
    public String getSceneResult(String method) {
        HomeGuardController controller = (HomeGuardController) delegate;
        if (!isRouteRevisionCurrent() || !controller.observationSignature().equals(
                prefs.getString(TagKeys.concat("routeTargetRevision_", method),
                        controller.getObservationRecord() == null
                                ? controller.observationSignature() : ""))) {
            return "待验证";
        }
        return prefs.getString("routeTest_" + method, "待验证");
    }

    public JSONObject getVendorBootRecord() {
        // Wrapper-only through the DeviceRules cast; null when the profile has no home or no
        // vendorBoot entry.
        JSONObject profile = (JSONObject) ((DeviceRules) rules).profile;
        JSONObject home = profile == null ? null : profile.optJSONObject("home");
        return home == null ? null : home.optJSONObject("vendorBoot");
    }

    /**
     * Store-only. The saved home must be among the current candidates, so a disabled, removed or
     * non-system home fails, as does a locked user.
     */
    public boolean isOriginalHomeAvailable() {
        if (!isUserUnlocked(appContext)) {
            return false;
        }
        for (ComponentRef component : findHomeCandidates()) {
            if (component.component.flattenToString().equals(getHome())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Store-only. Gathers system home activities from the standard HOME intent, from extra vendor
     * categories when HomeGuardCoordinator.isVendorSupported, and from fixed and listed components
     * probed one by one. The map is keyed by flattened component, so a component found twice is
     * listed once at its first position.
     */
    public ArrayList<ComponentRef> findHomeCandidates() {
        LinkedHashMap<String, ComponentRef> results = new LinkedHashMap<>();
        PackageManager packageManager = (PackageManager) delegate;
        addHomeCandidates(results, packageManager.queryIntentActivities(
                DesktopBackupManager.homeIntent(), 0));
        if (HomeGuardCoordinator.isVendorSupported()) {
            for (String category : new String[]{
                    "android.intent.category.HOME.CC",
                    "android.intent.category.HOME.CC_MAIN",
                    "smartdevice.intent.category.LITE_HOME"}) {
                addHomeCandidates(results, packageManager.queryIntentActivities(
                        new Intent(Intent.ACTION_MAIN).addCategory(category), 0));
            }
        }
        for (String value : new String[]{
                "com.skyworth.panasonichome/com.skyworth.panasonichome.MainActivity",
                "com.coocaa.aigc.home/com.coocaa.aigc.home.home.rootpage.HomeActivity"}) {
            try {
                // A bare ResolveInfo wraps the probed ActivityInfo so probed components pass
                // through the same filter as queried ones.
                ResolveInfo info = new ResolveInfo();
                info.activityInfo = packageManager.getActivityInfo(
                        ComponentName.unflattenFromString(value), 0);
                addHomeCandidates(results, Collections.singletonList(info));
            } catch (PackageManager.NameNotFoundException | SecurityException ignored) {
                // 候选可被系统移除
            }
        }
        if (HomeGuardCoordinator.isVendorSupported()) {
            ArrayList<String> vendorHomes = ComponentChecker.listComponents(
                    new ComponentSelector(26));
            vendorHomes.add("com.tianci.movieplatform/com.coocaa.homepage.vast.HomePageActivity");
            for (String value : vendorHomes) {
                try {
                    ResolveInfo info = new ResolveInfo();
                    info.activityInfo = packageManager.getActivityInfo(
                            ComponentName.unflattenFromString(value), 0);
                    addHomeCandidates(results, Collections.singletonList(info));
                } catch (PackageManager.NameNotFoundException | SecurityException ignored) {
                    // vendor module可能不存在
                }
            }
        }
        return new ArrayList<>(results.values());
    }

    /**
     * Wrapper-only. Runs its checks in a fixed order and returns the first problem as a message,
     * or an empty string when vendor boot may be used; isVendorBootActive requires that empty
     * result.
     */
    public String getVendorBootProblem() {
        HomeGuardController controller = (HomeGuardController) delegate;
        if (!isSupportedDevice()) {
            return "此系统档位未开放开机跳板";
        }
        Context context = appContext;
        if (!isUserUnlocked(context)) {
            return "等待系统解锁";
        }
        JSONObject vendorBoot = getVendorBootRecord();
        // Without a profile record only runtime-candidate devices continue, and they skip the
        // package check below.
        if (vendorBoot == null
                && (!ImpressionTracker.isAtLeastLollipop(Build.VERSION.SDK_INT)
                || !ImpressionTracker.isSkyworthOrCoocaa())) {
            return "此设备不在创维／酷开开机跳板适用范围";
        }
        if (controller.isHelperActive()) {
            return "请先暂停独立中转助手";
        }
        if (!controller.isOriginalHomeAvailable()) {
            return "请选择可用的原桌面";
        }
        try {
            // 验证安装包
            if (vendorBoot != null) {
                // With a profile record the saved home must equal the profile's home, and the
                // system package must be an enabled system app at exactly the recorded version
                // code.
                if (!controller.getHome().equals(((DeviceRules) rules).getHome())) {
                    return "原桌面与开机适配不一致";
                }
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                        vendorBoot.getString("systemPackage"), 0);
                long versionCode = Build.VERSION.SDK_INT >= 28
                        ? packageInfo.getLongVersionCode() : packageInfo.versionCode;
                ApplicationInfo applicationInfo = packageInfo.applicationInfo;
                if (applicationInfo == null || !applicationInfo.enabled
                        || (applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0
                        || versionCode != vendorBoot.getLong("versionCode")) {
                    return "厂商组件已变化，跳板保持关闭";
                }
            }
            // 组件验证组件是否可用和是否唯一开机处理窗口
            ComponentName guard = new ComponentName(context, VendorBootActivity.class);
            // Every activity answering the vendor boot action must be VendorBootActivity; one
            // other handler blocks the route, while no handler at all passes this check.
            for (ResolveInfo info : context.getPackageManager().queryIntentActivities(
                    new Intent("com.skyworth.noriceguide.show"),
                    PackageManager.MATCH_DEFAULT_ONLY)) {
                if (info.activityInfo == null || !guard.equals(new ComponentName(
                        info.activityInfo.packageName, info.activityInfo.name))) {
                    return "开机动作已有其他处理应用，未启用跳板";
                }
            }
        } catch (PackageManager.NameNotFoundException
                 | org.json.JSONException
                 | SecurityException e) {
            return "无法核对厂商开机组件";
        }
        return "";
    }

    /**
     * Store-only. Skips null activity info, this app's own activities, disabled activities or
     * apps, non-system apps, the framework package, packages ImpressionTracker.isTvPackage
     * accepts, and FallbackHome activities that the system shows before unlock.
     */
    public void addHomeCandidates(LinkedHashMap<String, ComponentRef> results,
                                  List<ResolveInfo> infos) {
        for (ResolveInfo info : infos) {
            ActivityInfo activityInfo = info.activityInfo;
            if (activityInfo == null
                    || appContext.getPackageName().equals(activityInfo.packageName)
                    || !activityInfo.enabled
                    || !activityInfo.applicationInfo.enabled
                    || (activityInfo.applicationInfo.flags
                    & ApplicationInfo.FLAG_SYSTEM) == 0
                    || "android".equals(activityInfo.packageName)
                    || ImpressionTracker.isTvPackage(activityInfo.packageName)
                    || activityInfo.name.endsWith("FallbackHome")) {
                continue;
            }
            ComponentName component = new ComponentName(
                    activityInfo.packageName, activityInfo.name);
            String key = component.flattenToString();
            activityInfo.loadLabel((PackageManager) delegate).toString();
            // Putting a key already present replaces its value but keeps its place in the
            // LinkedHashMap, so discovery order stays stable.
            results.put(key, new ComponentRef(
                    component));
        }
    }

    public boolean isVendorBootActive() {
        // Wrapper-only. Also requires that the component is enabled, the firmware and route
        // revision stamped at setup still match, and getVendorBootProblem finds nothing, so any
        // firmware or package change turns the route off.
        if (!((HomeGuardController) delegate).isAutomaticMode() || !isRouteRevisionCurrent()
                || !prefs.getBoolean("vendorBoot", false)) {
            return false;
        }
        Context context = appContext;
        return context.getPackageManager().getComponentEnabledSetting(
                new ComponentName(context, VendorBootActivity.class))
                == PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                && prefs.getString("vendorFirmware", "").equals(Build.FINGERPRINT)
                && prefs.getString("vendorRevision", "").equals(getRouteRevision())
                && getVendorBootProblem().isEmpty();
    }

    /**
     * Store-only. Keeps the saved home when still available; otherwise picks, in order, the
     * component the system resolves for HOME if it is a candidate, the original recorded by
     * QuizSettingsStore, the home in DeviceRules, the single available vendor-listed component, or
     * the only candidate. If none applies, the saved home is left unchanged.
     */
    public void autoSelectHome() {
        if (!isSupportedDevice() || !isUserUnlocked(appContext)) {
            return;
        }
        // configured is set even when no home ends up chosen, so isAutomaticMode can become true
        // with the current saved home.
        prefs.edit().putBoolean("configured", true).apply();
        if (isOriginalHomeAvailable()) {
            return;
        }
        ArrayList<ComponentRef> available = findHomeCandidates();
        ResolveInfo systemHome = ((PackageManager) delegate).resolveActivity(
                DesktopBackupManager.homeIntent(), PackageManager.MATCH_DEFAULT_ONLY);
        if (systemHome != null && systemHome.activityInfo != null) {
            ComponentName systemComponent = new ComponentName(systemHome.activityInfo.packageName,
                    systemHome.activityInfo.name);
            for (ComponentRef candidate : available) {
                if (candidate.component.equals(systemComponent)) {
                    setHome(systemComponent);
                    return;
                }
            }
        }
        DeviceRules deviceRules = DeviceRules.of(appContext);
        String recorded;
        try {
            // An unreadable record becomes an empty string, which no flattened component equals,
            // so the search moves on to the DeviceRules home.
            recorded = new QuizSettingsStore(appContext, 1).getOriginalHome();
        } catch (Exception ignored) {
            DiagnosticLog2.logInfo("home_guard.selection", "original_record_unavailable");
            recorded = "";
        }
        for (String wanted : new String[]{recorded, deviceRules.getHome()}) {
            for (ComponentRef component : available) {
                if (component.component.flattenToString().equals(wanted)) {
                    setHome(component.component);
                    return;
                }
            }
        }
        ArrayList<String> availableComponents = new ArrayList<>();
        for (ComponentRef component : available) {
            availableComponents.add(component.component.flattenToString());
        }
        String found = "";
        // If two different vendor-listed components are available the choice is ambiguous and
        // found is reset, falling through to the single-candidate rule; the same component listed
        // twice is no conflict.
        if (HomeGuardCoordinator.isVendorSupported()) {
            for (String candidate : ComponentChecker.listComponents(
                    new ComponentSelector(26))) {
                if (availableComponents.contains(candidate)) {
                    if (!found.isEmpty() && !found.equals(candidate)) {
                        found = "";
                        break;
                    }
                    found = candidate;
                }
            }
        }
        if (!found.isEmpty()) {
            setHome(ComponentName.unflattenFromString(found));
        } else if (available.size() == 1) {
            setHome(available.get(0).component);
        }
    }

    /**
     * -1 for a missing or inaccessible package; it appears in route signatures as the
     * missing-package value.
     */
    public long getPackageVersion(String packageName) {
        try {
            PackageInfo info = appContext.getPackageManager().getPackageInfo(packageName, 0);
            return Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode;
        } catch (PackageManager.NameNotFoundException | SecurityException e) {
            return -1;
        }
    }

    /**
     * Wrapper-only. Any change that moves getRouteRevision away from the stamped routeRevision
     * makes this false until a route edit or upgradeRoute stamps again.
     */
    public boolean isRouteRevisionCurrent() {
        return getRouteRevision().equals(prefs.getString("routeRevision", ""));
    }

    /**
     * Wrapper-only. Switches to DIRECT: the proxy pause is requested first, relaySource is
     * cleared, the store picks a home, then the route is stamped. Home and wake results are
     * dropped only when the route actually changes, and directHomeKeys is set only where the
     * store's legacy-box check passes. Both edits use apply, then observation is rebuilt and a
     * revival requested.
     */
    public void useDirectHome() {
        Context context = appContext;
        new DesktopBackupManager(context, 1).pauseProxy();
        prefs.edit()
                .putBoolean("observeHome", true)
                .putString("relaySource", "")
                .apply();
        HomeGuardController controller = (HomeGuardController) delegate;
        controller.autoSelectHome();
        Editor dataEdit = beginRouteEdit();
        if (!"DIRECT".equals(getRouteHome())) {
            dataEdit.remove("routeTest_home").remove("routeTest_wake");
        }
        dataEdit.putString("routeHome", "DIRECT")
                .putBoolean("observeHome", true)
                .putBoolean("configured", true)
                .putBoolean("directHomeKeys", controller.isLegacyBoxHome()).apply();
        HomeGuardCoordinator.destroy();
        HomeGuardService.resetObservation();
        SyncRecoveryHelper.requestSync(context);
        HomeGuardCoordinator.requestRevival(context, "直接 HOME 开机补偿");
        controller.setStatus("系统 HOME 已设置，开机补偿待核对");
    }

    /**
     * Store-only. True only on one legacy build (API 22, the vendor check, fixed model and device)
     * with no helper, proxy relay or pending proxy pause. This app's HomeActivity must also
     * resolve as the default HOME, exported, enabled and passing QuietTvUtils.isGameApp.
     */
    public boolean isLegacyBoxHome() {
        if (Build.VERSION.SDK_INT != 22
                || !ImpressionTracker.isXiaomiDevice()
                || !"MiBOX3".equals(Build.MODEL)
                || !"JurassicPark".equals(Build.DEVICE)
                || !isUserUnlocked(appContext) || isHelperActive()
                || prefs.getBoolean("proxyPausePending", false)
                || "PROXY".equals(prefs.getString("relaySource", ""))) {
            return false;
        }
        try {
            ResolveInfo resolved = ((PackageManager) delegate).resolveActivity(
                    DesktopBackupManager.homeIntent(), PackageManager.MATCH_DEFAULT_ONLY);
            ActivityInfo activity = resolved == null ? null : resolved.activityInfo;
            return activity != null
                    && appContext.getPackageName().equals(activity.packageName)
                    && HomeActivity.class.getName().equals(activity.name)
                    && activity.exported
                    && activity.enabled
                    && activity.applicationInfo.enabled
                    && QuietTvUtils.isGameApp(activity.applicationInfo);
        } catch (SecurityException e) {
            return false;
        }
    }

    public boolean isDirectHomeActive() {
        Context context = appContext;
        // The revision check needs a wrapper, so one is built on each call.
        return isUserUnlocked(context)
                && isObserving()
                && prefs.getBoolean("directHomeKeys", false)
                && new HomeGuardController(context, false, 0).isRouteRevisionCurrent()
                && "DIRECT".equals(prefs.getString("routeHome", ""));
    }

    /**
     * Both the stored direct state and the device-level legacy check must hold.
     */
    public boolean isDirectHomeKeysReady() {
        return isDirectHomeActive() && isLegacyBoxHome();
    }

    /**
     * Reads only the two stored values; it says the keys route is chosen, not that it still works.
     */
    public boolean isDirectHomeKeysEnabled() {
        return prefs.getBoolean("directHomeKeys", false)
                && "DIRECT".equals(prefs.getString("routeHome", ""));
    }

    /**
     * Wrapper-only. Returns an uncommitted editor that the caller must commit or apply. On a stale
     * revision the scene results are cleared (timestamps and evidence stay), then the current
     * revision is stamped and any pending proxy upgrade is dropped, so the caller's route settings
     * belong to this revision.
     */
    public Editor beginRouteEdit() {
        Editor dataEdit = prefs.edit();
        if (!isRouteRevisionCurrent()) {
            for (String method : new String[]{"home", "reboot", "coldBoot", "wake"}) {
                dataEdit.remove("routeTest_" + method);
            }
        }
        return dataEdit.putString("routeRevision", getRouteRevision())
                .remove("proxyUpgradeRevision");
    }

    /**
     * Store-only, since autoSelectHome runs on this instance; the route itself is stamped through
     * a new wrapper.
     */
    public void enableGuard() {
        Context context = appContext;
        Context applicationContext = context.getApplicationContext();
        HomeGuardController store = new HomeGuardController(applicationContext, true, 1);
        DeviceRules.of(applicationContext);
        // With a proxy relay active, nothing changes unless the proxy pause succeeds.
        if ("PROXY".equals(store.prefs.getString("relaySource", ""))
                && !new DesktopBackupManager(context, 1).pauseProxy()) {
            return;
        }
        // The mode is committed before autoSelectHome, whose setHome commit lands before the
        // wrapper below is built, so the stamp is computed with the home just chosen.
        prefs.edit().remove("guardBindingChanged")
                .putString("mode", "AUTO")
                .putBoolean("configured", true)
                .commit();
        autoSelectHome();
        HomeGuardController controller = new HomeGuardController(context, true, 0);
        Editor dataEdit = controller.beginRouteEdit();
        if (!"RELAY".equals(controller.getRouteHome())) {
            dataEdit.remove("routeTest_home").remove("routeTest_wake");
        }
        dataEdit.putString("routeHome", "RELAY")
                .putString("relaySource", "OBSERVER")
                .putBoolean("observeHome", true)
                .putBoolean("directHomeKeys", false)
                .apply();
        SyncRecoveryHelper.requestSync(context);
        AdbGuard.requestRestore(context);
        HomeGuardCoordinator.requestRevival(context, "用户启用");
        getGuardStatusMessage();
    }

    /**
     * Store-only. Checks run in a fixed order and the first problem is returned as a message; an
     * empty string means the guard can run. With direct HOME keys chosen, only that path and
     * accessibility are checked.
     */
    public String getGuardStatusMessage() {
        if (!isSupportedDevice()) {
            return "此系统档位未开放桌面守护";
        }
        if (!isUserUnlocked(appContext)) {
            return "等待系统解锁";
        }
        if (isDirectHomeKeysEnabled()) {
            if (!isDirectHomeActive() || !isLegacyBoxHome()) {
                return "直接 HOME 身份已变化，请重新检测";
            }
            return !isAccessibilityServiceEnabled()
                    ? "请开启无障碍以接收 HOME" : "";
        }
        if (!isOriginalHomeAvailable()) {
            return "请选择本机检测到的原主页";
        }
        if (isHelperActive()) {
            return "请先暂停独立中转助手";
        }
        if (!isAccessibilityServiceEnabled() && !HomeGuardUsageService.isBound()) {
            return "等待无障碍授权或绑定";
        }
        return "";
    }

    /**
     * observeHome defaults to true, so an automatic guard observes unless a route turned
     * observation off.
     */
    public boolean isObserving() {
        return isAutomaticMode() && prefs.getBoolean("observeHome", true);
    }

    /**
     * Store-only. Collects the saved home, the activity behind it when it is an alias, and
     * eligible profile targets; an unavailable home gives an empty set, which also empties
     * observationSignature's target part.
     */
    public LinkedHashSet<String> getObservationTargets() {
        LinkedHashSet<String> targets = new LinkedHashSet<>();
        if (!isOriginalHomeAvailable()) {
            return targets;
        }
        if (isEligibleComponent(getHome(), -1)) {
            targets.add(getHome());
        }
        String launchHome = getHome();
        ComponentName explicit = ComponentName.unflattenFromString(launchHome);
        if (explicit == null) {
            launchHome = "";
        } else {
            // An activity alias is observed under its target activity
            try {
                String alias = ((PackageManager) delegate).getActivityInfo(explicit, 0).targetActivity;
                if (alias != null) {
                    // Example: saved home a/a.Alias whose targetActivity is .Real becomes
                    // a/a.Real; a fully qualified target name is used as it is.
                    launchHome = new ComponentName(explicit.getPackageName(),
                            alias.startsWith(".") ? explicit.getPackageName() + alias : alias).flattenToString();
                }
            } catch (PackageManager.NameNotFoundException | SecurityException ignored) {}
        }
        if (isEligibleComponent(launchHome, -1)) {
            targets.add(launchHome);
        }
        collectTargets(targets, getObservationRecord(), "targets");
        return targets;
    }

    /**
     * Store-only. The helper counts as active when any enabled accessibility service belongs to
     * the companion helper package, or when a fixed vendor homepage package is installed and
     * enabled; a missing package means inactive.
     */
    public boolean isHelperActive() {
        String accessibility = Settings.Secure.getString(appContext.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        if (accessibility != null) {
            for (String service : accessibility.split(":")) {
                ComponentName component = ComponentName.unflattenFromString(service);
                if (component != null && "home.quiet.tv.xiaomihelper".equals(component.getPackageName())) {
                    return true;
                }
            }
        }
        try {
            ApplicationInfo info = ((PackageManager) delegate)
                    .getPackageInfo("com.ccos.tv.homepage", 0).applicationInfo;
            return info != null && info.enabled;
        } catch (PackageManager.NameNotFoundException ignored) {
            return false;
        }
    }

    public String getRouteHome() {
        if (!isRouteRevisionCurrent()) {
            return "UNKNOWN";
        }
        // With no stored route, an observing store reports RELAY and any other state UNKNOWN; a
        // stale revision always reports UNKNOWN.
        return prefs.getString("routeHome",
                ((HomeGuardController) delegate).isObserving() ? "RELAY" : "UNKNOWN");
    }

    /**
     * Store-only. Returns a code for the first failing condition in order, or an empty string when
     * the chosen route can work.
     */
    public String getGuardState() {
        if (!isObserving()) {
            return "disabled_or_paused";
        }
        if (isHelperActive()) {
            return "helper_active";
        }
        if (isDirectHomeKeysEnabled()) {
            return isDirectHomeKeysReady() ? "" : "direct_home_changed";
        }
        return canObserveHome() ? "" : "invalid_home_or_firmware";
    }

    public boolean isHomeActionReady() {
        // On an active direct route only the legacy-box check decides; otherwise direct keys must
        // not be chosen and home must be observable, and an active helper blocks both.
        boolean bound = isDirectHomeActive()
                ? isLegacyBoxHome()
                : !isDirectHomeKeysEnabled() && canObserveHome();
        return !isHelperActive() && bound;
    }

    /**
     * Wrapper-only. Keeps the system HOME and sets up original-home observation; it throws
     * IllegalStateException before any write when the system HOME or the original home is not
     * usable, and directHomeKeys is always set false.
     */
    public void configureDirectHomeObservation() {
        HomeGuardController controller = (HomeGuardController) delegate;
        if (!controller.isSystemHomeReady() || !controller.isOriginalHomeAvailable()) {
            throw new IllegalStateException("系统 HOME 或原桌面观察目标已变化");
        }
        HomeGuardCoordinator.destroy();
        HomeGuardService.resetObservation();
        Editor dataEdit = beginRouteEdit()
                .putString("routeHome", "DIRECT")
                .putString("relaySource", "")
                .putString("mode", "AUTO")
                .putBoolean("configured", true)
                .putBoolean("observeHome", true)
                .putBoolean("directHomeKeys", false);
        // Readiness is judged on the configuration before this commit: unless it was already the
        // fully ready native observer, all scene results, timestamps and evidence are wiped.
        if (!controller.isGuardFullyReady()) {
            for (String method : new String[]{
                    "home", "reboot", "coldBoot", "wake"
            }) {
                dataEdit.remove("routeTest_" + method).remove("routeTestAt_" + method)
                        .remove("routeTestEvidence_" + method);
            }
        }
        // A failed commit throws after the observer was already reset above, and sync and revival
        // are not requested.
        if (!dataEdit.commit()) {
            throw new IllegalStateException("原桌面观察配置未保存");
        }
        Context context = appContext;
        SyncRecoveryHelper.requestSync(context);
        AdbGuard.requestRestore(context);
        HomeGuardCoordinator.requestRevival(context, "直接 HOME 原桌面观察");
        controller.setStatus("系统 HOME 保留，原桌面观察已配置；按键、开机与唤醒待验证");
    }

    /**
     * Store-only. A helper, a proxy relay or a pending proxy pause blocks readiness; otherwise
     * DesktopBackupManager inspects HOME, and any exception counts as not ready.
     */
    public boolean isSystemHomeReady() {
        if (!isSupportedDevice() || !isUserUnlocked(appContext)
                || isHelperActive()
                || prefs.getBoolean("proxyPausePending", false)
                || "PROXY".equals(prefs.getString("relaySource", ""))) {
            return false;
        }
        try {
            return new DesktopBackupManager(appContext, 6).inspectHome().isReady(appContext);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Shorthand for the store with migration enabled.
     */
    public HomeGuardController(Context context) {
        this(context, true, 1);
    }
}
