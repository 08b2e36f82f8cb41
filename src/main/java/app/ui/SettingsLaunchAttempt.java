/*
 * Tracks one settings launch. It starts as sent, moves to window observed when a matching window
 * component is reported, and expires ten minutes after creation. Both methods are synchronized so
 * status changes are atomic.
 */
package app.ui;

import android.content.ComponentName;
import android.os.SystemClock;

public final class SettingsLaunchAttempt {
    /**
     * 600,000 ms is ten minutes, measured with elapsedRealtime, which keeps counting during sleep.
     */
    private static final long VERIFY_TIMEOUT_MS = 600_000L;
    public final String component;
    public final String packageName;
    public final CandidateItem settings;
    public final String label;
    public final String action;
    public final boolean verified;
    public final long startTime;
    // 1 = sent, 2 = window observed, 5 = expired
    public int status = 1;
    public String state = "unknown";
    public SettingsLaunchAttempt(String component, String packageName,
            CandidateItem settings, String action, boolean verified) {
        this.startTime = SystemClock.elapsedRealtime();
        this.component = component;
        this.packageName = packageName;
        this.settings = settings;
        label = settings.key;
        this.action = action;
        this.verified = verified;
    }

    public final synchronized void onResultObserved(String flattenedComponent) {
        // Expiry is applied first, so only an attempt still in the sent state can record a result.
        if (refreshStatus() != 1) return;
        ComponentName target = ComponentName.unflattenFromString(flattenedComponent);
        ComponentName launched = settings.targetIntent.getComponent();
        // Type 1 needs the exact component; other types match on package only. For example, p.q/.A
        // launched and p.q/.B reported match only when type is not 1. A string that fails to parse
        // never matches.
        boolean matched = target != null && (settings.type == 1
                ? launched.equals(target) : launched.getPackageName()
                .equals(target.getPackageName()));
        if (matched) {
            status = 2;
            DiagnosticLog2.logInfo("settings.result", "attempt=" + state
                    + " result=window_observed target=" + flattenedComponent
                    + " function_verified=false");
        }
    }

    public final synchronized int refreshStatus() {
        if ((status == 1
                || status == 2)
                && SystemClock.elapsedRealtime() - startTime > VERIFY_TIMEOUT_MS) {
            status = 5;
        }
        return status;
    }
}
