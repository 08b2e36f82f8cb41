package app.ui;

import android.content.ComponentName;
import android.content.Context;

import home.quiet.tv.HomeActivity;

/**
 * Checks the launcher after screen-on or unlock: logs the current default HOME and whether it is
 * this app's home screen.
 */
public final class LauncherGuard {
    private LauncherGuard() {}

    public static void check(Context context) {
        ComponentName home = new ComponentName(context, HomeActivity.class);
        String current = ComponentChecker.getDefaultHome(context);
        DiagnosticLog2.logInfo("launcher.check", "default=" + (current.isEmpty() ? "none" : current)
                + " own=" + home.flattenToString().equals(current));
    }
}
