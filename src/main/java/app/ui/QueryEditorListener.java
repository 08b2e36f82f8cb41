package app.ui;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

/**
 * Editor action of the region picker's query field. The search key of the on-screen keyboard
 * (or Enter on a remote) runs the search, local and online, as the Search button does.
 */
public final class QueryEditorListener implements TextView.OnEditorActionListener {
    public final int kind;
    public final RegionPicker picker;

    public QueryEditorListener(int kind, RegionPicker picker) {
        this.kind = kind;
        this.picker = picker;
    }

    @Override
    public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
        boolean enter = event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER
                && event.getAction() == KeyEvent.ACTION_UP;
        if (actionId != EditorInfo.IME_ACTION_SEARCH && !enter) {
            return false;
        }
        picker.search(true);
        return true;
    }
}
