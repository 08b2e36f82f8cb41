/*
 * A back-press callback, enabled from construction, that runs the given action and then flushes
 * pending KeyTracker input, except when the activity is a HomeActivity.
 */
package app.ui;

import home.quiet.tv.HomeActivity;

/** Runs the supplied action when invoked. */
public final class RunOnBackCallback extends androidx.activity.OnBackPressedCallback {
    public final Runnable action;
    public final androidx.activity.ComponentActivity activity;

    public RunOnBackCallback(Runnable action, androidx.activity.ComponentActivity activity) {
        super(true);
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void handleOnBackPressed() {
        action.run();
        // The flush happens after the action, and is skipped only for HomeActivity.
        if (!(activity instanceof HomeActivity)) KeyTracker.flushPending();
    }
}
