/*
 * Click handler that marks one EditText as the chosen field. It writes the field into a one-slot
 * holder array, sets a flag array, highlights only that field among the group and moves focus to
 * the second button.
 */
package app.ui;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public final class SelectionClickListener implements View.OnClickListener {

    public final EditText[] first;
    public final EditText second;
    public final boolean[] third;
    public final EditText[] fourth;
    public final Button[] fifth;

    public SelectionClickListener(EditText[] selection, EditText field, boolean[] selected, EditText[] fields, Button[] buttons) {
        first = selection;
        second = field;
        third = selected;
        fourth = fields;
        fifth = buttons;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        EditText[] editTextArr = first;
        EditText editText = second;
        editTextArr[0] = editText;
        third[0] = true;
        EditText[] editTextArr2 = fourth;
        int length = editTextArr2.length;
        for (int i = 0; i < length; i++) {
            View view2 = editTextArr2[i];
            view2.setSelected(view2 == editText);
        }
        // Requires at least two buttons, since index 1 must exist or this throws.
        fifth[1].requestFocus();
    }
}
