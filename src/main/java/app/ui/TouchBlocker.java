package app.ui;

import android.view.MotionEvent;
import android.view.View;

public final class TouchBlocker implements View.OnTouchListener {
    // Consumes every touch so it never reaches the views underneath.
    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        int width = QuickControlsPanel.DEFAULT_FLAGS;
        // Returning true marks the event handled, so no click or long-press follows.
        return true;
    }
}
