package app.ui;

import android.os.Bundle;
import android.view.View;

/**
 * Holder of the app-management panel's small main-thread callbacks.
 */
public final class Concurrency {
    private Concurrency() {}

    /**
     * Runs on the main thread for an AppsPanel, chosen by kind: 21 is the cover sheet's completion
     * (target is the saved cover Bundle) and re-renders the app's details, 22 gives focus to the
     * details action once loading has finished (target is the view), 23 runs a task handed over
     * from a worker thread (target is the Runnable) unless the activity is already gone.
     */
    public static final class ConfigLoadedRunnable implements Runnable {
        public final AppsPanel panel;
        public final Object target;
        public final int kind;

        public ConfigLoadedRunnable(AppsPanel panel, Object target, int kind) {
            this.panel = panel;
            this.target = target;
            this.kind = kind;
        }

        @Override
        public void run() {
            switch (kind) {
                case 21:
                    panel.onCoverChanged(((Bundle) target).getString("package", ""));
                    return;
                case 22:
                    // The request is used up whether or not the view still takes focus.
                    panel.focusDetailsOnLoad = false;
                    if (panel.attached) ((View) target).requestFocusFromTouch();
                    return;
                default:
                    if (!panel.activity.isDestroyed()) ((Runnable) target).run();
                    return;
            }
        }
    }
}
