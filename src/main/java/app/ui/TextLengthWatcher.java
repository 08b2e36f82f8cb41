/*
 * Updates a TextView after each edit: mode 0 blanks it, and any other mode shows the character
 * count over 8, such as 3/8.
 */
package app.ui;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

public final class TextLengthWatcher implements TextWatcher {
    public final int mode;
    public final TextView textView;

    public TextLengthWatcher(TextView textView, int mode) {
        this.mode = mode;
        this.textView = textView;
    }

    /**
     * Only afterTextChanged acts; the interface requires these two empty callbacks.
     */
    @Override public final void beforeTextChanged(CharSequence s, int i, int c, int n) {
    }

    @Override public final void onTextChanged(CharSequence s, int i, int b, int n) {
    }

    @Override public final void afterTextChanged(Editable s) {
        if (mode == 0) {
            textView.setText("");
        } else {
            textView.setText(s.length() + "/8");
        }
    }
}
