/*
 * A dialog click listener whose target type depends on kind. Kinds 0 and 1 treat target as a
 * HomeActivity: kind 0 posts HomeActivityTask 18 to the main handler, and kind 1 passes task 17 to
 * runAfterClosing. Any other kind treats target as a list of Runnables and runs the one at the
 * clicked index.
 */
package app.ui;

import android.content.DialogInterface;

import home.quiet.tv.HomeActivity;

import java.util.ArrayList;

public final class DialogClickHandler implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object target;

    public DialogClickHandler(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
        case 0:
        HomeActivity activity = (HomeActivity) target;
        activity.mainHandler.post(new HomeActivityTask(activity, 18));
            break;
        case 1:
        HomeActivity activity2 = (HomeActivity) target;
        activity2.runAfterClosing(new HomeActivityTask(activity2, 17));
            break;
        default:
        ((Runnable) ((ArrayList<?>) target).get(which)).run();
            break;
        }
    }
}
