package app.ui;

import android.content.Intent;
import android.widget.Toast;

import home.quiet.tv.AppManagementActivity;
import home.quiet.tv.MaintenanceHelpActivity;

/**
 * The buttons of the maintenance help page; {@code index} picks one: 0 opens the system's choice
 * of default HOME, 1 asks to pause the takeover, 2 asks to restore the original home, 3 opens the
 * diagnostics export page.
 */
public final class MaintenanceHelpAction implements Runnable {
    public final MaintenanceHelpActivity activity;
    public final int index;

    public MaintenanceHelpAction(MaintenanceHelpActivity activity, int index) {
        this.activity = activity;
        this.index = index;
    }

    @Override
    public void run() {
        switch (index) {
            case 0: {
                Intent intent = MaintenanceHelpActivity.findHomeSettingsIntent(activity);
                if (intent == null || !QuietTvUtils.launchExternal(activity, "maintenance.home_settings", intent)) {
                    Toast.makeText(activity, "系统未提供默认桌面选择，请通过电脑设置", Toast.LENGTH_LONG).show();
                }
                return;
            }
            case 1:
                activity.showConfirmDialog(false);
                return;
            case 2:
                activity.showConfirmDialog(true);
                return;
            default:
                // Page 5 of the management screen is the diagnostics export.
                activity.startActivity(new Intent(activity, AppManagementActivity.class).putExtra("management-page", 5));
                return;
        }
    }
}
