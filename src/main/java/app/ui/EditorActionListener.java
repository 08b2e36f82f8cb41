package app.ui;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

/**
 * Editor action of a text field; kind 2 is the note text of the notes editor. The keyboard's
 * "Done" keeps the text, hides the keyboard and moves focus to the save button, so the note is
 * saved only by that button.
 */
public final class EditorActionListener implements TextView.OnEditorActionListener {
    public final int kind;
    public final NoteController owner;

    public EditorActionListener(int kind, NoteController owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        switch (kind) {
            default:
                if (actionId != EditorInfo.IME_ACTION_DONE) return false;
                owner.syncDraft();
                owner.hideKeyboard();
                if (owner.saveButton != null && owner.saveButton.isEnabled()) {
                    owner.saveButton.requestFocus();
                }
                return true;
        }
    }
}
