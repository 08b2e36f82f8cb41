package app.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Brings the home guard's accessibility binding back after the system dropped it. While active
 * it reads the guard status through its bridge every few seconds; when the guard is configured
 * and allowed but not bound, it re-enables the service (at most three times per start), and it
 * stops once the guard is bound again or can no longer be recovered.
 */
public final class RecoveryWatchdog implements Runnable {
    public static final long CHECK_INTERVAL_MS = 5000L;
    public static final int MAX_ATTEMPTS = 3;

    public final QuietTvBridge bridge;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public boolean active;
    public boolean paused;
    public int attempts;
    public String lastStatus = "";

    public RecoveryWatchdog(QuietTvBridge bridge) {
        this.bridge = bridge;
    }

    public void start() {
        active = true;
        attempts = 0;
        DiagnosticLog2.logInfo("home_guard.watchdog", "event=start source=" + HomeGuardCoordinator.lastTriggerSource);
        handler.removeCallbacks(this);
        handler.post(this);
    }

    /** Checks the status again now (after a configuration or binding change). */
    public void verifyState() {
        if (!active || paused) return;
        handler.removeCallbacks(this);
        handler.post(this);
    }

    public void stop(String reason) {
        handler.removeCallbacks(this);
        if (active) DiagnosticLog2.logInfo("home_guard.watchdog", "event=stop reason=" + reason + " attempts=" + attempts);
        active = false;
    }

    /** Re-enables the guard service once; the next check tells whether it bound. */
    public void attemptRecovery() {
        if (!active || paused) return;
        if (attempts >= MAX_ATTEMPTS) {
            bridge.recordListenerRecovery("exhausted", attempts);
            stop("attempts_exhausted");
            return;
        }
        attempts++;
        bridge.recordListenerRecovery("rebind", attempts);
        try {
            HomeGuardCoordinator.enableAccessibilityService((Context) bridge.target);
        } catch (SecurityException | IllegalStateException e) {
            bridge.recordListenerRecovery("rebind_refused", attempts);
        }
        handler.removeCallbacks(this);
        handler.postDelayed(this, CHECK_INTERVAL_MS);
    }

    @Override
    public void run() {
        if (!active || paused) return;
        String status = bridge.getGuardStatus();
        lastStatus = status;
        switch (status) {
            case "bound":
            case "usage_bound":
                if (attempts > 0) bridge.recordListenerRecovery("recovered", attempts);
                stop(status);
                return;
            case "disabled_or_paused":
            case "invalid_target":
            case "permission_unavailable":
            case "secure_settings_changed":
                stop(status);
                return;
            case "ready":
                attemptRecovery();
                return;
            default:
                // locked or recovering: wait for the unlock or the queued rebind.
                handler.postDelayed(this, CHECK_INTERVAL_MS);
        }
    }
}
