/*
 * Moves focus between a dialog's inputs and buttons on D-pad keys. Mode 0, built with an EditText,
 * handles keys on one input. Mode 1, built with a PromptDialog, handles a button pad laid out in
 * rows of three. Handled keys return true on both press and release, so the view's default
 * handling never sees them, while the focus change happens on only one of the two actions.
 */
package app.ui;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

public final class DpadKeyListener implements View.OnKeyListener {
    public final Button[] buttons;
    public final EditText[] inputs;
    public final int index;
    public final Object target;
    public final int mode;

    public DpadKeyListener(int i, EditText[] inputs, Button[] buttons, PromptDialog promptDialog) {
        this.mode = 1;
        this.index = i;
        this.inputs = inputs;
        this.buttons = buttons;
        this.target = promptDialog;
    }

    public DpadKeyListener(Button[] buttonArr, EditText editText, EditText[] inputs, int index) {
        this.mode = 0;
        this.buttons = buttonArr;
        this.target = editText;
        this.inputs = inputs;
        this.index = index;
    }

    @Override
    public boolean onKey(View focusedComponent, int keyCode, KeyEvent event) {
        switch (this.mode) {
            case 0:
                EditText editText = (EditText) this.target;
                Button[] buttonArr = this.buttons;
                // Codes follow KeyEvent: 19 up, 20 down, 21 left, 22 right, 23 center, 66 enter.
                // Action 0 is press and 1 is release. Down targets buttons[1], so the array needs
                // at least two entries.
                if (keyCode == 20) {
                    if (event.getAction() == 0) {
                        buttonArr[1].requestFocus();
                    }
                    return true;
                }
                if (keyCode == 23 || keyCode == 66) {
                    if (event.getAction() == 1) {
                        buttonArr[1].requestFocus();
                    }
                    return true;
                }
                if (keyCode == 19) {
                    if (event.getAction() == 0) {
                        // 33 is FOCUS_UP; if nothing lies above, focus stays where it is.
                        View next = editText.focusSearch(33);
                        if (next != null) {
                            next.requestFocus();
                        }
                    }
                    return true;
                }
                if (keyCode != 21 && keyCode != 22) {
                    return false;
                }
                if (event.getAction() == 0) {
                    EditText[] editTextArr = this.inputs;
                    // Left and right step through inputs, clamped at both ends; for example, index
                    // 0 with left stays on inputs[0].
                    editTextArr[Math.max(0, Math.min(editTextArr.length - 1, this.index + (keyCode == 21 ? -1 : 1)))].requestFocus();
                }
                return true;
            default:
                PromptDialog promptDialog = (PromptDialog) this.target;
                if (keyCode != 19 && keyCode != 20 && keyCode != 21 && keyCode != 22) {
                    return false;
                }
                if (event.getAction() == 0) {
                    int i = this.index;
                    Button[] buttonArr2 = this.buttons;
                    // The row is index/3 and the column is index%3. Up from indexes 0..2 goes to
                    // inputs[0]; otherwise it goes to the button three places back.
                    if (keyCode == 19) {
                        (i < 3 ? this.inputs[0] : buttonArr2[i - 3]).requestFocus();
                    } else if (keyCode == 20) {
                        // Index 9 moves down to the first child of buttonRow, and any higher index
                        // moves to its last child.
                        if (i < 9) {
                            buttonArr2[i + 3].requestFocus();
                        } else {
                            ViewGroup viewGroup = promptDialog.buttonRow;
                            viewGroup.getChildAt(i == 9 ? 0 : viewGroup.getChildCount() - 1).requestFocus();
                        }
                    } else {
                        int i2 = i / 3;
                        int i3 = i % 3;
                        // The column is clamped to 0..2 within the same row; for example, index 5
                        // (row 1, column 2) with right stays at 5.
                        buttonArr2[Math.max(0, Math.min(2, (keyCode == 21 ? -1 : 1) + i3)) + (i2 * 3)].requestFocus();
                    }
                }
                return true;
        }
    }
}
