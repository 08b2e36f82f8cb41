/*
 * Dialog key filter driven by a shared one-element flag.
 */
package app.ui;

import android.content.DialogInterface;
import android.view.KeyEvent;

public final class KeyGuardListener implements DialogInterface.OnKeyListener {
    public final boolean[] pressed;
    public final int keyCode;
    public final long minDownTime;

    public KeyGuardListener(boolean[] pressed, int keyCode, long minDownTime) {
        this.pressed = pressed;
        this.keyCode = keyCode;
        this.minDownTime = minDownTime;
    }

    // Swallows the guarded key until a fresh press that started after minDownTime.
    @Override
    public final boolean onKey(DialogInterface dialog, int code, KeyEvent event) {
        // Other keys, or any key once the flag is cleared, pass through unconsumed.
        if (!pressed[0] || code != keyCode) {
            return false;
        }
        // The fresh press also clears the flag and is not consumed.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0 && event.getDownTime() > minDownTime) {
            pressed[0] = false;
            return false;
        }
        // A release clears the flag but is still consumed; repeats and older presses stay
        // consumed.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            pressed[0] = false;
        }
        return true;
    }
}
