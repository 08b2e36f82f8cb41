/*
 * A text view that reports successful clicks to the key tracker and refreshes press feedback only
 * when its pressed state really changes.
 */
package app.ui;

import android.content.Context;
import android.widget.TextView;

public final class PressTextView extends TextView {

    public PressTextView(Context ctx) {
        super(ctx);
    }

    @Override
    public boolean performClick() {
        boolean ok = super.performClick();
        if (ok) KeyTracker.reportSelectKey();
        return ok;
    }

    @Override
    public void setPressed(boolean pressed) {
        boolean changed = isPressed() != pressed;
        super.setPressed(pressed);
        // The flag is true only when the view is focused or activated and its window has focus.
        if (changed) QuietTvUtils.applyPressFeedback(this,
                (isFocused() || isActivated()) && hasWindowFocus());
    }
}
