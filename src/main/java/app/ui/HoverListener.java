/*
 * Sets the view's hovered state from each hover event, then calls updateFocusState on the owning
 * clock view.
 */
package app.ui;

import android.view.MotionEvent;
import android.view.View;

public final class HoverListener implements View.OnHoverListener {

    public final HomeClockView owner;

    public HoverListener(HomeClockView owner) {
        this.owner = owner;
    }

    @Override
    public boolean onHover(View view, MotionEvent event) {
        // 10 is ACTION_HOVER_EXIT.
        view.setHovered(event.getActionMasked() != 10);
        owner.updateFocusState();
        // Returns false so the event is not consumed.
        return false;
    }
}
