/*
 * Moves focus with the D-pad across buttons held as a list of rows. Up and down jump to two fixed
 * views, while left and right step within row n and are clamped to the row's ends.
 */
package app.ui;

import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import java.util.ArrayList;
import java.util.List;

public final class DpadFocusListener implements View.OnKeyListener {
    public final View left;
    public final View right;
    public final ArrayList xs;
    public final int n;
    public final int index;

    public DpadFocusListener(View view, View view2, ArrayList arrayList, int i, int i2) {
        this.left = view;
        this.right = view2;
        this.xs = arrayList;
        this.n = i;
        this.index = i2;
    }

    @Override
    public final boolean onKey(View view, int i, KeyEvent keyEvent) {
        if (i < 19 || i > 22) {
            return false;
        }
        // Only ACTION_DOWN moves focus, but the key-up of an arrow key is still consumed. Example:
        // index 0 with LEFT gives max(0, -1) = 0, so focus stays put.
        if (keyEvent.getAction() != 0) {
            return true;
        }
        View view2 = i == 19 ? this.left : i == 20 ? this.right : (Button) ((List) this.xs.get(this.n)).get(Math.max(0, Math.min(((List) this.xs.get(this.n)).size() - 1, this.index + (i == 21 ? -1 : 1))));
        view2.requestFocus();
        return true;
    }
}
