package app.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import home.quiet.tv.HomeActivity;

/**
 * Checks the launcher entry after screen-on or unlock: this app's home screen component must stay
 * enabled (a disabled entry is set back to its manifest default), and the current default HOME is
 * logged.
 */
public final class LauncherGuard {
    private LauncherGuard() {}

    public static void check(Context context) {
        ComponentName home = new ComponentName(context, HomeActivity.class);
        PackageManager pm = context.getPackageManager();
        if (pm.getComponentEnabledSetting(home) == PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
            pm.setComponentEnabledSetting(home, PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, PackageManager.DONT_KILL_APP);
            DiagnosticLog2.logInfo("launcher.check", "home_entry=re-enabled");
        }
        String current = ComponentChecker.getDefaultHome(context);
        DiagnosticLog2.logInfo("launcher.check", "default=" + (current.isEmpty() ? "none" : current)
                + " own=" + home.flattenToString().equals(current));
    }
}
