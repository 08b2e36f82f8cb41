/*
 * Persists launcher state in one of four private SharedPreferences files chosen at construction.
 * The state covers the home screen's package order, hidden dock apps, settings route
 * confirmations, the chosen weather place, provider options and a cached weather report, with
 * structured values stored as JSON strings. Reads and writes of the "packages" order synchronize
 * on LOCK, and most other writes synchronize on QuizSettingsStore.writeLock. saveHomeOrder takes
 * writeLock first and LOCK inside it. Several writers use commit and then try to restore the
 * earlier values when the commit reports failure, and even getPackageOrder may rewrite the stored
 * order.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class HomePrefs {
    /**
     * LOCK is static, so it serializes package-order access across every HomePrefs instance,
     * whichever file each one wraps. Intrinsic locks are reentrant, so methods that already hold
     * it can still call getPackageOrder.
     */
    public static final Object LOCK = new Object();
    public final Context context;
    public final SharedPreferences prefs;

    // kind picks the preference file: 1 dock, 2 settings route memory, 3 weather, anything else home order
    public HomePrefs(Context context, int kind) {
        this.context = context;
        switch (kind) {
            case 1:
                prefs = context.getSharedPreferences("dock", Context.MODE_PRIVATE);
                break;
            case 2:
                prefs = context.getSharedPreferences("settings-route-memory", Context.MODE_PRIVATE);
                break;
            case 3:
                prefs = context.getSharedPreferences("weather", Context.MODE_PRIVATE);
                break;
            default:
                prefs = context.getSharedPreferences("home-order", Context.MODE_PRIVATE);
                break;
        }
    }

    // 获取保存的首页项目顺序，如果没有保存过则返回空列表
    public ArrayList getPackageOrder() {
        final ArrayList packages = new ArrayList();
        synchronized(LOCK) {
            // A missing key yields an empty list without parsing. A value that is present but
            // malformed throws IllegalStateException instead.
            if(!prefs.contains("packages")) {
                return packages;
            }
            try {
                final JSONArray array = new JSONArray(prefs.getString("packages", ""));
                for(int index = 0; index < array.length(); index++) {
                    final String identifier = array.getString(index);
                    // A repeated identifier keeps only its first position, so ["a","b","a"]
                    // becomes ["a","b"].
                    if(!packages.contains(identifier)) {
                        packages.add(identifier);
                    }
                }
            } catch (JSONException e) {
                throw new IllegalStateException("Invalid saved home order", e);
            }
            // Reading can write: when normalization changes the list, the normalized form is
            // stored back asynchronously before it is returned.
            final ArrayList normalized = LauncherResolver.normalizeQuietIds(packages);
            if (!normalized.equals(packages)) {
                prefs.edit().putString("packages", new JSONArray(normalized).toString()).apply();
            }
            return normalized;
        }
    }
    /**
     * All three keys must go together, because getSelectedPlace falls back from "place" to
     * "adcode"; leaving either one behind would bring the old place back.
     */
    public void clearSelectedPlace() {
        synchronized(QuizSettingsStore.writeLock) {
            prefs.edit().remove("adcode").remove("city").remove("place").apply();
        }
    }

    /**
     * The id, title and full JSON form go into one editor so the three keys stay consistent. A
     * place that cannot be serialized throws IllegalArgumentException and nothing is written.
     */
    public void saveSelectedPlace(GeoResult place) {
        synchronized(QuizSettingsStore.writeLock) {
            try {
                prefs.edit().putString("adcode", place.id).putString("city", place.title).putString("place", WeatherRegions.toJson(place).toString()).apply();
            } catch (JSONException e) {
                throw new IllegalArgumentException("Invalid selected place", e);
            }
        }
    }

    /**
     * Writes the same three keys as saveSelectedPlace, but through ChildModeStore.commitOrRewrite,
     * and a serialization failure surfaces as a checked IOException.
     */
    public void commitSelectedPlace(GeoResult place) throws IOException {
        synchronized(QuizSettingsStore.writeLock) {
            try {
                ChildModeStore.commitOrRewrite(prefs, prefs.edit().putString("adcode", place.id).putString("city", place.title).putString("place", WeatherRegions.toJson(place).toString()));
            } catch (JSONException e) {
                throw new IOException("地区信息无法保存", e);
            }
        }
    }
    /**
     * Prefers the full JSON snapshot. When that is empty or unparsable, the place is looked up
     * again from the stored adcode, and the lookup receives an empty string when no adcode is
     * saved.
     */
    public GeoResult getSelectedPlace() {
        try {
            final String saved = prefs.getString("place", "");
            if(!saved.isEmpty()) {
                return WeatherRegions.fromJson(new JSONObject(saved));
            }
        } catch (JSONException ignored) {}
        return WeatherRegions.getInstance(context).findByCode(prefs.getString("adcode", ""));
    }
    /**
     * Only the adcode decides this, so a saved place snapshot without an adcode still counts as
     * unset.
     */
    public boolean isLocationUnset() {
        return prefs.getString("adcode", "").isEmpty();
    }

    /**
     * Each package key holds a JSON object with identity, scope, confirmed and source fields, as
     * written by confirmScopeRequest. The flag is cleared only when the stored identity equals
     * target.key and the stored scope equals a freshly computed fingerprint. Any parse or
     * fingerprint failure is swallowed and leaves the entry unchanged.
     */
    public void markUnconfirmed(String packageName, CandidateItem target) {
        final SharedPreferences prefs = this.prefs;
        try {
            final JSONObject item = new JSONObject(prefs.getString(packageName, "{}"));
            if (target.key.equals(item.optString("identity")) && computeFingerprint(context, target).equals(item.optString("scope")))
                prefs.edit().putString(packageName, item.put("confirmed", false).toString()).apply();
        } catch (Exception e) {
        }
    }
    /**
     * Without a saved order, a copy of the candidates is returned. Otherwise the saved order is
     * pruned of installed non-game apps and of uninstalled packages, missing candidates are added,
     * the result is stored if it differs, and intersectOrder trims it to exactly the candidates.
     * Example: saved [quiet:wallpapers, com.x] with com.x not a game, and candidates [com.y,
     * quiet:desktop-settings], stores [quiet:wallpapers, quiet:desktop-settings, com.y] and
     * returns [quiet:desktop-settings, com.y].
     */
    public ArrayList resolvePackageOrder(ArrayList candidates) {
        synchronized (LOCK) {
            if (!prefs.contains("packages")) return new ArrayList(candidates);
            final ArrayList saved = getPackageOrder();
            final ArrayList merged = new ArrayList(saved);
            for (Iterator iterator = merged.iterator(); iterator.hasNext(); ) {
                final String packageName = (String)iterator.next();
                // "quiet:" entries have no installed package, so they skip the PackageManager
                // lookup, which would otherwise remove them.
                if(packageName.startsWith("quiet:")) {
                    continue;
                }
                try {
                    final PackageManager packageManager = context.getPackageManager();
                    if (!QuietTvUtils.isGameApp(packageManager.getApplicationInfo(packageName, 0))) {
                        iterator.remove();
                    }
                } catch (PackageManager.NameNotFoundException exception) {
                    iterator.remove();
                }
            }
            for (final Object candidate : candidates) {
                final String packageName = (String) candidate;
                if(!merged.contains(packageName)) {
                    // The desktop settings entry goes directly after wallpapers when wallpapers is
                    // in the list; every other new entry is appended at the end.
                    final int wallpaperIndex = merged.indexOf("quiet:wallpapers");
                    if ("quiet:desktop-settings".equals(packageName) && wallpaperIndex >= 0) {
                        merged.add(wallpaperIndex + 1, packageName);
                    } else {
                        merged.add(packageName);
                    }
                }
            }
            if (!merged.equals(saved))
                prefs.edit().putString("packages", new JSONArray(merged).toString()).apply();
            return intersectOrder(merged, candidates);
        }
    }
    public void setMeteoFallback(boolean enabled) {
        synchronized(QuizSettingsStore.writeLock) {
            prefs.edit().putBoolean("meteo-fallback", enabled).apply();
        }
    }
    public boolean isMeteoFallback() {
        return prefs.getBoolean("meteo-fallback", false);
    }

    /**
     * The cache is returned only when it was saved under the same place, language, provider and
     * fallback combination. A mismatch or an unparsable snapshot gives null.
     */
    public WeatherReport getCachedWeather(boolean isZh) {
        if(buildCacheKey(isZh).equals(prefs.getString("cache-key", ""))) {
            try {
                return new WeatherReport(new JSONObject(prefs.getString("cache", "")));
            } catch (JSONException e) {
                return null;
            }
        }
        return null;
    }
    public void removePackage(String packageName) {
        synchronized (LOCK) {
            final ArrayList packages = getPackageOrder();
            // The store is rewritten only when the package was actually present in the list.
            if (packages.remove(packageName)) prefs.edit().putString("packages", new JSONArray(packages).toString()).apply();
        }
    }
    public void saveWeatherCache(boolean isZh, WeatherReport weather) {
        try {
            // The key and the snapshot go into one edit, so a later read never pairs a new key
            // with an old report.
            prefs.edit().putString("cache-key", buildCacheKey(isZh)).putString("cache", weather.toJson().toString()).apply();
        } catch (JSONException e) {
            throw new IllegalStateException("Invalid weather snapshot", e);
        }
    }
    /**
     * Hashes the device build fingerprint, the SDK level and the entry key, plus the target
     * package's name, versionCode and lastUpdateTime. A "packageName" extra adds the same data for
     * that app, or ":missing" when it is absent. An OS update or an update of either app therefore
     * changes the value, so stored scopes stop matching. Any failure, such as the target package
     * not being installed, escapes unchecked through sneakyThrow.
     */
    public static String computeFingerprint(Context context, CandidateItem entry) {
        try {
            final PackageInfo app = context.getPackageManager().getPackageInfo(entry.targetIntent.getComponent().getPackageName(), 0);
            String extraSuffix = "";
            final String extraPackage = entry.targetIntent.getStringExtra("packageName");
            if (extraPackage != null) {
                try {
                    final PackageInfo extraApp = context.getPackageManager().getPackageInfo(extraPackage, 0);
                    extraSuffix = "\n" + extraPackage + ':' + extraApp.versionCode + ':' + extraApp.lastUpdateTime;
                } catch (PackageManager.NameNotFoundException e) {
                    extraSuffix = "\n" + extraPackage + ":missing";
                }
            }
            return sha256Hex(Build.FINGERPRINT + '\n' + Build.VERSION.SDK_INT + '\n' + entry.key + '\n' + app.packageName + ':' + app.versionCode + ':' + app.lastUpdateTime + extraSuffix);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public static String sha256Hex(String source) {
        try {
            final byte[] digest = MessageDigest.getInstance("SHA-256").digest(source.getBytes(Charsets.DEFAULT));
            final StringBuilder hex = new StringBuilder();
            // Masking with 0xff stops sign extension, so byte -1 formats as "ff" rather than
            // "ffffffff". The 32 digest bytes give 64 lower-case hex characters.
            for (final byte value : digest) hex.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Only the "user" and "agent" paths on a verified attempt are accepted. Locking the attempt
     * keeps the status check and the status change together with respect to other code that locks
     * the same attempt.
     */
    public boolean confirmScopeRequest(SettingsLaunchAttempt attempt, boolean confirmed, String path) {
        if (!("user".equals(path) || "agent".equals(path)) || attempt == null || !attempt.verified) return false;
        synchronized(attempt) {
            final int status = attempt.refreshStatus();
            if(status != 1 && status != 2) return false;
            // A rejection succeeds as soon as the status and the stored entry are updated; no
            // fingerprint check is made.
            if(!confirmed) {
                attempt.status = 4;
                markUnconfirmed(attempt.packageName, attempt.settings);
                DiagnosticLog2.logInfo("settings.result", "attempt=" + attempt.state + " result=" + path + "_rejected"); return true; }
            if (SettingsRouter2.isGlobalFallback(attempt.component, attempt.settings.priority)) return false;
            try {
                // The fingerprint captured with the attempt must still match the current one, so
                // an app or system update in between makes the confirmation fail.
                if(!attempt.action.equals(computeFingerprint(context, attempt.settings)) || !new SettingsRouter2(context).isCandidateUsable(attempt.component, attempt.settings)) return false;
                final JSONObject entry = new JSONObject().put("identity", attempt.label).put("scope", attempt.action)
                        .put("confirmed", true).put("source", path);
                // commit is used instead of apply, so status 3 is set only after the entry is
                // known to be written. Any exception along the way returns false.
                if(!prefs.edit().putString(attempt.packageName, entry.toString()).commit()) return false;
                attempt.status = 3;
                DiagnosticLog2.logInfo("settings.result", "attempt=" + attempt.state + " result=" + path + "_confirmed");
                return true;
            } catch (Exception e) {}
        }
        return false;
    }

    public String getProvider() {
        return prefs.getString("provider", "auto");
    }

    /**
     * Maps each hidden package name to the dock index it had when it was hidden, or -1 if it was
     * not in the dock. Unreadable JSON throws IllegalStateException.
     */
    public JSONObject getHiddenApps() {
        try {
            return new JSONObject(prefs.getString("hidden-apps", "{}"));
        } catch (JSONException e) {
            throw new IllegalStateException("无法读取隐藏应用", e);
        }
    }

    public boolean isHidden(String packageName) {
        return getHiddenApps().has(packageName);
    }

    public boolean hideApp(String packageName) {
        synchronized (QuizSettingsStore.writeLock) {
            final ArrayList saved = new ChildModeStore(context, 2).loadDockPackages();
            final JSONObject hidden = getHiddenApps();
            try {
                // An app that is already hidden keeps its first recorded index instead of having
                // it overwritten.
                if (!hidden.has(packageName)) hidden.put(packageName, saved.indexOf(packageName));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            saved.remove(packageName);
            return commitHiddenAndPackages(hidden, saved);
        }
    }

    public boolean unhideApp(String packageName) {
        synchronized (QuizSettingsStore.writeLock) {
            final JSONObject hidden = getHiddenApps();
            // Unhiding an app that is not hidden reports success without writing anything.
            if (!hidden.has(packageName)) return true;
            final ArrayList saved = new ChildModeStore(context, 2).resolveDockPackages();
            // Example: a recorded index of 5 with three docked apps reinserts the app at position
            // 3, the end. If the dock is already at its limit, or the index is -1, the app is
            // unhidden but not put back.
            final int previousIndex = hidden.optInt(packageName, -1);
            hidden.remove(packageName);
            if (previousIndex >= 0 && saved.size() < new ChildModeStore(context, 2).getDockLimit() && !saved.contains(packageName)) {
                saved.add(Math.min(previousIndex, saved.size()), packageName);
            }
            return commitHiddenAndPackages(hidden, saved);
        }
    }

    public boolean isWeatherEnabled() {
        return prefs.getBoolean("enabled", true);
    }

    public void setWeatherEnabled(boolean enabled) throws IOException {
        synchronized (QuizSettingsStore.writeLock) {
            // The previous state is captured first so that a failed commit can restore it, or
            // remove the key if it had never been set. The IOException is thrown after that
            // restore attempt.
            final boolean hadValue = prefs.contains("enabled");
            final boolean previous = isWeatherEnabled();
            if (!prefs.edit().putBoolean("enabled", enabled).commit()) {
                final SharedPreferences.Editor rollback = prefs.edit();
                if (hadValue) rollback.putBoolean("enabled", previous); else rollback.remove("enabled");
                rollback.commit();
                throw new IOException("天气设置保存未确认");
            }
        }
    }

    /**
     * Example: no adcode, English, provider "auto" and fallback off gives "auto:en". With provider
     * "openmeteo" and fallback on, the key becomes "auto:en:openmeteo:true". When a place is set,
     * its JSON snapshot replaces "auto", or the adcode does if the snapshot is missing.
     */
    public String buildCacheKey(boolean isZh) {
        return new StringBuilder().append(isLocationUnset() ? "auto" : prefs.getString("place", prefs.getString("adcode", ""))).append(isZh ? ":zh" : ":en")
                .append("auto".equals(getProvider()) && !isMeteoFallback() ? "" : ':' + getProvider() + ':' + isMeteoFallback()).toString();
    }

    /**
     * Entries of saved that are not in updated keep their slots. Each slot that held an updated
     * entry takes the next updated entry in its new order, and any left over are appended.
     * Example: saved [a,x,b,c] and updated [c,a,b] give [c,x,a,b].
     */
    public static ArrayList mergeOrder(ArrayList saved, ArrayList updated) {
        final HashSet updatedKeys = new HashSet(updated);
        final ArrayList merged = new ArrayList();
        int next = 0;
        for (final Object entry : saved) {
            final String item = (String) entry;
            if(updatedKeys.contains(item)) {
                if(next < updated.size()) merged.add((String)updated.get(next++));
            } else if(!merged.contains(item)) {
                merged.add(item);
            }
        }
        while(next < updated.size()) merged.add((String)updated.get(next++));
        return merged;
    }

    /**
     * Returns each distinct item exactly once: first the items found in order, in that sequence,
     * then the remaining items in their own order. Entries of order that are not in items are
     * dropped.
     */
    public static ArrayList intersectOrder(ArrayList order, ArrayList items) {
        final HashSet itemKeys = new HashSet(items);
        final ArrayList filtered = new ArrayList();
        for (final Object entry : order) {
            final String item = (String) entry;
            if(itemKeys.contains(item) && !filtered.contains(item)) filtered.add(item);
        }
        for (final Object entry : items) {
            final String item = (String) entry;
            if(!filtered.contains(item)) filtered.add(item);
        }
        return filtered;
    }

    // 保存用户自定义的首页项目顺序
    public boolean saveHomeOrder(ArrayList packages, ArrayList originalPackages) {
        synchronized (QuizSettingsStore.writeLock) {
            // The new order must be a permutation of the visible entries. A duplicate, or an entry
            // added or missing, throws before anything is written.
            if(packages.size() != new HashSet(packages).size() || !new HashSet(packages).equals(new HashSet(originalPackages))) {
                throw new IllegalArgumentException("Home order must contain every visible entry once");
            }
            synchronized(LOCK) {
                final SharedPreferences.Editor editor = prefs.edit();
                final String oldPackages = prefs.getString("packages", "");
                final boolean hadPackages = prefs.contains("packages");
                // Merging into the full saved list keeps entries that are not visible in their
                // current slots.
                editor.putString("packages", new JSONArray(mergeOrder(getPackageOrder(), packages)).toString());
                // On a failed commit, the earlier value is put back (or the key removed if there
                // was none) and false is returned.
                if (!editor.commit()) {
                    DiagnosticLog2.logInfo("home.order.failed", "preferences write failed");
                    final SharedPreferences.Editor rollback = prefs.edit();
                    if (hadPackages) rollback.putString("packages", oldPackages); else rollback.remove("packages");
                    rollback.apply();
                    return false;
                }
                DiagnosticLog2.logInfo("home.order.saved", "reset=false count=" + packages.size());
                return true;
            }
        }
    }

    /**
     * Both keys go into one commit, so hidden apps and the order change together. Callers hold
     * QuizSettingsStore.writeLock; this method takes no lock itself. On failure the earlier
     * strings are written back, with "{}" and "[]" standing in for any key that was absent.
     */
    public boolean commitHiddenAndPackages(JSONObject hidden, ArrayList packages) {
        final String oldHidden = prefs.getString("hidden-apps", "{}");
        final String oldPackages = prefs.getString("packages", "[]");
        if (prefs.edit().putString("hidden-apps", hidden.toString()).putString("packages", new JSONArray(packages).toString()).commit()) return true;
        prefs.edit().putString("hidden-apps", oldHidden).putString("packages", oldPackages).apply();
        return false;
    }

    /**
     * Validates the value for the named key, stages the change on one editor and writes it once at
     * the end. A rejected value or an unknown key therefore throws before anything is stored.
     */
    public void applySetting(Object value, String key) throws IOException {
        synchronized (QuizSettingsStore.writeLock) {
        final SharedPreferences.Editor editor = prefs.edit();
        try {
            switch ((String) key) {
                case "weatherEnabled":
                    if(!(value instanceof Boolean)) throw new IllegalArgumentException();
                    editor.putBoolean("enabled", (Boolean) value);
                    break;
                case "autoLocation":
                    if(!(value instanceof Boolean)) throw new IllegalArgumentException();
                    boolean auto = (Boolean)value;
                    if (auto) editor.remove("adcode").remove("city").remove("place");
                    else {
                        // The place is pinned from the weather report cached under the
                        // Chinese-language key for the current settings. Coordinates are
                        // preferred, using the report's place code or a "point:lat,lon" id; a
                        // six-digit adcode is the second choice.
                        final WeatherReport weather = getCachedWeather(true);
                        if (weather == null) throw new ValidationException("请先更新电视定位或手动选择城市", 0);
                        GeoResult result = null;
                        if(WeatherRegions.isValidCoordinate(weather.latitude, weather.longitude)) {
                            result = new GeoResult(weather.placeCode.isEmpty() ? "point:" + weather.latitude + ',' + weather.longitude : weather.placeCode, weather.city, weather.province, "", "", 2, weather.latitude, weather.longitude, weather.adcode, "");
                        } else if(weather.adcode.matches("[0-9]{6}")) result = WeatherRegions.getInstance(context).findByCode(weather.adcode);
                        if(result == null) throw new ValidationException("定位信息不足，请手动选择城市", 0);
                        editor.putString("adcode", result.id).putString("city", result.title).putString("place", WeatherRegions.toJson(result).toString());
                    }
                    break;
                case "cityCode":
                    if(!(value instanceof String)) throw new IllegalArgumentException();
                    final GeoResult identity = WeatherRegions.getInstance(context).findByCode((String)value);
                    // A code that resolves to nothing, or to a result whose count is 0, is
                    // rejected.
                    if(identity == null || identity.count == 0) throw new IllegalArgumentException();
                    editor.putString("adcode", identity.id).putString("city", identity.title).putString("place", WeatherRegions.toJson(identity).toString());
                    break;
                case "provider":
                    // The provider must be one of the five listed names and must also be
                    // configured in WeatherClient.
                    if(!(value instanceof String) || !Arrays.asList("auto", "qweather", "uapi", "openweather", "openmeteo").contains(value) || !new WeatherClient(context).isProviderConfigured((String)value)) throw new IllegalArgumentException();
                    editor.putString("provider", (String)value);
                    break;
                case "meteoFallback":
                    if(!(value instanceof Boolean)) throw new IllegalArgumentException();
                    editor.putBoolean("meteo-fallback", (Boolean) value);
                    break;
                default:
                    throw new IllegalArgumentException();
            }
            ChildModeStore.commitOrRewrite(prefs, editor);
        } catch(JSONException e) {
            throw new IllegalArgumentException();
        }
        }
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call site, so the unchecked cast lets a checked
        // exception pass without a throws clause. The method never returns; callers write throw
        // sneakyThrow(...) so the compiler sees the branch end.
        throw (T) thrown;
    }
}
