/*
 * Summarises one settings route for display and matching: its identity, scope, kind labels, target
 * component, and whether it counts as trusted or remembered. One constructor takes a CandidateItem
 * and reads the remembered state from the settings-route-memory preferences. The other takes a
 * LaunchRecord and gets its identity, scope and remembered state from ComponentChecker.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import org.json.JSONObject;

/**
 * Describes a route built from either a CandidateItem or a LaunchRecord. Exactly one of source
 * and inputSource is non-null.
 */
public final class RouteInfo {
    public final CandidateItem source;
    public final LaunchRecord inputSource;
    public final String identity;
    public final String scopeLabel;
    public final String kindLabel;
    public final String routeKind;
    public final String componentName;
    public final boolean trusted;
    public final boolean remembered;

    public RouteInfo(Context context, CandidateItem settingsIntent, String fingerprint, boolean trustedRequired) {
        this.source = settingsIntent;
        this.inputSource = null;
        this.identity = settingsIntent.key;
        this.scopeLabel = HomePrefs.computeFingerprint(context, settingsIntent);
        int priority = settingsIntent.priority;
        this.kindLabel = describePriority(priority);
        // Types 1, 2 and 3 map to ACTIVITY, SERVICE and BROADCAST; any other type ends
        // construction with a NullPointerException.
        switch (settingsIntent.type) {
            case 1:
                this.routeKind = "ACTIVITY";
                break;
            case 2:
                this.routeKind = "SERVICE";
                break;
            case 3:
                this.routeKind = "BROADCAST";
                break;
            default:
                throw null;
        }
        // The target intent needs an explicit component; its short flattened form is kept.
        this.componentName = settingsIntent.targetIntent.getComponent().flattenToShortString();
        // When SettingsRouter2.isGlobalFallback accepts this fingerprint and priority, the memory
        // lookup is skipped and remembered stays false.
        this.trusted = SettingsRouter2.isGlobalFallback(fingerprint, priority);
        boolean remembered = false;
        if (!this.trusted) {
            SharedPreferences prefs = context.getSharedPreferences("settings-route-memory", 0);
            // Memory is stored per fingerprint and required-trust flag; for example, fingerprint
            // abc with trust required uses the key abc|true.
            String scopeKey = fingerprint + "|" + trustedRequired;
            try {
                JSONObject json = new JSONObject(prefs.getString(scopeKey, "{}"));
                // A saved entry counts only if confirmed is true and both its identity and its
                // scope still match this item. Malformed JSON, or any other error, leaves
                // remembered false.
                remembered = json.optBoolean("confirmed") && settingsIntent.key.equals(
                        json.optString("identity")) && HomePrefs.computeFingerprint(context,
                        settingsIntent).equals(json.optString("scope"));
            } catch (Exception ignored) {
            }
        }
        this.remembered = remembered;
    }

    public RouteInfo(Context context, LaunchRecord launchRecord) throws PackageManager.NameNotFoundException {
        this.source = null;
        this.inputSource = launchRecord;
        this.identity = ComponentChecker.describeIdentity(launchRecord);
        this.scopeLabel = ComponentChecker.describeScope(context, launchRecord);
        this.kindLabel = "INPUTS";
        this.routeKind = launchRecord.session.type;
        this.componentName = launchRecord.component.flattenToShortString();
        // Input routes are never marked trusted.
        this.trusted = false;
        this.remembered = ComponentChecker.isRemembered(context, launchRecord);
    }

    /** Names the settings priority classes of CandidateItem, 1 to 5. */
    private static String describePriority(int priority) {
        // Priority 4, and any value outside 1 to 5, is labelled SETTINGS.
        switch (priority) {
            case 1:
                return "NETWORK";
            case 2:
                return "WIFI";
            case 3:
                return "ETHERNET";
            case 5:
                return "ADVANCED";
            default:
                return "SETTINGS";
        }
    }
}
