package app.ui;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Process-wide activity lifecycle callbacks: logs each page's lifecycle and gives every page's
 * window the key/focus tracking (navigation sounds and focus logging) of {@link KeyTracker}.
 */
public final class LifecycleTracker implements Application.ActivityLifecycleCallbacks {
    public int resumedCount;

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        DiagnosticLog2.logInfo("activity.lifecycle", "event=created page=" + activity.getClass().getSimpleName()
                + " restored=" + (savedInstanceState != null));
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        resumedCount++;
        if (activity.getWindow() != null) KeyTracker.track(activity.getWindow().getDecorView());
        DiagnosticLog2.logInfo("activity.lifecycle", "event=resumed page=" + activity.getClass().getSimpleName());
    }

    @Override
    public void onActivityPaused(Activity activity) {
        resumedCount = Math.max(0, resumedCount - 1);
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        DiagnosticLog2.logInfo("activity.lifecycle", "event=destroyed page=" + activity.getClass().getSimpleName());
    }
}
