/*
 * On every focus move in the tree, removes press feedback from the view losing focus and applies
 * it to the view gaining it.
 */
package app.ui;

import android.view.View;
import android.view.ViewTreeObserver;

public final class FocusChangeListener3 implements ViewTreeObserver.OnGlobalFocusChangeListener {
    @Override
    public void onGlobalFocusChanged(View oldFocus, View newFocus) {
        QuietTvUtils.applyPressFeedback(oldFocus, false);
        QuietTvUtils.applyPressFeedback(newFocus, true);
    }
}
