/*
 * Runs a home-screen settings action, and mode picks which one. Mode 0 routes the given action
 * through SettingsRouter2. Mode 1 routes a section name to a system settings screen. Any other
 * mode opens the tools activity in control mode. When routing fails, focus returns to the launcher
 * view and a message is shown.
 */
package app.ui;

import home.quiet.tv.HomeActivity;
import home.quiet.tv.HomeToolsActivity;

public final class HomeSettingsTask implements Runnable {
    public final int mode;
    public final HomeActivity activity;
    public final String argument;

    public HomeSettingsTask(final HomeActivity activity, final String action, final int mode) {
        this.mode = mode;
        this.activity = activity;
        this.argument = action;
    }

    @Override
    public final void run() {
        int mode = this.mode;
        String action = this.argument;
        HomeActivity activity = this.activity;
        switch (mode) {
        case 0:
            boolean dispatched = new SettingsRouter2(activity).canRoute(action);
            // The result is recorded whether or not routing worked.
            activity.recordDispatch(dispatched, false);
            if (!dispatched) {
                activity.launcherView.restoreFocus();
                // The message language follows chineseUi; 2 is passed as the second argument to
                // show.
                Toaster.forActivity(activity).show(activity.chineseUi ? "系统设置不可用，请使用电视遥控器" : "Settings unavailable; use the TV remote", 2);
            }
            return;
        // Calling equals on the literal keeps a null action from throwing: null matches neither
        // name, so it opens the general settings screen.
        case 1:
            // Map the requested section to the matching system settings screen
            if (!new SettingsRouter2(activity).canRoute("network".equals(action) ? "android.settings.WIFI_SETTINGS"
                    : "bluetooth".equals(action) ? "android.settings.BLUETOOTH_SETTINGS"
                    : "android.settings.SETTINGS")) {
                activity.launcherView.restoreFocus();
                Toaster.showWarning(activity, "设置未能打开，请从原设置进入");
            }
            return;
        default:
            // The extras carry the control mode, the action as home-button, an inline-quick-origin
            // flag and the chineseUi setting.
            activity.startActivity(activity.intentFor(HomeToolsActivity.class).putExtra("mode", "control").putExtra("home-button", action).putExtra("inline-quick-origin", true).putExtra("chinese", activity.chineseUi));
            return;
        }
    }
}
