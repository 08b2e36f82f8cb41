package app.ui;

import android.app.Activity;
import android.view.View;

/**
 * Posted after the per-app menu is shown: focus goes to the chosen action once the menu has been
 * laid out, which also scrolls it into view. Kind 1 is the popup menu beside the app, kind 0 the
 * full sheet; both do the same. Nothing happens once the activity is finishing.
 */
public final class AppActionsScrollTask implements Runnable {
    public final Activity activity;
    public final View target;
    public final int kind;

    public AppActionsScrollTask(Activity activity, View target, int kind) {
        this.activity = activity;
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (activity.isFinishing() || target == null) return;
        switch (kind) {
            case 1:
                target.requestFocus();
                return;
            default:
                target.requestFocus();
                target.requestRectangleOnScreen(new android.graphics.Rect(0, 0, target.getWidth(), target.getHeight()), false);
        }
    }
}
