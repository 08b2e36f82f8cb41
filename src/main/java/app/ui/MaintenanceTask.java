/*
 * Runs one of three deferred jobs, chosen by kind, using a stored context and string; the
 * two-argument constructor always selects the accessibility job. That job compares the enabled
 * service list with the stored value, may write accessibility_enabled, and logs each result
 * through DiagnosticLog2.
 */
package app.ui;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;

// Kind 0 removes a cover, kind 1 requests a home guard revival, and any other kind
// switches accessibility back on while the enabled service list still equals the value.
public final class MaintenanceTask implements Runnable {
    public final int kind;
    public final Context context;
    public final String value;

    public MaintenanceTask(int kind, Context context, String value) {
        this.kind = kind;
        this.context = context;
        this.value = value;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                try {
                    CoverStore.getInstance(context).removeCover(value);
                } catch (IOException error) {
                    // On IOException only a warning is logged; the cover is left in place.
                    Log.w("QuietTV", "Cover cleanup deferred");
                }
                break;
            case 1:  HomeGuardCoordinator.requestRevival(context, value);break;
            default: {
                try {
                    // If the enabled service list no longer equals the stored value, settings
                    // changed in between: guardBindingChanged is saved with a synchronous commit
                    // and accessibility_enabled is left untouched.
                    if (!TextUtils.equals(value,
                            Settings.Secure.getString(context.getContentResolver(), "enabled_accessibility_services"))) {
                        new HomeGuardController(context, false, 1).prefs.edit()
                                .putBoolean("guardBindingChanged", true).commit();
                        DiagnosticLog2.logInfo("home_guard.accessibility_restart",
                                "restored=false reason=secure_settings_changed");
                        return;
                    }
                    // If accessibility is already enabled there is nothing to restore, and the
                    // method returns without logging.
                    if (Settings.Secure.getInt(context.getContentResolver(), "accessibility_enabled", 0) != 0) {
                        return;
                    }
                    // A false result from putInt becomes IllegalStateException, so it shares the
                    // failure log with the SecurityException thrown when secure settings cannot be
                    // written.
                    if (!Settings.Secure.putInt(context.getContentResolver(), "accessibility_enabled", 1)) {
                        throw new IllegalStateException();
                    }
                    DiagnosticLog2.logInfo("home_guard.accessibility_restart", "restored=true");
                } catch (SecurityException | IllegalStateException failure) {
                    DiagnosticLog2.logFailure("home_guard.accessibility_restart.failed", failure);
                }
            }
        }
    }

    /**
     * Assigns the fields in a different order, but the result is the same as the main constructor
     * with kind 2.
     */
    public MaintenanceTask(Context context, String value) {
        this.kind = 2;
        this.value = value;
        this.context = context;
    }
}
