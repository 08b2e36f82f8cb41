package home.quiet.tv;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import app.ui.BootCoverState;
import app.ui.ComponentChecker;
import app.ui.DiagnosticLog2;
import app.ui.HomeGuardController;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The HOME entry before the user unlocks (direct boot, API 24+). While the user is locked the
 * system can only start encryption-aware activities, so this plain cover stands in for the home
 * screen; as soon as the user is unlocked it hands over to {@link HomeActivity} and finishes. The
 * entry is enabled only while this app is the default HOME, so it never takes HOME from another
 * launcher; {@link #reconcile} keeps the component state in line with that.
 */
public final class BootHomeActivity extends Activity {
    public static volatile BootHomeActivity instance;

    public static boolean isSupported() {
        return Build.VERSION.SDK_INT >= 24;
    }

    public static ComponentName component(Context context) {
        return new ComponentName(context, BootHomeActivity.class);
    }

    /**
     * The entry should be on: this app's home screen is enabled and is the default HOME. With the
     * entry itself on, the system may resolve HOME to the entry or show its chooser; the preferred
     * HOME decides then.
     */
    public static boolean isWanted(Context context) {
        ComponentName own = new ComponentName(context, HomeActivity.class);
        PackageManager pm = context.getPackageManager();
        if (pm.getComponentEnabledSetting(own) == PackageManager.COMPONENT_ENABLED_STATE_DISABLED) return false;
        String current = ComponentChecker.getDefaultHome(context);
        if (own.flattenToString().equals(current) || component(context).flattenToString().equals(current)) return true;
        List<IntentFilter> filters = new ArrayList<>();
        List<ComponentName> preferred = new ArrayList<>();
        pm.getPreferredActivities(filters, preferred, context.getPackageName());
        for (int i = 0; i < preferred.size(); i++) {
            if (own.equals(preferred.get(i)) && filters.get(i).hasCategory(Intent.CATEGORY_HOME)) return true;
        }
        return false;
    }

    /** The entry's effective state: the explicit setting, else the manifest default (off). */
    public static boolean isEnabled(Context context) {
        PackageManager pm = context.getPackageManager();
        int state = pm.getComponentEnabledSetting(component(context));
        if (state != PackageManager.COMPONENT_ENABLED_STATE_DEFAULT) {
            return state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
        }
        try {
            return pm.getActivityInfo(component(context), PackageManager.MATCH_DISABLED_COMPONENTS).enabled;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Process start: before unlock the entry stays as it is; after unlock it is reconciled. */
    public static void prepare(Context context) {
        if (!isSupported()) return;
        if (HomeGuardController.isUserUnlocked(context)) {
            reconcile(context);
        } else {
            // Locked: the cover decides presence until the user unlocks.
            BootCoverState.active = isEnabled(context) && isWanted(context);
        }
    }

    /** Enables the entry exactly when it is wanted; only unlocked state can be read reliably. */
    public static void reconcile(Context context) {
        if (!isSupported() || !HomeGuardController.isUserUnlocked(context)) return;
        boolean wanted = isWanted(context);
        if (wanted == isEnabled(context)) return;
        context.getPackageManager().setComponentEnabledSetting(component(context),
                wanted ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
        DiagnosticLog2.logInfo("boot_home.reconcile", "enabled=" + wanted);
    }

    public static JSONObject getStatus(Context context) {
        boolean supported = isSupported();
        boolean unlocked = HomeGuardController.isUserUnlocked(context);
        boolean enabled = supported && isEnabled(context);
        boolean wanted = supported && unlocked && isWanted(context);
        try {
            return new JSONObject().put("supported", supported).put("unlocked", unlocked)
                    .put("enabled", enabled).put("wanted", wanted).put("covering", isCovering())
                    .put("ready", !supported || unlocked && enabled == wanted);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Package or unlock changes: the entry follows the default HOME again. */
    public static void refreshState(Context context) {
        try {
            reconcile(context);
        } catch (RuntimeException e) {
            DiagnosticLog2.logFailure("boot_home.refresh", e);
        }
    }

    /** Called by the home screen: keeps the pre-unlock entry matching the default HOME. */
    public static void ensureDefault(Context context) {
        refreshState(context);
    }

    /** Screen on or unlock: a cover still showing hands over once the user is unlocked. */
    public static void launchIfNeeded(Context context) {
        BootHomeActivity cover = instance;
        if (cover != null && !cover.isFinishing() && HomeGuardController.isUserUnlocked(context)) {
            cover.handOver();
        }
        refreshState(context);
    }

    public static boolean isCovering() {
        BootHomeActivity cover = instance;
        return cover != null && !cover.isFinishing();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        View cover = new View(this);
        cover.setBackgroundColor(Color.BLACK);
        setContentView(cover);
        BootCoverState.active = true;
        DiagnosticLog2.logInfo("boot_home.cover", "event=shown unlocked=" + HomeGuardController.isUserUnlocked(this));
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (HomeGuardController.isUserUnlocked(this)) handOver();
    }

    /** Starts the real home screen and ends the cover. */
    public void handOver() {
        if (isFinishing()) return;
        BootCoverState.active = false;
        startActivity(new Intent(this, HomeActivity.class).setAction(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_HOME).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        finish();
        overridePendingTransition(0, 0);
    }

    @Override
    public void onBackPressed() {
        // HOME has nowhere else to go back to before unlock.
    }

    @Override
    protected void onDestroy() {
        if (instance == this) {
            instance = null;
            BootCoverState.active = false;
        }
        super.onDestroy();
    }
}
