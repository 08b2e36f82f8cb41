/*
 * LinearLayout for popup content whose behaviour depends on mode. In mode 1, key events go through
 * KeyTracker with a SwitchDispatcher. In mode 0, the view scales down slightly while pressed. Any
 * other mode acts as a plain LinearLayout.
 */
package app.ui;

import app.dispatch.SwitchDispatcher;
import android.content.Context;
import android.view.KeyEvent;
import android.widget.LinearLayout;

public final class PopupContentView extends LinearLayout {
    public final int mode;

    public PopupContentView(Context context, int mode2) {
        super(context);
        this.mode = mode2;
    }

    // Lets key callbacks fall back to the default LinearLayout dispatch.
    public static boolean dispatchToSuper(PopupContentView view, KeyEvent keyEvent) {
        return view.superDispatchKeyEvent(keyEvent);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent keyEvent) {
        if (this.mode != 1) {
            return super.dispatchKeyEvent(keyEvent);
        }
        // KeyTracker receives the root view, the event, and a SwitchDispatcher that carries this
        // view and the event.
        return KeyTracker.dispatch(getRootView(), keyEvent, new SwitchDispatcher(this, keyEvent, 21));
    }

    @Override
    public void setPressed(boolean z) {
        if (this.mode != 0) {
            super.setPressed(z);
            return;
        }
        // The change is measured before super updates the state, so setting the same value again
        // does not restart the animation.
        boolean changed = z != isPressed();
        super.setPressed(z);
        if (changed) {
            // Pressing scales the view to 98.5% over 80 ms, and releasing returns it to full size
            // over 120 ms. With animations disabled, the target stays at 1.0.
            ViewAnimations.animateScale(this, (!z || QuietTvUtils.animationsDisabled()) ? 1.0f : 0.985f, z ? 80L : 120L);
        }
    }

    private boolean superDispatchKeyEvent(KeyEvent keyEvent) {
        return super.dispatchKeyEvent(keyEvent);
    }
}
