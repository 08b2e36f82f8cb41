/*
 * One listener type serves five targets, chosen by kind at construction. Each branch casts target
 * to the type that kind expects, so a mismatched pair throws ClassCastException when a preference
 * changes. Each branch filters the changed key and then schedules, posts or runs its target's
 * refresh.
 */
package app.ui;

import android.content.SharedPreferences;

import java.util.Arrays;
import java.util.List;

public final class PrefsChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
    public final int kind;
    public final Object target;

    @Override
    public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String str) {
        BackupExecutor backupManager;
        int indexOf;
        java.util.Set list;
        switch (this.kind) {
            case 0:
                AppsPanel appsPanel = (AppsPanel) this.target;
                // Only the app-names key matters. The refresh is handed to postToUi rather than
                // run inside this callback.
                if ("app-names".equals(str)) {
                    appsPanel.postToUi(new ViewTaskRunnable(appsPanel, 1));
                    return;
                }
                return;
            case 1:
                QrDockController qrDockController = (QrDockController) this.target;
                if ("app-names".equals(str)) {
                    qrDockController.mainHandler.post(new ControllerActionTask(qrDockController, 1));
                    return;
                }
                return;
            case 2:
                backupManager = (BackupExecutor) this.target;
                // A null key skips the key filter, so it always schedules a refresh.
                if (str != null) {
                    // The position of the changed file in prefsList picks the watched key set: 0
                    // desktop fields, 1 weather, 2 dock. Any other index, including -1 for a file
                    // not in the list, uses the order keys.
                    indexOf = backupManager.prefsList.indexOf(sharedPreferences);
                    if (indexOf == 0) {
                        list = DesktopBackup.DESKTOP_FIELDS;
                    } else if (indexOf == 1) {
                        list = DesktopBackup.WEATHER_KEYS;
                    } else if (indexOf == 2) {
                        list = DesktopBackup.DOCK_KEYS;
                    } else {
                        list = DesktopBackup.ORDER_KEYS;
                    }
                    if (!list.contains(str)) {
                        return;
                    }
                }
                BackupExecutor.scheduleRefresh();
                return;
            case 3:
                ((QuickPanelView) this.target).refreshState();
                return;
            default:
                GuardStateObserver guardStateObserver = (GuardStateObserver) this.target;
                // getClass throws NullPointerException on a null target before any key is checked.
                guardStateObserver.getClass();
                // Only these eight keys trigger observe. The reason is preference_ plus the key,
                // so mode gives preference_mode.
                if (str != null && Arrays.asList(new String[]{"mode", "configured", "observeHome", "directHomeKeys", "home", "relaySource", "adbGuardEnabled", "keepAdb"}).contains(str)) {
                    guardStateObserver.observe("preference_".concat(str));
                    return;
                }
                return;
        }
    }

    public PrefsChangeListener(int i, Object obj) {
        this.kind = i;
        this.target = obj;
    }
}
