/*
 * Stops the SliderControl when a touch gesture is cancelled. Returning false leaves every event to
 * the view's own touch handling.
 */
package app.ui;

import android.view.MotionEvent;
import android.view.View;

public final class TouchCancelListener implements View.OnTouchListener {
    public final SliderControl panel;

    public TouchCancelListener(SliderControl panel) {
        this.panel = panel;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_CANCEL) {
            panel.stop();
        }
        return false;
    }
}
