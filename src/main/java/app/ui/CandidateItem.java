/*
 * Wraps one supported settings intent resolved to a concrete component. From the intent's action,
 * original component or data it computes a priority, and from its type and resolved target it
 * computes a hashed key.
 */
package app.ui;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ComponentInfo;

import app.core.StatusCodes;

/** One supported settings entry backed by a resolved component. */
public final class CandidateItem {
    public final Intent originalIntent;
    public final Intent targetIntent;
    public final int priority;
    public final String key;
    public final int type;

    public CandidateItem(Intent intent, ComponentInfo component) {
        // The copies keep this entry independent of later changes to the caller's intent;
        // targetIntent additionally pins the resolved package and class.
        this.originalIntent = new Intent(intent);
        this.targetIntent = new Intent(intent).setComponent(new ComponentName(component.packageName, component.name));
        this.type = SettingsRouter2.classifyTarget(intent);
        String action = intent.getAction();
        ComponentName original = intent.getComponent();
        // The first matching branch wins. Network settings or the TV network activity give 1, the
        // vendor ethernet action gives 3, the three Wi-Fi actions give 2, and wireless settings
        // give 1.
        if ("android.settings.NETWORK_SETTINGS".equals(action)
                || (original != null
                && "com.android.tv.settings.connectivity.NetworkActivity".equals(original.getClassName()))) {
            this.priority = 1;
        } else if ("com.xiaomi.mitv.settings.ETHERNET_SETTINGS".equals(action)) {
            this.priority = 3;
        } else if ("android.settings.WIFI_SETTINGS".equals(action)
                || "com.xiaomi.mitv.settings.WIFI_SETTINGS".equals(action)
                || "com.pptv.intent.action.WIFI_ACTIVITY".equals(action)) {
            this.priority = 2;
        } else if ("android.settings.WIRELESS_SETTINGS".equals(action)) {
            this.priority = 1;
        } else {
            String data = intent.getDataString();
            if (SettingsRouter2.xgimiSettingsComponent.equals(original)) {
                data = intent.getStringExtra("data");
            }
            if (data != null && data.startsWith("Settings://")) {
                this.priority = data.contains("/wifi_misckey") ? 2 : 4;
            } else if ("android.settings.ACCESSIBILITY_SETTINGS".equals(action)
                    || "android.settings.APPLICATION_DEVELOPMENT_SETTINGS".equals(action)) {
                // Accessibility and developer settings give 5; everything unmatched falls back to
                // 4.
                this.priority = 5;
            } else {
                this.priority = 4;
            }
        }
        // Identical type names and target URIs give identical keys, so the key follows the
        // resolved target rather than the original intent.
        this.key = DeviceInputProfile.sha256Hex(StatusCodes.getComponentName(type) + ":"
                + targetIntent.toUri(0));
    }
}
