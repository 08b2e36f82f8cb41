/*
 * Keeps per-app child-mode rules, the Dock package list, and the boot-launch and HDMI-input
 * settings in SharedPreferences, and the constructor's mode picks one of three preference files.
 * Rule methods load the whole rules JSON object, parse one entry into a ChildModeRule, roll its
 * daily counters to today, and write the whole object back with a higher revision through
 * commitOrRollback, guarded by the static lock object. Boot, wake, HDMI pairing and cover methods
 * synchronize on the class object instead and write through commitOrRewrite, which throws
 * IOException once it has put the earlier values back. Many records carry the value of bootId, so
 * they apply to one boot only. ChildUsageService listeners are notified after changes to rules,
 * the enabled flag or the timer fault.
 */
package app.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import home.quiet.tv.ChildUsageService;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance is a view over one preferences file, so the keys that matter depend on mode. A
 * method that reads another mode's keys only finds that file's defaults or stale values.
 */
public final class ChildModeStore {
    /**
     * After this many failed verifications in a row, recordFailure sets a retry deadline
     * FAILURE_WINDOW milliseconds (30 s) ahead on the elapsedRealtime clock.
     */
    private static final int MAX_FAILURES = 5;
    private static final long FAILURE_WINDOW = 30_000L;
    private static final String PAIRING_SCHEMA_VERSION = "schemaVersion";
    /**
     * Holds the sourcePairingSnapshot taken before the most recent pairing change or restore, and
     * restoreSourcePairing reads it back.
     */
    private static final String KEY_PAIRING_BACKUP = "source-pairing-before";

    private static final String STORE = "child-mode";
    private static final String KEY_CREDENTIAL = "credential";
    private static final String KEY_RECOVERY = "recovery";
    private static final String KEY_RULES = "rules";
    private static final String KEY_RETRY = "retryAfter";
    private static final String KEY_FAILURES = "failures";
    private static final String KEY_ENABLED = "enabled";
    private static final String KEY_REVISION = "revision";
    private static final String KEY_TIMER_FAULT = "timerFault";
    private static final String KEY_PACKAGE = "package";
    private static final String KEY_LABEL = "label";

    private static final String BOOT_STORE = "boot-app";
    private static final String DOCK_STORE = "dock";
    private static final String KEY_DOCK = "packages";

    private static final String KEY_WATCH = "watch-hdmi";

    private static final String KEY_WATCH_LABEL = "watch-label";
    private static final String KEY_HDMI_BOOT = "hdmi-boot";
    private static final String KEY_TEST_HDMI = "test-hdmi";
    private static final String KEY_TESTED_HDMI = "tested-hdmi";
    private static final String KEY_HANDLED_BOOT = "handled-boot";
    private static final String KEY_SOURCE_PAIRING = "source-pairing";
    private static final String KEY_WAKE_BOOT = "wake-boot";
    private static final String KEY_SLEEPING = "sleeping";
    private static final String KEY_WAKE_GENERATION = "wake-generation";
    private static final String KEY_WAKE_AT = "wake-at";
    private static final String KEY_HANDLED_WAKE = "handled-wake";
    private static final String KEY_REST_THEME = "rest-theme";

    private static final String KEY_COVER_PENDING = "cover-pending";

    private static final String KEY_COVER_ARMED = "cover-armed";
    private static final String KEY_COVER_STOPPED = "cover-stopped";
    private static final String KEY_COVER_FOREGROUND = "cover-foreground";
    private static final String KEY_COVER_AT = "cover-at";
    private static final String KEY_COVER_WALL = "cover-wall";
    private static final String KEY_USER_COVER_BOOT = "boot-user-cycle";
    private static final String KEY_COVER_SEEN = "cover-seen";
    private static final String KEY_COVER_SEEN_AT = "cover-seen-at";
    private static final String KEY_COVER_BOOT = "cover-boot";
    private static final String KEY_COVER_TARGET = "cover-target";
    private static final String KEY_COVER_INPUT = "cover-input";
    private static final String KEY_COVER_USED = "cover-used";
    private static final String KEY_STOCK_HOLD_BOOT = "stock-hold-boot";
    private static final String KEY_STOCK_HOLD_AT = "stock-hold-at";
    /**
     * Upper bound in elapsedRealtime milliseconds (180 s) that stockHoldRemaining uses to cap the
     * hold it returns.
     */
    private static final int HDMI_ENTRY_WINDOW_MILLIS = 180_000;
    /**
     * A cover foreground record stays usable for 60 s after it was stamped; isCoverFresh applies
     * this limit.
     */
    private static final long COVER_FRESH_MILLIS = 60_000L;

    /**
     * Shared by every instance in every mode, so rule, failure and credential updates are
     * serialized across all stores in the process.
     */
    public static final Object lock = new Object();

    public final int mode;
    public final Context context;
    public final SharedPreferences prefs;

    // mode 1: child-mode rules, mode 2: dock, anything else: boot app
    public ChildModeStore(Context context, int mode) {
        this.mode = mode;
        switch (mode) {
            case 1:
                // Only the rules store keeps the application context, so an instance held long by
                // services does not pin an activity.
                this.context = context.getApplicationContext();
                this.prefs = this.context.getSharedPreferences(STORE, Context.MODE_PRIVATE);
                return;
            case 2:
                this.context = context;
                this.prefs = context.getSharedPreferences(DOCK_STORE, Context.MODE_PRIVATE);
                // Seeds the Dock from the bundled asset on first use only. A saved empty list "[]"
                // still counts as present and is not reseeded.
                if (!prefs.contains(KEY_DOCK)) readBundledDock();
                return;
            default:
                this.context = context;
                this.prefs = context.getSharedPreferences(BOOT_STORE, Context.MODE_PRIVATE);
        }
    }

    /**
     * Reads the whole asset into memory and expects an object with a "dock" string array. Bad JSON
     * or I/O errors become IllegalStateException, and saveDock's 12-entry and duplicate checks
     * apply to the bundled list too.
     */
    private void readBundledDock() {
        JSONArray source;
        try (InputStream input = context.getAssets().open("launcher.json");
                ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
            source = new JSONObject(output.toString("UTF-8")).getJSONArray("dock");
            ArrayList<String> packages = new ArrayList<>();
            for (int i = 0; i < source.length(); i++) packages.add(source.getString(i));
            saveDock(packages);
        } catch (IOException | JSONException error) {
            throw new IllegalStateException("Invalid bundled Dock", error);
        }
    }

    /**
     * Names the current boot so records can be tied to it. API 24+ uses Settings.Global
     * boot_count, e.g. count 7 gives "count:7". Otherwise it reads the kernel's 36-character
     * boot_id with an "id:" prefix. It returns "" when neither is readable, and callers treat that
     * as an unknown boot and refuse or skip boot-bound work.
     */
    public static String bootId(Context context) {
        if (Build.VERSION.SDK_INT >= 24) {
            try {
                int count = Settings.Global.getInt(context.getContentResolver(), "boot_count", -1);
                if (count >= 0) return "count:" + count;
            } catch (SecurityException ignored) {}
        }
        try (BufferedReader reader = new BufferedReader(new FileReader("/proc/sys/kernel/random/boot_id"))) {
            String line = reader.readLine();
            if (line != null && line.matches("[0-9a-fA-F-]{36}")) return "id:".concat(line);
        } catch (IOException | SecurityException ignored) {}
        return "";
    }

    /**
     * Builds the current local date as yyyy-MM-dd with ROOT-locale digits; rules compare it as
     * text against their stored day to detect a new day.
     */
    public static String todayDate() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(new Date());
    }

    /**
     * Gives a default, unrestricted rule when child mode is off or the app is explicitly disabled.
     * getRule still runs first, so a day rollover is saved even then.
     */
    public ChildModeRule getRuleOrDefault(String packageName) {
        synchronized (lock) {
            ChildModeRule rule = getRule(packageName);
            if (!isChildModeOn() || Boolean.FALSE.equals(rule.enabledOverride)) {
                return new ChildModeRule();
            }
            return rule;
        }
    }

    /**
     * Parses the stored entry (or defaults) and lets rollToDay reset counters when the stored day
     * differs from today. The rule is written back only if the package already had an entry and
     * its day changed, so looking up an unknown package never creates one. A failed write throws,
     * so callers never act on counters that were not saved.
     */
    public ChildModeRule getRule(String packageName) {
        synchronized (lock) {
            JSONObject rules = loadRules();
            JSONObject raw = rules.optJSONObject(packageName);
            ChildModeRule rule = parseRule(raw);
            String oldDate = rule.storedDay;
            rule.rollToDay(todayDate());
            if (raw != null && !oldDate.equals(rule.storedDay) && !saveRule(packageName, rule)) {
                throw new IllegalStateException("每日额度保存失败");
            }
            return rule;
        }
    }

    /**
     * Clears both the failure count and the retry deadline in one commit; commitOrRollback takes
     * the lock itself.
     */
    public void clearFailures() {
        commitOrRollback(prefs.edit()
                .remove(KEY_FAILURES)
                .remove(KEY_RETRY));
    }

    /**
     * Returns true without recording anything while child mode is off. The rule is parsed without
     * rollToDay, and today's date and the offset since local midnight are passed to the rule's own
     * recordUsage. A package without an entry gets one here, and the return value is the save
     * result.
     */
    public boolean recordUsage(String packageName, long deltaMillis) {
        synchronized (lock) {
            if (!isChildModeOn()) return true;
            JSONObject rules = loadRules();
            ChildModeRule rule = parseRule(rules.optJSONObject(packageName));
            String today = todayDate();
            rule.recordUsage(deltaMillis, millisSinceMidnight(), today);
            return saveRule(packageName, rule);
        }
    }

    /**
     * Does nothing when neither sleeping nor a pending wake time is set. Otherwise it clears both
     * and records the current wake generation as handled, so a wake already recorded is not acted
     * on.
     */
    public void cancelWake(String bootKey) {
        synchronized (ChildModeStore.class) {
            if (!prefs.getBoolean(KEY_SLEEPING, false)
                    && prefs.getLong(KEY_WAKE_AT, -1L) < 0) return;
            boolean saved = prefs.edit()
                    .putBoolean(KEY_SLEEPING, false)
                    .putLong(KEY_WAKE_AT, -1L)
                    .putLong(KEY_HANDLED_WAKE, prefs.getLong(KEY_WAKE_GENERATION, 0L))
                    .commit();
            if (saved) Log.i("QuietTVBootApp", "wake cancelled: " + bootKey);
        }
    }

    /**
     * Returns how many milliseconds of the requested hold remain. It returns 0 for a non-positive
     * request, an unknown boot, outside the impression window, or when the user already cancelled
     * the cover this boot. The first call in a boot stores its start time, and later calls reuse
     * it.
     */
    public long stockHoldRemaining(long elapsedAt) {
        synchronized (ChildModeStore.class) {
            long now = SystemClock.elapsedRealtime();
            String bootId = bootId(context);
            if (elapsedAt <= 0 || bootId.isEmpty()
                    || !ImpressionTracker.isWithinWindow(now)
                    || bootId.equals(prefs.getString(KEY_USER_COVER_BOOT, ""))) {
                return 0L;
            }
            long started = prefs.getLong(KEY_STOCK_HOLD_AT, now);
            if (!bootId.equals(prefs.getString(KEY_STOCK_HOLD_BOOT, ""))) {
                started = now;
                if (!prefs.edit()
                        .putString(KEY_STOCK_HOLD_BOOT, bootId)
                        .putLong(KEY_STOCK_HOLD_AT, started)
                        .commit()) {
                    return 0L;
                }
            }
            // An elapsed clock earlier than the stored start gives no hold.
            if (now < started) return 0L;
            // Example: elapsedAt 10000, started 50000, now 53000 gives 10000 - 3000 = 7000. The
            // cap 180000 - 53000 = 127000 does not bind, so 7000 is returned.
            return Math.max(0, Math.min(elapsedAt - (now - started),
                    HDMI_ENTRY_WINDOW_MILLIS - now));
        }
    }

    /**
     * markWakeBoot resets wake state on a new boot and fails for an unknown boot. Only a store
     * flagged as sleeping then gets a wake: the generation goes up by one (e.g. 3 to 4), the
     * sleeping flag is cleared and the wake time is stamped.
     */
    public void recordWake() {
        synchronized (ChildModeStore.class) {
            if (!markWakeBoot(bootId(context))
                    || !prefs.getBoolean(KEY_SLEEPING, false)) return;
            long generation = prefs.getLong(KEY_WAKE_GENERATION, 0) + 1;
            boolean saved = prefs.edit()
                    .putBoolean(KEY_SLEEPING, false)
                    .putLong(KEY_WAKE_GENERATION, generation)
                    .putLong(KEY_WAKE_AT, SystemClock.elapsedRealtime())
                    .commit();
            if (saved) Log.i("QuietTVBootApp", "wake recorded cycle=" + generation);
        }
    }

    /**
     * For each stored rule flagged bypassed (JSON "hidden"), the app is hidden again through
     * HomePrefs when child mode is on and the app is not disabled. The flag is then cleared
     * through applyRule, with the rule just read as the expected state.
     */
    public void reapplyHiddenRules() {
        JSONObject rules = loadRules();
        Iterator<String> keys = rules.keys();
        while (keys.hasNext()) {
            String packageName = keys.next();
            ChildModeRule rule = getRule(packageName);
            if (!rule.bypassed) continue;
            if (isChildModeOn()
                    && !Boolean.FALSE.equals(rule.enabledOverride)
                    && !new HomePrefs(context, 1).hideApp(packageName)) {
                // Hiding failed, so the flag is kept and the caller must retry.
                throw new IllegalStateException("隐藏状态移交未完成，请重新进入");
            }
            ChildModeRule restored = rule.copy();
            restored.bypassed = false;
            // applyRule returns false when the rule changed after getRule read it, and that is
            // treated as an incomplete handover too.
            if (!applyRule(packageName, restored, rule)) {
                throw new IllegalStateException("隐藏状态移交未完成，请重新进入");
            }
        }
    }

    /**
     * getRule rolls the day first, so the answer uses today's counters.
     */
    public boolean isRuleActive(String packageName, boolean quizTarget) {
        ChildModeRule rule = getRule(packageName);
        return rule.isActive(quizTarget);
    }

    /**
     * Parses the saved array and normalizes its ids with LauncherResolver. The normalized list is
     * written back asynchronously only when it differs, and corrupt JSON throws instead of
     * yielding an empty Dock.
     */
    public ArrayList<String> loadDockPackages() {
        try {
            JSONArray array = new JSONArray(prefs.getString(KEY_DOCK, "[]"));
            ArrayList<String> packages = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) packages.add(array.getString(i));
            ArrayList<String> stored = LauncherResolver.normalizeQuietIds(packages);
            if (!stored.equals(packages)) {
                prefs.edit().putString(KEY_DOCK, new JSONArray(stored).toString()).apply();
            }
            return stored;
        } catch (JSONException error) {
            throw new IllegalStateException("Invalid saved Dock", error);
        }
    }

    /**
     * Keeps only saved packages that LauncherResolver can still turn into Dock items, in the order
     * intersectPackages produces.
     */
    public ArrayList<String> resolveDockPackages() {
        ArrayList<String> packages = loadDockPackages();
        return LauncherResolver.intersectPackages(
                new LauncherResolver(context).loadDockItems(packages), packages);
    }

    public int getDockLimit() {
        return new QuizSettingsStore(context, 0).getDockInt("dock-limit");
    }

    /**
     * Rejects lists over 12 entries or with duplicates. The write is asynchronous, so no success
     * result is reported. writeLock is shared with QuizSettingsStore, which serializes Dock and
     * settings writes.
     */
    public void saveDock(ArrayList<String> packages) {
        synchronized (QuizSettingsStore.writeLock) {
            if (packages.size() > 12 || new HashSet<>(packages).size() != packages.size()) {
                throw new IllegalArgumentException("Dock 最多 12 个且不能重复");
            }
            prefs.edit().putString(KEY_DOCK, new JSONArray(packages).toString()).apply();
            DiagnosticLog2.logInfo("dock.saved", "count=" + packages.size());
        }
    }

    /**
     * Same checks as saveDock, but commits synchronously. On failure it queues the previous string
     * again and returns false so the caller can restore its order.
     */
    public boolean saveDockOrder(ArrayList<String> packages) {
        synchronized (QuizSettingsStore.writeLock) {
            if (packages.size() > 12 || new HashSet<>(packages).size() != packages.size()) {
                throw new IllegalArgumentException("Dock 最多 12 个且不能重复");
            }
            String previous = prefs.getString(KEY_DOCK, "[]");
            boolean saved = prefs.edit()
                    .putString(KEY_DOCK, new JSONArray(packages).toString())
                    .commit();
            if (!saved) {
                DiagnosticLog2.logInfo("dock.order.failed", "preferences write failed");
                prefs.edit().putString(KEY_DOCK, previous).apply();
                return false;
            }
            DiagnosticLog2.logInfo("dock.order.saved", "count=" + packages.size());
            return true;
        }
    }

    /**
     * The counter goes up by one per failure. The fifth one, e.g. stored 4 becoming 5, resets the
     * counter to 0 and sets the retry deadline to elapsedRealtime + 30000.
     */
    public void recordFailure() {
        synchronized (lock) {
            int failures = prefs.getInt(KEY_FAILURES, 0) + 1;
            SharedPreferences.Editor editor = prefs.edit();
            if (failures >= MAX_FAILURES) {
                editor.putInt(KEY_FAILURES, 0).putLong(KEY_RETRY, SystemClock.elapsedRealtime() + FAILURE_WINDOW);
            } else {
                editor.putInt(KEY_FAILURES, failures);
            }
            commitOrRollback(editor);
        }
    }

    /**
     * Returns 0 when there is no lockout, otherwise a deadline on the elapsedRealtime clock.
     * Example: stored 100000 at now 20000 is 80000 ahead, more than 30000, so 0 is returned.
     */
    public long getRetryAfter() {
        long retryAfter = prefs.getLong(KEY_RETRY, 0L);
        // A deadline further away than the lockout window is stale (e.g. from before a reboot).
        if (retryAfter - SystemClock.elapsedRealtime() > FAILURE_WINDOW) return 0L;
        return retryAfter;
    }

    /**
     * "" means no fault. The log line is written only when the text changes, but the value is
     * saved and listeners are notified on every call.
     */
    public void setTimerFault(String fault) {
        String previous = prefs.getString(KEY_TIMER_FAULT, "");
        if (!fault.equals(previous)) {
            DiagnosticLog2.logInfo("child.timer.fault", "recorded=" + !fault.isEmpty());
        }
        commitOrRollback(prefs.edit().putString(KEY_TIMER_FAULT, fault));
        ChildUsageService.notifyCallbacks();
    }

    public String getCredential() {
        return prefs.getString(KEY_CREDENTIAL, "");
    }

    public String getRecoveryCode() {
        return prefs.getString(KEY_RECOVERY, "");
    }

    public boolean hasCredential() {
        return !prefs.getString(KEY_CREDENTIAL, "").isEmpty();
    }

    /**
     * Stores the credential and clears any failure lockout in the same commit. A six-digit
     * recovery code is created only when none exists, and it is redrawn until it differs from
     * newKey, e.g. nextInt 4217 gives "004217".
     */
    public boolean setCredential(String credential, String newKey) {
        synchronized (lock) {
            SharedPreferences.Editor edit = prefs.edit()
                    .putString(KEY_CREDENTIAL, credential)
                    .remove(KEY_FAILURES)
                    .remove(KEY_RETRY);
            if (getRecoveryCode().isEmpty()) {
                String recovery;
                do {
                    recovery = String.format(Locale.ROOT, "%06d",
                            Integer.valueOf(PinHasher.random.nextInt(1000000)));
                } while (recovery.equals(newKey));
                edit.putString(KEY_RECOVERY, recovery);
            }
            return commitOrRollback(edit);
        }
    }

    public String getWatchHdmi() {
        return prefs.getString(KEY_WATCH, "");
    }

    /**
     * An HDMI target counts as tested only when the confirmed value is exactly the current watch
     * string.
     */
    public boolean isHdmiTested() {
        String watch = getWatchHdmi();
        return !watch.isEmpty() && watch.equals(prefs.getString(KEY_TESTED_HDMI, ""));
    }

    /**
     * An empty id clears a pending test, and a non-empty id must equal the watched target. Any
     * earlier confirmation and HDMI boot are dropped, and the cover is reset in the same commit.
     */
    public void setTestHdmi(String logicalId) throws IOException {
        synchronized (ChildModeStore.class) {
        if (!logicalId.isEmpty() && !logicalId.equals(getWatchHdmi())) {
            throw new IOException("目标已变化，请重新测试");
        }
        commitCoverReset(prefs.edit()
                .putString(KEY_TEST_HDMI, logicalId)
                .remove(KEY_TESTED_HDMI)
                .putBoolean(KEY_HDMI_BOOT, false));
        }
    }

    /**
     * Requires a pending test that still matches the watched target. Confirming stores it as the
     * tested target; declining also turns off HDMI boot.
     */
    public void confirmTestHdmi(boolean confirmed) throws IOException {
        synchronized (ChildModeStore.class) {
        String testing = getTestHdmi();
        if (testing.isEmpty() || !testing.equals(getWatchHdmi())) {
            throw new IOException("请先测试当前 HDMI");
        }
        SharedPreferences.Editor editor = prefs.edit().remove(KEY_TEST_HDMI);
        if (confirmed) editor.putString(KEY_TESTED_HDMI, testing);
        else editor.remove(KEY_TESTED_HDMI).putBoolean(KEY_HDMI_BOOT, false);
        commitCoverReset(editor);
        }
    }

    public boolean isHdmiBoot() {
        return prefs.getBoolean(KEY_HDMI_BOOT, false);
    }

    public String getTestHdmi() {
        return prefs.getString(KEY_TEST_HDMI, "");
    }

    public String getWatchLabel() {
        return prefs.getString(KEY_WATCH_LABEL, "HDMI");
    }

    /**
     * A watch string that is present but not parseable as JSON gives target null with
     * targetPresent still true.
     */
    public JSONObject describeWatchTarget() throws JSONException {
        String watch = prefs.getString(KEY_WATCH, "");
        Object target = null;
        try {
            if (!watch.isEmpty()) target = new JSONObject(watch);
        } catch (JSONException ignored) {}
        return new JSONObject()
                .put("target", target == null ? JSONObject.NULL : target)
                .put("targetPresent", !watch.isEmpty())
                .put("label", prefs.getString(KEY_WATCH_LABEL, "HDMI"))
                .put("confirmed", !watch.isEmpty() && watch.equals(prefs.getString(KEY_TESTED_HDMI, "")))
                .put("boot", prefs.getBoolean(KEY_HDMI_BOOT, false))
                .put("availability", "RECHECK_ON_USE");
    }

    /**
     * Hashes the pairing, watch, tested target, boot flag and two values from other preference
     * files, joined by newlines. Callers read it first and pass it back to restore or save, which
     * refuse to run if anything changed in between.
     */
    public String sourcePairingFingerprint() {
        String pairing = prefs.getString(KEY_SOURCE_PAIRING, "{}");
        String watch = prefs.getString(KEY_WATCH, "");
        String tested = prefs.getString(KEY_TESTED_HDMI, "");
        boolean boot = prefs.getBoolean(KEY_HDMI_BOOT, false);
        String profile = context.getSharedPreferences("device-input-profile", Context.MODE_PRIVATE)
                .getString("profile", "");
        String platformHints = context.getSharedPreferences(
                        "system-entry-maintenance", Context.MODE_PRIVATE)
                .getString("inputs", "{}");
        String content = pairing + "\n" + watch + "\n" + tested + "\n" + boot
                + "\n" + profile + "\n" + platformHints;
        return DeviceInputProfile.sha256Hex(content);
    }

    /**
     * user is the Android user id taken from the uid, e.g. uid 1010123 / 100000 gives 10.
     */
    public JSONObject sourcePairingSnapshot() throws JSONException {
        return new JSONObject()
                .put("fingerprint", android.os.Build.FINGERPRINT)
                .put("user", android.os.Process.myUid() / 100_000)
                .put("configuration", getSourcePairing())
                .put("watch", prefs.getString(KEY_WATCH, ""))
                .put("label", prefs.getString(KEY_WATCH_LABEL, "HDMI"))
                .put("tested", prefs.getString(KEY_TESTED_HDMI, ""))
                .put("boot", prefs.getBoolean(KEY_HDMI_BOOT, false));
    }

    /**
     * With reset true, it writes an empty pairing and clears the target. Otherwise it restores the
     * backup, but only if the backup has the same build fingerprint and user. The current state is
     * stored as the new backup before writing, so a second restore swaps back.
     */
    public void restoreSourcePairing(String expectedFingerprint, boolean reset)
            throws IOException, JSONException {
        synchronized (ChildModeStore.class) {
        if (!sourcePairingFingerprint().equals(expectedFingerprint)) {
            throw new IllegalStateException("配置已变化，请重新读取");
        }
        JSONObject backup;
        try {
            backup = new JSONObject(prefs.getString(KEY_PAIRING_BACKUP, "{}"));
        } catch (JSONException ignored) {
            backup = new JSONObject();
        }
        // reset skips the ownership check because no backup content is used.
        if (!reset && (!android.os.Build.FINGERPRINT.equals(backup.optString("fingerprint"))
                || backup.optInt("user", -1) != android.os.Process.myUid() / 100_000)) {
            throw new IllegalStateException("恢复记录不属于当前固件或用户");
        }
        JSONObject configuration = reset ? new JSONObject()
                .put("entry", new JSONObject())
                .put("labels", new JSONObject()) : backup.getJSONObject("configuration");
        String watch = reset ? "" : backup.optString("watch");
        // A stored route must still be parsable and installed before it is written back.
        if (!watch.isEmpty()) {
            InputRoute route = InputRoute.fromJson(watch);
            if (route == null || !route.isInstalled(context)) {
                throw new IllegalStateException("原端口已变化，请重新配对");
            }
        }
        JSONObject entry = configuration.optJSONObject("entry");
        if (entry != null && entry.has("id")) {
            try {
                if (InputPairingManager.resolveRequest(context, entry) == null) {
                    throw new IllegalStateException("原入口已变化，请重新配对");
                }
            } catch (Exception ignored) {
                throw new IllegalStateException("原入口已变化，请重新配对");
            }
        }
        // All fields are written in one commit, and the cover is stopped and disarmed so no cover
        // runs against a target that was just changed.
        SharedPreferences.Editor editor = prefs.edit()
                .putString(KEY_PAIRING_BACKUP, sourcePairingSnapshot().toString())
                .putString(KEY_SOURCE_PAIRING, configuration.toString())
                .putString(KEY_WATCH, watch)
                .putString(KEY_WATCH_LABEL, reset ? "HDMI" : backup.optString("label", "HDMI"))
                .putString(KEY_TESTED_HDMI, reset ? "" : backup.optString("tested"))
                .putBoolean(KEY_HDMI_BOOT, false)
                .remove(KEY_TEST_HDMI)
                .putBoolean(KEY_COVER_STOPPED, true)
                .putBoolean(KEY_COVER_ARMED, false);
        commitOrRewrite(prefs, editor);
        }
    }

    /**
     * Checks the fingerprint, then merges the new entry and route into the stored pairing. A route
     * marks its target as both watched and tested at once, turns off HDMI boot and stops the
     * cover.
     */
    public void savePairing(JSONObject entry, InputRoute route, String label,
            String packageName, String installer, String expectedFingerprint)
            throws PackageManager.NameNotFoundException, IOException, JSONException {
        synchronized (ChildModeStore.class) {
        if (!sourcePairingFingerprint().equals(expectedFingerprint)) {
            throw new IllegalStateException("配置已变化，请重新读取");
        }
        JSONObject pairing = getSourcePairing();
        SharedPreferences.Editor editor = prefs.edit()
                .putString(KEY_PAIRING_BACKUP, sourcePairingSnapshot().toString());
        if (entry != null) pairing.put("entry", entry);
        if (route != null) {
            String routeLabel = label == null || label.isEmpty() ? route.label : label;
            // Labels over 40 characters or containing any control character are rejected before
            // anything is written.
            if (routeLabel.length() > 40 || routeLabel.matches("(?s).*[\\p{Cntrl}].*")) {
                throw new IllegalArgumentException("信号源名称无效");
            }
            JSONObject labels = pairing.optJSONObject("labels");
            if (labels == null) labels = new JSONObject();
            // The label record stores the installer, build fingerprint and package stamp that
            // labelFor checks later; an empty packageName skips it.
            if (!packageName.isEmpty()) {
                labels.put(packageName, new JSONObject()
                        .put(KEY_LABEL, routeLabel)
                        .put("owner", installer)
                        .put("fingerprint", android.os.Build.FINGERPRINT)
                        .put("packageStamp", PackageVersions.packageFingerprint(context, installer)));
            }
            pairing.put("labels", labels);
            String routeText;
            try {
                routeText = new JSONObject()
                        .put("kind", route.kind)
                        .put("id", route.id)
                        .put("label", routeLabel)
                        .put("scope", route.scope)
                        .toString();
            } catch (JSONException error) {
                throw new IllegalStateException(error);
            }
            editor.putString(KEY_WATCH, routeText)
                    .putString(KEY_WATCH_LABEL, routeLabel)
                    .putString(KEY_TESTED_HDMI, routeText)
                    .putBoolean(KEY_HDMI_BOOT, false)
                    .remove(KEY_TEST_HDMI)
                    .putBoolean(KEY_COVER_STOPPED, true)
                    .putBoolean(KEY_COVER_ARMED, false);
        }
        pairing.put(PAIRING_SCHEMA_VERSION, 1);
        String serialized = pairing.toString();
        editor.putString(KEY_SOURCE_PAIRING, serialized);
        commitOrRewrite(prefs, editor);
        // The stored string is read back after the commit, and a mismatch is reported as a failed
        // save.
        if (!serialized.equals(prefs.getString(KEY_SOURCE_PAIRING, ""))) throw new IOException("配置读回失败");
        }
    }

    /**
     * Missing or corrupt pairing data reads as an empty object.
     */
    public JSONObject getSourcePairing() {
        try { return new JSONObject(prefs.getString(KEY_SOURCE_PAIRING, "{}")); }
        catch (JSONException ignored) { return new JSONObject(); }
    }

    public int getRestTheme() { return prefs.getInt(KEY_REST_THEME, 0); }

    /**
     * Accepts only 0 to 2 and raises the revision in the same commit.
     */
    public boolean setRestTheme(int restTheme) {
        if (restTheme < 0 || restTheme > 2) throw new IllegalArgumentException("休息屏保无效");
        synchronized (lock) {
            return commitOrRollback(prefs.edit()
                    .putInt(KEY_REST_THEME, restTheme)
                    .putLong(KEY_REVISION, getRevision() + 1));
        }
    }

    /**
     * Enabling requires a tested target and a known boot. The current boot is recorded as handled,
     * and enabling clears the boot package and any sleeping or wake state, so HDMI boot replaces
     * the app target.
     */
    public void setBootHdmi(boolean enabled) throws IOException {
        synchronized (ChildModeStore.class) {
        String bootId = bootId(context);
        if (enabled && (!isHdmiTested() || bootId.isEmpty())) {
            throw new IOException("请先测试 HDMI 并确认画面和声音");
        }
        SharedPreferences.Editor editor = prefs.edit()
                .putBoolean(KEY_HDMI_BOOT, enabled)
                .putString(KEY_HANDLED_BOOT, bootId);
        // HDMI boot replaces any selected boot app.
        if (enabled) {
            editor.putString(KEY_PACKAGE, "")
                    .putBoolean(KEY_SLEEPING, false)
                    .putLong(KEY_WAKE_AT, -1);
        }
        commitCoverReset(editor);
        }
    }

    /** The system's current default HOME ("" when none is set). */
    public static String currentHome(Context context) {
        return ComponentChecker.getDefaultHome(context);
    }

    /** A home the boot app follows: this app's home screen or the guarded original home. */
    public boolean isHomeTarget(String home) {
        if (home == null || home.isEmpty()) return false;
        String own = new ComponentName(context, home.quiet.tv.HomeActivity.class).flattenToString();
        return home.equals(own) || home.equals(new HomeGuardController(context, false, 1).getHome());
    }

    /** The configured boot targets: the boot app and, for HDMI boot, the watched input. */
    public ArrayList<String> savedTargets() {
        ArrayList<String> targets = new ArrayList<>();
        if (!getBootPackage().isEmpty()) targets.add(getBootPackage());
        if (isHdmiBoot() && !getWatchHdmi().isEmpty()) targets.add(getWatchHdmi());
        return targets;
    }

    public String getBootPackage() {
        return prefs.getString(KEY_PACKAGE, "");
    }

    /**
     * Acts only within the impression window and on a known boot. Once this boot is recorded with
     * the cover stopped, later calls return early. Recording the boot also makes
     * stockHoldRemaining return 0 for the rest of this boot.
     */
    public void cancelUserBoot(String reason) {
        synchronized (ChildModeStore.class) {
        String bootId = bootId(context);
        if (bootId.isEmpty() || !ImpressionTracker.isWithinWindow(SystemClock.elapsedRealtime())) return;
        if (bootId.equals(prefs.getString(KEY_USER_COVER_BOOT, ""))
                && prefs.getBoolean(KEY_COVER_STOPPED, true)) return;
        prefs.edit()
                .putString(KEY_USER_COVER_BOOT, bootId)
                .putBoolean(KEY_COVER_STOPPED, true)
                .putBoolean(KEY_COVER_ARMED, false)
                .putBoolean(KEY_COVER_PENDING, false)
                .commit();
        DiagnosticLog2.logInfo("home.autostart.cover", "event=user_cancel reason=" + reason);
        }
    }

    /**
     * The logical target is "quiet:hdmi" for HDMI boot, otherwise the boot package. It must match,
     * the cover must belong to this boot and be neither stopped nor used. The cover is then armed
     * with fresh elapsed and wall timestamps, and the seen flag is reset.
     */
    public void recordCoverForeground(String logicalTarget, String packageName) {
        synchronized (ChildModeStore.class) {
        String bootId = bootId(context);
        String target = isHdmiBoot() ? "quiet:hdmi" : getBootPackage();
        if (packageName.isEmpty() || !logicalTarget.equals(target)
                || !bootId.equals(prefs.getString(KEY_COVER_BOOT, ""))
                || prefs.getBoolean(KEY_COVER_STOPPED, true)
                || prefs.getBoolean(KEY_COVER_USED, false)) return;
        prefs.edit()
                .putString(KEY_COVER_FOREGROUND, packageName)
                .putLong(KEY_COVER_AT, SystemClock.elapsedRealtime())
                .putLong(KEY_COVER_WALL, System.currentTimeMillis())
                .putBoolean(KEY_COVER_ARMED, true)
                .putBoolean(KEY_COVER_SEEN, false)
                .commit();
        }
    }

    /**
     * Example: stamped at 40000, now 95000 gives 55000, which is within 60000 and fresh; now
     * 101000 gives 61000, which is stale. The boot, target and, for HDMI, the tested input must
     * also match the cover record.
     */
    public boolean isCoverFresh() {
        long foregroundAt = prefs.getLong(KEY_COVER_AT, -1);
        long now = SystemClock.elapsedRealtime();
        if (foregroundAt < 0 || now < foregroundAt
                || now - foregroundAt > COVER_FRESH_MILLIS) return false;
        if (!ImpressionTracker.isWithinWindow(now)) return false;
        if (!bootId(context).equals(prefs.getString(KEY_COVER_BOOT, ""))) return false;
        String expected = isHdmiBoot() ? "quiet:hdmi" : getBootPackage();
        if (!expected.equals(prefs.getString(KEY_COVER_TARGET, ""))) return false;
        return !isHdmiBoot() || (isHdmiTested()
                && getWatchHdmi().equals(prefs.getString(KEY_COVER_INPUT, "")));
    }

    /**
     * Succeeds once per cover. The background time must not be earlier than the seen time, and a
     * missing seen time defaults to Long.MAX_VALUE so the check fails. Success marks the cover
     * used and pending and disarms it.
     */
    public boolean markCoverUsed(long backgroundElapsedAt) {
        synchronized (ChildModeStore.class) {
            if (!prefs.getBoolean(KEY_COVER_ARMED, false)
                    || !prefs.getBoolean(KEY_COVER_SEEN, false)
                    || prefs.getBoolean(KEY_COVER_USED, false)
                    || !isCoverFresh()
                    || backgroundElapsedAt < prefs.getLong(KEY_COVER_SEEN_AT, Long.MAX_VALUE)) return false;
            return prefs.edit()
                    .putBoolean(KEY_COVER_USED, true)
                    .putBoolean(KEY_COVER_PENDING, true)
                    .putBoolean(KEY_COVER_ARMED, false)
                    .commit();
        }
    }

    /**
     * Adds the stop and disarm flags to the caller's edits so they commit together.
     */
    public void commitCoverReset(SharedPreferences.Editor editor) throws IOException {
        editor.putBoolean(KEY_COVER_PENDING, false)
                .putBoolean(KEY_COVER_ARMED, false)
                .putBoolean(KEY_COVER_STOPPED, true);
        commitOrRewrite(prefs, editor);
    }

    public long getRevision() { return prefs.getLong(KEY_REVISION, 0); }

    /**
     * Keys that appear after the failed commit but were not in the snapshot are removed. It throws
     * IOException whatever the rewrite's own result.
     */
    public static void commitOrRewrite(SharedPreferences prefs, SharedPreferences.Editor editor)
            throws IOException {
        // On a failed commit, write the previous values back and report the failure.
        Map<String, ?> snapshot = prefs.getAll();
        if (editor.commit()) return;
        SharedPreferences.Editor reset = prefs.edit();
        for (String key : prefs.getAll().keySet()) {
            if (!snapshot.containsKey(key)) reset.remove(key);
        }
        for (Map.Entry<String, ?> entry : snapshot.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof String) reset.putString(entry.getKey(), (String) value);
            else if (value instanceof Boolean) reset.putBoolean(entry.getKey(), (Boolean) value);
            else if (value instanceof Long) reset.putLong(entry.getKey(), (Long) value);
        }
        reset.commit();
        throw new IOException("设置保存失败，请检查存储空间后重试");
    }

    /**
     * Returns an empty set when child mode is off or no packages are given. The settings store is
     * looked up lazily, at most once per call.
     */
    public Set<String> lockedPackages(Collection<String> packages) throws IOException {
        if (!isChildModeOn() || packages.isEmpty()) {
            return Collections.emptySet();
        }
        JSONObject rules = loadRules();
        HashSet<String> locked = new HashSet<>();
        QuizSettingsStore settings = null;
        for (String packageName : packages) {
            ChildModeRule rule = parseRule(rules.optJSONObject(packageName));
            boolean listed = false;
            // Without an explicit override, fall back to the package lists in the settings store.
            if (rule.enabledOverride == null && !rule.isActive(false)) {
                if (settings == null) {
                    settings = DesktopBackupManager.get(context).settingsStore();
                }
                if (settings.isAppAllowed(packageName) || settings.isSessionForPackage(packageName)) {
                    listed = true;
                }
            }
            if (rule.isActive(listed)) {
                locked.add(packageName);
            }
        }
        return locked;
    }

    /**
     * Excludes this app, home.quiet.tv.* packages, any home-screen app, disabled or non-game apps,
     * and apps that provide the system, accessibility or input-method settings screens. Packages
     * the home guard keeps enabled are excluded as well, and an unknown package gives false.
     */
    public boolean isRestrictableApp(String packageName) {
        if (packageName.equals(context.getPackageName())
                || packageName.startsWith("home.quiet.tv.")) return false;
        PackageManager pm = context.getPackageManager();
        for (ResolveInfo home : pm.queryIntentActivities(DesktopBackupManager.homeIntent(), 0)) {
            if (home.activityInfo != null && packageName.equals(home.activityInfo.packageName)) {
                return false;
            }
        }
        try {
            ApplicationInfo info = pm.getApplicationInfo(packageName, 0);
            if (!info.enabled || !QuietTvUtils.isGameApp(info)) return false;
            String[] actions = {Settings.ACTION_SETTINGS, Settings.ACTION_ACCESSIBILITY_SETTINGS,
                    Settings.ACTION_INPUT_METHOD_SETTINGS};
            for (String action : actions) {
                for (ResolveInfo setting : pm.queryIntentActivities(new Intent(action), 0)) {
                    if (setting.activityInfo != null && packageName.equals(setting.activityInfo.packageName)) return false;
                }
            }
            HomeGuardController guard = new HomeGuardController(context, true, 1);
            return !guard.shouldKeepPackageEnabled(packageName, DeviceRules.loadDeviceRules(guard.appContext));
        } catch (PackageManager.NameNotFoundException ignored) {
            return false;
        }
    }

    /**
     * Returns null unless the stored entry has an "id".
     */
    public JSONObject getEntry() {
        JSONObject entry = getSourcePairing().optJSONObject("entry");
        return entry != null && entry.has("id") ? entry : null;
    }

    /**
     * The boot store (mode 0) counts as on when an HDMI or app boot target is set. The other
     * stores read the enabled flag, which defaults to true.
     */
    public boolean isChildModeOn() {
        switch (mode) {
            case 0:
                return isHdmiBoot() || !getBootPackage().isEmpty();
            default:
                return prefs.getBoolean(KEY_ENABLED, true);
        }
    }

    /**
     * With a non-null expected rule, the six settings fields must still match the stored rule (a
     * null override only matches null), otherwise it returns false and writes nothing. A null
     * expected skips the comparison.
     */
    public boolean applyRule(String packageName, ChildModeRule rule, ChildModeRule expected) {
        synchronized (lock) {
            ChildModeRule current = getRule(packageName);
            if (expected != null) {
                Boolean expectedEnabled = expected.enabledOverride;
                if ((current.enabledOverride == null
                                ? expectedEnabled != null : !current.enabledOverride.equals(expectedEnabled))
                        || current.bypassed != expected.bypassed
                        || current.locked != expected.locked
                        || current.mode != expected.mode
                        || current.limitMillis != expected.limitMillis
                        || current.weekdayMask != expected.weekdayMask) return false;
            }
            current.enabledOverride = rule.enabledOverride;
            current.bypassed = rule.bypassed;
            current.locked = rule.locked;
            current.mode = rule.mode;
            current.limitMillis = rule.limitMillis;
            current.weekdayMask = rule.weekdayMask;
            // Only the settings fields are replaced; recorded usage is kept.
            boolean saved = saveRule(packageName, current);
            if (saved) ChildUsageService.notifyCallbacks();
            return saved;
        }
    }

    /**
     * Corrupt rules JSON throws rather than reading as empty, so restrictions are not silently
     * dropped.
     */
    public JSONObject loadRules() {
        try {
            return new JSONObject(prefs.getString(KEY_RULES, "{}"));
        } catch (JSONException error) {
            throw new IllegalStateException("儿童模式设置无法读取", error);
        }
    }

    /**
     * Validates before taking the lock, then replaces this package's entry and raises the revision
     * in one commit.
     */
    public boolean saveRule(String packageName, ChildModeRule rule) {
        rule.validate();
        synchronized (lock) {
            try {
                JSONObject rules = loadRules();
                rules.put(packageName, ruleToJson(rule));
                SharedPreferences.Editor editor = prefs.edit().putString(KEY_RULES, rules.toString());
                return commitOrRollback(editor.putLong(KEY_REVISION, getRevision() + 1));
            } catch (JSONException error) {
                throw new IllegalStateException("无法保存儿童模式设置", error);
            }
        }
    }

    /**
     * Listeners are reset and notified outside the lock, and only after a successful commit.
     */
    public boolean setEnabled(boolean enabled) {
        synchronized (lock) {
            SharedPreferences.Editor editor = prefs.edit().putBoolean(KEY_ENABLED, enabled);
            if (!commitOrRollback(editor.putLong(KEY_REVISION, getRevision() + 1))) return false;
        }
        ChildUsageService.resetServiceState();
        ChildUsageService.notifyCallbacks();
        return true;
    }

    /**
     * On a failed commit it clears the file and queues the earlier String, Integer, Long and
     * Boolean values asynchronously, then returns false.
     */
    public boolean commitOrRollback(SharedPreferences.Editor editor) {
        synchronized (lock) {
            Map<String, ?> previous = prefs.getAll();
            if (editor.commit()) return true;
            SharedPreferences.Editor rollback = prefs.edit().clear();
            for (Map.Entry<String, ?> item : previous.entrySet()) {
                Object value = item.getValue();
                if (value instanceof String) {
                    rollback.putString(item.getKey(), (String) value);
                } else if (value instanceof Integer) {
                    rollback.putInt(item.getKey(), (Integer) value);
                } else if (value instanceof Long) {
                    rollback.putLong(item.getKey(), (Long) value);
                } else if (value instanceof Boolean) {
                    rollback.putBoolean(item.getKey(), (Boolean) value);
                }
            }
            rollback.apply();
            return false;
        }
    }

    /**
     * The JSON names differ from the fields: "hidden" holds bypassed and "dailyExtraUsed" holds
     * carryMillis. When the override is null, put removes "enabled", and parseRule reads that as
     * no override.
     */
    public static JSONObject ruleToJson(ChildModeRule rule) throws JSONException {
        return new JSONObject()
                .put("enabled", rule.enabledOverride)
                .put("hidden", rule.bypassed)
                .put("locked", rule.locked)
                .put("mode", rule.mode)
                .put("repeatDays", rule.weekdayMask)
                .put("limit", rule.limitMillis)
                .put("singleUsed", rule.usedMillis)
                .put("dailyUsed", rule.totalMillis)
                .put("singleExtra", rule.extraMillis)
                .put("dailyExtra", rule.dailyExtraMillis)
                .put("dailyExtraUsed", rule.carryMillis)
                .put("day", rule.storedDay);
    }

    /**
     * A null object gives a validated default rule. "limit" falls back to the default rule's
     * limit, and "repeatDays" falls back to 127, all seven low bits set. An "enabled" value that
     * is not boolean throws.
     */
    public static ChildModeRule parseRule(JSONObject raw) {
        ChildModeRule rule = new ChildModeRule();
        if (raw != null) {
            rule.bypassed = raw.optBoolean("hidden");
            rule.locked = raw.optBoolean("locked");
            rule.mode = raw.optInt("mode");
            rule.limitMillis = raw.optLong("limit", rule.limitMillis);
            rule.usedMillis = raw.optLong("singleUsed");
            rule.totalMillis = raw.optLong("dailyUsed");
            rule.extraMillis = raw.optLong("singleExtra");
            rule.dailyExtraMillis = raw.optLong("dailyExtra");
            rule.storedDay = raw.optString("day");
        }
        if (raw != null) {
            rule.weekdayMask = raw.optInt("repeatDays", 127);
            if (raw.has("enabled")) {
                Object value = raw.opt("enabled");
                if (value instanceof Boolean) rule.enabledOverride = (Boolean) value;
                else throw new IllegalStateException("应用儿童模式状态无效");
            }
        }
        // Rules without dailyExtraUsed derive it from the usage already recorded.
        if (raw != null) {
            // Example: dailyExtra 600000, dailyUsed 4000000, limit 3600000 gives min(600000,
            // max(0, 400000)) = 400000.
            rule.carryMillis = raw.optLong("dailyExtraUsed",
                    Math.min(rule.dailyExtraMillis,
                            Math.max(0, rule.totalMillis - rule.limitMillis)));
        }
        rule.validate();
        return rule;
    }

    /**
     * Returns the milliseconds since local midnight of the default time zone, clamped to 0.
     */
    public static long millisSinceMidnight() {
        java.util.Calendar cal = java.util.Calendar.getInstance();
        cal.set(java.util.Calendar.HOUR_OF_DAY, 0);
        cal.set(java.util.Calendar.MINUTE, 0);
        cal.set(java.util.Calendar.SECOND, 0);
        cal.set(java.util.Calendar.MILLISECOND, 0);
        return Math.max(0, System.currentTimeMillis() - cal.getTimeInMillis());
    }

    /**
     * Requires a six-digit input and a stored code, and compares the bytes with
     * MessageDigest.isEqual.
     */
    public boolean matchesRecovery(String input) {
        return PinHasher.isSixDigitPin(input) && !getRecoveryCode().isEmpty()
                && MessageDigest.isEqual(input.getBytes(TextEncoding.charset),
                        getRecoveryCode().getBytes(TextEncoding.charset));
    }

    /**
     * Throws only when the package is locked now and no credential is set or the given one
     * differs.
     */
    public void requireParentVerification(String packageName, String credential) throws IOException {
        if (lockedPackages(Collections.singleton(packageName)).contains(packageName)
                && (!hasCredential() || !getCredential().equals(credential))) {
            throw new IOException("儿童模式已生效，请重新确认并完成家长验证");
        }
    }

    /**
     * A custom label is returned only if it was saved on the same build and the owner's package
     * stamp is unchanged. Any missing field or lookup error gives "".
     */
    public String labelFor(String packageName) {
        JSONObject labels = getSourcePairing().optJSONObject("labels");
        JSONObject record = labels == null ? null : labels.optJSONObject(packageName);
        try {
            if (record != null && Build.FINGERPRINT.equals(record.optString("fingerprint"))
                    && PackageVersions.packageFingerprint(context, record.getString("owner"))
                            .equals(record.getString("packageStamp"))) {
                return record.optString(KEY_LABEL);
            }
        } catch (Exception ignored) {}
        return "";
    }

    /**
     * Returns null for empty, own or "home.quiet.tv.test" packages and for apps with no launcher
     * activity. The intent starts in a new task.
     */
    public Intent launchIntentFor(String packageName) {
        if (packageName.isEmpty() || packageName.equals(context.getPackageName())
                || "home.quiet.tv.test".equals(packageName)) {
            return null;
        }
        ResolveInfo info = new LauncherResolver(context).findLauncherInfo(packageName);
        if (info == null) return null;
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(new ComponentName(packageName, info.activityInfo.name))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
    }

    /**
     * HDMI boot shows the watch label. Otherwise the name comes from AppNameStore, with the
     * installed label as fallback, then the stored label, then the package name.
     */
    public String getDisplayLabel() {
        if (isHdmiBoot()) return getWatchLabel();
        AppNameStore names = new AppNameStore(context);
        String packageName = getBootPackage();
        String fallback;
        try {
            fallback = context.getPackageManager().getApplicationInfo(getBootPackage(), 0)
                    .loadLabel(context.getPackageManager()).toString();
        } catch (PackageManager.NameNotFoundException ignored) {
            fallback = prefs.getString(KEY_LABEL, getBootPackage());
        }
        return names.getAppNameOr(packageName, fallback);
    }

    /**
     * Only with HDMI boot and a known boot; the commit is skipped when this boot is already
     * recorded.
     */
    public void recordBootHandled() {
        synchronized (ChildModeStore.class) {
            if (!isHdmiBoot()) return;
            String bootId = bootId(context);
            if (!bootId.isEmpty() && !bootId.equals(prefs.getString(KEY_HANDLED_BOOT, ""))) {
                prefs.edit().putString(KEY_HANDLED_BOOT, bootId).commit();
            }
        }
    }

    /**
     * An empty package clears the boot app. A non-empty one needs a known boot and a launch
     * intent. It also turns off HDMI boot, stops the cover and resets wake state for this boot.
     */
    public void setBootApp(String packageName, String label) throws IOException {
        synchronized (ChildModeStore.class) {
            String bootId = bootId(context);
            if (!packageName.isEmpty() && (bootId.isEmpty() || launchIntentFor(packageName) == null)) {
                throw new IOException("此应用或当前系统暂不支持开机自启");
            }
            commitOrRewrite(prefs, prefs.edit()
                    .putBoolean(KEY_COVER_PENDING, false)
                    .putBoolean(KEY_COVER_ARMED, false)
                    .putBoolean(KEY_COVER_STOPPED, true)
                    .putBoolean(KEY_HDMI_BOOT, false)
                    .putString(KEY_PACKAGE, packageName)
                    .putString(KEY_LABEL, label)
                    .putString(KEY_HANDLED_BOOT, bootId)
                    .putString(KEY_WAKE_BOOT, bootId)
                    .putBoolean(KEY_SLEEPING, false)
                    .putLong(KEY_WAKE_AT, -1)
                    .putLong(KEY_HANDLED_WAKE, prefs.getLong(KEY_WAKE_GENERATION, 0)));
        }
    }

    /**
     * Returns true without writing when the boot is already recorded. A new boot clears sleeping
     * and the pending wake and marks the generation as handled. An unknown boot or a failed commit
     * gives false.
     */
    public boolean markWakeBoot(String bootId) {
        if (bootId.isEmpty()) return false;
        if (bootId.equals(prefs.getString(KEY_WAKE_BOOT, ""))) return true;
        return prefs.edit()
                .putString(KEY_WAKE_BOOT, bootId)
                .putBoolean(KEY_SLEEPING, false)
                .putLong(KEY_WAKE_AT, -1)
                .putLong(KEY_HANDLED_WAKE, prefs.getLong(KEY_WAKE_GENERATION, 0))
                .commit();
    }

}
