/*
 * Handles a one-shot home entry fired during boot. The intent must carry one exact action, no
 * data, no type and no category other than the default one. It is accepted only if the guard's
 * conditions hold and the current boot id has not been stored yet, and storing that id is what
 * marks the entry as used. When accepted, a freshly built controller re-checks readiness and
 * screen presence before a home request is dispatched; otherwise the skip is recorded. The
 * activity shows no UI and finishes at the end of onCreate.
 */
package home.quiet.tv;

import app.ui.ChildModeStore;
import app.ui.DiagnosticLog2;
import app.ui.HomeGuardController;
import app.ui.HomeGuardCoordinator;
import app.ui.OperationTrace;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;

public final class VendorBootActivity extends Activity {
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HomeGuardController guard = new HomeGuardController(this, true, 0);
        guard.syncVendorBoot();
        Intent intent = getIntent();
        // The delegate is cast to the controller type and is the source of the automatic-mode and
        // helper checks below.
        HomeGuardController delegate = (HomeGuardController) guard.delegate;
        boolean entered = false;
        if (intent != null && "com.skyworth.noriceguide.show".equals(intent.getAction())
                && intent.getData() == null && intent.getType() == null) {
            // Only the default category (or none at all) is accepted.
            boolean defaultOnly = true;
            if (intent.getCategories() != null) {
                for (String category : intent.getCategories()) {
                    if (!"android.intent.category.DEFAULT".equals(category)) {
                        defaultOnly = false;
                        break;
                    }
                }
            }
            if (defaultOnly) {
                Context context = guard.appContext;
                context.getSharedPreferences("boot-app", 0);
                String bootId = ChildModeStore.bootId(context);
                // With an empty boot id nothing is compared or written, so entered stays false and
                // only the log line below runs.
                if (!bootId.isEmpty()) {
                    boolean automaticMode = delegate.isAutomaticMode();
                    boolean vendorBootActive = guard.isVendorBootActive();
                    boolean userPresent = HomeGuardController.isUserPresent(context);
                    boolean helperActive = delegate.isHelperActive();
                    long uptime = SystemClock.elapsedRealtime();
                    SharedPreferences prefs = guard.prefs;
                    // Comparing against the stored id makes the gate per boot: a second launch in
                    // the same boot finds its own id and is refused, while the first launch of a
                    // new boot sees an older id and passes.
                    boolean alreadyConsumed = bootId.equals(prefs.getString("vendorConsumedBoot", ""));
                    // Accept the vendor entry once per boot, within the first three minutes of uptime.
                    if (automaticMode && vendorBootActive && userPresent && !helperActive
                            && uptime >= 0L && uptime < 180000L && !alreadyConsumed) {
                        // commit() writes synchronously and reports success, so the entry counts
                        // only once the marker is persisted; for example, a launch at 120000 ms of
                        // uptime with a successful write is accepted, and one at 200000 ms never
                        // reaches this line.
                        entered = prefs.edit().putString("vendorConsumedBoot", bootId).commit();
                    }
                }
            }
        }
        // Logged on every launch, including intents that failed the shape check, so rejected
        // entries leave a trace too.
        DiagnosticLog2.logInfo("home_guard.vendor_entry", "accepted=" + entered + " ready=" + guard.isVendorBootActive()
                + " problem=" + guard.getVendorBootProblem());
        if (entered) {
            Handler mainHandler = HomeGuardCoordinator.mainHandler;
            HomeGuardController handoverGuard = new HomeGuardController(this, true, 1);
            OperationTrace trace = HomeGuardCoordinator.newHandoverRecord("vendor_boot", handoverGuard.getHome());
            // A new controller, built with the same arguments as the first, reads vendor readiness
            // and screen presence again right before dispatch instead of reusing the values from
            // the acceptance check.
            if (new HomeGuardController(this, true, 0).isVendorBootActive() && HomeGuardController.isUserPresent(this)) {
                HomeGuardCoordinator.dispatchHomeRequest(handoverGuard, trace, this, "厂商开机入口", handoverGuard.getHome());
            } else {
                HomeGuardCoordinator.recordOutcome(trace, "SKIPPED", "vendor_or_screen_unavailable");
            }
        }
        finish();
    }
}
