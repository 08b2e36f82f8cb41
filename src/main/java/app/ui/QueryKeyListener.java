package app.ui;

import android.view.KeyEvent;
import android.view.View;

/**
 * Remote keys on the region picker's query field. Down moves focus from the field to the first
 * result row when there is one; every other key is left to the field.
 */
public final class QueryKeyListener implements View.OnKeyListener {
    public final int kind;
    public final RegionPicker picker;

    public QueryKeyListener(int kind, RegionPicker picker) {
        this.kind = kind;
        this.picker = picker;
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_DPAD_DOWN || event.getAction() != KeyEvent.ACTION_DOWN
                || picker.resultList == null || picker.resultList.getChildCount() == 0) {
            return false;
        }
        picker.hideKeyboard();
        return picker.resultList.getChildAt(0).requestFocus();
    }
}
