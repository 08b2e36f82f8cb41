/*
 * Builds an AlertDialog whose key events go through KeyTracker with a SwitchDispatcher, and whose
 * generic motion events are logged before normal dispatch. Its window animations follow the app's
 * animation setting, and cancelling is handled by a CancelDialogHandler.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;

import app.dispatch.SwitchDispatcher;

public final class KeyAwareDialog extends AlertDialog {
    public KeyAwareDialog(Context context) {
        super(context);
        this.setOnCancelListener(new CancelDialogHandler(context, 0));
    }

    /**
     * A static bridge to the base dispatchKeyEvent, so outside code can reach the default key
     * handling that the override below replaces.
     */
    public static boolean callSuperDispatchKey(KeyAwareDialog dialog, KeyEvent event) {
        return dialog.superDispatchKeyEvent(event);
    }

    private boolean superDispatchKeyEvent(KeyEvent event) {
        return super.dispatchKeyEvent(event);
    }

    @Override
    public final boolean dispatchGenericMotionEvent(MotionEvent event) {
        try {
            // A logging failure is swallowed so that the event is still dispatched.
            InputEventLogger.logAxes(event);
        } catch (RuntimeException ignored) {
        }

        return super.dispatchGenericMotionEvent(event);
    }

    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        return KeyTracker.dispatch(this.getWindow().getDecorView(), event, new SwitchDispatcher(this, event, 19));
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The decor view is registered with KeyTracker after the base onCreate has set up the
        // window.
        KeyTracker.track(this.getWindow().getDecorView());
        // Animations use style 0 when the app reports them disabled.
        this.getWindow().setWindowAnimations(QuietTvUtils.animationsDisabled() ? 0 : 2131492869);
    }
}
