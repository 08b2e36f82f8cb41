/*
 * Popup window that reacts when the user closes it: with no tracked event it plays a sound, and if
 * the tracked event is a Back key it reports the pending key. dismissSilently raises a flag around
 * dismiss so that the reaction is skipped.
 */
package app.ui;

import android.content.Context;
import android.view.KeyEvent;
import android.widget.PopupWindow;

public final class BackKeyPopupWindow extends PopupWindow {
    public boolean internalDismiss;

    public BackKeyPopupWindow(Context context, PopupContentView content, int width) {
        // Height -2 is WRAP_CONTENT, and true makes the popup focusable so it receives key
        // presses.
        super(content, width, -2, true);
        setAnimationStyle(QuietTvUtils.animationsDisabled() ? 0 : 2131492869);
    }

    public final void dismissSilently() {
        this.internalDismiss = true;
        try {
            dismiss();
        } finally {
            this.internalDismiss = false;
        }
    }

    @Override // android.widget.PopupWindow
    public final void dismiss() {
        // Read before super.dismiss(), which clears the showing state.
        boolean wasShowing = isShowing();
        super.dismiss();
        // Only react to dismissals not triggered through dismissSilently().
        if (wasShowing && !this.internalDismiss) {
            ChoiceTracker event = KeyTracker.currentEvent;
            if (event == null) {
                SoundEffects.playSound(2);
            } else if (((KeyEvent) event.items).getKeyCode() == 4) {
                KeyTracker.reportPendingKey();
            }
        }
    }
}
