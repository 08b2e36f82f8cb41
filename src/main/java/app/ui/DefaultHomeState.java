package app.ui;

import android.content.ComponentName;
import android.content.Context;

import home.quiet.tv.HomeActivity;
import util.PackageNames;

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
    /** The system's default HOME as resolved (also when it is not a usable home). */
    public String systemHome = "";
    public boolean systemHomeKnown;
    /** The resolved default HOME can be started. */
    public boolean entryUsable;

    public final boolean isDefaultHome(Context context) {
        // Compares flattened component names, so a same-named class in another package does not
        // match.
        return this.enabled && this.homeComponent.equals(new ComponentName(context, HomeActivity.class).flattenToString());
    }

    /** The current HOME is one of this app's own components. */
    public final boolean isOwnComponent(Context context) {
        return this.homeComponent.startsWith(context.getPackageName() + "/");
    }

    /** The current HOME can't be started as a home (missing, disabled or not a HOME activity). */
    public final boolean isUnavailable(Context context) {
        return !new DesktopBackupManager(context, 6).isLaunchableHome(this.homeComponent, true);
    }

    /** The system HOME route is ready: this app is the default HOME. */
    public final boolean isReady(Context context) {
        return isDefaultHome(context);
    }

    public final boolean isProxyHome(Context context) {
        if (!this.enabled) {
            return false;
        }
        DesktopBackupManager desktopBackupManager = new DesktopBackupManager(context, 1);
        // A string without a package/class form yields null, which makes the check false.
        ComponentName unflattenFromString = ComponentName.unflattenFromString(this.homeComponent);
        // A proxy home needs the exact class, a package accepted by PackageNames.isProxyPackage, and an
        // installed package.
        return unflattenFromString != null && "home.quiet.proxy.ProxyHomeActivity".equals(unflattenFromString.getClassName()) && PackageNames.isProxyPackage(unflattenFromString.getPackageName()) && desktopBackupManager.isInstalled(unflattenFromString.getPackageName());
    }
}
