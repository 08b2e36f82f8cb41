package app.ui;

import android.content.ComponentName;
import android.content.Context;

import home.quiet.tv.HomeActivity;
import packages.PackageNames;

import java.util.ArrayList;

/**
 * Snapshot of the default-home setup. Empty strings mean no component is known yet.
 */
public final class DefaultHomeState {
    public String homeComponent = "";
    public String label = "";
    public boolean enabled;
    public String statusText = "默认桌面状态未确认";
    public final ArrayList entries = new ArrayList<>();
    public boolean pending;
    public String pendingComponent = "";

    public final boolean isDefaultHome(Context context) {
        // Compares flattened component names, so a same-named class in another package does not
        // match.
        return this.enabled && this.homeComponent.equals(new ComponentName(context, HomeActivity.class).flattenToString());
    }

    public final boolean isProxyHome(Context context) {
        if (!this.enabled) {
            return false;
        }
        DesktopBackupManager desktopBackupManager = new DesktopBackupManager(context, 1);
        // A string without a package/class form yields null, which makes the check false.
        ComponentName unflattenFromString = ComponentName.unflattenFromString(this.homeComponent);
        // A proxy home needs the exact class, a package accepted by PackageNames.isTrusted, and an
        // installed package.
        return unflattenFromString != null && "home.quiet.proxy.ProxyHomeActivity".equals(unflattenFromString.getClassName()) && PackageNames.isTrusted(unflattenFromString.getPackageName()) && desktopBackupManager.isInstalled(unflattenFromString.getPackageName());
    }
}
