/*
 * Runnable that performs one of three actions on a SourceSheet, picked by kind: 0 runs a
 * TargetVerifyTask for the tag, 1 records the tag as dismissed and navigates home, and any other
 * value moves focus to the view carrying that tag.
 */
package app.ui;

import android.graphics.Rect;
import android.view.View;

public final class FocusTask implements Runnable {
    public final int kind; public final SourceSheet owner; public final String tag;
    public FocusTask(SourceSheet sheet, String focusTag, int code) { kind = code; owner = sheet; tag = focusTag; }

    @Override
    public final void run() {
        switch(kind) {
        case 0:
            owner.runSourceTask(new TargetVerifyTask(owner, tag));
            break;
        case 1:
            owner.dismissed = tag;
            owner.navigate("home", "source-target");
            break;
        default:
            if(owner.isShowing()) {
                View target = owner.sheet.root.findViewWithTag(tag);
                // A missing, disabled or hidden target falls back to the close button, and that
                // view's whole drawing rect is then scrolled onto the screen.
                if(target == null || !target.isEnabled() || !target.isShown()) target = owner.closeButton;
                target.requestFocusFromTouch();
                final Rect bounds = new Rect();
                target.getDrawingRect(bounds);
                target.requestRectangleOnScreen(bounds, false);
            }
            break;
        }
    }
}
