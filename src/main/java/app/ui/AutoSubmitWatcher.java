/*
 * Clicks the submit button once the field holds exactly six characters, unless the shared lock is
 * set or the dialog has closed.
 */
package app.ui;

import android.text.Editable;
import android.text.TextWatcher;

public final class AutoSubmitWatcher implements TextWatcher {
    /**
     * One-element array, so the owner can set or clear the lock after this watcher is built.
     */
    public final boolean[] locked;
    public final PromptDialog dialog;
    public final AlphaFadeView submitButton;

    public AutoSubmitWatcher(boolean[] locked, PromptDialog dialog, AlphaFadeView submitButton) {
        this.locked = locked;
        this.dialog = dialog;
        this.submitButton = submitButton;
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public final void afterTextChanged(Editable s) {
        // Only the exact length triggers a submit, so pasting from five characters up to seven
        // does not submit.
        if (s.length() == 6) {
            if (!locked[0] && dialog.dialog.isShowing()) {
                submitButton.performClick();
            }
        }
    }
}
