package app.ui;

import android.view.View;

/* Redraws a view whenever its focus changes. */
public final class FocusInvalidateListener implements View.OnFocusChangeListener {
    /**
     * Forces a redraw so that drawing which depends on focus updates immediately.
     */
    @Override public final void onFocusChange(View view, boolean hasFocus) { view.invalidate(); }
}
