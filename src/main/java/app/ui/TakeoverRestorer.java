/*
 * Manages a stored takeover record, whose steps describe changes made around the default HOME, and
 * lists apps for the UI. saveTakeover checks scope and steps before storing. readTakeover returns
 * the stored record only while its state is pending and it matches this user, build fingerprint
 * and HomeActivity. buildTakeover revalidates each step, copies attempted steps into restore or
 * retained lists and hashes the record into a revision; restoreTakeover and restorePreference
 * require that revision, so they act only on an unchanged record. listApps merges PackageManager
 * data, optional ADB pm listings and earlier cached entries.
 */
package app.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import app.maintenance.Comparators;

import home.quiet.tv.HomeActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TakeoverRestorer {
    public final Context context;

    /**
     * Mode 1 keeps the given context as is; any other mode stores its application context instead.
     */
    public TakeoverRestorer(Context context, int mode) {
        switch (mode) {
            case 1:
                this.context = context;
                return;
            default:
                this.context = context.getApplicationContext();
                return;
        }
    }

    /**
     * Keeps only lines starting with "package:" whose name has two or more dot-separated segments
     * of letters, digits and underscores, or is exactly "android". E.g. "package:com.example.app"
     * yields com.example.app, while "package:foo" is dropped. First-seen order is kept, duplicates
     * collapse, and empty output gives an empty set.
     */
    public static LinkedHashSet<String> parsePackageList(String output) {
        LinkedHashSet<String> packages = new LinkedHashSet<>();
        // Splitting on an optional carriage return before each newline handles both line-ending
        // styles of shell output.
        for (String line : output.split("\\r?\\n")) {
            if (line.startsWith("package:")) {
                String name = line.substring("package:".length()).trim();
                if (name.matches("[A-Za-z0-9_]+(?:\\.[A-Za-z0-9_]+)+") || name.equals("android")) {
                    packages.add(name);
                }
            }
        }
        return packages;
    }

    /**
     * Lists apps with an empty cache, so labels and icons are reloaded, and returns the entry for
     * packageName, or null when it is absent.
     */
    public AppEntry2 findApp(AdbSession adb, String packageName) throws IOException {
        for (AppEntry2 app : listApps(adb, java.util.Collections.<AppEntry2>emptyList())) {
            if (app.packageName.equals(packageName)) {
                // With a connected ADB session the entry is cross-checked against dumpsys. If the
                // version code, installed flag or enabled value differs from the listed
                // installTime, installed or sizeKb fields, this throws instead of returning a
                // stale entry.
                if (adb != null && adb.isConnected()) {
                    DumpResult current = DumpResult.parse(
                            adb.exec("dumpsys package " + packageName), adb.userId);
                    if (current.versionCode != app.installTime || current.installed != app.installed
                            || current.enabled != app.sizeKb) {
                        throw new IOException("系统包状态与列表不一致，请刷新");
                    }
                }
                return app;
            }
        }
        return null;
    }

    /**
     * Completes a restore done from a computer. revision must equal the one buildTakeover returns
     * now, so the record cannot have changed since the caller read it. evidence is a JSON object
     * keyed by each step's stored index, e.g. key "2" for the third stored step. Every restore
     * step needs an evidence value equal to its expected state, and the device's own reading must
     * match as well. Only when all steps pass is the record marked restored.
     */
    public void restoreTakeover(String revision, String evidence) {
        try {
        JSONObject current = buildTakeover();
        if (revision == null || !revision.equals(current.getString("revision"))) {
            throw new IllegalStateException("专项恢复记录已变化");
        }
        JSONObject values = new JSONObject(evidence);
        JSONArray steps = current.getJSONArray("steps");
        for (int index = 0; index < steps.length(); index++) {
            JSONObject step = steps.getJSONObject(index);
            String kind = step.getString("kind");
            // HOME steps expect their restore component, falling back to before; other kinds
            // expect before.
            String expected = "home".equals(kind) ? step.optString("restore", step.getString("before")) : step.getString("before");
            if (!expected.equals(values.getString(Integer.toString(step.getInt("index"))))) {
                throw new IllegalStateException("电脑恢复读回证据不完整");
            }
            String evidenceValue;
            if ("home".equals(kind)) {
                DefaultHomeState home = new DesktopBackupManager(
                        context, 6).inspectHome();
                // A HOME state that is not enabled reads back as an empty string.
                evidenceValue = home.enabled ? home.homeComponent : "";
            } else if ("package".equals(kind)) {
                evidenceValue = Integer.toString(context.getPackageManager()
                        .getApplicationEnabledSetting(step.getString("key")));
            } else if ("permission".equals(kind)) {
                evidenceValue = HomeGuardCoordinator.hasSecureSettingsPermission(context)
                        ? "granted" : "denied";
            } else if ("preference".equals(kind)) {
                evidenceValue = Boolean.toString(AdbGuard.isKeepAdb(context));
            } else {
                // Remaining kinds are read through ComponentChecker by key. When it returns null,
                // the expected value is used, so the step counts as matched.
                evidenceValue = ComponentChecker.currentValue(step.getString("key"));
                if (evidenceValue == null) evidenceValue = expected;
            }
            if (!expected.equals(evidenceValue)) {
                throw new IllegalStateException("恢复状态未匹配：" + step.getString("key"));
            }
        }
        // The stored record is re-read because current is only a derived view with filtered steps
        // and added indexes. The stored form is what gets updated.
        JSONObject takeover = readTakeover();
        takeover.put("state", "restored");
        takeover.put("restorationSource", "computer_readback");
        takeover.put("retainedAdbSteps", current.getJSONArray("retainedAdbSteps"));
        takeover.put("restoredAt", System.currentTimeMillis());
        // The full record is written first, then the separate status field.
        new QuizSettingsStore(context, 1).putRecordField(takeover, "takeover");
        new QuizSettingsStore(context, 1).putRecordField("restored", "status");
        } catch (RuntimeException error) {
            throw error;
        } catch (Throwable error) {
            throw rethrowUnchecked(error);
        }
    }

    /**
     * Builds one entry per package. Without a connected ADB session, the package set is everything
     * PackageManager reports, including packages uninstalled for this user. With a session, four
     * pm listings for adb.userId decide the set and the installed, enabled and preinstalled flags.
     * Cached entries supply label, icon and size when the package is unchanged, and the result is
     * sorted with Comparators(11).
     */
    public ArrayList<AppEntry2> listApps(AdbSession adb, List<AppEntry2> cachedApps) throws IOException {
        PackageManager pm = context.getPackageManager();
        HashMap<String, AppEntry2> cached = new HashMap<>();
        for (AppEntry2 item : cachedApps) cached.put(item.packageName, item);
        HashMap<String, PackageInfo> installed = new HashMap<>();
        for (PackageInfo info : pm.getInstalledPackages(PackageManager.MATCH_UNINSTALLED_PACKAGES
                | PackageManager.MATCH_DISABLED_COMPONENTS)) installed.put(info.packageName, info);
        boolean confirmed = adb != null && adb.isConnected();
        // verify runs both before and after the shell listings, bracketing every exec call.
        if (confirmed) adb.verify();
        HashSet<String> packages = new HashSet<>();
        HashSet<String> enabled = new HashSet<>();
        HashSet<String> disabled = new HashSet<>();
        HashSet<String> preinstalled = new HashSet<>();
        if (confirmed) {
            String user = " --user " + adb.userId;
            packages = parsePackageList(adb.exec("pm list packages -u" + user));
            enabled = parsePackageList(adb.exec("pm list packages" + user));
            disabled = parsePackageList(adb.exec("pm list packages -d" + user));
            preinstalled = parsePackageList(adb.exec("pm list packages -s -u" + user));
            // This app's own package must appear in both the full listing and the plain listing.
            // Otherwise the output is treated as incomplete and nothing is reported.
            if (!packages.contains(context.getPackageName()) || !enabled.contains(context.getPackageName())) {
                throw new IOException("应用列表查询不完整，未确认任何卸载结果");
            }
        } else {
            packages.addAll(installed.keySet());
        }
        ArrayList<AppEntry2> apps = new ArrayList<>();
        for (String name : packages) {
            AppEntry2 app = new AppEntry2();
            app.packageName = name;
            // activityName starts as the package name. It is replaced by the loaded or cached
            // label below and may later be overridden by a user rename.
            app.activityName = name;
            app.managed = confirmed;
            if (confirmed) app.status = adb.commands;
            PackageInfo metadata = installed.get(name);
            if (metadata != null && metadata.applicationInfo != null) {
                AppEntry2 old = cached.get(name);
                app.updateTime = metadata.lastUpdateTime;
                // installTime receives the version code, in its long form from API 28 on.
                app.installTime = Build.VERSION.SDK_INT >= 28
                        ? metadata.getLongVersionCode() : metadata.versionCode;
                // The cached label, icon and size are reused only when the old entry is marked
                // cached and both the version code and lastUpdateTime are unchanged. Any update
                // reloads them from PackageManager.
                boolean reuse = old != null && old.cached
                        && old.installTime == app.installTime
                        && old.updateTime == app.updateTime;
                app.activityName = reuse
                        ? old.label : metadata.applicationInfo.loadLabel(pm).toString();
                // An icon resource id of 0 means no icon, so a VectorIcon named app-window is
                // used.
                app.defaultIcon = metadata.applicationInfo.icon == 0;
                app.icon = reuse ? old.icon
                        : (app.defaultIcon ? new VectorIcon("app-window")
                        : metadata.applicationInfo.loadIcon(pm));
                // A missing versionName falls back to the version code as text, e.g. "42".
                app.version = metadata.versionName == null
                        ? String.valueOf(app.installTime) : metadata.versionName;
                app.cached = true;
                app.cacheSize = reuse
                        ? old.cacheSize
                        : knownSize(metadata.applicationInfo);
                app.installTime = Build.VERSION.SDK_INT >= 28
                        ? metadata.getLongVersionCode() : metadata.versionCode;
                app.preinstalled = (metadata.applicationInfo.flags & 129) != 0;
                app.installed = QuietTvUtils.isGameApp(metadata.applicationInfo);
                app.enabled = metadata.applicationInfo.enabled;
                // getApplicationEnabledSetting throws IllegalArgumentException for an unknown
                // package; sizeKb then keeps its previous value.
                try {
                    app.sizeKb = pm.getApplicationEnabledSetting(app.packageName);
                } catch (IllegalArgumentException ignored) {}
                // A preinstalled package counts as recoverable while its base APK file still
                // exists.
                app.recoverable = app.preinstalled && metadata.applicationInfo.sourceDir != null
                        && new File(metadata.applicationInfo.sourceDir).isFile();
            }
            // ADB listings override the PackageManager flags. installed means present in the plain
            // listing, and enabled also requires absence from the disabled listing. E.g. a package
            // seen only with -u gets installed false and enabled false.
            if (confirmed) {
                app.installed = enabled.contains(name);
                app.enabled = app.installed && !disabled.contains(name);
                app.preinstalled = preinstalled.contains(name);
            }
            // Recoverability is recomputed after the override for preinstalled packages that are
            // not installed.
            if (app.preinstalled && !app.installed && metadata != null
                    && metadata.applicationInfo != null) {
                app.recoverable = metadata.applicationInfo.sourceDir != null
                        && new File(metadata.applicationInfo.sourceDir).isFile();
            }
            app.label = app.activityName;
            // Renames come from a JSON object stored under app-names in the dock preferences,
            // keyed by package name. An empty rename keeps the label, and unreadable JSON aborts
            // the whole listing with IllegalStateException.
            SharedPreferences preferences = context.getSharedPreferences("dock", 0);
            try {
                JSONObject names = new JSONObject(preferences.getString("app-names", "{}"));
                String rename = names.optString(name, "");
                if (!rename.isEmpty()) app.activityName = rename;
            } catch (JSONException error) {
                throw new IllegalStateException("应用名称设置无法读取", error);
            }
            // Packages without PackageInfo, such as ones known only from ADB, get the fallback
            // icon here.
            if (app.icon == null) {
                app.defaultIcon = true;
                app.icon = new VectorIcon("app-window");
            }
            apps.add(app);
        }
        if (confirmed) adb.verify();
        Collections.sort(apps, new Comparators(11));
        return apps;
    }

    // Total size of the base and split APKs, or -1 when any of them is missing or empty.
    private static long knownSize(ApplicationInfo info) {
        if (info.sourceDir == null) return -1L;
        long total = new File(info.sourceDir).length();
        if (total <= 0L) return -1L;
        if (info.splitSourceDirs != null) {
            for (String split : info.splitSourceDirs) {
                long length = new File(split).length();
                if (length <= 0L) return -1L;
                total += length;
            }
        }
        return total;
    }

    /**
     * Derives the restore plan from the stored record without changing it. The record may hold at
     * most 16 steps, each is revalidated, and exactly one must be a HOME step. A step enters the
     * plan when it was attempted or when it is the HOME step. Each copy gets an index field
     * holding its position in the stored steps; restoreTakeover evidence and restorePreference
     * refer to that index. The revision is sha256Hex of the record's text, so any edit to the
     * stored record changes it.
     */
    public JSONObject buildTakeover() {
        try {
        JSONObject record = readTakeover();
        JSONArray source = record.getJSONArray("steps");
        JSONArray restore = new JSONArray();
        JSONArray retained = new JSONArray();
        if (source.length() > 16) {
            throw new IllegalStateException("专项记录步骤过多");
        }
        boolean keepAdb = AdbGuard.isKeepAdb(context);
        int homes = 0;
        for (int index = 0; index < source.length(); index++) {
            JSONObject step = source.getJSONObject(index);
            validateStep(step, record);
            String kind = step.getString("kind");
            if ("home".equals(kind)) homes++;
            if (step.optBoolean("attempted") || "home".equals(kind)) {
                JSONObject entry = new JSONObject(step.toString()).put("index", index);
                // While keepAdb is set, permission and preference steps and the ADB TCP port
                // property go to retainedAdbSteps instead of the restore list, so restoreTakeover
                // does not check them.
                if (keepAdb && ("permission".equals(kind) || "preference".equals(kind)
                        || "persist.adb.tcp.port".equals(step.getString("key")))) {
                    retained.put(entry);
                } else {
                    restore.put(entry);
                }
            }
        }
        if (homes != 1) {
            throw new IllegalStateException("专项记录缺少唯一 HOME 恢复步骤");
        }
        return new JSONObject().put("revision", DeviceInputProfile.sha256Hex(record.toString()))
                .put("original", record.getString("original")).put("steps", restore)
                .put("retainedAdbSteps", retained).put("preserveAdb", keepAdb);
        } catch (RuntimeException error) {
            throw error;
        } catch (Throwable error) {
            throw rethrowUnchecked(error);
        }
    }


    /**
     * Reverts the keepAdb preference for the restore step at the given stored index, after the
     * same revision check as restoreTakeover. Only the restore list is searched, so a preference
     * step moved to retainedAdbSteps is not found and ends in the final exception.
     */
    public void restorePreference(String revision, int index) {
        try {
        JSONObject current = buildTakeover();
        if (revision == null || !revision.equals(current.getString("revision"))) {
            throw new IllegalStateException("专项恢复记录已变化");
        }
        JSONArray steps = current.getJSONArray("steps");
        for (int offset = 0; offset < steps.length(); offset++) {
            JSONObject step = steps.getJSONObject(offset);
            if (step.getInt("index") != index || !"preference".equals(step.getString("kind"))) {
                continue;
            }
            boolean keepAdb = AdbGuard.isKeepAdb(context);
            String value = Boolean.toString(keepAdb);
            // The current value must still equal the step's before or after value. Anything else
            // means another change happened, so the step is refused.
            if (!value.equals(step.getString("before"))
                    && !value.equals(step.getString("after"))) {
                throw new IllegalStateException("偏好被其他操作改变");
            }
            // A false return from setKeepAdb means the value was not stored, and it is reported as
            // a failure.
            if (!AdbGuard.setKeepAdb(context,
                    Boolean.parseBoolean(step.getString("before")))) {
                throw new IllegalStateException("恢复偏好未保存");
            }
            return;
        }
        throw new IllegalStateException("没有对应的偏好恢复步骤");
        } catch (RuntimeException error) {
            throw error;
        } catch (Throwable error) {
            throw rethrowUnchecked(error);
        }
    }

    /**
     * Returns the stored takeover only while its state is applied, running or incomplete; a
     * missing or restored record throws. The record must also name this user, derived as uid /
     * 100000 (e.g. uid 1010123 gives user 10), this build fingerprint and this app's HomeActivity
     * component.
     */
    public JSONObject readTakeover() throws JSONException {
        JSONObject takeover = new QuizSettingsStore(context, 1).getRecord().optJSONObject("takeover");
        if (takeover == null || !Arrays.asList("applied", "running", "incomplete")
                .contains(takeover.optString("state"))) {
            throw new IllegalStateException("没有待恢复的专项接管记录");
        }
        ComponentName owner = new ComponentName(context, HomeActivity.class);
        if (takeover.getInt("user") != android.os.Process.myUid() / 100000
                || !android.os.Build.FINGERPRINT.equals(takeover.getString("fingerprint"))
                || !owner.flattenToString().equals(takeover.getString("target"))) {
            throw new IllegalStateException("专项记录不属于当前设备、用户或目标");
        }
        return takeover;
    }

    /**
     * Stores a new takeover only after an optimistic check. expectedRevision must equal sha256Hex
     * of the currently stored takeover's text, or of an empty string when none is stored. Input
     * over 48 << 10 = 49152 characters is rejected. The record must match this user, build
     * fingerprint, HomeActivity and the stored original HOME. It must also be in a pending state
     * and hold 1 to 16 valid steps, with exactly one HOME step.
     */
    public void saveTakeover(String value, String expectedRevision) {
        try {
        if (value == null || value.length() > (48 << 10)) {
            throw new IllegalArgumentException("专项记录无效");
        }
        QuizSettingsStore settings = new QuizSettingsStore(context, 1);
        JSONObject previous = settings.getRecord().optJSONObject("takeover");
        String previousRevision = DeviceInputProfile.sha256Hex(previous == null ? "" : previous.toString());
        if (!previousRevision.equals(expectedRevision)) {
            throw new IllegalStateException("专项记录已变化");
        }
        JSONObject takeover = new JSONObject(value);
        ComponentName owner = new ComponentName(context, HomeActivity.class);
        if (takeover.getInt("user") != android.os.Process.myUid() / 100000
                || !android.os.Build.FINGERPRINT.equals(takeover.getString("fingerprint"))
                || !owner.flattenToString().equals(takeover.getString("target"))
                || !takeover.getString("original").equals(settings.getOriginalHome())
                || !Arrays.asList("running", "applied", "incomplete").contains(takeover.getString("state"))) {
            throw new IllegalStateException("专项记录范围无效");
        }
        JSONArray steps = takeover.getJSONArray("steps");
        if (steps.length() == 0 || steps.length() > 16) {
            throw new IllegalStateException("专项记录步骤无效");
        }
        int homeSteps = 0;
        for (int index = 0; index < steps.length(); index++) {
            JSONObject step = steps.getJSONObject(index);
            validateStep(step, takeover);
            if ("home".equals(step.getString("kind"))) homeSteps++;
        }
        if (homeSteps != 1) {
            throw new IllegalStateException("专项记录必须包含唯一 HOME");
        }
        // When a pending record already exists, the new one may differ only in state and in the
        // per-step attempted and verified flags. Progress can be saved this way, but the plan
        // itself cannot be replaced.
        if (previous != null && Arrays.asList("running", "applied", "incomplete")
                .contains(previous.optString("state"))) {
            JSONObject left = new JSONObject(previous.toString());
            JSONObject right = new JSONObject(takeover.toString());
            // Both copies drop the progress fields before their text is compared.
            for (JSONObject item : new JSONObject[]{left, right}) {
                item.remove("state");
                JSONArray taskSteps = item.getJSONArray("steps");
                for (int index = 0; index < taskSteps.length(); index++) {
                    taskSteps.getJSONObject(index).remove("attempted");
                    taskSteps.getJSONObject(index).remove("verified");
                }
            }
            if (!left.toString().equals(right.toString())) {
                throw new IllegalStateException("不能覆盖已有恢复方案");
            }
        }
        settings.putRecordField(takeover, "takeover");
        } catch (RuntimeException error) {
            throw error;
        } catch (Throwable error) {
            throw rethrowUnchecked(error);
        }
    }

    /**
     * Checks one step against the rules for its kind and throws IllegalStateException when it does
     * not qualify. Rules come from the record's own rules object when present, otherwise from the
     * DeviceRules presets. getPackageInfo throws NameNotFoundException when a package step names
     * an absent package.
     */
    public void validateStep(JSONObject step, JSONObject takeover)
            throws PackageManager.NameNotFoundException, JSONException {
        String kind = step.getString("kind");
        String key = step.getString("key");
        String before = step.getString("before");
        String after = step.getString("after");
        DeviceRules rules = takeover.has("rules")
                ? new DeviceRules(takeover.getJSONObject("rules").toString())
                : DeviceRules.loadPresets(context);
        if ("package".equals(kind)) {
            // A package key qualifies when it is one of the three fixed names. It also qualifies
            // when the rules set disableVerified, the rules' HOME component belongs to that
            // package, and both user and version code match the rules.
            if (!Arrays.asList("com.google.android.apps.tv.launcherx", "com.google.android.tvlauncher",
                    "com.google.android.tungsten.setupwraith").contains(key)
                    && !(rules.isHomeFlagSet("disableVerified")
                    && rules.getHomeComponent().startsWith(key + "/")
                    && rules.matchesHomeUserVersion(takeover.getInt("user"),
                    step.getLong("versionCode")))) {
                throw new IllegalStateException("原记录的包恢复资格不匹配");
            }
            PackageInfo info = context.getPackageManager().getPackageInfo(key,
                    PackageManager.MATCH_UNINSTALLED_PACKAGES | PackageManager.MATCH_DISABLED_COMPONENTS);
            // The installed package must still be a system app that passes isGameApp and has the
            // recorded version code and version string. The version string uses the same
            // versionName fallback as listApps.
            boolean original = info.applicationInfo != null
                    && (info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0
                    && QuietTvUtils.isGameApp(info.applicationInfo)
                    && (Build.VERSION.SDK_INT >= 28
                    ? info.getLongVersionCode() : info.versionCode) == step.getLong("versionCode")
                    && step.getString("version").equals(info.versionName == null
                    ? String.valueOf(Build.VERSION.SDK_INT >= 28
                    ? info.getLongVersionCode() : info.versionCode) : info.versionName);
            if (!original) {
                throw new IllegalStateException("原桌面版本或安装状态已改变");
            }
            // before must be 0 or 1 and after must be 3, compared as text with
            // getApplicationEnabledSetting values.
            if (!Arrays.asList("0", "1").contains(before) || !"3".equals(after)) {
                throw new IllegalStateException("原启用状态无效");
            }
        } else if ("property".equals(kind)) {
            // Property steps apply only to records of user 0.
            if (takeover.getInt("user") != 0) throw new IllegalStateException("全局路由仅支持原记录的主用户");
            // The ADB port step needs the keepAdb rule flag, a valid port as after, and a before
            // that is empty, -1, 0 or a valid port.
            if ("persist.adb.tcp.port".equals(key)) {
                if (!rules.isHomeFlagSet("keepAdb") || (!before.isEmpty() && !"-1".equals(before) && !"0".equals(before)
                        && !ComponentChecker.isValidPort(before)) || !ComponentChecker.isValidPort(after)) {
                    throw new IllegalStateException("端口恢复资格无效");
                }
            } else if (!("persist.sys.home.selectpkg".equals(key)
                    || "persist.vt.use_home_pkg".equals(key))
                    || (!before.isEmpty() && !before.matches("[A-Za-z][A-Za-z0-9_]*(?:\\.[A-Za-z0-9_]+)+"))
                    || !context.getPackageName().equals(after)) {
                // Any other property must use one of the two HOME package keys, with before empty
                // or a package-like name and after equal to this app's package.
                throw new IllegalStateException("系统属性恢复步骤无效");
            }
        } else if ("home".equals(kind)) {
            // A HOME step's key and after must both equal the record's target. Its restore value
            // must equal the record's original and parse as a component name.
            String restore = step.optString("restore", before);
            if (!takeover.getString("target").equals(key) || !key.equals(after)
                    || !takeover.getString("original").equals(restore)
                    || ComponentName.unflattenFromString(restore) == null) {
                throw new IllegalStateException("原 HOME 恢复记录无效");
            }
        } else if ("permission".equals(kind)) {
            // Permission and preference steps need the keepAdb rule flag and allow only their
            // fixed key with the before and after pairs listed.
            if (!rules.isHomeFlagSet("keepAdb")
                    || !"android.permission.WRITE_SECURE_SETTINGS".equals(key)
                    || !"denied".equals(before) || !"granted".equals(after)) {
                throw new IllegalStateException("授权恢复记录无效");
            }
        } else if ("preference".equals(kind)) {
            if (!rules.isHomeFlagSet("keepAdb") || !"keepAdb".equals(key)
                    || !Arrays.asList("true", "false").contains(before) || !"true".equals(after)) {
                throw new IllegalStateException("偏好恢复记录无效");
            }
        } else {
            throw new IllegalStateException("未知专项恢复步骤");
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable error) throws T {
        throw (T) error;
    }
}
