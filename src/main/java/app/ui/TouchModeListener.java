/*
 * Calls the clock view's updateFocusState on every touch-mode change, without using the new mode
 * value.
 */
package app.ui;

import android.view.ViewTreeObserver;

public final class TouchModeListener implements ViewTreeObserver.OnTouchModeChangeListener {
    public final HomeClockView owner;

    public TouchModeListener(HomeClockView owner) {
        this.owner = owner;
    }

    @Override // android.view.ViewTreeObserver.OnTouchModeChangeListener
    public final void onTouchModeChanged(boolean isTouchMode) {
        owner.updateFocusState();
    }
}
