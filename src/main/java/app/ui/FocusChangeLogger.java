/*
 * Watches focus moving anywhere in one view tree. Each move is logged through ProbeDiagnostics
 * when it is active, the newly focused view's own sound effects are muted, and a sound is played
 * through SoundEffects when the shared ToggleState is enabled.
 */
package app.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewTreeObserver;

public final class FocusChangeLogger implements ViewTreeObserver.OnGlobalFocusChangeListener {
    public final View rootView;
    public final ToggleState tracker;

    public FocusChangeLogger(View view, ToggleState state) {
        rootView = view;
        this.tracker = state;
    }

    @Override
    public final void onGlobalFocusChanged(View oldView, View newView) {
        ToggleState tracker = this.tracker;
        boolean hasPendingNavigation = tracker.enabled;
        int keyCount = InputEventLogger.keyCount;
        if (ProbeDiagnostics.isActive() && ProbeDiagnostics.tryAcquireProbe("input.focus", 50)) {
            // The root is identified by its identity hash in hex, so log lines from the same view
            // tree can be grouped.
            String timeStr = "root=" + Integer.toHexString(System.identityHashCode(rootView));
            String oldDesc = InputEventLogger.describeView(oldView);
            String newDesc = InputEventLogger.describeView(newView);

            // The cause comes only from the toggle: when it is enabled the move is logged as a
            // pending navigation, and otherwise as unknown.
            String cause = hasPendingNavigation ? "navigation_dispatch_pending" : "programmatic_or_other_unknown";

            ProbeDiagnostics.log("input.focus.change", timeStr + " before=" + oldDesc
                    + " after=" + newDesc + " cause=" + cause);
        }
        if (newView != null) {
            // Every newly focused view has its built-in sound effects turned off, so the only
            // focus sound is the SoundEffects call below.
            newView.setSoundEffectsEnabled(false);
        }
        // The sound plays only when the toggle is on, focus really changed to a non-null view, and
        // that view's window has focus.
        if (tracker.enabled && oldView != newView && newView != null && newView.hasWindowFocus()) {
            Context ctx = newView.getContext();
            SoundEffects.playSound(0);
        }
    }
}
