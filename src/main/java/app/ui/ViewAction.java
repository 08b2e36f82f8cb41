/*
 * Acts on one view according to its kind. Kinds 0 to 3 request focus as if from touch, and any
 * other kind asks the view's parents to scroll the whole view onto the screen.
 */
package app.ui;

import android.graphics.Rect;
import android.view.View;

import home.quiet.tv.HomeAppActionsActivity;

public final class ViewAction implements Runnable {
    public final int kind;
    public final View target;

    public ViewAction(View target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        int k = kind;
        View v = target;
        switch (k) {
            case 0:
            case 1:
            case 2:
                v.requestFocusFromTouch();
                return;
            case 3:
                int groupCount = HomeAppActionsActivity.DEFAULT_FLAGS;
                v.requestFocusFromTouch();
                return;
            default:
                Rect r = new Rect();
                // The drawing rect covers the view's visible area in its own coordinates, and
                // false lets the scroll animate.
                v.getDrawingRect(r);
                v.requestRectangleOnScreen(r, false);
                return;
        }
    }
}
