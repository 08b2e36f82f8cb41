/*
 * Deferred page switch for the app management screen: it shows the stored page, then focuses the
 * selected tab only when refresh is set.
 */
package app.ui;

import home.quiet.tv.AppManagementActivity;

public final class ActivityRefreshTask implements Runnable {
    public final AppManagementActivity activity;
    public final int token;
    public final int position;
    public final boolean refresh;

    public ActivityRefreshTask(AppManagementActivity activity, int token, int position, boolean refresh) {
        this.activity = activity;
        this.token = token;
        this.position = position;
        this.refresh = refresh;
    }

    @Override
    public final void run() {
        // A token that differs from activity.transitionSeq means a newer transition began after
        // this task was made, so the task does nothing.
        if (token != activity.transitionSeq) {
            return;
        }
        activity.showPage(position);
        if (refresh) {
            activity.focusSelectedTab();
        }
    }
}
