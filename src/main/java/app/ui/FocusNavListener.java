/*
 * Key listener for D-pad focus movement among a list of text views, where index is the owning
 * view's position. The (views, index) constructor gives vertical mode and the (index, views)
 * constructor horizontal mode. Target indices are clamped to the list, and focus moves only on key
 * down while the matching key up is consumed too.
 */
package app.ui;

import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

public final class FocusNavListener implements View.OnKeyListener {
    public final int index;
    public final ArrayList views;
    public final int mode;

    public FocusNavListener(ArrayList views, int index) {
        this.mode = 0;
        this.views = views;
        this.index = index;
    }

    public FocusNavListener(int index, ArrayList views) {
        this.mode = 1;
        this.index = index;
        this.views = views;
    }

    @Override // android.view.View.OnKeyListener
    public final boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        switch (this.mode) {
            case 0: {
                // vertical navigation; left/right are swallowed
                boolean handled = true;
                // Key codes 21 and 22 are D-pad left and right, 19 and 20 up and down.
                if (keyCode != 21 && keyCode != 22) {
                    if (keyCode != 19 && keyCode != 20) {
                        handled = false;
                    } else if (keyEvent.getAction() == 0) {
                        // Up steps -1 and down +1; at either end the clamp refocuses the current
                        // view, so index 0 with up stays at 0.
                        int step = keyCode == 19 ? -1 : 1;
                        ((TextView) this.views.get(Math.max(0, Math.min(this.views.size() - 1, this.index + step)))).requestFocus();
                    }
                }
                return handled;
            }
            default: {
                boolean z = false;
                switch (keyCode) {
                    case 21:
                        // Left on the first item is not consumed, so default focus search can move
                        // out of the row.
                        if (this.index != 0) {
                            z = true;
                            if (keyEvent.getAction() == 0) {
                                ((TextView) this.views.get(Math.max(0, Math.min(this.views.size() - 1, this.index - 1)))).requestFocus();
                            }
                        }
                        break;
                    case 22:
                        // Right is always consumed; on the last item the clamp keeps focus where
                        // it is.
                        z = true;
                        if (keyEvent.getAction() == 0) {
                            ((TextView) this.views.get(Math.max(0, Math.min(this.views.size() - 1, this.index + 1)))).requestFocus();
                        }
                        break;
                }
                return z;
            }
        }
    }
}
