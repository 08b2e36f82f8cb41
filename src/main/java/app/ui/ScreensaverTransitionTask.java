/*
 * Runnable posted for a screensaver transition. Mode 0 finishes leaving and any other mode
 * finishes entering. Each run first checks that token still equals the controller's generation and
 * that state is at the expected step, so callbacks from a superseded transition change nothing.
 */
package app.ui;

import android.view.View;

import home.quiet.tv.HomeActivity;

public final class ScreensaverTransitionTask implements Runnable {
    public final int mode;
    public final ScreensaverController owner;
    public final int token;

    public ScreensaverTransitionTask(ScreensaverController owner, int token, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.token = token;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                // Leaving the screensaver: only if this callback still belongs to the current transition.
                final ScreensaverController owner = this.owner;
                final DeviceRules mainController = owner.mainController;
                final int generation = owner.generation;
                // A token that does not match means a newer transition began after this task was
                // posted. Leaving proceeds only from state 4.
                if (token != generation || owner.state != 4) {
                    return;
                }
                owner.view.setVisibility(View.GONE);
                ((HomeActivity) mainController.host).tileGrid.setVisibility(View.VISIBLE);
                // State becomes 1 only after the clock is hidden and the grid shown. Home state
                // and the idle timer are updated after that.
                owner.state = 1;
                DiagnosticLog2.logInfo("screensaver.transition", "state=off evidence=background_callback");
                mainController.updateHomeState();
                owner.restartIdleTimer();
                return;
            default:
                // Entering the screensaver.
                final ScreensaverController owner2 = this.owner;
                final ClockView2 clockView = owner2.view;
                final int generation2 = owner2.generation;
                // Entering proceeds only from state 2, which moves to 3 before the grid is hidden
                // and the clock is shown.
                if (token != generation2 || owner2.state != 2) {
                    return;
                }
                DiagnosticLog2.logInfo("screensaver.transition", "state=active evidence=background_callback");
                owner2.state = 3;
                final HomeActivity mainHome = (HomeActivity) owner2.mainController.host;
                mainHome.tileGrid.setVisibility(View.INVISIBLE);
                clockView.setVisibility(View.VISIBLE);
                clockView.setDigitsActive(true);
                // A single tick runs once the digits are active.
                owner2.tick();
                return;
        }
    }
}
