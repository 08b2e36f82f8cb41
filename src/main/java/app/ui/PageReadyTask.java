/*
 * Runs one of two quick-controls steps on a presenter. Kind 0 removes the controls container from
 * the overlay. Any other kind marks the page as drawn: it runs and clears the pending hide action
 * and logs how long creation took.
 */
package app.ui;

import android.os.SystemClock;

public final class PageReadyTask implements Runnable {
    public final QuickControlsPresenter target;
    public final int kind;

    public PageReadyTask(QuickControlsPresenter callback, int index) {
        this.target = callback;
        this.kind = index;
    }

    @Override
    public void run() {
        switch (this.kind) {
            case 0:
                QuickControlsPresenter presenter = this.target;
                presenter.overlay.removeView(presenter.container);
                return;
            default:
                QuickControlsPresenter controls = this.target;
                // The restored flag makes the second step run only once and never after dismissal,
                // so the ready event is logged at most once.
                if (!controls.dismissed && !controls.restored) {
                    if (controls.hideAction != null) {
                        controls.hideAction.run();
                        // Clearing the action after running it keeps it from firing twice.
                        controls.hideAction = null;
                    }
                    controls.restored = true;
                    // The duration is uptime milliseconds since the presenter's start time.
                    DiagnosticLog2.logInfo("page.content_ready",
                            "page=quick_controls inline=true createMs=" + (SystemClock.uptimeMillis() - controls.startTime)
                                    + " evidence=controls_drawn");
                    return;
                }
                return;
        }
    }
}
