/*
 * Builds the launcher's dock list and keeps its per-device adaptation rules.
 * queryLauncherActivities finds launchable activities for three launcher categories and two fixed
 * components, keeping one per package, and isLaunchable decides which ones qualify. loadDockItems
 * combines that map with bundled asset settings, child-mode rules and user preferences, then sorts
 * the result into dock targets. getRulesStatus re-validates the stored rule JSON and reports its
 * SHA-256 revision and whether one device entry matches this device. applyRules needs that
 * revision from the caller, so it refuses to save when the stored rules changed after the caller
 * read them.
 */
package app.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances hold only a Context; the list helpers are static and read no device state.
 */
public final class LauncherResolver {
    /**
     * Supplies the package manager, assets, shared preferences and this app's own package name,
     * which isLaunchable uses to leave the app out of its own dock.
     */
    public final Context context;

    public LauncherResolver(Context context) {
        this.context = context;
    }

    /**
     * Returns a copy of dockIds, trimmed only when both isMediaDock and isSmartHome are true. It
     * walks mediaOrder in order and removes each name found, stopping once count removals have
     * happened. Example: dockIds [a, m1, m2], mediaOrder [m1, m2], count 1 gives [a, m2]. Because
     * the counter is incremented before it is compared, a count of zero or less still stops after
     * the first removal.
     */
    public static ArrayList excludeNames(ArrayList dockIds, ArrayList mediaOrder, int count, boolean isMediaDock, boolean isSmartHome) {
        // Copying first means the caller's list is never changed, including when the flags return
        // it unfiltered.
        ArrayList filtered = new ArrayList(dockIds);
        if (!(isMediaDock && isSmartHome)) return filtered;
        int removed = 0;
        // ArrayList.remove(Object) drops only the first occurrence, so a name listed twice in
        // dockIds counts as one removal per match in mediaOrder.
        for (String packageName : (List<String>) mediaOrder) if (filtered.remove(packageName) && ++removed >= count) break;
        return filtered;
    }

    /**
     * Keeps configured order, skips names that no candidate carries as its key, and drops
     * repeats. Example: candidates keyed [a, b] and configured [b, x, b, a] give [b, a].
     */
    public static ArrayList intersectPackages(ArrayList candidates, List configured) {
        // A set of candidate keys makes each membership test constant time. The output check uses
        // the list's own contains, which is linear but keeps insertion order.
        HashSet candidatePackages = new HashSet();
        for (LaunchTarget candidate : (List<LaunchTarget>) candidates) candidatePackages.add(candidate.key);
        ArrayList visible = new ArrayList();
        for (String packageName : (List<String>) configured) if (candidatePackages.contains(packageName) && !visible.contains(packageName)) visible.add(packageName);
        return visible;
    }

    /**
     * Rewrites "quiet:management" to "quiet:desktop-settings" and keeps only the first
     * desktop-settings entry. Other repeats are left in place. Example: [quiet:management, a,
     * quiet:desktop-settings, a] gives [quiet:desktop-settings, a, a].
     */
    public static ArrayList normalizeQuietIds(ArrayList dockIds) {
        ArrayList normalized = new ArrayList();
        for (String id : (List<String>) dockIds) {
            String normalizedId = "quiet:management".equals(id) ? "quiet:desktop-settings" : id;
            // The duplicate check runs on the rewritten id, so an old and a new spelling of the
            // same entry collapse into one.
            if ("quiet:desktop-settings".equals(normalizedId) && normalized.contains(normalizedId)) continue;
            normalized.add(normalizedId);
        }
        return normalized;
    }

    /**
     * Uses a query filtered to this package, so the map holds at most that package's entry, or
     * nothing. In that case the result is null.
     */
    public ResolveInfo findLauncherInfo(String packageName) {
        return (ResolveInfo) queryLauncherActivities(packageName).get(packageName);
    }

    /**
     * Returns package name to ResolveInfo in discovery order. The first qualifying activity per
     * package wins, so a leanback entry takes priority over a plain launcher entry, and both over
     * the app-store category and the fixed components. A null packageName queries every installed
     * package.
     */
    public LinkedHashMap<String, ResolveInfo> queryLauncherActivities(String packageName) {
        PackageManager manager = context.getPackageManager();
        LinkedHashMap<String, ResolveInfo> infos = new LinkedHashMap<>();
        // The order of this array sets the priority between categories described above.
        String[] categories = {
            Intent.CATEGORY_LEANBACK_LAUNCHER,
            Intent.CATEGORY_LAUNCHER,
            "android.intent.category.APPSTORE_LAUNCHER"
        };
        for (String category : categories) {
            Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(category);
            // Restricting the intent to the package makes the package manager return only that
            // package's activities.
            if (packageName != null) intent.setPackage(packageName);
            for (ResolveInfo info : manager.queryIntentActivities(intent, 0)) {
                // Activities found only through the app-store category must belong to a system
                // app. The other two categories accept any app.
                boolean appStoreCatalog = "android.intent.category.APPSTORE_LAUNCHER".equals(category);
                // containsKey keeps the earlier, higher-priority match when a package exposes
                // several qualifying activities.
                if (isLaunchable(manager, info.activityInfo, appStoreCatalog) && !infos.containsKey(info.activityInfo.packageName)) {
                    infos.put(info.activityInfo.packageName, info);
                }
            }
        }
        // Two fixed components that are looked up directly by name rather than through an intent
        // query. They are only accepted from system apps.
        String[] vendorActivities = {
            "com.xiaomi.mitv.mediaexplorer/com.xiaomi.mitv.mediaexplorer.NewScraperMainEntryActivity",
            "com.xiaomi.smarthome.tv/com.xiaomi.smarthome.tv.ui.MainActivity"
        };
        for (String flattened : vendorActivities) {
            ComponentName component = ComponentName.unflattenFromString(flattened);
            // When a single package is requested, components from other packages are skipped
            // before any lookup.
            if (packageName != null && !packageName.equals(component.getPackageName())) continue;
            try {
                // Throws NameNotFoundException when the component is not installed. The catch
                // below skips it silently, so a missing component only means no entry.
                ActivityInfo activity = manager.getActivityInfo(component, 0);
                if (isLaunchable(manager, activity, true) && !infos.containsKey(activity.packageName)) {
                    // A ResolveInfo is built by hand carrying only activityInfo, so callers get
                    // the same value type as from the intent query.
                    ResolveInfo info = new ResolveInfo();
                    info.activityInfo = activity;
                    infos.put(activity.packageName, info);
                }
            } catch (PackageManager.NameNotFoundException | SecurityException ignored) {
            }
        }
        return infos;
    }

    // Reads installed launchers, hidden state and display names into dock targets.
    public ArrayList loadDockItems(List hiddenByPolicy) {
        // Reads the bundled launcher.json asset fully in 4 KiB chunks and decodes it as UTF-8. An
        // unreadable or malformed asset becomes an IllegalStateException, so a bad bundle fails
        // every load instead of giving an empty dock.
        JSONObject json;
        try (InputStream input = context.getAssets().open("launcher.json");
             ByteArrayOutputStream rawOutput = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            for (int count; (count = input.read(buffer)) != -1; ) rawOutput.write(buffer, 0, count);
            json = new JSONObject(rawOutput.toString("UTF-8"));
        } catch (IOException | JSONException error) {
            throw new IllegalStateException("Invalid bundled launcher configuration", error);
        }
        ArrayList<LaunchTarget> items = new ArrayList<>();
        HashSet hiddenCodes = new HashSet();
        // The optional "hidden" array lists package names that are hidden by default. Reading it
        // with optString turns non-string entries into text rather than failing.
        JSONArray hidden = json.optJSONArray("hidden");
        if (hidden != null) {
            for (int index = 0; index < hidden.length(); index++) hiddenCodes.add(hidden.optString(index));
        }
        PackageManager manager = context.getPackageManager();
        // The launcher map is changed in place further down, including removals through its
        // key-set iterator.
        LinkedHashMap<String, ResolveInfo> launchers = queryLauncherActivities(null);
        ChildModeStore childStore = new ChildModeStore(context, 1);
        // This is a live view of the map's keys, not a copy.
        Collection<String> packages = launchers.keySet();
        Set bypassed;
        // Reading, rolling and saving child-mode rules all happen under the store's shared lock,
        // so the read and the write-back form one step against other users of that lock.
        synchronized (ChildModeStore.lock) {
            // With child mode off, or no launchable packages, nothing is bypassed and the stored
            // rules are not touched.
            if (childStore.isChildModeOn() && !packages.isEmpty()) {
                JSONObject rules = childStore.loadRules();
                bypassed = new HashSet();
                String today = ChildModeStore.todayDate();
                try {
                    boolean changed = false;
                    for (String packageName : packages) {
                        JSONObject stored = rules.optJSONObject(packageName);
                        // A package with no stored rule still gets parsed. stored may be null
                        // here, and parseRule receives it as is.
                        ChildModeRule rule = ChildModeStore.parseRule(stored);
                        String previousDay = rule.storedDay;
                        // Moves the rule's counters to today before the bypassed flag is read, so
                        // yesterday's state does not decide today's dock.
                        rule.rollToDay(today);
                        // An explicit enabledOverride of FALSE keeps a bypassed app on the dock.
                        // Null or TRUE lets the bypass hide it.
                        if (rule.bypassed && !Boolean.FALSE.equals(rule.enabledOverride)) {
                            bypassed.add(packageName);
                        }
                        // Persist rules whose day changed after rolling over.
                        if (stored != null && !previousDay.equals(rule.storedDay)) {
                            rules.put(packageName, ChildModeStore.ruleToJson(rule));
                            changed = true;
                        }
                    }
                    // The new rules and an incremented revision go into one editor. A failed
                    // commit aborts the whole load with IllegalStateException instead of showing a
                    // dock based on unsaved counters.
                    if (changed && !childStore.commitOrRollback(childStore.prefs.edit().putString("rules", rules.toString())
                            .putLong("revision", childStore.getRevision() + 1L))) {
                        throw new IllegalStateException("每日额度保存失败");
                    }
                } catch (JSONException error) {
                    throw new IllegalStateException("无法保存儿童模式设置", error);
                }
            } else {
                bypassed = Collections.EMPTY_SET;
            }
        }
        SharedPreferences prefs = context.getSharedPreferences("dock", Context.MODE_PRIVATE);
        JSONObject hiddenApps;
        try {
            // "hidden-apps" is a JSON object whose keys are the package names the user hid. Only
            // the keys are used; the values are ignored.
            hiddenApps = new JSONObject(prefs.getString("hidden-apps", "{}"));
        } catch (JSONException error) {
            throw new IllegalStateException("无法读取隐藏应用", error);
        }
        HashSet userHidden = new HashSet();
        java.util.Iterator<String> iterator = hiddenApps.keys();
        while (iterator.hasNext()) userHidden.add(iterator.next());
        // Drop apps blocked by child mode, hidden by the user, or hidden by the bundled config unless allowed.
        Iterator<String> launcherIterator = launchers.keySet().iterator();
        while (launcherIterator.hasNext()) {
            String packageName = launcherIterator.next();
            // The third condition treats hiddenByPolicy as an exception list. A package named in
            // the bundled "hidden" array stays visible only if the caller also passes it in
            // hiddenByPolicy.
            if (bypassed.contains(packageName) || userHidden.contains(packageName)
                    || (hiddenCodes.contains(packageName) && !hiddenByPolicy.contains(packageName))) {
                // Removing through the key-set iterator also removes the entry from the map, which
                // is the only safe way to remove while iterating.
                launcherIterator.remove();
            }
        }
        for (Map.Entry<String, ResolveInfo> entry : launchers.entrySet()) {
            SharedPreferences dock = context.getSharedPreferences("dock", Context.MODE_PRIVATE);
            String label = entry.getValue().loadLabel(manager).toString();
            JSONObject names;
            try {
                // The "app-names" preference is re-read and re-parsed for every entry. A corrupt
                // value fails the load on the first app.
                names = new JSONObject(dock.getString("app-names", "{}"));
            } catch (JSONException error) {
                throw new IllegalStateException("应用名称设置无法读取", error);
            }
            // An empty or missing custom name falls back to the label the package manager reports.
            String customLabel = names.optString(entry.getKey(), "");
            items.add(new LaunchTarget(
                entry.getKey(),
                customLabel.isEmpty() ? label : customLabel,
                entry.getValue()
            ));
        }
        // Titles are compared with a Simplified Chinese collator, so Chinese and Latin titles are
        // ordered by that locale's rules rather than by code point.
        Collator collator = Collator.getInstance(Locale.SIMPLIFIED_CHINESE);
        items.sort((left, right) -> collator.compare(left.title, right.title));
        // The bundled config chooses the language for built-in titles. Only the exact value "en"
        // selects English; any other value uses Chinese.
        String language = json.optString("language", "zh");
        boolean english = "en".equals(language);
        SharedPreferences store = context.getSharedPreferences("desktop-settings", Context.MODE_PRIVATE);
        SharedPreferences dock = context.getSharedPreferences("dock", Context.MODE_PRIVATE);
        if (!store.contains("show-date")) {
            // Seed the date switch from the time switch.
            store.edit().putBoolean("show-date", store.getBoolean("show-time", true)).apply();
        }
        if (store.getBoolean("show-watch-tv", false)) {
            String title = english ? "Watch TV" : "看电视";
            // Added after sorting, at index 0, so the watch-TV entry always comes first regardless
            // of collation. It has no ResolveInfo, so callers must not expect one for quiet: ids.
            items.add(0, new LaunchTarget("quiet:watch-tv", title, null));
        }
        return items;
    }

    // Validates the rules and stores them only when exactly one device entry matches this device.
    public void applyRules(String json, String expectedRevision) {
        // Becomes true when a device entry matches this device. A second match makes the rule set
        // conflicting.
        boolean current = false;
        try {
            // Compares the SHA-256 of the stored rules with the revision the caller read earlier.
            // If another write happened in between, the call fails rather than overwriting it.
            // getRulesStatus also re-validates the stored rules, so a stored set that has become
            // invalid blocks every update.
            if (!getRulesStatus().getString("revision").equals(expectedRevision)) {
                throw new IllegalStateException("适配规则已变化，请重新读取");
            }
            // Rejects null input and anything over 32 * 1024 characters (32768) before parsing.
            if (json == null || json.length() > 32 * 1024) throw new IllegalArgumentException("适配规则过长或缺失");
            org.json.JSONObject root = new org.json.JSONObject(json);
            org.json.JSONArray devices = root.getJSONArray("devices");
            // An update must carry exactly one device entry and no "references" section. For
            // example, two entries for two firmware builds are rejected even if one of them
            // matches.
            if (root.has("references") || devices.length() != 1) {
                throw new IllegalArgumentException("只接收当前设备的一条执行规则");
            }
            String brand = Build.BRAND;
            String model = Build.MODEL;
            String fingerprint = Build.FINGERPRINT;
            org.json.JSONObject rules = new org.json.JSONObject(json);
            // Only schema 1 is accepted.
            if (rules.getInt("schema") != 1) throw new org.json.JSONException("不支持的设备规则版本");
            org.json.JSONArray references = rules.optJSONArray("references");
            if (references != null) for (int index = 0; index < references.length(); index++) {
                org.json.JSONObject reference = references.getJSONObject(index);
                if (!reference.has("model") || !reference.has("source") || !reference.has("limitations")) {
                    throw new org.json.JSONException("机型参考缺少来源或限制");
                }
                if (reference.has("fingerprint") || reference.has("apps") || reference.has("home")) {
                    throw new org.json.JSONException("未验收参考不能携带执行规则");
                }
            }
            org.json.JSONArray ruleDevices = rules.getJSONArray("devices");
            // Every device entry is validated in full before the identity match below. A malformed
            // entry makes the call fail even when it would not match this device.
            for (int index = 0; index < ruleDevices.length(); index++) {
                org.json.JSONObject device = ruleDevices.getJSONObject(index);
                org.json.JSONArray apps = device.optJSONArray("apps");
                if (apps != null) for (int appIndex = 0; appIndex < apps.length(); appIndex++) {
                    org.json.JSONObject app = apps.getJSONObject(appIndex);
                    // Only apps in the "bootAd" category carry the strict checks below. Other
                    // categories pass unchecked.
                    if (!"bootAd".equals(app.optString("category"))) continue;
                    if (device.optString("brand").isEmpty() || device.optString("model").isEmpty()
                            || device.optString("fingerprint").isEmpty()) {
                        throw new org.json.JSONException("开机广告规则必须精确限定品牌、型号和固件");
                    }
                    Object version = app.opt("versionCode");
                    // Package names must be dotted, with at least two segments of letters, digits
                    // or underscore: "a.b_c" passes, "ab" fails. versionCode must be an integral
                    // JSON number, so 12 passes while "12" or 12.5 fail. The source must be an
                    // https URL.
                    if (!app.optString("package").matches("[A-Za-z0-9_]+(?:\\.[A-Za-z0-9_]+)+")
                            || !(version instanceof Integer || version instanceof Long)
                            || app.optLong("versionCode", -1) < 0
                            || app.optString("purpose").isEmpty()
                            || app.optString("impact").isEmpty()
                            || !app.optString("source").startsWith("https://")) {
                        throw new org.json.JSONException("开机广告规则缺少包版本、用途、影响或来源");
                    }
                    org.json.JSONArray actions = app.getJSONArray("actions");
                    boolean canStop = false;
                    boolean canRestore = false;
                    // ENABLE and DISABLE must both appear, and any other action fails. So
                    // ["DISABLE"] alone is rejected because the state could not be restored.
                    for (int actionIndex = 0; actionIndex < actions.length(); actionIndex++) {
                        String action = actions.getString(actionIndex);
                        if ("ENABLE".equals(action)) canRestore = true;
                        else if ("DISABLE".equals(action)) canStop = true;
                        else throw new org.json.JSONException("开机广告规则仅允许停用和恢复启用状态");
                    }
                    if (!canRestore || !canStop || app.optBoolean("recommendDisable")) {
                        throw new org.json.JSONException("开机广告必须可恢复且不能作为首次设置的默认推荐");
                    }
                }
                org.json.JSONObject home = device.optJSONObject("home");
                if (home != null) {
                    // versionCode is optional here, but when present it must be an Integer or Long
                    // of zero or more.
                    if (home.has("versionCode")
                            && ((!(home.opt("versionCode") instanceof Integer)
                            && !(home.opt("versionCode") instanceof Long))
                            || home.optLong("versionCode", -1) < 0)) {
                        throw new org.json.JSONException("原桌面版本必须为非负整数");
                    }
                    // user must be a JSON integer that fits an int. A Long-sized value is
                    // rejected, unlike versionCode.
                    if (home.has("user") && (!(home.opt("user") instanceof Integer)
                            || home.optInt("user", -1) < 0)) {
                        throw new org.json.JSONException("原桌面规则用户无效");
                    }
                    // directTakeover requires a full identity (brand, model, fingerprint,
                    // component, versionCode, user) plus disableVerified. It cannot be combined
                    // with preserveOriginal.
                    if (home.optBoolean("directTakeover")
                            && (device.optString("brand").isEmpty() || device.optString("model").isEmpty()
                            || device.optString("fingerprint").isEmpty()
                            || home.optString("component").isEmpty()
                            || !home.has("versionCode") || !home.has("user")
                            || !home.optBoolean("disableVerified")
                            || home.optBoolean("preserveOriginal"))) {
                        throw new org.json.JSONException("直接接管必须限定机型、固件、原桌面版本和用户");
                    }
                    // keepAdb needs brand, model, versionCode and disableVerified. Unlike
                    // directTakeover it does not need a fingerprint or user.
                    if (home.optBoolean("keepAdb")
                            && (device.optString("brand").isEmpty()
                            || device.optString("model").isEmpty()
                            || !home.has("versionCode")
                            || !home.optBoolean("disableVerified"))) {
                        throw new org.json.JSONException("ADB 常开方案必须限定机型、原桌面版本及直接接管规则");
                    }
                    // preserveOriginal and the disable or uninstall verifications exclude each
                    // other.
                    if (home.optBoolean("preserveOriginal")
                            && (home.optBoolean("disableVerified")
                            || home.optBoolean("uninstallVerified"))) {
                        throw new org.json.JSONException("必须保留的原桌面不能开放禁用或卸载");
                    }
                    org.json.JSONArray required = home.optJSONArray("requiredPackages");
                    if (required != null) for (int packageIndex = 0; packageIndex < required.length(); packageIndex++) {
                        if (!required.getString(packageIndex)
                                .matches("[A-Za-z0-9_]+(?:\\.[A-Za-z0-9_]+)+")) {
                            throw new org.json.JSONException("原桌面依赖包名无效");
                        }
                    }
                    org.json.JSONObject observation = home.optJSONObject("observation");
                    // has() is tested rather than the parsed object, so an "observation" key whose
                    // value is not an object yields null and fails here instead of being skipped.
                    if (home.has("observation")) {
                        if (observation == null || !observation.optBoolean("verified")
                                || !observation.optString("source").startsWith("https://")
                                || device.optString("brand").isEmpty() || device.optString("model").isEmpty()
                                || device.optString("fingerprint").isEmpty() || home.optString("component").isEmpty()
                                || !home.has("versionCode") || !home.has("user")
                                || !home.optBoolean("preserveOriginal")) {
                            throw new org.json.JSONException("原桌面观察规则缺少精确身份、来源或本机验证");
                        }
                        // "targets" is mandatory once observation is present: getJSONArray throws
                        // when it is missing or not an array. "bootTargets" is checked only if
                        // present.
                        DeviceRules.validateTargets(observation.getJSONArray("targets"));
                        if (observation.has("bootTargets")) {
                            DeviceRules.validateTargets(observation.getJSONArray("bootTargets"));
                        }
                        // bootStockMs must be a JSON integer from 0 to 60000 inclusive. A
                        // Long-sized value fails the Integer test.
                        if (observation.has("bootStockMs")
                                && (!(observation.opt("bootStockMs") instanceof Integer)
                                || observation.getInt("bootStockMs") < 0
                                || observation.getInt("bootStockMs") > 60_000)) {
                            throw new org.json.JSONException("原桌面初始化等待须在 0 至 60000 毫秒内");
                        }
                        // These two flags, when present, must be real JSON booleans. A string
                        // "true" is rejected even though optBoolean would accept it.
                        if (observation.has("filterHome")
                                && !(observation.opt("filterHome") instanceof Boolean)) {
                            throw new org.json.JSONException("HOME 按键过滤开关无效");
                        }
                        if (observation.has("silentUsage")
                                && !(observation.opt("silentUsage") instanceof Boolean)) {
                            throw new org.json.JSONException("静默观察开关无效");
                        }
                    }
                    org.json.JSONObject vendorBoot = home.optJSONObject("vendorBoot");
                    if (vendorBoot != null) {
                        Object version = vendorBoot.opt("versionCode");
                        // vendorBoot requires the full device identity, a component,
                        // preserveOriginal, a verified flag, a fixed action string, a dotted
                        // system package name, a non-negative integral versionCode, afterUnlock
                        // and an https source.
                        if (device.optString("brand").isEmpty() || device.optString("model").isEmpty()
                                || device.optString("fingerprint").isEmpty()
                                || home.optString("component").isEmpty()
                                || !home.optBoolean("preserveOriginal")
                                || !vendorBoot.optBoolean("verified")
                                || !"com.skyworth.noriceguide.show".equals(vendorBoot.optString("action"))
                                || !vendorBoot.optString("systemPackage")
                                .matches("[A-Za-z0-9_]+(?:\\.[A-Za-z0-9_]+)+")
                                || (!(version instanceof Integer) && !(version instanceof Long))
                                || vendorBoot.optLong("versionCode", -1) < 0
                                || !vendorBoot.optBoolean("afterUnlock")
                                || !vendorBoot.optString("source").startsWith("https://")) {
                            throw new org.json.JSONException("开机跳板缺少精确固件、组件版本或解锁后验证证据");
                        }
                    }
                }
                // Matching needs a non-empty fingerprint equal to Build.FINGERPRINT. Brand,
                // compared ignoring case, and model, compared exactly, are checked only when the
                // entry has them.
                if (!device.optString("fingerprint").equals(fingerprint) || fingerprint.isEmpty()) continue;
                if (device.has("brand") && !device.getString("brand").equalsIgnoreCase(brand)) continue;
                if (device.has("model") && !device.getString("model").equals(model)) continue;
                if (current) throw new org.json.JSONException("设备规则存在冲突");
                current = true;
            }
            // Rules that are valid but describe another device are not saved.
            if (!current) throw new IllegalArgumentException("规则与当前机型或固件不符");
            SharedPreferences store = this.context.getSharedPreferences("device-adaptation", Context.MODE_PRIVATE);
            // Updates are refused while a takeover is recorded as running or incomplete.
            org.json.JSONObject active = new QuizSettingsStore(context, 1).getRecord()
                    .optJSONObject("takeover");
            if (active != null && Arrays.asList("running", "incomplete")
                    .contains(active.optString("state"))) {
                throw new IllegalStateException("请先恢复未完成的接管，再更新规则");
            }
            // commit writes synchronously and reports the result, so a failed write is raised
            // before any follow-up state changes.
            boolean saved = store.edit().putString("rules", root.toString()).commit();
            if (!saved) throw new IllegalStateException("适配规则未保存");
            HomeGuardController guard = new HomeGuardController(context, true, 1);
            // Stores the hash of the same serialized string that was saved, so this value equals
            // the revision getRulesStatus will report next.
            guard.prefs.edit().putString("observationRulesRevision",
                    DeviceInputProfile.sha256Hex(root.toString())).apply();
            new ChildModeStore(context, 0).cancelUserBoot("observation_rules");
        } catch (org.json.JSONException error) {
            throw sneakyThrow(error);
        }
    }

    /**
     * Re-runs the same structural validation as applyRules on whatever is stored. It does not
     * require a single device entry or reject references, because it only reads. Any invalid
     * stored content throws JSONException.
     */
    public org.json.JSONObject getRulesStatus() throws org.json.JSONException {
        SharedPreferences store = this.context.getSharedPreferences("device-adaptation", Context.MODE_PRIVATE);
        // An empty string means no rules have been saved. Validation is then skipped and the
        // revision is taken over the empty string.
        String json = store.getString("rules", "");
        boolean current = false;
        if (!json.isEmpty()) {
            String brand = Build.BRAND;
            String model = Build.MODEL;
            String fingerprint = Build.FINGERPRINT;
            org.json.JSONObject root = new org.json.JSONObject(json);
            if (root.getInt("schema") != 1) throw new org.json.JSONException("不支持的设备规则版本");
            org.json.JSONArray references = root.optJSONArray("references");
            if (references != null) for (int index = 0; index < references.length(); index++) {
                org.json.JSONObject reference = references.getJSONObject(index);
                if (!reference.has("model") || !reference.has("source") || !reference.has("limitations")) {
                    throw new org.json.JSONException("机型参考缺少来源或限制");
                }
                if (reference.has("fingerprint") || reference.has("apps") || reference.has("home")) {
                    throw new org.json.JSONException("未验收参考不能携带执行规则");
                }
            }
            org.json.JSONArray devices = root.getJSONArray("devices");
            // Each stored entry is fully validated before matching, as in applyRules, so one bad
            // entry makes the whole status call fail.
            for (int index = 0; index < devices.length(); index++) {
                org.json.JSONObject device = devices.getJSONObject(index);
                org.json.JSONArray apps = device.optJSONArray("apps");
                if (apps != null) for (int appIndex = 0; appIndex < apps.length(); appIndex++) {
                    org.json.JSONObject app = apps.getJSONObject(appIndex);
                    if (!"bootAd".equals(app.optString("category"))) continue;
                    if (device.optString("brand").isEmpty() || device.optString("model").isEmpty()
                            || device.optString("fingerprint").isEmpty()) {
                        throw new org.json.JSONException("开机广告规则必须精确限定品牌、型号和固件");
                    }
                    Object version = app.opt("versionCode");
                    if (!app.optString("package").matches("[A-Za-z0-9_]+(?:\\.[A-Za-z0-9_]+)+")
                            || (!(version instanceof Integer) && !(version instanceof Long))
                            || app.optLong("versionCode", -1) < 0
                            || app.optString("purpose").isEmpty()
                            || app.optString("impact").isEmpty()
                            || !app.optString("source").startsWith("https://")) {
                        throw new org.json.JSONException("开机广告规则缺少包版本、用途、影响或来源");
                    }
                    org.json.JSONArray actions = app.getJSONArray("actions");
                    boolean stop = false;
                    boolean restore = false;
                    for (int actionIndex = 0; actionIndex < actions.length(); actionIndex++) {
                        String action = actions.getString(actionIndex);
                        if ("ENABLE".equals(action)) restore = true;
                        else if ("DISABLE".equals(action)) stop = true;
                        else throw new org.json.JSONException("开机广告规则仅允许停用和恢复启用状态");
                    }
                    if (!restore || !stop || app.optBoolean("recommendDisable")) {
                        throw new org.json.JSONException("开机广告必须可恢复且不能作为首次设置的默认推荐");
                    }
                }
                org.json.JSONObject home = device.optJSONObject("home");
                if (home != null) {
                    if (home.has("versionCode")
                            && ((!(home.opt("versionCode") instanceof Integer)
                            && !(home.opt("versionCode") instanceof Long))
                            || home.optLong("versionCode", -1) < 0)) {
                        throw new org.json.JSONException("原桌面版本必须为非负整数");
                    }
                    if (home.has("user") && (!(home.opt("user") instanceof Integer)
                            || home.optInt("user", -1) < 0)) {
                        throw new org.json.JSONException("原桌面规则用户无效");
                    }
                    if (home.optBoolean("directTakeover")
                            && (device.optString("brand").isEmpty() || device.optString("model").isEmpty()
                            || device.optString("fingerprint").isEmpty()
                            || home.optString("component").isEmpty()
                            || !home.has("versionCode") || !home.has("user")
                            || !home.optBoolean("disableVerified")
                            || home.optBoolean("preserveOriginal"))) {
                        throw new org.json.JSONException("直接接管必须限定机型、固件、原桌面版本和用户");
                    }
                    if (home.optBoolean("keepAdb")
                            && (device.optString("brand").isEmpty()
                            || device.optString("model").isEmpty()
                            || !home.has("versionCode")
                            || !home.optBoolean("disableVerified"))) {
                        throw new org.json.JSONException("ADB 常开方案必须限定机型、原桌面版本及直接接管规则");
                    }
                    if (home.optBoolean("preserveOriginal")
                            && (home.optBoolean("disableVerified")
                            || home.optBoolean("uninstallVerified"))) {
                        throw new org.json.JSONException("必须保留的原桌面不能开放禁用或卸载");
                    }
                    org.json.JSONArray required = home.optJSONArray("requiredPackages");
                    if (required != null) for (int packageIndex = 0; packageIndex < required.length(); packageIndex++) {
                        if (!required.getString(packageIndex)
                                .matches("[A-Za-z0-9_]+(?:\\.[A-Za-z0-9_]+)+")) {
                            throw new org.json.JSONException("原桌面依赖包名无效");
                        }
                    }
                    org.json.JSONObject observation = home.optJSONObject("observation");
                    if (home.has("observation")) {
                        if (observation == null || !observation.optBoolean("verified")
                                || !observation.optString("source").startsWith("https://")
                                || device.optString("brand").isEmpty() || device.optString("model").isEmpty()
                                || device.optString("fingerprint").isEmpty() || home.optString("component").isEmpty()
                                || !home.has("versionCode") || !home.has("user")
                                || !home.optBoolean("preserveOriginal")) {
                            throw new org.json.JSONException("原桌面观察规则缺少精确身份、来源或本机验证");
                        }
                        DeviceRules.validateTargets(observation.getJSONArray("targets"));
                        if (observation.has("bootTargets")) {
                            DeviceRules.validateTargets(observation.getJSONArray("bootTargets"));
                        }
                        if (observation.has("bootStockMs")
                                && (!(observation.opt("bootStockMs") instanceof Integer)
                                || observation.getInt("bootStockMs") < 0
                                || observation.getInt("bootStockMs") > 60_000)) {
                            throw new org.json.JSONException("原桌面初始化等待须在 0 至 60000 毫秒内");
                        }
                        if (observation.has("filterHome")
                                && !(observation.opt("filterHome") instanceof Boolean)) {
                            throw new org.json.JSONException("HOME 按键过滤开关无效");
                        }
                        if (observation.has("silentUsage")
                                && !(observation.opt("silentUsage") instanceof Boolean)) {
                            throw new org.json.JSONException("静默观察开关无效");
                        }
                    }
                    org.json.JSONObject vendorBoot = home.optJSONObject("vendorBoot");
                    if (vendorBoot != null) {
                        Object version = vendorBoot.opt("versionCode");
                        if (device.optString("brand").isEmpty() || device.optString("model").isEmpty()
                                || device.optString("fingerprint").isEmpty()
                                || home.optString("component").isEmpty()
                                || !home.optBoolean("preserveOriginal")
                                || !vendorBoot.optBoolean("verified")
                                || !"com.skyworth.noriceguide.show".equals(vendorBoot.optString("action"))
                                || !vendorBoot.optString("systemPackage")
                                .matches("[A-Za-z0-9_]+(?:\\.[A-Za-z0-9_]+)+")
                                || (!(version instanceof Integer) && !(version instanceof Long))
                                || vendorBoot.optLong("versionCode", -1) < 0
                                || !vendorBoot.optBoolean("afterUnlock")
                                || !vendorBoot.optString("source").startsWith("https://")) {
                            throw new org.json.JSONException("开机跳板缺少精确固件、组件版本或解锁后验证证据");
                        }
                    }
                }
                if (!device.optString("fingerprint").equals(fingerprint) || fingerprint.isEmpty()) continue;
                if (device.has("brand") && !device.getString("brand").equalsIgnoreCase(brand)) continue;
                if (device.has("model") && !device.getString("model").equals(model)) continue;
                // Two entries matching this device are reported as a conflict instead of picking
                // one.
                if (current) throw new org.json.JSONException("设备规则存在冲突");
                current = true;
            }
        }
        // source is "computer" when exactly one stored entry matches this device, "legacy-default"
        // when nothing is stored, and "stale" when rules are stored but none match. rules is JSON
        // null when nothing is stored.
        return new org.json.JSONObject()
                .put("revision", DeviceInputProfile.sha256Hex(json))
                .put("rules", json.isEmpty() ? org.json.JSONObject.NULL : new org.json.JSONObject(json))
                .put("source", current ? "computer" : json.isEmpty() ? "legacy-default" : "stale");
    }

    /**
     * Checks, in order: the activity exists, is exported and belongs to another app; it is a
     * system app when requireSystem is set; the package and the component are both enabled; and
     * this app holds the activity's permission, if it declares one.
     */
    public boolean isLaunchable(PackageManager manager, ActivityInfo info, boolean requireSystem) {
        if (info == null || !info.exported || info.packageName.equals(context.getPackageName())) return false;
        if (requireSystem && (info.applicationInfo.flags
            & android.content.pm.ApplicationInfo.FLAG_SYSTEM) == 0) return false;
        int packageState = manager.getApplicationEnabledSetting(info.packageName);
        // DEFAULT means the manifest value decides. Any explicit state other than ENABLED, such as
        // DISABLED or DISABLED_USER, counts as disabled.
        boolean packageEnabled = packageState == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
            ? info.applicationInfo.enabled
            : packageState == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
        // The component setting is resolved the same way as the package setting, so both a
        // package-level and an activity-level disable hide the entry.
        int state = manager.getComponentEnabledSetting(
            new ComponentName(info.packageName, info.name));
        boolean enabled = state == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
            ? info.enabled
            : state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
        // A permission-protected activity is kept only when this app holds that permission, since
        // starting it would otherwise fail.
        boolean componentAccessible = info.permission == null
            || manager.checkPermission(info.permission, context.getPackageName())
            == PackageManager.PERMISSION_GRANTED;
        return packageEnabled && enabled && componentAccessible;
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original checked exception is thrown
        // unchanged and the method never returns. Callers write "throw sneakyThrow(e)" only so the
        // compiler sees that control ends there.
        throw (T) thrown;
    }
}
