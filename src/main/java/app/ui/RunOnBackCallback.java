package app.ui;

import home.quiet.tv.HomeActivity;

/** Runs the supplied action when invoked. */
public final class RunOnBackCallback extends androidx.activity.r_2 {
    public final Runnable action;
    public final androidx.activity.k_2 activity;

    public RunOnBackCallback(Runnable action, androidx.activity.k_2 activity) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void a() {
        action.run();
        // Pending keys are flushed after the action, except when the activity is a HomeActivity.
        if (!(activity instanceof HomeActivity)) KeyTracker.flushPending();
    }
}
