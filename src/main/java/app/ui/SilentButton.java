/*
 * Button with system click sounds off that reports a select key on each handled click. It runs
 * press feedback only when the pressed state actually changes, passing whether it is focused in a
 * focused window.
 */
package app.ui;

import android.content.Context;
import android.widget.Button;

public class SilentButton extends Button {
    public SilentButton(Context context) {
        super(context);
        setSoundEffectsEnabled(false);
    }

    @Override public final boolean performClick() {
        boolean handled = super.performClick();
        if (handled) {
            getContext();
            KeyTracker.reportSelectKey();
        }
        return handled;
    }
    @Override public final void setPressed(boolean pressed) {
        boolean changed = pressed != isPressed();
        super.setPressed(pressed);
        if (changed) {
            QuietTvUtils.applyPressFeedback(this,
                    isFocused() && hasWindowFocus());
        }
    }
}
