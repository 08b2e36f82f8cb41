/*
 * Dialog base for the TV UI. Cancelling runs a CancelDialogHandler, and key events pass through
 * KeyTracker with a SwitchDispatcher. Motion events are logged before normal handling, and the
 * window animation is dropped when animations are disabled.
 */
package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;

import app.dispatch.SwitchDispatcher;
import home.quiet.tv.R;

public class TvDialog extends Dialog {
    /**
     * Supplies the style used for window animations in onCreate, and subclasses may override it.
     */
    public int getLayoutResId() { return R.style.Theme_TVLauncher_DialogScale; }
    public TvDialog(Context context) {
        super(context);
        setOnCancelListener(new CancelDialogHandler(context, 1));
    }
    /**
     * Gives static access to plain Dialog key handling, skipping the overridden dispatchKeyEvent
     * and so not re-entering KeyTracker.
     */
    public static boolean dispatchKeyEventDefault(TvDialog dialog, KeyEvent event) {
        return dialog.superDispatchKeyEvent(event);
    }
    @Override public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        KeyTracker.track(getWindow().getDecorView());
        getWindow().setWindowAnimations(QuietTvUtils.animationsDisabled() ? 0 : getLayoutResId());
    }
    @Override public final boolean dispatchKeyEvent(KeyEvent event) {
        return KeyTracker.dispatch(getWindow().getDecorView(), event, new SwitchDispatcher(this, event, 20));
    }
    @Override public final boolean dispatchGenericMotionEvent(MotionEvent event) {
        // Logging errors are swallowed so they cannot stop the event from being handled.
        try { InputEventLogger.logAxes(event); } catch (RuntimeException ignored) {}
        return super.dispatchGenericMotionEvent(event);
    }
    private boolean superDispatchKeyEvent(KeyEvent event) {
        return super.dispatchKeyEvent(event);
    }
}
