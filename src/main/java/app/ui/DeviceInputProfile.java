/*
 * Keeps a per-device input profile in private SharedPreferences and reports it alongside the TV
 * inputs found by the config loader. describeInputs and describeProfileState build read-only JSON
 * reports. saveProfile checks a candidate against the current inputs, firmware and package
 * fingerprints, then writes it only if the SHA-256 revision of the stored text still equals the
 * one the caller read. requestSource claims a single pending-request slot held in static fields
 * under the class monitor and opens HomeActivity; takePendingResult, cancelIfRequested and
 * isRequestPending later read or settle that slot. On read, loadProfile drops a stored profile
 * whose build fingerprint or recorded package fingerprints no longer match.
 */
package app.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ProviderInfo;
import android.media.tv.TvInputInfo;
import android.os.Build;
import android.os.SystemClock;

import home.quiet.tv.HomeActivity;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceInputProfile {
    /**
     * isRequestPending stops treating a request as pending once this many milliseconds have passed
     * since pendingStartedAt, even if the result still says pending.
     */
    private static final long REQUEST_TIMEOUT_MS = 30000L;
    private static final String KEY = "profile";
    /**
     * Guards only the final revision check and write in saveProfile; the pending-request fields
     * use the class monitor instead.
     */
    public static final Object lock = new Object();
    /**
     * An empty value means no request is outstanding; requestSource refuses to start another while
     * it is non-empty.
     */
    public static String pendingSourceId = "";
    public static String pendingRequestId = "";
    /**
     * Taken from elapsedRealtime, so changes to the wall clock do not shorten or stretch the
     * timeout.
     */
    public static long pendingStartedAt;
    /**
     * Replaced by each request and copied into the lastInput field of describeProfileState.
     */
    public static JSONObject lastInputResult = new JSONObject();

    public final Context context;
    /**
     * Holds one key with the profile JSON text; an absent or empty value means the default
     * profile.
     */
    public final SharedPreferences prefs;

    public DeviceInputProfile(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences("device-input-profile", Context.MODE_PRIVATE);
    }

    /**
     * Builds one row per pending input, marking it shown when its id is also among the merged
     * entries. The row takes its filter reason from byKey and its target from the saved routes.
     * Vendor settings entries and fragments are added as separate arrays, and the whole result is
     * wrapped with the loader's counters and the profile state.
     */
    public static JSONObject describeInputs(Context context) {
        try {
            ConfigTask calibrator = new ConfigTask(context, 1);
            SnapshotState inputs = calibrator.loadMergedInputs();
            HashMap<String, String> rejected = inputs.byKey;
            JSONArray sources = new JSONArray();
            DeviceInputProfile profile = new DeviceInputProfile(context);
            HashSet<String> display = new HashSet<>();
            for (TvInputInfo input : inputs.entries) {
                display.add(input.getId());
            }
            for (TvInputInfo input : inputs.pending) {
                // A RuntimeException from one input is logged and only that row is dropped, so one
                // bad input does not lose the whole report.
                try {
                    JSONObject row = new JSONObject().put("id", input.getId())
                            .put("label", calibrator.inputLabel(input))
                            .put("firmwareLabel", input.loadLabel(context).toString())
                            .put("shown", display.contains(input.getId()))
                            .put("filterReason", rejected.containsKey(input.getId()) ? rejected.get(input.getId()) : "")
                            .put("passthrough", input.isPassthroughInput())
                            .put("type", input.getType());
                    String target = input.getId();
                    // The target defaults to the input's own id; a saved route replaces it, so
                    // routes {"A":"B"} gives row A the target B. A stale profile loads as empty
                    // and yields no routes.
                    JSONObject saved = profile.loadProfile().optJSONObject("routes");
                    if (saved != null) target = saved.optString(target, target);
                    sources.put(row.put("target", target)
                            .put("system", ComponentChecker.isServiceCallable(context, input.getServiceInfo())));
                } catch (RuntimeException e) {
                    DiagnosticLog2.logFailure("input.maintenance.item_failed", e);
                }
            }
            JSONArray vendorSources = new JSONArray();
            // The cast is unchecked; each settings entry's action serves as its id, and its
            // fromSettings flag is reported as hdmi.
            for (IntentRequest source : (ArrayList<IntentRequest>) inputs.settings.entries) {
                vendorSources.put(new JSONObject().put("id", source.action)
                        .put("label", source.title).put("type", source.requestCode)
                        .put("hdmi", source.fromSettings));
            }
            JSONArray vendor = new JSONArray();
            // Fragment sources also carry the saved alias and hidden flag, both looked up by
            // action.
            for (IntentRequest source : inputs.fragments) {
                vendor.put(new JSONObject()
                        .put("id", source.action).put("label", source.title)
                        .put("type", source.requestCode)
                        .put("alias", profile.getAlias(source.action))
                        .put("hidden", profile.isHidden(source.action)));
            }
            // Loader counters are renamed here: pageIndex becomes reported, pageOffset filtered,
            // viewCount duplicates, lastIndex itemFailures and totalCount metadataWarnings.
            return new JSONObject()
                    .put("supported", true)
                    .put("state", inputs.state.name())
                    .put("reported", inputs.pageIndex)
                    .put("filtered", inputs.pageOffset)
                    .put("duplicates", inputs.viewCount)
                    .put("itemFailures", inputs.lastIndex)
                    .put("metadataWarnings", inputs.totalCount)
                    .put("sources", sources)
                    .put("vendorSources", vendorSources)
                    .put("vendorReported", vendor)
                    .put("configuration", profile.describeProfileState());
        } catch (Throwable thrown) {
            // Checked exceptions such as JSONException leave the method unwrapped.
            throw sneakyThrow(thrown);
        }
    }

    public static void requestSource(Context context, String id) {
        try {
            // This quick check avoids loading inputs while a request is outstanding. It is
            // repeated under the same monitor before claiming the slot, because another thread may
            // claim it in between.
            synchronized (DeviceInputProfile.class) {
                if (!pendingSourceId.isEmpty()) {
                    throw new IllegalStateException("上一次信号源请求尚未处理");
                }
            }
            if (id == null) throw new IllegalArgumentException("信号源不存在");
            SnapshotState snapshot = new ConfigTask(context, 1).loadMergedInputs();
            boolean official = false;
            // The id is accepted if it matches an official merged entry or a vendor settings
            // action; anything else is rejected before the slot is touched.
            for (TvInputInfo input : snapshot.entries) {
                if (id.equals(input.getId())) {
                    official = true;
                    break;
                }
            }
            boolean vendorFound = false;
            for (IntentRequest source : (ArrayList<IntentRequest>) snapshot.settings.entries) {
                if (id.equals(source.action)) {
                    vendorFound = true;
                    break;
                }
            }
            boolean found = official || vendorFound;
            if (!found) throw new IllegalArgumentException("信号源不存在或已隐藏");
            // A fresh UUID tags this request, so later cleanup and cancellation only affect the
            // request they belong to.
            String requestId = java.util.UUID.randomUUID().toString();
            synchronized (DeviceInputProfile.class) {
                if (!pendingSourceId.isEmpty()) {
                    throw new IllegalStateException("上一次信号源请求尚未处理");
                }
                pendingSourceId = id;
                pendingRequestId = requestId;
                pendingStartedAt = SystemClock.elapsedRealtime();
                // The previous result record is replaced wholesale, so describeProfileState shows
                // only the latest request.
                lastInputResult = new JSONObject().put("request", pendingRequestId).put("id", id)
                        .put("result", "pending");
            }
            try {
                // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a context that
                // may not be an Activity.
                context.startActivity(new Intent(context, HomeActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (RuntimeException e) {
                synchronized (DeviceInputProfile.class) {
                    // The slot is released only if it still holds this request, so a failure here
                    // cannot wipe a newer request. The request id is kept and the result becomes
                    // failed.
                    if (requestId.equals(pendingRequestId)) {
                        pendingSourceId = "";
                        lastInputResult.put("result", "failed");
                    }
                }
                // After the slot is released, the original exception is rethrown to the caller.
                throw e;
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Both conditions must hold. Started at 100000 ms, a check at 125000 ms gives 25000 < 30000
     * and returns true if the result is still pending; at 131000 ms it returns false.
     */
    public static synchronized boolean isRequestPending() {
        return SystemClock.elapsedRealtime() - pendingStartedAt < REQUEST_TIMEOUT_MS
                && "pending".equals(lastInputResult.optString("result"));
    }

    /**
     * Marks the matching request as cancelled without physical verification. The source slot is
     * left as is; takePendingResult is what frees it.
     */
    public static synchronized void cancelIfRequested(String requestId) {
        if (requestId.equals(pendingRequestId)) {
            try {
                lastInputResult.put("result", "cancelled_unverified").put("physicalVerified", false);
            } catch (JSONException ignored) {}
        }
    }

    /**
     * Returns the source and request ids as a pair and empties the source slot so a new request
     * can start. pendingRequestId stays set, so cancelIfRequested can still match it.
     */
    public static synchronized StringPair takePendingResult() {
        StringPair result = new StringPair(pendingSourceId, pendingRequestId);
        pendingSourceId = "";
        return result;
    }

    /**
     * Returns an empty object, which every lookup treats as no settings, in these cases:
     * unparsable text, a different build fingerprint, a schema other than 1 or 2, or a schema 2
     * profile whose recorded package fingerprint differs from the installed one. Schema 1 profiles
     * skip the package check.
     */
    public JSONObject loadProfile() {
        try {
            JSONObject value = new JSONObject(prefs.getString(KEY, "{}"));
            if (!Build.FINGERPRINT.equals(value.optString("fingerprint"))) return new JSONObject();
            if (value.optInt("schemaVersion") == 1) return value;
            if (value.optInt("schemaVersion") != 2) return new JSONObject();
            JSONObject versions = value.optJSONObject("packageVersions");
            if (versions != null) {
                try {
                    for (Iterator<String> it = versions.keys(); it.hasNext(); ) {
                        String packageName = it.next();
                        if (!PackageVersions.packageFingerprint(context, packageName)
                                .equals(versions.getString(packageName))) {
                            return new JSONObject();
                        }
                    }
                } catch (Exception e) {
                    return new JSONObject();
                }
            }
            return value;
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /**
     * Linear scan of the hidden array; returns false when the array is absent or the profile is
     * stale.
     */
    public boolean isHidden(String id) {
        JSONArray hidden = loadProfile().optJSONArray("hidden");
        if (hidden == null) return false;
        for (int i = 0; i < hidden.length(); i++) {
            if (id.equals(hidden.optString(i))) return true;
        }
        return false;
    }

    /**
     * Returns true when some key in vendorAliases maps to vendorId and that key is itself in the
     * hidden list.
     */
    public boolean isAliasHidden(String vendorId) {
        JSONObject aliases = loadProfile().optJSONObject("vendorAliases");
        if (aliases == null) return false;
        for (Iterator<String> it = aliases.keys(); it.hasNext();) {
            String officialId = it.next();
            if (vendorId.equals(aliases.optString(officialId)) && isHidden(officialId)) return true;
        }
        return false;
    }

    /**
     * Returns an empty string when no label is stored for the id.
     */
    public String getLabel(String id) {
        JSONObject labels = loadProfile().optJSONObject("labels");
        return labels == null ? "" : labels.optString(id);
    }

    public String getAlias(String vendorId) {
        JSONObject aliases = loadProfile().optJSONObject("vendorAliases");
        return aliases == null ? "" : aliases.optString(vendorId);
    }

    /**
     * Revision is the hash of the raw stored text, using an empty string when the key is absent,
     * and it matches what saveProfile compares. The raw profile is reported even when loadProfile
     * would reject it.
     */
    public JSONObject describeProfileState() {
        try {
            String text = prefs.getString(KEY, "");
            JSONObject profile = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            JSONObject last;
            synchronized (DeviceInputProfile.class) {
                // Copied through toString while holding the monitor, so the report is a snapshot
                // that later request updates cannot change.
                last = new JSONObject(lastInputResult.toString());
            }
            return new JSONObject().put("revision", sha256Hex(text))
                    .put("state", text.isEmpty() ? "default" : loadProfile().length() > 0 ? "active" : "stale")
                    .put("profile", profile)
                    .put("lastInput", last);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public void saveProfile(String profile, String expectedRevision, boolean clear) {
        try {
            // This early revision check fails fast before the costly validation. It is repeated
            // under the lock just before writing, because the stored text may change in between.
            if (expectedRevision == null || !sha256Hex(prefs.getString(KEY, "")).equals(expectedRevision)) {
                throw new IllegalStateException("本机配置已变化，请重新读取");
            }
            // When clear is set, this stays empty and is written as is, so describeProfileState
            // reports default afterwards.
            String canonical = "";
            if (!clear) {
                JSONObject candidate = new JSONObject(profile);
                HashSet<String> physical = new HashSet<>();
                HashSet<String> legacy = new HashSet<>();
                HashMap<String, Integer> physicalTypes = new HashMap<>();
                HashMap<String, Integer> native2Types = new HashMap<>();
                JSONObject fingerprints = new JSONObject();
                Context context = this.context;
                // Validation needs full input details, so a restricted loader state refuses the
                // save.
                SnapshotState inputs = new ConfigTask(context, 1).loadInputs();
                if (inputs.state == LoadState.RESTRICTED) {
                    throw new IllegalStateException("标准输入信息受限，不能更新端口映射");
                }
                // Only passthrough inputs with a callable service count as physical; routes and
                // player numbers may refer only to these.
                for (TvInputInfo input : inputs.pending) {
                    if (input == null || !input.isPassthroughInput()
                            || !ComponentChecker.isServiceCallable(context, input.getServiceInfo())) continue;
                    physical.add(input.getId());
                    // Only type 1007 inputs, and only when the vendor player activity exists, may
                    // carry a player number.
                    if (input.getType() == 1007 && ComponentChecker.isComponentAvailable(context,
                            new ComponentName("com.xiaomi.mitv.tvplayer",
                                    "com.xiaomi.mitv.tvplayer.ExternalSourceActivity"))) {
                        legacy.add(input.getId());
                    }
                    // Only top-level inputs without a parent id get a recorded type, and aliases
                    // must match one of these.
                    if (input.getParentId() == null) {
                        physicalTypes.put(input.getId(), input.getType());
                    }
                    String packageName = input.getServiceInfo().packageName;
                    // Each physical input's service package is fingerprinted; this map later
                    // replaces packageVersions.
                    fingerprints.put(packageName, PackageVersions.packageFingerprint(context, packageName));
                }
                if (candidate.optInt("schemaVersion") == 2) {
                    XiaomiSourceHelper.parseNativeSources(candidate);
                    // For a schema 2 candidate, native sources are enumerated, and each one's
                    // package is fingerprinted along with any related service or provider package.
                    for (IntentRequest source : (ArrayList<IntentRequest>) new PackageVersions(this.context).enumerateSources(candidate).entries) {
                        // A port reported more than once gets no usable type
                        native2Types.put(source.action, native2Types.containsKey(source.action) ? -1 : source.requestCode);
                        fingerprints.put(source.packageName,
                                PackageVersions.packageFingerprint(this.context, source.packageName));
                        if (source.action.startsWith("hisense:")) {
                            fingerprints.put(HdmiInputSupport.jamdeoService.getPackageName(),
                                    PackageVersions.packageFingerprint(this.context,
                                            HdmiInputSupport.jamdeoService.getPackageName()));
                        }
                        // The action text before the first colon is resolved as a content provider
                        // authority. If nothing resolves, the save is aborted instead of recording
                        // an incomplete fingerprint set.
                        if (source.action.startsWith("com.skyworth.tv.provider:")
                                || source.action.startsWith("com.skyworth.tv.sdk.provider:")) {
                            ProviderInfo provider = this.context.getPackageManager().resolveContentProvider(
                                    source.action.substring(0, source.action.indexOf(':')), 0);
                            if (provider == null) {
                                throw new IllegalStateException("厂商输入服务已变化");
                            }
                            fingerprints.put(provider.packageName,
                                    PackageVersions.packageFingerprint(this.context, provider.packageName));
                        }
                    }
                    // A non-empty player section also fingerprints the player component's package.
                    if (candidate.optJSONObject("xiaomiSources") != null
                            && candidate.getJSONObject("xiaomiSources").length() > 0) {
                        fingerprints.put(XiaomiSourceHelper.TV_PLAYER_COMPONENT.getPackageName(),
                                PackageVersions.packageFingerprint(this.context,
                                        XiaomiSourceHelper.TV_PLAYER_COMPONENT.getPackageName()));
                    }
                }
                String fingerprint = Build.FINGERPRINT;
                // The raw text is capped at 8192 characters; the stored form is checked again
                // after fingerprints are added.
                if (profile.length() > 8192) {
                    throw new IllegalArgumentException("本机配置过长");
                }
                JSONObject input = new JSONObject(profile);
                // Schema 1 allows six top-level keys, and schema 2 adds three more; any other key
                // rejects the whole profile.
                HashSet<String> schemaKeys = new HashSet<>(java.util.Arrays.asList(
                        "schemaVersion", "fingerprint", "hidden", "labels", "routes", "xiaomiSources"));
                int schema = input.getInt("schemaVersion");
                if (schema == 2) {
                    schemaKeys.addAll(java.util.Arrays.asList("nativeSources", "vendorAliases", "packageVersions"));
                }
                for (Iterator<String> it = input.keys(); it.hasNext();) {
                    if (!schemaKeys.contains(it.next())) {
                        throw new IllegalArgumentException("未知配置字段");
                    }
                }
                if ((schema != 1 && schema != 2) || !fingerprint.equals(input.getString("fingerprint"))) {
                    throw new IllegalArgumentException("配置不属于当前固件");
                }
                // Hidden ids and labels may name physical inputs or, in schema 2, native ports;
                // routes and the player section only accept physical ids.
                HashSet<String> source = new HashSet<>(physical);
                if (schema == 2) source.addAll(native2Types.keySet());
                JSONArray hidden = input.has("hidden") ? input.getJSONArray("hidden") : new JSONArray();
                HashSet<String> seen = new HashSet<>();
                // Each hidden id must be known and appear once, so ["A","A"] fails when the second
                // add returns false.
                for (int i = 0; i < hidden.length(); i++) {
                    String id = hidden.getString(i);
                    if (!source.contains(id) || !seen.add(id)) {
                        throw new IllegalArgumentException("隐藏项不是本机唯一信号源");
                    }
                }
                // Routes are read before the loop so each route can check that its target is not
                // itself routed.
                JSONObject routes = input.has("routes") ? input.getJSONObject("routes") : new JSONObject();
                for (final String section : new String[] {"labels", "routes", "xiaomiSources"}) {
                    JSONObject object = input.has(section) ? input.getJSONObject(section) : new JSONObject();
                    for (Iterator<String> it = object.keys(); it.hasNext();) {
                        String id = it.next();
                        Object value = object.get(id);
                        Set<String> valid = "labels".equals(section) ? source : physical;
                        if (!valid.contains(id)) {
                            throw new IllegalArgumentException("配置引用未知信号源");
                        }
                        if ("labels".equals(section)) {
                            if (!(value instanceof String)) {
                                throw new IllegalArgumentException("信号源名称无效");
                            }
                            String label = (String) value;
                            // A label must be non-blank, at most 40 characters and free of control
                            // characters; (?s) lets the dot cross newlines so a control character
                            // anywhere is caught.
                            if (label.trim().isEmpty() || label.length() > 40
                                    || label.matches("(?s).*[\\p{Cntrl}].*")) {
                                throw new IllegalArgumentException("信号源名称无效");
                            }
                        } else if ("routes".equals(section)) {
                            // A target must be a different physical id that is not itself a key,
                            // so {"A":"B"} passes but {"A":"B","B":"C"} fails at A because B is
                            // also routed.
                            if (!(value instanceof String) || !physical.contains(value)
                                    || id.equals(value) || routes.has((String) value)) {
                                throw new IllegalArgumentException("映射目标无效，不允许循环或多级映射");
                            }
                        } else if (!(value instanceof Integer) || (Integer) value < 19 || (Integer) value > 32
                                || !legacy.contains(id) || routes.has(id)) {
                            throw new IllegalArgumentException("本机没有对应的小米 HDMI 播放入口");
                        }
                    }
                }
                if (schema == 2) {
                    // Every native source the profile declares must match one enumerated from the
                    // device.
                    for (IntentRequest nativeSource : (ArrayList<IntentRequest>) XiaomiSourceHelper.parseNativeSources(input)) {
                        if (!native2Types.containsKey(nativeSource.action)) {
                            throw new IllegalArgumentException("本机没有可用的小米原生端口协议");
                        }
                    }
                    JSONObject aliases = input.has("vendorAliases")
                            ? input.getJSONObject("vendorAliases") : new JSONObject();
                    HashSet<String> aliasTargets = new HashSet<>();
                    for (Iterator<String> iterator = aliases.keys(); iterator.hasNext();) {
                        String portId = iterator.next();
                        Object target = aliases.get(portId);
                        // An alias must map a known native port with one usable type to a
                        // top-level input of that same type. Each target may be used once and must
                        // not be routed. A port reported twice has type -1 and always fails here.
                        if (!(target instanceof String) || !native2Types.containsKey(portId)
                                || !physicalTypes.containsKey(target)
                                || native2Types.get(portId) < 0
                                || !native2Types.get(portId).equals(physicalTypes.get(target))
                                || !aliasTargets.add((String) target) || routes.has((String) target)) {
                            throw new IllegalArgumentException("端口对应必须引用同类型的本机唯一输入，不能与入口重映射冲突");
                        }
                        JSONObject players = input.optJSONObject("xiaomiSources");
                        // If the target has a player number, the port id must be the vendor prefix
                        // followed by that number; for example, player 23 requires the prefix plus
                        // 23.
                        if (portId.startsWith("xiaomi:") && players != null
                                && players.has((String) target)
                                && !portId.equals("xiaomi:" + players.getInt((String) target))) {
                            throw new IllegalArgumentException("小米端口对应与播放器编号冲突");
                        }
                    }
                    // Fails when packageVersions is present but not an object
                    if (input.has("packageVersions")) {
                        input.getJSONObject("packageVersions");
                    }
                }
                // Supplied packageVersions must equal the fresh fingerprints in both count and
                // values. Two entries against three fresh ones fail, and so does any single
                // differing value. The fresh map is then stored in their place.
                if (input.optInt("schemaVersion") == 2) {
                    JSONObject previous = input.optJSONObject("packageVersions");
                    if (previous != null) {
                        if (previous.length() != fingerprints.length()) {
                            throw new IllegalArgumentException("系统组件已变化，请重新读取端口");
                        }
                        for (Iterator<String> it = previous.keys(); it.hasNext();) {
                            String packageName = it.next();
                            if (!fingerprints.optString(packageName).equals(previous.getString(packageName))) {
                                throw new IllegalArgumentException("系统组件已变化，请重新读取端口");
                            }
                        }
                    }
                    input.put("packageVersions", fingerprints);
                }
                // The stored form is the re-serialized object, which may be longer than the input
                // because of the added fingerprints, hence the second length limit.
                canonical = input.toString();
                if (canonical.length() > 8192) {
                    throw new IllegalArgumentException("含系统组件版本的本机配置过长");
                }
            }
            // Repeating the revision check and writing under one lock keeps two saves from both
            // passing the check; commit is synchronous, so a false return is reported as a
            // failure.
            synchronized (lock) {
                if (!sha256Hex(prefs.getString(KEY, "")).equals(expectedRevision)) {
                    throw new IllegalStateException("本机配置已变化，请重新读取");
                }
                if (!prefs.edit().putString(KEY, canonical).commit()) {
                    throw new IllegalStateException("本机配置未保存");
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * The 32 digest bytes become 64 lowercase hex characters. The mask turns byte -1 into 255,
     * written as "ff", and byte 10 is written as "0a".
     */
    public static String sha256Hex(String text) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest(text.getBytes(TextEncoding.CHARSET));
            StringBuilder result = new StringBuilder();
            for (byte b : hash) {
                result.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            }
            return result.toString();
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is erased, so the cast does nothing at runtime and the original Throwable propagates
        // unchanged; the return type only lets callers write throw sneakyThrow(e), and the method
        // never returns.
        throw (T) thrown;
    }
}
