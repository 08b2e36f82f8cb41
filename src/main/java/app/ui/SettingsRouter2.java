/*
 * Finds and launches a TV settings screen for a requested settings action. buildCandidates lists
 * intents in order of preference, and resolveCandidates resolves each one to components and keeps
 * those checkComponent accepts, one per candidate key. route can move a previously confirmed
 * candidate to the front, then dispatches the first usable one as a broadcast, a service start or
 * an activity start. Confirmation records are read from HomePrefs under a key built from the
 * action and the Ethernet state, and a failed dispatch calls markUnconfirmed on that key. route
 * returns the dispatched attempt, or null when nothing could be started.
 */
package app.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;

import app.core.StatusCodes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * Builds settings intents for known TV vendors, keeps the ones that resolve to usable system
 * components, and starts the first candidate, preferring one the user confirmed earlier.
 */
public final class SettingsRouter2 {
    /**
     * classifyTarget treats the first three constants as service targets started with
     * startService; hisenseSettingsComponent is an activity target.
     */
    public static final ComponentName xgimiSettingsComponent =
            new ComponentName("com.android.newsettings", "com.xgimi.newsettings.SettingService");
    public static final ComponentName haierSettingsComponent =
            new ComponentName("com.haier.tv.menusetting.ui", "com.haier.tv.menusetting.ui.SettingsService");
    public static final ComponentName tvSettingsComponent =
            new ComponentName("com.konka.tvsettings", "com.konka.service.SettingService");
    public static final ComponentName hisenseSettingsComponent =
            new ComponentName("com.android.tv.settings", "com.hisense.systemsettings.MainActivity");

    public final Context context;
    /**
     * Looked up once in the constructor and used for every resolution, enabled-state and
     * permission query.
     */
    public final PackageManager packageManager;

    public SettingsRouter2(Context context) {
        this.context = context;
        packageManager = context.getPackageManager();
    }

    public boolean canRoute(String settingsAction) {
        // Goes through the full route call, so true means a candidate was actually dispatched;
        // route only reads the excluded set, so the immutable empty set is enough.
        return route(settingsAction, false, Collections.<String>emptySet(), "") != null;
    }

    /** Opens the first usable entry for the action; false when none answers. */
    public boolean openAction(String settingsAction) {
        // The SettingsLaunchAttempt that route returns is dropped; only whether one was returned
        // is reported.
        return route(settingsAction, false, new java.util.HashSet<String>(), "") != null;
    }

    /**
     * Returns the attempt for the first candidate that dispatches without throwing, or null. trial
     * is only passed on to the attempt, excludedKeys skips candidates by key, and a non-empty
     * onlyCandidateKey limits routing to that one key.
     */
    public SettingsLaunchAttempt route(String settingsAction, boolean trial, Set<String> excludedKeys, String onlyCandidateKey) {
        // The trace takes both wall-clock and elapsed-realtime times, and it is completed on both
        // exits: DISPATCHED_UNVERIFIED on success, UNAVAILABLE when the loop runs out of
        // candidates.
        OperationTrace settingsTrace = new OperationTrace(
                "settings",
                System.currentTimeMillis(),
                SystemClock.elapsedRealtime(),
                new ChildRecordAction("", 11));
        String settingsAttemptId = settingsTrace.attemptId;
        DiagnosticLog2.logInfo("settings.requested",
                "attempt=" + settingsAttemptId + " action=" + settingsAction + " trial=" + trial);
        boolean ethernetConnected = false;
        // Ethernet state is probed only for the Wi-Fi action and stays false for every other
        // action. A missing ConnectivityManager or no active network also counts as not connected.
        if ("android.settings.WIFI_SETTINGS".equals(settingsAction)) {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = manager == null ? null : manager.getActiveNetworkInfo();
            ethernetConnected = networkInfo != null
                    && networkInfo.isConnected()
                    && networkInfo.getType() == ConnectivityManager.TYPE_ETHERNET;
        }
        // The record key separates confirmations by Ethernet state. For example, WIFI_SETTINGS
        // with Ethernet up gives "android.settings.WIFI_SETTINGS|true", so a record stored under
        // the false key is not read while Ethernet is connected.
        String failureRecordKey = settingsAction + "|" + ethernetConnected;
        HomePrefs settingsPrefs = new HomePrefs(context, 2);
        // The list already follows buildCandidates preference and holds each key once.
        ArrayList<CandidateItem> candidates = resolveCandidates(settingsAction, ethernetConnected);
        // Move the first candidate whose stored confirmation still matches to the front.
        for (int index = 0; index < candidates.size(); index++) {
            // Global-fallback candidates are never promoted, so a confirmed record that points at
            // the generic page cannot move it ahead of the specific entries.
            if (!isGlobalFallback(settingsAction, candidates.get(index).priority)) {
                CandidateItem candidate = candidates.get(index);
                try {
                    // Every candidate reads the same record, and a missing entry parses as an
                    // empty object, which fails the confirmed check. Promotion needs
                    // confirmed=true, an identity equal to the candidate key and a scope equal to
                    // its current fingerprint; any parse or fingerprint exception just skips the
                    // candidate.
                    JSONObject record = new JSONObject(settingsPrefs.prefs.getString(failureRecordKey, "{}"));
                    if (!record.optBoolean("confirmed") || !candidate.key.equals(record.optString("identity"))) {
                        continue;
                    }
                    if (!HomePrefs.computeFingerprint(settingsPrefs.context, candidate)
                            .equals(record.optString("scope"))) {
                        continue;
                    }
                } catch (Exception exception) {
                    continue;
                }
                // Remove-then-insert at 0 keeps the relative order of the others. Only the first
                // match moves, and the break stops the loop before any shifted index is read.
                candidates.add(0, candidates.remove(index));
                break;
            }
        }
        settingsTrace.enterStage("ROUTING", SystemClock.elapsedRealtime());
        for (CandidateItem candidate : candidates) {
            if (!onlyCandidateKey.isEmpty() && !onlyCandidateKey.equals(candidate.key)) continue;
            String candidateKey = candidate.key;
            int componentType = candidate.type;
            int priority = candidate.priority;
            // isCandidateUsable resolves the original intent again and reruns checkComponent, so a
            // candidate is dispatched only if it still passes at this moment; a rejected one is
            // skipped without touching its record.
            if (excludedKeys.contains(candidateKey) || !isCandidateUsable(settingsAction, candidate)) {
                continue;
            }
            try {
                // Computed before dispatch, so a fingerprint failure lands in the catch below and
                // the candidate is marked unconfirmed without being started.
                String candidateFingerprint = HomePrefs.computeFingerprint(context, candidate);
                // A copy is dispatched, so the flag added below does not alter the candidate's
                // stored intent.
                Intent intent = new Intent(candidate.targetIntent);
                ComponentName resolvedComponent = intent.getComponent();
                // Type 3 is the only broadcast target. sendBroadcast reports no result, so this
                // counts as dispatched unless it throws.
                if (componentType == 3) {
                    context.sendBroadcast(intent);
                } else if (componentType == 2) {
                    // startService returns null when no matching service is found; that counts as
                    // a failure and routing moves on to the next candidate.
                    ComponentName startedComponent = context.startService(intent);
                    if (startedComponent == null) {
                        settingsPrefs.markUnconfirmed(failureRecordKey, candidate);
                        continue;
                    }
                } else {
                    // Starting an activity from a non-Activity context needs NEW_TASK. The flag is
                    // left off only when an Activity starts the stock com.android.tv.settings
                    // MainSettings screen.
                    if (!(context instanceof Activity)
                            || !"com.android.tv.settings".equals(resolvedComponent.getPackageName())
                            || !"com.android.tv.settings.MainSettings".equals(resolvedComponent.getClassName())) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    }
                    context.startActivity(intent);
                }
                // Success here only means the intent was handed to the system without an
                // exception, hence result=dispatched_unverified in the log.
                SettingsLaunchAttempt attempt = new SettingsLaunchAttempt(
                        settingsAction,
                        failureRecordKey,
                        candidate,
                        candidateFingerprint,
                        trial);
                attempt.state = settingsAttemptId;
                DiagnosticLog2.logInfo("settings.dispatch",
                        "attempt=" + settingsAttemptId
                                + " resolved=" + resolvedComponent.flattenToShortString()
                                + " type=" + StatusCodes.getComponentName(componentType)
                                + " page=" + settingsPageName(priority)
                                + " result=dispatched_unverified");
                try {
                    // A capture failure is logged but does not undo the dispatch, and the attempt
                    // is still returned.
                    SettingsCapture.start(context, attempt);
                } catch (RuntimeException exception) {
                    DiagnosticLog2.logFailure("settings.capture.unavailable", exception);
                }
                // isGlobalFallback picks the outcome tag, which separates a page-4 fallback from a
                // specific candidate.
                settingsTrace.complete(
                        "DISPATCHED_UNVERIFIED",
                        isGlobalFallback(settingsAction, priority) ? "system_settings_fallback" : "candidate_dispatched",
                        System.currentTimeMillis(),
                        SystemClock.elapsedRealtime());
                return attempt;
            } catch (Exception exception) {
                // Any exception from fingerprinting or dispatch marks this candidate unconfirmed
                // under the action's record key and falls through to the next candidate.
                settingsPrefs.markUnconfirmed(failureRecordKey, candidate);
                DiagnosticLog2.logFailure("settings.route.failed", exception);
            }
        }
        settingsTrace.complete(
                "UNAVAILABLE",
                "no_usable_candidate",
                System.currentTimeMillis(),
                SystemClock.elapsedRealtime());
        return null;
    }

    public static boolean isGlobalFallback(String settingsAction, int priority) {
        // Example: WIFI_SETTINGS with priority 4 gives true. SETTINGS or the globalsetting action
        // with priority 4 gives false, and any priority other than 4 gives false.
        return !"android.settings.SETTINGS".equals(settingsAction)
                && !"com.xiaomi.intent.action.show.globalsetting".equals(settingsAction)
                && priority == 4;
    }

    // Checks that the candidate's component still resolves and passes the component checks.
    public boolean isCandidateUsable(String settingsAction, CandidateItem candidate) {
        try {
            // Resolves the original intent rather than the explicit target, and accepts only a
            // resolved component equal to the target's component that also passes checkComponent.
            ArrayList<ComponentInfo> components = resolveComponents(candidate.originalIntent);
            for (ComponentInfo component : components) {
                ComponentName actual = new ComponentName(component.packageName, component.name);
                if (!candidate.targetIntent.getComponent().equals(actual)) continue;
                String rejection = checkComponent(settingsAction, candidate.originalIntent, component);
                if (rejection.isEmpty()) return true;
            }
        } catch (RuntimeException exception) {
            DiagnosticLog2.logFailure("settings.inspect.failed", exception);
        }
        return false;
    }

    public ArrayList<CandidateItem> resolveCandidates(String settingsAction, boolean showEthernet) {
        ArrayList<CandidateItem> candidates = new ArrayList<>();
        // Keys seen so far. The first intent to produce a key wins, so buildCandidates order
        // decides which entry is kept when two intents produce the same key.
        HashSet<String> seenCandidateKeys = new HashSet<>();
        for (Intent intent : buildCandidates(settingsAction, showEthernet)) {
            try {
                ArrayList<ComponentInfo> components = resolveComponents(intent);
                for (ComponentInfo component : components) {
                    // Rejected components are only logged with their reason. One intent can still
                    // yield several candidates, for example an implicit SETTINGS intent that
                    // matches many activities.
                    String rejectionReason = checkComponent(settingsAction, intent, component);
                    if (!rejectionReason.isEmpty()) {
                        DiagnosticLog2.logInfo("settings.route", DiagnosticLog2.describeIntent(intent) + " result=" + rejectionReason);
                        continue;
                    }
                    CandidateItem candidate = new CandidateItem(intent, component);
                    if (seenCandidateKeys.add(candidate.key)) {
                        candidates.add(candidate);
                    }
                }
            } catch (RuntimeException exception) {
                // A failure while resolving one intent drops only that intent's candidates.
                DiagnosticLog2.logFailure("settings.route.failed", exception);
            }
        }
        return candidates;
    }

    public static boolean isHisenseDevice() {
        // A match on either Build.MANUFACTURER or Build.BRAND, ignoring case, is enough.
        return "Hisense".equalsIgnoreCase(Build.MANUFACTURER) || "Hisense".equalsIgnoreCase(Build.BRAND);
    }

    /**
     * Earlier intents become earlier candidates. The globalsetting action yields one intent.
     * Accessibility and developer settings try the action itself and then the whole SETTINGS list.
     * Any other action gets the action itself, the generic settings intent, the main-page VIEW uri
     * and the launcher settings activity.
     */
    public ArrayList<Intent> buildCandidates(String settingsAction, boolean showEthernet) {
        ArrayList<Intent> intents = new ArrayList<>();
        if ("com.xiaomi.intent.action.show.globalsetting".equals(settingsAction)) {
            intents.add(new Intent("com.xiaomi.intent.action.show.globalsetting")
                    .setPackage("com.xiaomi.mitv.settings"));
            return intents;
        }
        if ("android.settings.ACCESSIBILITY_SETTINGS".equals(settingsAction)) {
            intents.add(new Intent(settingsAction));
            // The recursive call takes the SETTINGS branch below, so it cannot recurse again.
            intents.addAll(buildCandidates("android.settings.SETTINGS", showEthernet));
            return intents;
        }
        if ("android.settings.APPLICATION_DEVELOPMENT_SETTINGS".equals(settingsAction)) {
            intents.add(new Intent(settingsAction));
            intents.addAll(buildCandidates("android.settings.SETTINGS", showEthernet));
            return intents;
        }
        boolean isWifi = "android.settings.WIFI_SETTINGS".equals(settingsAction);
        boolean isSettings = "android.settings.SETTINGS".equals(settingsAction);
        boolean hisenseDevice = isHisenseDevice();
        // When isHisenseDevice holds, Wi-Fi first tries hisenseSettingsComponent for the network
        // action, then the Wi-Fi and wireless actions limited to its package. checkComponent later
        // rejects package-limited matches outside the com.hisense class prefix.
        if (isWifi && hisenseDevice) {
            intents.add(new Intent("android.settings.NETWORK_SETTINGS")
                    .setComponent(SettingsRouter2.hisenseSettingsComponent));
            intents.add(new Intent(settingsAction).setPackage(SettingsRouter2.hisenseSettingsComponent.getPackageName()));
            intents.add(new Intent("android.settings.WIRELESS_SETTINGS")
                    .setPackage(SettingsRouter2.hisenseSettingsComponent.getPackageName()));
        }
        if (isWifi) {
            intents.add(new Intent(settingsAction).setPackage("com.dangbei.leard.settings"));
        }
        if (isSettings) {
            addDangbeiSlices(intents);
        }
        if (!isWifi && !isSettings) {
            intents.add(new Intent(settingsAction));
        } else {
            if (isSettings) {
                // For SETTINGS, the globalsetting broadcast is added here only at API 23 with one
                // exact build fingerprint; otherwise it comes only later in the shared vendor
                // list.
                if (Build.VERSION.SDK_INT == 23
                        && "Xiaomi/queenchristina/queenchristina:6.0.1/MOB31S/838:user/release-keys".equals(Build.FINGERPRINT)) {
                    intents.add(new Intent("com.xiaomi.intent.action.show.globalsetting")
                            .setPackage("com.xiaomi.mitv.settings"));
                }
            }
            // The data extra carries one page string for Wi-Fi and another for SETTINGS, and the
            // Wi-Fi string is reused below as a VIEW uri.
            String data = isWifi ? "Settings://com.xgimi.settings.net/wifi_misckey" : "Settings://com.xgimi.misckey.main/mainPage";
            intents.add(new Intent("com.xgimi.settings.SETTINGS")
                    .setComponent(SettingsRouter2.xgimiSettingsComponent)
                    .putExtra("data", data)
                    .putExtra("packageName", "com.xgimi.misckey")
                    .putExtra("unlocked", false));
            if (isWifi) {
                // With Ethernet connected, the Ethernet settings intent is tried before the
                // generic network pages; without it, the same intent is added after the VIEW uri
                // instead.
                if (showEthernet) {
                    intents.add(new Intent("com.xiaomi.mitv.settings.ETHERNET_SETTINGS")
                            .setPackage("com.xiaomi.mitv.settings"));
                }
                intents.add(new Intent("android.settings.NETWORK_SETTINGS"));
                intents.add(buildComponentIntent(
                        "com.android.tv.settings", "com.android.tv.settings.connectivity.NetworkActivity"));
                intents.add(new Intent("com.xiaomi.mitv.settings.WIFI_SETTINGS").setComponent(new ComponentName(
                        "com.xiaomi.mitv.settings", "com.xiaomi.mitv.settings.wifi.MitvWifiActivity")));
                intents.add(new Intent(settingsAction));
                intents.add(new Intent("android.settings.WIRELESS_SETTINGS"));
                intents.add(new Intent("com.pptv.intent.action.WIFI_ACTIVITY").setComponent(new ComponentName(
                        "com.pptv.setting", "com.pptv.setting.wifi.WifiWorkActivity")));
                intents.add(new Intent(Intent.ACTION_VIEW, Uri.parse(data)));
                if (!showEthernet) {
                    intents.add(new Intent("com.xiaomi.mitv.settings.ETHERNET_SETTINGS")
                            .setPackage("com.xiaomi.mitv.settings"));
                }
            }
            if (isWifi && hisenseDevice) {
                intents.add(new Intent("android.settings.SETTINGS")
                        .setComponent(SettingsRouter2.hisenseSettingsComponent));
            }
            if (isWifi) {
                addDangbeiSlices(intents);
            }
            // The main-settings entries from here on are shared by Wi-Fi and SETTINGS as later
            // fallbacks.
            intents.add(new Intent("com.konka.settings.action.SETTING_MAIN_VIEW").setComponent(SettingsRouter2.tvSettingsComponent));
            intents.add(new Intent("com.xiaomi.mitv.settings.SETTINGS").setComponent(new ComponentName(
                    "com.xiaomi.mitv.settings", "com.xiaomi.mitv.settings.entry.MainActivity")));
            intents.add(new Intent("com.xiaomi.intent.action.show.globalsetting").setPackage("com.xiaomi.mitv.settings"));
            intents.add(new Intent("com.haier.settings.intent.action.SettingsService")
                    .setComponent(SettingsRouter2.haierSettingsComponent)
                    .putExtra("command", 0));
            intents.add(buildComponentIntent("com.tcl.settings", "com.tcl.settings.ui.MainActivity"));
            intents.add(buildComponentIntent("com.pptv.setting", "com.pptv.setting.root.SettingsActivity"));
            intents.add(buildComponentIntent("com.helios.setting", "com.helios.activity.StartActivity"));
        }
        // Every action except globalsetting reaches this generic settings intent, directly or
        // through the recursive SETTINGS call.
        intents.add(new Intent("android.settings.SETTINGS"));
        if (isWifi || isSettings) {
            intents.add(buildComponentIntent(
                    "com.konka.tvsettings", "com.konka.settingcenter.settings.view.MainSettingsActivity"));
            intents.add(buildComponentIntent("com.konka.systemsetting", "com.konka.systemsetting.MainActivity"));
        }
        // Wi-Fi already added its own VIEW uri above, so only the other actions get the main-page
        // one here.
        if (!isWifi) {
            intents.add(new Intent(Intent.ACTION_VIEW, Uri.parse("Settings://com.xgimi.misckey.main/mainPage")));
        }
        intents.add(buildComponentIntent(
                "com.amazon.tv.launcher", "com.amazon.tv.launcher.ui.MainSettingsActivity"));
        return intents;
    }

    public static Intent buildComponentIntent(String packageName, String className) {
        // ACTION_MAIN with an explicit component, so resolution targets exactly that class.
        return new Intent(Intent.ACTION_MAIN).setComponent(new ComponentName(packageName, className));
    }

    // 3 = broadcast receiver, 2 = service, 1 = activity.
    public static int classifyTarget(Intent intent) {
        // The globalsetting action counts as a broadcast only when it is limited to that settings
        // package; with any other package it falls to the activity default.
        if ("com.xiaomi.intent.action.show.globalsetting".equals(intent.getAction())
                && "com.xiaomi.mitv.settings".equals(intent.getPackage())) {
            return 3;
        }
        ComponentName targetComponent = intent.getComponent();
        // Matched by explicit component only, so the same packages reached through any other
        // intent are treated as activities.
        if (xgimiSettingsComponent.equals(targetComponent)
                || haierSettingsComponent.equals(targetComponent)
                || tvSettingsComponent.equals(targetComponent)) {
            return 2;
        }
        return 1;
    }

    // Adds the Dangbei settings package and its activities whose names end in ".SliceSettingsActivity".
    public void addDangbeiSlices(ArrayList<Intent> intents) {
        // The package-limited SETTINGS intent is added even when the package is absent; it then
        // resolves to no components and yields no candidate.
        intents.add(new Intent("android.settings.SETTINGS").setPackage("com.dangbei.leard.settings"));
        try {
            // The activity list is read from the installed package, so slice pages are found by
            // their class-name suffix without being listed here.
            PackageInfo packageInfo = packageManager.getPackageInfo("com.dangbei.leard.settings", PackageManager.GET_ACTIVITIES);
            if (packageInfo.activities != null) {
                for (ActivityInfo activity : packageInfo.activities) {
                    if (activity.name != null && activity.name.endsWith(".SliceSettingsActivity")) {
                        intents.add(buildComponentIntent("com.dangbei.leard.settings", activity.name));
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException exception) {
            // The settings package is not installed.
        } catch (RuntimeException exception) {
            DiagnosticLog2.logFailure("settings.dangbei.discovery_failed", exception);
        }
    }

    public String checkComponent(String settingsAction, Intent intent, ComponentInfo candidateComponent) {
        // Checks run in order and the first failing one sets the reason; an empty string means the
        // component is acceptable. Only intents limited with setPackage to the package of
        // hisenseSettingsComponent reach this first check, because setComponent does not set the
        // intent's package.
        if ("android.settings.WIFI_SETTINGS".equals(settingsAction)
                && isHisenseDevice()
                && SettingsRouter2.hisenseSettingsComponent.getPackageName().equals(intent.getPackage())
                && !candidateComponent.name.startsWith("com.hisense.")) {
            return "not_hisense_network";
        }
        // Receivers resolve to ActivityInfo, as activities do, so every non-service component
        // takes the ActivityInfo branch.
        String requiredPermission = candidateComponent instanceof ServiceInfo
                ? ((ServiceInfo) candidateComponent).permission
                : ((ActivityInfo) candidateComponent).permission;
        boolean isHaierMenuSettings = "com.haier.tv.menusetting".equals(candidateComponent.packageName);
        String reason = "";
        // Because && binds tighter than ||, this matches either the menu-settings RootActivity or
        // the Bluetooth SettingsActivity named here.
        if (isHaierMenuSettings && "com.haier.tv.menusetting.RootActivity".equals(candidateComponent.name)
                || "com.haier.bluetooth.settings".equals(candidateComponent.packageName)
                && "com.haier.bluetooth.settings.SettingsActivity".equals(candidateComponent.name)) {
            reason = "not_full_settings";
        } else if ((candidateComponent.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
            reason = "not_system";
        } else if (!candidateComponent.exported) {
            reason = "not_exported";
        } else if (candidateComponent.name.contains("CTSDummy")
                || "com.android.internal.app.ResolverActivity".equals(candidateComponent.name)
                || "com.android.internal.app.ChooserActivity".equals(candidateComponent.name)) {
            reason = "resolver_or_dummy";
        } else {
            // A package or component state of DEFAULT defers to the manifest enabled flag; any
            // other state passes only when it is ENABLED. Example: a package state of
            // DISABLED_USER gives "app_disabled state=3".
            int enabledFlags = packageManager.getApplicationEnabledSetting(candidateComponent.packageName);
            int componentState = packageManager.getComponentEnabledSetting(
                    new ComponentName(candidateComponent.packageName, candidateComponent.name));
            if (enabledFlags != PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
                    ? enabledFlags != PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                    : !candidateComponent.applicationInfo.enabled) {
                reason = "app_disabled state=" + enabledFlags;
            } else if (componentState != PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
                    ? componentState != PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                    : !candidateComponent.enabled) {
                reason = "component_disabled state=" + componentState;
            } else if (requiredPermission != null
                    && packageManager.checkPermission(requiredPermission, context.getPackageName())
                    != PackageManager.PERMISSION_GRANTED) {
                reason = "permission_denied permission=" + requiredPermission;
            }
        }
        // The home check applies only to activity targets that passed every other check, and it
        // returns as soon as it matches.
        if (reason.isEmpty() && classifyTarget(intent) == 1) {
            String targetActivityName;
            ActivityInfo activityCandidate = (ActivityInfo) candidateComponent;
            // Rejects a HOME handler, whether the same class or an alias whose targetActivity is
            // that home class, so a launcher is never taken for a settings screen.
            List<ResolveInfo> homeActivities = packageManager.queryIntentActivities(
                    new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), 0);
            if (homeActivities != null) {
                for (ResolveInfo homeActivity : homeActivities) {
                    ActivityInfo homeComponent;
                    if (homeActivity != null
                            && (homeComponent = homeActivity.activityInfo) != null
                            && homeComponent.packageName.equals(activityCandidate.packageName)
                            && (homeComponent.name.equals(activityCandidate.name)
                            || (((targetActivityName = activityCandidate.targetActivity) != null)
                            && targetActivityName.equals(homeComponent.name)))) {
                        return "home_handler";
                    }
                }
            }
        }
        return reason;
    }

    public ArrayList<ComponentInfo> resolveComponents(Intent intent) {
        ArrayList<ComponentInfo> components = new ArrayList<>();
        // Broadcast targets return every receiver, while service and activity targets return at
        // most the single best match, except in the case below.
        int targetType = classifyTarget(intent);
        if (targetType == 3) {
            List<ResolveInfo> receivers = packageManager.queryBroadcastReceivers(intent, 0);
            if (receivers != null) {
                for (ResolveInfo receiver : receivers) {
                    if (receiver != null && receiver.activityInfo != null) components.add(receiver.activityInfo);
                }
            }
            return components;
        }
        ResolveInfo resolvedActivity = targetType == 2
                ? packageManager.resolveService(intent, 0)
                : packageManager.resolveActivity(intent, 0);
        ComponentInfo resolvedComponent = resolvedActivity == null
                ? null
                : targetType == 2
                ? resolvedActivity.serviceInfo
                : resolvedActivity.activityInfo;
        if (resolvedComponent != null) components.add(resolvedComponent);
        // For the implicit SETTINGS action, every matching activity is added after the best match,
        // so that match can appear twice in the list.
        if (targetType == 1
                && intent.getComponent() == null
                && "android.settings.SETTINGS".equals(intent.getAction())) {
            List<ResolveInfo> homeActivities = packageManager.queryIntentActivities(intent, 0);
            if (homeActivities != null) {
                for (ResolveInfo homeActivity : homeActivities) {
                    if (homeActivity != null && homeActivity.activityInfo != null) {
                        components.add(homeActivity.activityInfo);
                    }
                }
            }
        }
        return components;
    }

    // Maps a candidate's page code to its name for diagnostics.
    private static String settingsPageName(int priority) {
        // isGlobalFallback also treats code 4 as the generic settings page, and unknown codes are
        // logged as the text null.
        switch (priority) {
            case 1:
                return "NETWORK";
            case 2:
                return "WIFI";
            case 3:
                return "ETHERNET";
            case 4:
                return "SETTINGS";
            case 5:
                return "OTHER";
            default:
                return "null";
        }
    }
}
