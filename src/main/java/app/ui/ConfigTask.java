/*
 * Builds the list of TV inputs a launcher can show, works out a launch intent for each one, and
 * runs a step-by-step remote-key calibration whose results are kept per device. Input listing
 * starts in loadInputs, which filters the system's reported inputs and merges panel entries;
 * loadMergedInputs then prunes vendor-listed sources against that system list. routeIntent tries a
 * vendor player route, then a standard channel-view intent, then fallbackIntent. Calibration is a
 * JSON session kept in preferences: handleRemoteAction moves it through ready, capture, preview
 * and confirm for each of the three steps, observeKeyEvent records key presses into it, and
 * actionForKey reads the saved bindings.
 */
package app.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.media.tv.TvContract;
import android.media.tv.TvInputInfo;
import android.media.tv.TvInputManager;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;

import home.quiet.tv.HomeGuardService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.ui.RouteTarget;
import app.ui.TagKeys;

/**
 * Each instance serves one purpose: mode 1 gives a package-manager backend for the routing
 * methods, and any other mode gives the preferences backend for the calibration methods. A method
 * that casts backend to the other type throws ClassCastException. So routeIntent,
 * buildChannelIntent and the vendor player route need mode 1, while the session, profile and
 * remote-action methods need another mode.
 */
public final class ConfigTask {
    /**
     * Calibration order. A session's index points into this array, and the saved bindings must
     * follow it exactly. Reordering or adding steps changes which binding is checked against which
     * step and how many confirmations finish a session.
     */
    public static final String[] STEPS = {"home", "inputs", "menu"};
    /**
     * Fields hashed by profileKey, in this order; deviceJson writes the same names. Changing the
     * order or the set changes every computed key, so profiles and sessions saved earlier would no
     * longer be found.
     */
    public static final String[] PROFILE_KEYS = {"manufacturer", "brand", "model", "device", "fingerprint", "sdk", "user"};

    /**
     * Holds the application context in the preferences mode and the caller's own context in mode
     * 1.
     */
    public final Context context;
    /** PackageManager in mode 1, otherwise the "remote-keys" preferences. */
    public final Object backend;

    /**
     * On API 24 and later the preferences live in device-protected storage, so they can be opened
     * before the user first unlocks; loadSession still returns an empty session until the user is
     * unlocked.
     */
    public ConfigTask(Context context, int mode) {
        switch (mode) {
            case 1:
                this.context = context;
                backend = context.getPackageManager();
                return;
            default:
                this.context = context.getApplicationContext();
                Context scope = Build.VERSION.SDK_INT >= 24 ? this.context.createDeviceProtectedStorageContext() : this.context;
                backend = scope.getSharedPreferences("remote-keys", Context.MODE_PRIVATE);
        }
    }

    /**
     * A missing input service marks the snapshot UNAVAILABLE without filtering, and a
     * SecurityException or other runtime failure overrides whatever state filterInputs had set.
     * The log reports the counters filterInputs keeps: pageIndex counts reported inputs,
     * pageOffset filtered ones, viewCount duplicates, lastIndex per-item failures and totalCount
     * metadata warnings.
     */
    public SnapshotState loadInputs() {
        SnapshotState snapshot = new SnapshotState();
        try {
            TvInputManager manager = (TvInputManager) context.getSystemService(Context.TV_INPUT_SERVICE);
            if (manager == null) {
                snapshot.state = LoadState.UNAVAILABLE;
            } else {
                List<TvInputInfo> inputs = manager.getTvInputList();
                if (inputs == null) {
                    // A null list is treated as a failure, so it lands in the FAILED branch
                    // instead of passing as an ordinary list.
                    throw new IllegalStateException("Null input list");
                }
                snapshot.pending.addAll(inputs);
                filterInputs(snapshot);
            }
        } catch (SecurityException restricted) {
            snapshot.state = LoadState.RESTRICTED;
            DiagnosticLog2.logFailure("input.enumeration.restricted", restricted);
        } catch (RuntimeException failed) {
            snapshot.state = LoadState.FAILED;
            DiagnosticLog2.logFailure("input.enumeration.failed", failed);
        }
        // Runs whatever the outcome above, so panels are merged into snapshot.pool even when the
        // input service is unavailable, restricted or failing.
        ChoiceTracker panels = new TvInputPanels(context).loadProfiles();
        ChoiceTracker pool = snapshot.pool;
        ((ArrayList) pool.items).addAll((ArrayList) panels.items);
        pool.frozen = panels.frozen;
        DiagnosticLog2.logInfo("input.enumeration",
                "state=" + snapshot.state + " reported=" + snapshot.pageIndex + " filtered=" + snapshot.pageOffset
                + " duplicates=" + snapshot.viewCount + " itemFailures=" + snapshot.lastIndex
                + " metadataWarnings=" + snapshot.totalCount + " usable=" + snapshot.entries.size()
                + " panels=" + ((ArrayList) pool.items).size());
        return snapshot;
    }

    /**
     * The system list is loaded first because mergeVendorInputs compares vendor entries against
     * snapshot.pending. It also needs snapshot.settings set, which happens on the next line,
     * before it runs.
     */
    public SnapshotState loadMergedInputs() {
        SnapshotState snapshot = loadInputs();
        PackageVersions reader = new PackageVersions(context);
        ProbeFlags vendor = snapshot.settings = reader.enumerateSources(new DeviceInputProfile(reader.context).loadProfile());
        snapshot.fragments.addAll(vendor.entries);
        mergeVendorInputs(snapshot);
        return snapshot;
    }

    /**
     * Works in two passes. The first hides inputs by passthrough or profile rules and by the
     * user's hidden setting, and drops repeated ids. The second removes child inputs whose parent
     * was hidden or is itself visible, so one entry per parent chain remains. Each removal records
     * its reason in snapshot.byKey under the input id.
     */
    public void filterInputs(SnapshotState snapshot) {
        DeviceInputProfile profile = new DeviceInputProfile(context);
        LinkedHashMap<String, TvInputInfo> visible = new LinkedHashMap<>();
        HashMap<String, String> parents = new HashMap<>();
        HashSet<String> hidden = new HashSet<>();
        boolean restricted = false;
        for (Object item : snapshot.pending) {
            TvInputInfo input = (TvInputInfo) item;
            // Incremented before any check, so pageIndex counts every reported item, including
            // ones that fail below.
            snapshot.pageIndex++;
            try {
                String id = input.getId();
                if (id == null || id.isEmpty()) {
                    throw new IllegalStateException("Missing input ID");
                }
                // The results are discarded; these reads run only so that an input whose metadata
                // throws is counted as an item failure here.
                input.getType();
                input.isPassthroughInput();
                String provider = input.getServiceInfo().packageName;
                // A hidden id is remembered so that its children can be removed in the second
                // pass.
                if (isHdmiPassthroughSource(provider, id) || profile.isHidden(id) || profile.isAliasHidden(id)) {
                    hidden.add(id);
                    snapshot.byKey.put(id, "profile_hidden");
                    snapshot.pageOffset++;
                    continue;
                }
                boolean userHidden = false;
                // isHidden(Context) exists only from API 24, so on older releases no input counts
                // as hidden by the user. A failure reading it is a metadata warning, not an item
                // failure, and the input stays visible.
                if (Build.VERSION.SDK_INT >= 24) {
                    try {
                        userHidden = input.isHidden(context);
                    } catch (RuntimeException failed) {
                        snapshot.totalCount++;
                        DiagnosticLog2.logFailure("input.metadata.hidden_failed", failed);
                    }
                }
                if (userHidden) {
                    hidden.add(id);
                    snapshot.byKey.put(id, "user_hidden");
                    snapshot.pageOffset++;
                    continue;
                }
                // The first input with a given id wins; later ones only raise the duplicate count.
                if (visible.containsKey(id)) {
                    snapshot.viewCount++;
                    continue;
                }
                parents.put(id, input.getParentId());
                visible.put(id, input);
            } catch (SecurityException denied) {
                snapshot.lastIndex++;
                DiagnosticLog2.logFailure("input.item.restricted", denied);
                restricted = true;
            } catch (RuntimeException failed) {
                snapshot.lastIndex++;
                DiagnosticLog2.logFailure("input.item.failed", failed);
            }
        }
        // Iteration keeps the insertion order of the first pass, so usable entries stay in the
        // order the system reported them.
        for (Map.Entry<String, TvInputInfo> entry : visible.entrySet()) {
            String parent = parents.get(entry.getKey());
            if (parent != null && hidden.contains(parent)) {
                snapshot.pageOffset++;
                snapshot.byKey.put(entry.getKey(), "parent_hidden");
                continue;
            }
            // An input that names itself as parent is kept. Example: a port input P and a child C
            // whose parent is P are both visible; C counts as a duplicate with reason
            // parent_visible, and only P is listed.
            if (parent != null && !parent.equals(entry.getKey()) && visible.containsKey(parent)) {
                snapshot.viewCount++;
                snapshot.byKey.put(entry.getKey(), "parent_visible");
                continue;
            }
            snapshot.entries.add(entry.getValue());
        }
        // Example: five inputs reported, none usable. With zero item failures the state is
        // FILTERED. With two failures, one of them a SecurityException, it is RESTRICTED. With no
        // reported inputs at all it is EMPTY.
        snapshot.state = !snapshot.entries.isEmpty() ? LoadState.READY
                : snapshot.pageIndex == 0 ? LoadState.EMPTY
                : snapshot.lastIndex > 0 ? restricted ? LoadState.RESTRICTED : LoadState.FAILED
                : LoadState.FILTERED;
    }

    /**
     * Prunes snapshot.settings.entries in place down to the entries the system list does not already
     * cover. If any reported input cannot be read, the whole vendor list is dropped.
     */
    public void mergeVendorInputs(SnapshotState snapshot) {
        // registered maps the id of each top-level input from a system or updated system app to
        // its type. An input counts as top-level when it has no parent or its parent was not
        // reported. Any failed read sets unknown, which later drops every vendor entry.
        HashMap<String, Integer> registered = new HashMap<>();
        HashSet<String> ids = new HashSet<>();
        boolean unknown = false;
        for (Object item : snapshot.pending) {
            TvInputInfo input = (TvInputInfo) item;
            try {
                ids.add(input.getId());
            } catch (RuntimeException failed) {
                unknown = true;
            }
        }
        for (Object item : snapshot.pending) {
            TvInputInfo input = (TvInputInfo) item;
            try {
                if ((input.getServiceInfo().applicationInfo.flags
                        & (ApplicationInfo.FLAG_SYSTEM | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0
                        && (input.getParentId() == null || !ids.contains(input.getParentId()))) {
                    registered.put(input.getId(), input.getType());
                }
            } catch (RuntimeException failed) {
                unknown = true;
            }
        }
        // Counts how often each vendor id, held in the entry's action, appears; only ids seen once
        // can match or survive.
        HashMap<String, Integer> vendorCounts = new HashMap<>();
        for (Object item : snapshot.settings.entries) {
            IntentRequest vendorInput = (IntentRequest) item;
            String id = vendorInput.action;
            vendorCounts.put(id, vendorCounts.containsKey(id) ? vendorCounts.get(vendorInput.action).intValue() + 1 : 1);
        }
        DeviceInputProfile profile = new DeviceInputProfile(context);
        HashSet<String> matched = new HashSet<>();
        // A vendor entry matches a system input when its id is unique, its alias resolves to a
        // registered id, and its requestCode equals that input's type. Example: vendor id v
        // aliases to system id S, S is registered as HDMI and v's code is also HDMI, so S is
        // marked matched.
        for (Object item : snapshot.settings.entries) {
            IntentRequest vendorInput = (IntentRequest) item;
            String systemId = profile.getAlias(vendorInput.action);
            if (vendorCounts.get(vendorInput.action).intValue() == 1 && registered.containsKey(systemId)
                    && registered.get(systemId).intValue() == vendorInput.requestCode) {
                matched.add(systemId);
            }
        }
        // Collects the types of registered inputs that no vendor entry covered. A vendor entry of
        // such a type is removed too, so an unmatched system input never has a vendor entry of the
        // same type beside it.
        HashSet<Integer> unmatchedTypes = new HashSet<>();
        for (Map.Entry<String, Integer> entry : registered.entrySet()) {
            if (!matched.contains(entry.getKey())) {
                unmatchedTypes.add(entry.getValue());
            }
        }
        Iterator iterator = snapshot.settings.entries.iterator();
        while (iterator.hasNext()) {
            IntentRequest vendorInput = (IntentRequest) iterator.next();
            String id = vendorInput.action;
            int type = vendorInput.requestCode;
            String systemId = profile.getAlias(id);
            // The label is applied before the keep test, so it is set even on entries that are
            // then removed. A custom label takes precedence over the profile label.
            String label = new ChildModeStore(context, 3).labelFor(id);
            if (label.isEmpty()) {
                label = profile.getLabel(id);
            }
            if (!label.isEmpty()) {
                vendorInput.label = label;
            }
            // An entry is kept only if all of these hold: every read succeeded, the profile does
            // not hide it, and the system list does not already cover its alias. Its type must
            // also not be an unmatched registered type, must be non-negative unless nothing is
            // registered, and its id must be unique. All other entries are removed.
            if (!unknown && !profile.isHidden(id) && !matched.contains(systemId) && !unmatchedTypes.contains(type)
                    && (type >= 0 || registered.isEmpty()) && vendorCounts.get(id).intValue() <= 1) {
                continue;
            }
            iterator.remove();
        }
        DiagnosticLog2.logInfo("input.vendor.merge", "registeredTypes=" + registered + " unknown=" + unknown
                + " usable=" + snapshot.settings.entries.size());
    }

    /**
     * Label precedence: the user's custom label, then the device profile label, then the fixed
     * label of a known route for system-app inputs, then the input's own label, and finally a
     * generic HDMI or TV input text. An empty string from any stage means not set and moves on to
     * the next.
     */
    public String inputLabel(TvInputInfo input) {
        String custom = new ChildModeStore(context, 3).labelFor(input.getId());
        if (!custom.isEmpty()) {
            return custom;
        }
        String profileLabel = new DeviceInputProfile(context).getLabel(input.getId());
        if (!profileLabel.isEmpty()) {
            return profileLabel;
        }
        ServiceInfo serviceInfo = input.getServiceInfo();
        RouteTarget target;
        // Only inputs from system apps can get a fixed route label.
        if ((serviceInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
            target = null;
        } else {
            target = knownRouteTarget(input.getType(), serviceInfo.packageName, input.getId());
        }
        if (target != null) {
            return (String) target.label;
        }
        try {
            CharSequence label = input.loadLabel(context);
            if (label != null && label.length() > 0) {
                return label.toString();
            }
        } catch (RuntimeException failed) {
            DiagnosticLog2.logFailure("input.metadata.label_failed", failed);
        }
        // Also reached when loadLabel throws; the failure is logged and the input type picks the
        // generic text.
        return input.getType() == TvInputInfo.TYPE_HDMI ? "HDMI" : "TV input";
    }

    /**
     * Only HDMI inputs from an enabled system component are routed. The input is first mapped
     * through the profile's routes, and the mapped target must again be HDMI. Then the vendor
     * player intent is tried, then the standard view intent for the target's passthrough channel
     * URI, and finally fallbackIntent; null means no route.
     */
    public Intent routeIntent(TvInputInfo input) {
        if (input.getType() != TvInputInfo.TYPE_HDMI
                || !ComponentChecker.isSystemEnabled(context, input.getServiceInfo())) return null;
        TvInputInfo target = resolvePassthroughInput(input);
        if (target == null || target.getType() != TvInputInfo.TYPE_HDMI) return null;
        Intent intent = xiaomiIntent(target);
        if (intent == null) {
            String targetId = target.getId();
            intent = buildChannelIntent(TvContract.buildChannelUriForPassthroughInput(target.getId()), targetId);
        }
        return intent != null ? intent : fallbackIntent(target);
    }

    /**
     * The profile's routes object maps an input id to another system id. With no entry, or one
     * that maps to the same id, the input itself is returned without querying the system.
     * Otherwise the target must be in the current input list, be a passthrough input and come from
     * an enabled system component, or null is returned.
     */
    public TvInputInfo resolvePassthroughInput(TvInputInfo input) {
        DeviceInputProfile profile = new DeviceInputProfile(context);
        String systemId = input.getId();
        JSONObject routes = profile.loadProfile().optJSONObject("routes");
        if (routes != null) systemId = routes.optString(systemId, systemId);
        if (systemId.equals(input.getId())) return input;
        TvInputManager manager = (TvInputManager) context.getSystemService(Context.TV_INPUT_SERVICE);
        // Thrown rather than returning null, so callers can tell a missing service apart from an
        // input that has no route.
        if (manager == null) throw new IllegalStateException("系统信号源服务不可用");
        TvInputInfo target = null;
        for (TvInputInfo candidate : manager.getTvInputList()) {
            if (candidate.getId().equals(systemId)) {
                target = candidate;
                break;
            }
        }
        if (target == null || !target.isPassthroughInput()
                || !ComponentChecker.isSystemEnabled(context, target.getServiceInfo())) return null;
        return target;
    }

    /**
     * Resolves the standard view-channel intent to one concrete activity, skipping this app's own
     * handlers and handlers that are not callable. If the system's preferred default is among the
     * callable handlers, it wins at once. Otherwise exactly one callable handler is required.
     * Example: two callable handlers with a chooser as the preferred result give callable=2, which
     * is logged as ambiguous, and null is returned.
     */
    public Intent buildChannelIntent(Uri uri, String inputId) {
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "vnd.android.cursor.item/channel")
                .putExtra("android.media.tv.extra.INPUT_ID", inputId);
        // Casts the backend, so this works only on an instance built in mode 1.
        PackageManager packages = (PackageManager) backend;
        List<ResolveInfo> handlers = packages.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        ResolveInfo preferred = packages.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        DiagnosticLog2.logInfo("input.standard.resolve", "handlers=" + handlers.size() + " preferred="
                + (preferred != null && preferred.activityInfo != null
                ? new ComponentName(preferred.activityInfo.packageName, preferred.activityInfo.name)
                .flattenToShortString() : "none"));
        int callable = 0;
        ComponentName single = null;
        for (ResolveInfo handler : handlers) {
            ActivityInfo activity = handler.activityInfo;
            if (activity == null) {
                continue;
            }
            // Excludes this app's own handler so that a route never loops back to itself.
            if (context.getPackageName().equals(activity.packageName)) {
                continue;
            }
            ComponentName component = new ComponentName(activity.packageName, activity.name);
            if (!ComponentChecker.isComponentCallable(context, component)) {
                DiagnosticLog2.logInfo("input.standard.handler",
                        "component=" + component.flattenToShortString() + " result=not_callable");
                continue;
            }
            if (preferred != null && preferred.activityInfo != null
                    && activity.packageName.equals(preferred.activityInfo.packageName)
                    && activity.name.equals(preferred.activityInfo.name)) {
                DiagnosticLog2.logInfo("input.standard.resolve.result",
                        "result=preferred component=" + component.flattenToShortString());
                return intent.setComponent(component);
            }
            callable++;
            single = component;
        }
        DiagnosticLog2.logInfo("input.standard.resolve.result",
                TagKeys.labeled(callable, "callable=", " result=")
                .append(callable == 1 ? "single_handler" : callable == 0 ? "no_handler" : "ambiguous").toString());
        if (callable == 1) {
            return intent.setComponent(single);
        }
        return null;
    }

    /**
     * Tries device-specific routes after the vendor player and standard intents found nothing, and
     * requires an enabled system component. First, a vendor source activity is used for the
     * matching provider when it is callable. Next, if the panel list holds a native settings or
     * system UI panel, null is returned so that panel is preferred. Last, on certain devices a
     * numeric source id is derived from the input and sent to a vendor TV activity.
     */
    public Intent fallbackIntent(TvInputInfo input) {
        if (!ComponentChecker.isSystemEnabled(context, input.getServiceInfo())) {
            DiagnosticLog2.logInfo("input.fallback.route", "result=not_enabled_system");
            return null;
        }
        Intent droidLogic = null;
        ComponentName tvSource = new ComponentName(
                "com.droidlogic.tvsource", "com.droidlogic.tvsource.DroidLogicTv");
        if (input.getType() == TvInputInfo.TYPE_HDMI
                && "com.droidlogic.tvinput".equals(input.getServiceInfo().packageName)
                && ComponentChecker.isComponentCallable(context, tvSource)) {
            droidLogic = new Intent(Intent.ACTION_MAIN).setComponent(tvSource).putExtra("id", input.getId());
        }
        if (droidLogic != null) return droidLogic.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Loads the whole input snapshot again just to inspect its ready panel entries.
        ArrayList items = loadInputs().pool.readyItems();
        for (Object item : items) {
            LaunchRecord fragment = (LaunchRecord) item;
            if (fragment.session.component.startsWith("com.tcl.settings/")
                    || "com.android.systemui".equals(fragment.session.packageName)) {
                DiagnosticLog2.logInfo("input.fallback.route", "result=prefer_native_panel");
                return null;
            }
        }
        String device = Build.DEVICE;
        String hardware = Build.HARDWARE;
        String provider = input.getServiceInfo().packageName;
        int type = input.getType();
        String label = input.loadLabel(context).toString();
        Integer sourceId = null;
        if ("com.tcl.tvinput".equals(provider) && ("T966D5".equalsIgnoreCase(device)
                || "mt5879".equalsIgnoreCase(device) || "mt5879".equalsIgnoreCase(hardware))) {
            if (type == TvInputInfo.TYPE_HDMI) {
                // Matches labels such as HDMI 2 or HDMI 2 (ARC) and captures the port, 1 to 4;
                // HDMI5 and HDMI 12 do not match. Example: HDMI 3 gives sourceId 3 + 7 = 10.
                Matcher matcher = Pattern.compile("(?i)^HDMI\\s*([1-4])(?:\\s.*|\\(.*)?$").matcher(label.trim());
                if (matcher.matches()) {
                    sourceId = Integer.parseInt(matcher.group(1)) + 7;
                }
            } else if (type == TvInputInfo.TYPE_COMPOSITE) {
                sourceId = 3;
            } else if (type == TvInputInfo.TYPE_TUNER) {
                Locale locale = Locale.ROOT;
                // The root locale keeps upper-casing independent of the device language. Only
                // tuner labels containing DTV or DTMB get a source id; other tuners fall through
                // to no route.
                if (label.toUpperCase(locale).contains("DTV") || label.toUpperCase(locale).contains("DTMB")) {
                    sourceId = 2;
                }
            }
        }
        ComponentName tv = new ComponentName("com.tcl.tv", "com.tcl.tv.TVActivity");
        // A source id alone is not enough; the target activity must also be callable.
        if (sourceId != null && ComponentChecker.isComponentCallable(context, tv)) {
            return new Intent().setComponent(tv)
                    .putExtra("targetSourceId", sourceId)
                    .putExtra("referer", "com.tcl.settings.module_source")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        DiagnosticLog2.logInfo("input.fallback.route", "result=no_known_route provider="
                + input.getServiceInfo().packageName + " type=" + input.getType());
        return null;
    }

    /**
     * Builds an intent for the vendor TV player, for system-app inputs only. The route comes from
     * the profile's per-input source map when it has the input id, otherwise from the model and
     * provider rules below. The component class and the action are the player package prefix plus
     * the route's activity and action parts. Any missing package or runtime failure returns null
     * after logging.
     */
    public Intent xiaomiIntent(TvInputInfo input) {
        PackageManager packages = (PackageManager) backend;
        ServiceInfo serviceInfo = input.getServiceInfo();
        if ((serviceInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
            return null;
        }
        String label = null;
        // Only HDMI labels are read, because the port number parsed from them is used only by the
        // HDMI rules.
        if (input.getType() == TvInputInfo.TYPE_HDMI) {
            try {
                CharSequence sequence = input.loadLabel(context);
                if (sequence != null) {
                    label = sequence.toString();
                }
            } catch (RuntimeException failed) {
                DiagnosticLog2.logFailure("input.xiaomi.label.failed", failed);
            }
        }
        DeviceInputProfile profile = new DeviceInputProfile(context);
        String id = input.getId();
        JSONObject sources = profile.loadProfile().optJSONObject("xiaomiSources");
        RouteTarget target;
        if (sources != null && sources.has(id)) {
            // A profile override supplies just a number, and it always takes priority over the
            // built-in rules.
            target = new RouteTarget(null, sources.optInt(id));
        } else {
            target = xiaomiRouteTarget(input, serviceInfo, label);
        }
        if (target == null) {
            DiagnosticLog2.logInfo("input.xiaomi.route", "provider=" + input.getServiceInfo().packageName
                    + " type=" + input.getType() + " result=no_known_route");
            return null;
        }
        ComponentName output = new ComponentName(
                "com.xiaomi.mitv.tvplayer", "com.xiaomi.mitv.tvplayer.".concat((String) target.activity));
        try {
            ActivityInfo info = packages.getActivityInfo(output, 0);
            int applicationState = packages.getApplicationEnabledSetting(output.getPackageName());
            int componentState = packages.getComponentEnabledSetting(output);
            // Counts as callable only if the component comes from a system app, is exported, is
            // enabled and has its required permission, if any, granted to this app. Default
            // enabled states fall back to the manifest flags; explicit states must be ENABLED, so
            // user-disabled or disabled-until-used components are rejected.
            boolean exported = (info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0
                    && info.exported
                    && (applicationState == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
                    ? info.applicationInfo.enabled
                    : applicationState == PackageManager.COMPONENT_ENABLED_STATE_ENABLED)
                    && (componentState == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
                    ? info.enabled
                    : componentState == PackageManager.COMPONENT_ENABLED_STATE_ENABLED)
                    && (info.permission == null || packages.checkPermission(
                    info.permission, context.getPackageName()) == PackageManager.PERMISSION_GRANTED);
            if (!exported) {
                DiagnosticLog2.logInfo("input.xiaomi.route", "component=" + output.flattenToShortString()
                        + " result=not_callable exported=" + info.exported
                        + " appState=" + applicationState
                        + " componentState=" + componentState
                        + " permission=" + info.permission);
                return null;
            }
            Intent intent = new Intent("com.xiaomi.mitv.tvplayer." + (String) target.action).setComponent(output)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            int sourceInput = target.input;
            // A negative input number means the route carries no input extra.
            if (sourceInput >= 0) {
                intent.putExtra("input", sourceInput);
            }
            return intent;
        } catch (PackageManager.NameNotFoundException error) {
            DiagnosticLog2.logInfo("input.xiaomi.route", "component=" + output.flattenToShortString()
                    + " result=not_installed");
            return null;
        } catch (RuntimeException failed) {
            DiagnosticLog2.logError("input.xiaomi.failed", "component=" + output.flattenToShortString(),
                    failed);
            return null;
        }
    }

    /**
     * Rules run in this order: fixed known targets, then a per-port order read from the vendor
     * configuration for HDMI ids ending in /HW and digits, then firmware-dependent rules for
     * certain models, then the model table, then generic rules for one provider. The first rule
     * that yields a target wins, and null means no route.
     */
    private RouteTarget xiaomiRouteTarget(TvInputInfo input, ServiceInfo serviceInfo, String label) {
        String model = Build.MODEL;
        String provider = serviceInfo.packageName;
        int type = input.getType();
        String id = input.getId();
        String display = Build.DISPLAY;
        RouteTarget target = knownRouteTarget(type, provider, id);
        if (target != null) {
            return target;
        }
        // Example: the label HDMI 2 asks the configuration for the key hdmi2_order, and a returned
        // string 3 becomes a route with number 3. A result of 0, a negative, a non-string or any
        // reflection failure leaves order null, so the later rules are tried.
        if (type == TvInputInfo.TYPE_HDMI && id.matches(".*/HW[0-9]+")) {
            Integer order = null;
            if (label != null) {
                Matcher matcher = Pattern.compile("HDMI\\s*([0-9]+)", Pattern.CASE_INSENSITIVE).matcher(label);
                if (matcher.find()) {
                    try {
                        int port = Integer.parseInt(matcher.group(1));
                        if (port > 0) {
                            // The port order comes from the vendor TV configuration service, reached by reflection.
                            Class<?> manager = Class.forName("mitv.common.ConfigurationManager");
                            Object instance = manager.getMethod("getInstance").invoke(null);
                            Object value = manager.getMethod("queryTvConfigByKey", String.class)
                                    .invoke(instance, "hdmi" + port + "_order");
                            if (value instanceof String) {
                                int parsed = Integer.parseInt(((String) value).trim());
                                if (parsed > 0) {
                                    order = parsed;
                                }
                            }
                        }
                    } catch (Exception | LinkageError unavailable) {
                        order = null;
                    }
                }
            }
            if (order != null) {
                return new RouteTarget(null, order.intValue());
            }
        }
        target = knownRouteTarget(type, provider, id);
        if (target != null) {
            return target;
        }
        if (("MiTV4-ANSM0".equals(model) || "MiTV4_ANSM0".equals(model) || "MiTV4A".equals(model))
                && "com.droidlogic.tvinput".equals(provider)) {
            // The major firmware number is the part of Build.DISPLAY before the first dot: 21.3.1
            // gives 21. A non-numeric first part leaves 0.
            int major = 0;
            try {
                major = Integer.parseInt(display.split("\\.")[0]);
            } catch (NumberFormatException ignored) {
                // Unknown firmware versions count as the oldest one.
            }
            // Older firmware routes only /HW7, to 23. From major 22 on, /HW5 to /HW7 map to hw +
            // 18, so /HW6 gives 24.
            if (type == TvInputInfo.TYPE_HDMI) {
                if (major < 22 && id.endsWith("/HW7")) {
                    return new RouteTarget(null, 23);
                }
                if (major >= 22) {
                    for (int hw = 5; hw <= 7; hw++) {
                        if (id.endsWith("/HW" + hw)) {
                            return new RouteTarget(null, hw + 18);
                        }
                    }
                }
            }
        }
        target = modelRouteTarget(type, provider, id);
        if (target != null) {
            return target;
        }
        // The remaining generic rules apply to this one provider only; every other provider ends
        // without a route.
        if (!"com.mediatek.tvinput".equals(provider)) {
            return null;
        }
        if (type == TvInputInfo.TYPE_HDMI) {
            // On this model pair, an HDMI port the model table did not match gets no route rather
            // than the generic numbering.
            if ("MiTV-MFZP0".equals(model) || "MiTV_MFZP0".equals(model)) {
                return null;
            }
            for (int hw = 5; hw <= 7; hw++) {
                if (id.endsWith("/HW" + hw)) {
                    return new RouteTarget(null, hw + 18);
                }
            }
        }
        // Composite /HW2 maps to 2; tuner ports below get an activity and action suffix instead of
        // a number.
        if (type == TvInputInfo.TYPE_COMPOSITE && id.endsWith("/HW2")) {
            return new RouteTarget(null, 2);
        }
        if (type == TvInputInfo.TYPE_TUNER) {
            if (id.endsWith("/HW0")) {
                return new RouteTarget("dtmb.DTMBActivity", "DTMB_PLAY");
            }
            if (id.endsWith("/HW1")) {
                return new RouteTarget("AtvActivity", "ATV_PLAY");
            }
        }
        return null;
    }

    /**
     * Fixed routes for three specific model pairs, each accepted in both its dash and underscore
     * spelling. The first maps one HDMI id and the second maps two display-port ids. The third
     * maps /HW4 to /HW6 to HDMI 1 to 3 with number hw + 19, so /HW5 gives HDMI 2 and 24. Anything
     * else returns null.
     */
    public static RouteTarget modelRouteTarget(int type, String provider, String inputId) {
        String model = Build.MODEL;
        if (("MiTV-ANTL0".equals(model) || "MiTV_ANTL0".equals(model)) && "com.droidlogic.tvinput".equals(provider)
                && type == TvInputInfo.TYPE_HDMI && inputId.endsWith("/HW6")) {
            return new RouteTarget("HDMI 1", 23);
        }
        if (("MiTV-MFFU1".equals(model) || "MiTV_MFFU1".equals(model)) && "com.mediatek.tvinput".equals(provider)
                && type == TvInputInfo.TYPE_DISPLAY_PORT) {
            if (inputId.endsWith("/HW9")) {
                return new RouteTarget("DP", 29);
            }
            if (inputId.endsWith("/HW10")) {
                return new RouteTarget("USB-C", 30);
            }
        }
        if (("MiTV-MFZP0".equals(model) || "MiTV_MFZP0".equals(model)) && "com.mediatek.tvinput".equals(provider)
                && type == TvInputInfo.TYPE_HDMI) {
            for (int hw = 4; hw <= 6; hw++) {
                if (inputId.endsWith("/HW" + hw)) {
                    return new RouteTarget("HDMI " + (hw - 3), hw + 19);
                }
            }
        }
        return null;
    }

    /**
     * The passthrough-firmware rule comes first, so on that firmware /HW7 is HDMI 1 with 23 before
     * the model table is consulted.
     */
    public static RouteTarget knownRouteTarget(int type, String provider, String inputId) {
        if (isDroidlogicPassthrough(provider) && type == TvInputInfo.TYPE_HDMI && inputId.endsWith("/HW7")) {
            return new RouteTarget("HDMI 1", 23);
        }
        return modelRouteTarget(type, provider, inputId);
    }

    /**
     * Events without a device, such as injected ones, get vendor and product 0. The four fields
     * are exactly the ones sameKey and validateBinding check.
     */
    public static JSONObject keyToJson(KeyEvent event) throws JSONException {
        InputDevice device = event.getDevice();
        int vendor = device != null ? device.getVendorId() : 0;
        int product = device != null ? device.getProductId() : 0;
        return new JSONObject()
                .put("code", event.getKeyCode())
                .put("scan", event.getScanCode())
                .put("vendor", vendor)
                .put("product", product);
    }

    /**
     * The two sides use different defaults, so a field missing from both objects is a mismatch and
     * two empty keys never compare equal. A null object on either side is also never equal, which
     * is why bindings without a key never collide with each other.
     */
    public static boolean sameKey(JSONObject first, JSONObject second) {
        if (first == null || second == null) return false;
        for (String field : new String[]{"code", "scan", "vendor", "product"}) {
            if (first.optInt(field, -1) != second.optInt(field, -2)) return false;
        }
        return true;
    }

    /**
     * The window is open from started, inclusive, to until, exclusive, on the elapsed-realtime
     * clock, which restarts at boot; this is why sessions also carry a boot id. A missing started
     * defaults to Long.MAX_VALUE and a missing until to -1, so an empty session is never open.
     */
    public static boolean isWindowOpen(JSONObject session) {
        long now = SystemClock.elapsedRealtime();
        return now >= session.optLong("started", Long.MAX_VALUE)
                && now < session.optLong("until", -1);
    }

    /**
     * Repeats and actions other than down and up are ignored. During capture, the first down of a
     * remappable key is stored with its down time and source, and a different down or another down
     * time marks the session ambiguous. The up with the same key and down time ends capture as
     * captured, or cancelled_key when cancelled. During preview, only the candidate key counts:
     * down stores trialDown, and an uncancelled up with the same down time sets pressed, which
     * remote_confirm needs.
     */
    public static void observeKeyEvent(Context context, KeyEvent event, String source) {
        if (event.getRepeatCount() != 0
                || (event.getAction() != KeyEvent.ACTION_DOWN && event.getAction() != KeyEvent.ACTION_UP)) return;
        try {
            // Mode 0 selects the preferences backend that loadSession and saveSession cast to.
            ConfigTask task = new ConfigTask(context, 0);
            JSONObject session = task.loadSession();
            if (!isWindowOpen(session)) return;
            JSONObject key = keyToJson(event);
            boolean capture = "capture".equals(session.optString("phase"));
            if (capture && isRemappableKey(event.getKeyCode(), event.getScanCode())) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (session.has("key") && (!sameKey(session.getJSONObject("key"), key)
                            || session.optLong("down") != event.getDownTime())) {
                        session.put("phase", "ambiguous");
                    } else {
                        session.put("key", key).put("down", event.getDownTime()).put("source", source);
                    }
                } else if (sameKey(session.optJSONObject("key"), key)
                        && session.optLong("down", -1) == event.getDownTime()) {
                    session.put("phase", event.isCanceled() ? "cancelled_key" : "captured")
                            .put("complete", !event.isCanceled());
                }
                task.saveSession(session);
            } else if ("preview".equals(session.optString("phase"))
                    && sameKey(session.getJSONObject("candidate").optJSONObject("key"), key)) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    session.put("trialDown", event.getDownTime());
                } else if (session.optLong("trialDown", -1) == event.getDownTime() && !event.isCanceled()) {
                    session.put("pressed", true).put("evidence", "received_key_only");
                }
                task.saveSession(session);
            }
        } catch (Exception unavailable) {
            DiagnosticLog2.logInfo("remote_keys.observe", "unavailable=" + unavailable.getClass().getSimpleName());
        }
    }

    /**
     * Ids removed from the input list: on the passthrough firmware, the id ending /HDMI300004. For
     * one other provider on two model pairs, /HW8 and /HW7 respectively.
     */
    public static boolean isHdmiPassthroughSource(String provider, String inputId) {
        return (isDroidlogicPassthrough(provider) && inputId.endsWith("/HDMI300004"))
                || ("com.mediatek.tvinput".equals(provider)
                && (("MiTV-MFTR0".equals(Build.MODEL) || "MiTV_MFTR0".equals(Build.MODEL))
                && inputId.endsWith("/HW8")
                || (("MiTV-MFZP0".equals(Build.MODEL) || "MiTV_MFZP0".equals(Build.MODEL))
                && inputId.endsWith("/HW7"))));
    }

    /**
     * True only on one model pair, with the provider compared here and one exact Build.DISPLAY
     * value; on any other build the passthrough rules are off.
     */
    public static boolean isDroidlogicPassthrough(String provider) {
        return (("MiTV4-ANSM0".equals(Build.MODEL) || "MiTV4_ANSM0".equals(Build.MODEL))
                && "com.droidlogic.tvinput".equals(provider) && "22.11.18.3386".equals(Build.DISPLAY));
    }

    /**
     * A home binding on the HOME key itself needs no special handling; only a home action mapped
     * to another key counts as custom.
     */
    public static boolean isCustomHome(JSONObject binding) {
        JSONObject key = binding.optJSONObject("key");
        return "home".equals(binding.optString("action"))
                && key != null && key.optInt("code") != KeyEvent.KEYCODE_HOME;
    }

    /**
     * A key is remappable when its code is non-negative and a code of 0 comes with a positive scan
     * code. It must also be none of back, the D-pad keys from up through center, enter, power,
     * sleep, wakeup, or the volume and mute keys. Example: code 0 with scan 0 is rejected, and
     * code 0 with scan 5 is accepted.
     */
    public static boolean isRemappableKey(int code, int scanCode) {
        return code >= 0 && (code != 0 || scanCode > 0)
                && code != KeyEvent.KEYCODE_BACK
                && (code < KeyEvent.KEYCODE_DPAD_UP || code > KeyEvent.KEYCODE_DPAD_CENTER)
                && code != KeyEvent.KEYCODE_ENTER && code != KeyEvent.KEYCODE_NUMPAD_ENTER
                && code != KeyEvent.KEYCODE_POWER
                && code != KeyEvent.KEYCODE_SLEEP && code != KeyEvent.KEYCODE_WAKEUP
                && code != KeyEvent.KEYCODE_VOLUME_UP && code != KeyEvent.KEYCODE_VOLUME_DOWN
                && code != KeyEvent.KEYCODE_VOLUME_MUTE && code != KeyEvent.KEYCODE_MUTE;
    }

    /**
     * commit writes synchronously, so the refresh or status read that follows sees the new state.
     * A failed write throws instead of silently losing calibration progress.
     */
    public void saveSession(JSONObject session) {
        if (!((SharedPreferences) backend).edit().putString("session", session.toString()).commit()) {
            throw new IllegalStateException("按键校准状态未保存");
        }
    }

    /**
     * Checks that a binding's action fits its step, that a binding without a key is a system
     * binding, that all four key fields are non-negative integers and that the key is remappable.
     * The HOME key itself may be bound only on the home step. A missing step, action or key field
     * throws JSONException from the getters.
     */
    public static void validateBinding(JSONObject binding) throws JSONException {
        String step = binding.getString("step");
        String action = binding.getString("action");
        if (!Arrays.asList(STEPS).contains(step) || (!"system".equals(action)
                && !("home".equals(step) && "home".equals(action))
                && !("inputs".equals(step) && "inputs".equals(action))
                && !("menu".equals(step) && ("settings".equals(action)
                || "desktop_settings".equals(action))))) {
            throw new IllegalArgumentException("按键动作不适用于当前步骤");
        }
        JSONObject key = binding.optJSONObject("key");
        if (key == null) {
            if (!"system".equals(action)) throw new IllegalArgumentException("未采到键码，只能保留系统处理");
            return;
        }
        for (String field : new String[]{"code", "scan", "vendor", "product"}) {
            // get returns the stored object, so a value held as a Long or a string fails this test
            // even when its number would be valid.
            if (!(key.get(field) instanceof Integer) || key.getInt(field) < 0) {
                throw new IllegalArgumentException("键码信息无效");
            }
        }
        if (!isRemappableKey(key.getInt("code"), key.getInt("scan"))
                || (key.getInt("code") == KeyEvent.KEYCODE_HOME && !"home".equals(step))) {
            throw new IllegalArgumentException("此按键不能重新映射");
        }
    }

    /**
     * The user number is the uid divided by 100000, the per-user uid range Android uses; uid
     * 1010123 gives user 10.
     */
    public static JSONObject deviceJson() throws JSONException {
        return new JSONObject()
                .put("manufacturer", Build.MANUFACTURER)
                .put("brand", Build.BRAND)
                .put("model", Build.MODEL)
                .put("device", Build.DEVICE)
                .put("fingerprint", Build.FINGERPRINT)
                .put("sdk", Build.VERSION.SDK_INT)
                .put("user", android.os.Process.myUid() / 100000);
    }

    /**
     * Hashes the stored profiles text. Clients send this value back, so a calibration cannot start
     * or continue after the saved profiles changed underneath them.
     */
    public String profilesRevision() {
        String profiles = ((SharedPreferences) backend).getString("profiles", "{}");
        try {
            return DeviceInputProfile.sha256Hex(profiles);
        } catch (Exception failed) {
            throw new IllegalStateException("校准标识生成失败", failed);
        }
    }

    /**
     * A missing scope field throws JSONException from get. The values go into a JSON array in
     * PROFILE_KEYS order and its text is hashed, so the key changes whenever any of these fields
     * changes, the fingerprint included.
     */
    public static String profileKey(JSONObject scope) throws JSONException {
        JSONArray values = new JSONArray();
        for (String key : PROFILE_KEYS) values.put(scope.get(key));
        String joined = values.toString();
        try {
            return DeviceInputProfile.sha256Hex(joined);
        } catch (Exception failed) {
            throw new IllegalStateException("校准标识生成失败", failed);
        }
    }

    /**
     * Returns an empty object when the user is locked, when the stored session belongs to another
     * device profile, or when it was started in an earlier boot. The length check keeps the scope
     * lookup from throwing on an empty session.
     */
    public JSONObject loadSession() throws JSONException {
        if (!HomeGuardController.isUserUnlocked(context)) return new JSONObject();
        JSONObject session = new JSONObject(((SharedPreferences) backend).getString("session", "{}"));
        if (session.length() != 0 && profileKey(session.getJSONObject("scope"))
                .equals(profileKey(deviceJson()))) {
            context.getSharedPreferences("boot-app", Context.MODE_PRIVATE);
            // Comparing boot ids drops sessions from before a reboot, whose elapsed-realtime
            // windows no longer apply.
            if (ChildModeStore.bootId(context).equals(session.optString("boot"))) {
                return session;
            }
        }
        return new JSONObject();
    }

    /**
     * Profiles are keyed by the current device's profileKey, so a profile saved under another
     * fingerprint is not returned. The result is empty when nothing matches, never null.
     */
    public JSONObject currentProfile() throws JSONException {
        JSONObject profiles = new JSONObject(((SharedPreferences) backend).getString("profiles", "{}"));
        JSONObject profile = profiles.optJSONObject(profileKey(deviceJson()));
        return profile != null ? profile : new JSONObject();
    }

    /**
     * Lookup order: during an open capture window, every remappable key returns system; during an
     * open preview, the candidate key returns the candidate action. Otherwise the first saved
     * binding with the same key wins. An empty string means no mapping, and a JSON error also
     * gives one.
     */
    public String actionForKey(KeyEvent event) {
        try {
            JSONObject key = keyToJson(event);
            JSONObject session = loadSession();
            if ("capture".equals(session.optString("phase")) && isWindowOpen(session)
                    && isRemappableKey(event.getKeyCode(), event.getScanCode())) return "system";
            if ("preview".equals(session.optString("phase")) && isWindowOpen(session)
                    && sameKey(session.getJSONObject("candidate").optJSONObject("key"), key)) {
                return session.getJSONObject("candidate").getString("action");
            }
            JSONArray bindings = currentProfile().optJSONArray("bindings");
            if (bindings == null) return "";
            for (int index = 0; index < bindings.length(); index++) {
                JSONObject binding = bindings.getJSONObject(index);
                if (sameKey(binding.optJSONObject("key"), key)) return binding.getString("action");
            }
        } catch (JSONException ignored) {
        }
        return "";
    }

    /**
     * Capture or preview sessions whose window has closed are marked expired and saved here, so
     * reading status can write. globalHomeAvailable uses the same three checks that remote_preview
     * requires before it allows a custom home key.
     */
    public JSONObject getStatus() {
        try {
            JSONObject session = loadSession();
            if (("capture".equals(session.optString("phase"))
                    || "preview".equals(session.optString("phase"))) && !isWindowOpen(session)) {
                session.put("phase", "expired");
                saveSession(session);
            }
            return new JSONObject()
                    .put("scope", deviceJson())
                    .put("revision", profilesRevision())
                    .put("profile", currentProfile())
                    .put("session", session)
                    .put("globalHomeAvailable", HomeGuardService.isGuardReady()
                            && HomeGuardService.canFilterKeys()
                            && new HomeGuardController(context, false, 1).isHomeActionReady());
        } catch (Throwable thrown) {
            // Rethrows the original throwable unchanged, checked ones included, without declaring
            // them.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * remote_begin starts a new session when the client's revision matches and no session is in
     * progress, and remote_status changes nothing. Every other action must name the current
     * session id and step, and the stored revision must still match. remote_capture opens a key
     * capture window, remote_preview tries a captured key as a candidate for two minutes,
     * remote_confirm stores it and advances the step, and remote_cancel marks the session
     * cancelled. Failures throw before anything is saved.
     */
    public void handleRemoteAction(String action, Intent request) {
        try {
            SharedPreferences preferences = (SharedPreferences) backend;
            JSONObject session = loadSession();
            if ("remote_begin".equals(action)) {
                if (!profilesRevision().equals(request.getStringExtra("revision"))) {
                    throw new IllegalStateException("按键配置已变化");
                }
                // Only saved, cancelled and expired phases, or an empty session, allow starting a
                // new calibration.
                if (session.length() > 0 && !Arrays.asList("saved", "cancelled", "expired")
                        .contains(session.optString("phase"))) {
                    throw new IllegalStateException("已有校准任务，请先检查或取消");
                }
                context.getSharedPreferences("boot-app", Context.MODE_PRIVATE);
                String boot = ChildModeStore.bootId(context);
                // The boot id is stored in the session; loadSession returns a stored session only
                // when its boot id matches the current one.
                if (boot.isEmpty()) throw new IllegalStateException("无法核对本次启动，未开始校准");
                session = new JSONObject()
                        .put("id", UUID.randomUUID().toString())
                        .put("scope", deviceJson())
                        .put("revision", profilesRevision())
                        .put("boot", boot)
                        .put("step", STEPS[0]).put("index", 0)
                        .put("phase", "ready").put("bindings", new JSONArray());
            } else if ("remote_status".equals(action)) {
                return;
            } else {
                // The request's ids guard against acting on a session that was replaced or
                // advanced in the meantime; the key extra carries the expected step name.
                if (session.length() == 0 || !session.getString("id")
                        .equals(request.getStringExtra("calibration_id"))
                        || !session.optString("step").equals(request.getStringExtra("key"))) {
                    throw new IllegalStateException("校准任务或按键步骤已变化");
                }
                if (!session.getString("revision").equals(profilesRevision())) {
                    throw new IllegalStateException("按键配置已变化，请结束本次校准后重新开始");
                }
                String phase = session.getString("phase");
                if ("remote_cancel".equals(action)) {
                    session.put("phase", "cancelled");
                } else if ("remote_capture".equals(action)) {
                    if (!Arrays.asList("ready", "captured", "expired", "ambiguous", "cancelled_key")
                            .contains(phase)) {
                        throw new IllegalStateException("当前不能采集按键");
                    }
                    // Example: the default of 20 seconds gives until = now + 20000 ms. Values
                    // outside 5 to 30 are rejected.
                    int seconds = request.getIntExtra("seconds", 20);
                    if (seconds < 5 || seconds > 30) {
                        throw new IllegalArgumentException("采集时长须为5至30秒");
                    }
                    // Clears everything left from an earlier capture or preview, so the new window
                    // starts clean and complete stays false until a matching key-up arrives.
                    session.remove("key"); session.remove("down");
                    session.remove("candidate"); session.remove("pressed");
                    session.remove("trialDown"); session.remove("source");
                    session.remove("previewId");
                    session.put("complete", false).put("phase", "capture")
                            .put("started", SystemClock.elapsedRealtime())
                            .put("until", seconds * 1000L + SystemClock.elapsedRealtime());
                    // The session is saved before the launcher starts, so observeKeyEvent already
                    // sees the open window.
                    saveSession(session);
                    HomeGuardService.scheduleRefresh();
                    context.startActivity(DesktopBackupManager.launcherIntent(context));
                    return;
                } else if ("remote_preview".equals(action)) {
                    // Preview is allowed after a capture, after an expired window, or during a
                    // preview, in which case the new candidate replaces the old one.
                    if (!Arrays.asList("captured", "expired", "preview").contains(phase)) {
                        throw new IllegalStateException("请先采集当前按键");
                    }
                    JSONObject candidate = new JSONObject()
                            .put("step", session.getString("step"))
                            .put("action", request.getStringExtra("action"));
                    // Only a completed capture supplies a key. Without one the candidate has no
                    // key, and validateBinding then accepts only the system action.
                    if (session.optBoolean("complete")) candidate.put("key", session.getJSONObject("key"));
                    candidate.put("captureSource", candidate.has("key")
                            ? session.optString("source", "received_key") : "system_unobserved");
                    validateBinding(candidate);
                    // The candidate is checked against the confirmed bindings on a copy, so the
                    // session's list is untouched if the check throws. The last element is the
                    // candidate itself and is skipped.
                    JSONArray future = new JSONArray(session.getJSONArray("bindings").toString());
                    future.put(candidate);
                    for (int index = 0; index < future.length() - 1; index++) {
                        if (sameKey(candidate.optJSONObject("key"),
                                future.getJSONObject(index).optJSONObject("key"))) {
                            throw new IllegalArgumentException("不同按键采到了相同键码");
                        }
                    }
                    // A home candidate without a key never gets here because validateBinding
                    // rejected it, so the key lookup always finds one.
                    if ("home".equals(candidate.getString("action"))
                            && candidate.getJSONObject("key").getInt("code") != KeyEvent.KEYCODE_HOME
                            && (!HomeGuardService.isGuardReady()
                            || !HomeGuardService.canFilterKeys()
                            || !new HomeGuardController(context, false, 1).isHomeActionReady())) {
                        throw new IllegalStateException("自定义HOME需要现有桌面守护就绪和按键观察能力；未修改授权");
                    }
                    session.remove("trialDown");
                    // A fresh previewId ties the later confirmation to this exact preview; the
                    // trial window lasts 120000 ms.
                    session.put("previewId", UUID.randomUUID().toString())
                            .put("candidate", candidate).put("phase", "preview")
                            .put("pressed", false)
                            .put("started", SystemClock.elapsedRealtime())
                            .put("until", SystemClock.elapsedRealtime() + 120_000L);
                    saveSession(session);
                    HomeGuardService.scheduleRefresh();
                    if (!"home".equals(session.getString("step"))) {
                        context.startActivity(DesktopBackupManager.launcherIntent(context));
                    }
                    return;
                } else if ("remote_confirm".equals(action)) {
                    String observed = request.getStringExtra("observed");
                    // Confirmation needs the open preview with the same previewId, an explicit
                    // confirmed flag, and an observed text that is non-empty after trimming and at
                    // most 300 characters long.
                    if (!"preview".equals(phase) || !isWindowOpen(session)
                            || !session.optString("previewId").equals(request.getStringExtra("preview_id"))
                            || !request.getBooleanExtra("confirmed", false)
                            || observed == null || observed.trim().isEmpty()
                            || observed.length() > 300) {
                        throw new IllegalStateException("需要仍有效的试用和用户实际画面确认");
                    }
                    JSONObject candidate = session.getJSONObject("candidate");
                    // For any action other than system, observeKeyEvent must have seen the trial
                    // key during this preview.
                    if (!"system".equals(candidate.getString("action"))
                            && !session.optBoolean("pressed")) {
                        throw new IllegalStateException("尚未观察到试用按键，不能确认映射");
                    }
                    candidate.put("confirmation", "user").put("observed", observed.trim())
                            .put("confirmedAt", System.currentTimeMillis());
                    JSONArray bindings = session.getJSONArray("bindings");
                    bindings.put(candidate);
                    // index counts confirmed steps. After the third the bindings are validated and
                    // saved; otherwise the session moves to the next step in ready phase. Example:
                    // confirming at index 1 gives completedCount 2 and step menu.
                    int completedCount = session.getInt("index") + 1;
                    session.remove("key"); session.remove("down");
                    session.remove("candidate"); session.remove("pressed");
                    session.remove("trialDown"); session.remove("source");
                    session.remove("complete"); session.remove("previewId");
                    if (completedCount == STEPS.length) {
                        // The final check revalidates every binding, its step order against STEPS
                        // and pairwise key uniqueness before anything is written.
                        if (bindings.length() != STEPS.length) {
                            throw new IllegalArgumentException("需要依次确认三个按键");
                        }
                        for (int index = 0; index < STEPS.length; index++) {
                            JSONObject binding = bindings.getJSONObject(index);
                            validateBinding(binding);
                            if (!STEPS[index].equals(binding.getString("step"))) {
                                throw new IllegalArgumentException("按键步骤顺序不符");
                            }
                            for (int previous = 0; previous < index; previous++) {
                                if (sameKey(binding.optJSONObject("key"),
                                        bindings.getJSONObject(previous).optJSONObject("key"))) {
                                    throw new IllegalArgumentException("不同按键采到了相同键码，请重新核对");
                                }
                            }
                        }
                        JSONObject profiles = new JSONObject(preferences.getString("profiles", "{}"));
                        profiles.put(profileKey(deviceJson()), new JSONObject()
                                .put("scope", deviceJson()).put("bindings", bindings));
                        session.put("phase", "saved");
                        // Profiles and the saved session are written in one commit, so either both
                        // change or neither does.
                        if (!preferences.edit().putString("profiles", profiles.toString())
                                .putString("session", session.toString()).commit()) {
                            throw new IllegalStateException("按键映射未保存");
                        }
                        HomeGuardService.scheduleRefresh();
                        return;
                    }
                    session.put("index", completedCount)
                            .put("step", STEPS[completedCount]).put("phase", "ready");
                } else {
                    throw new IllegalArgumentException("不支持的按键校准操作");
                }
            }
            saveSession(session);
            HomeGuardService.scheduleRefresh();
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /** Rethrows any throwable, checked ones included, without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
