/*
 * Runnable that performs one host-activity action chosen by kind: running a pending page action,
 * opening the maintenance help screen, going back, or moving focus to the quick-memos view.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import home.quiet.tv.MaintenanceHelpActivity;

public final class HomeTaskRunner implements Runnable {
    public final int kind;
    public final HostActivity owner;

    public HomeTaskRunner(HostActivity owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                // Kind 0 runs the pending action, clears it, marks the page shown and reports
                // content ready; with no pending action it does nothing.
                HostActivity activity = owner;
                if (activity.pendingAction != null) {
                    activity.pendingAction.run();
                    activity.pendingAction = null;
                    activity.pageShown = true;
                    activity.reportContentReady();
                }
                return;
            case 1:
                // The host activity itself serves as the Context that starts the help screen.
                Context context = owner;
                context.startActivity(new Intent(context, MaintenanceHelpActivity.class));
                return;
            case 2:
                owner.handleBack();
                return;
            case 3:
                // Kind 3 also reports the pending key after handling back.
                owner.handleBack();
                KeyTracker.reportPendingKey();
                return;
            default:
                // Other kinds focus the view tagged quick-memos if the main layout holds one;
                // requestFocusFromTouch also leaves touch mode.
                View quickMemos = owner.mainLayout.findViewWithTag("quick-memos");
                if (quickMemos != null) {
                    quickMemos.requestFocusFromTouch();
                }
                return;
        }
    }
}
