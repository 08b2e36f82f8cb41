/*
 * Runs one action on an AdbManagementPanel, picked by the code given at construction: 0 dismisses
 * the panel's dialog, 1 restarts its adbManager, and any other code pauses management, or calls
 * resume when the link's state is 1. Both paths other than 0 then refresh the panel's status.
 */
package app.ui;

import android.content.SharedPreferences;

public final class ActionRunnable7 implements Runnable {
    public final int action;
    public final AdbManagementPanel dialog;

    public ActionRunnable7(AdbManagementPanel groupView, int action) {
        this.action = action;
        this.dialog = groupView;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0: {
                this.dialog.dialog.dialog.dismiss();
                return;
            }
            case 1: {
                this.dialog.adbManager.restart();
                this.dialog.refreshStatus();
                return;
            }
            default: {
                AdbLink adbGroupView = this.dialog.adbManager;
                if (adbGroupView.getState() != 1) {
                    ((SharedPreferences) adbGroupView.prefs).edit().putBoolean("managementPaused", true).apply();
                    ToggleControl adbConnector = (ToggleControl) adbGroupView.connector;
                    // The flag and the reset happen under the connector's monitor, so code
                    // synchronizing on it never sees one without the other.
                    synchronized (adbConnector) {
                        adbConnector.cancelled = true;
                        adbConnector.reset();
                    }
                } else {
                    adbGroupView.resume();
                }
                this.dialog.refreshStatus();
                return;
            }
        }
    }
}
