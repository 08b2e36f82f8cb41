/*
 * Stores the text tied to a view in FileToolsController.focusKey whenever that view gains focus.
 * Losing focus leaves the key as it was, so it holds the last focused item.
 */
package app.ui;

import android.view.View;

public final class FocusTextListener implements View.OnFocusChangeListener {
    public final int mode;
    public final FileToolsController owner;
    public final String text;

    public FocusTextListener(FileToolsController owner, String text, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.text = text;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Both modes behave the same: they set focusKey only on gaining focus.
        switch (mode) {
            case 0:
                if (hasFocus) {
                    owner.focusKey = text;
                }
                break;
            default:
                if (hasFocus) {
                    owner.focusKey = text;
                }
                break;
        }
    }
}
