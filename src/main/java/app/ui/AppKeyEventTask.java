/*
 * Turns a key event for AppManagementActivity into a ConditionTask whose check depends on kind:
 * kind 0 routes the event through KeyTracker from the window's decor view, and kind 1 calls the
 * activity's static key handler.
 */
package app.ui;

import android.view.KeyEvent;

import home.quiet.tv.AppManagementActivity;

public final class AppKeyEventTask implements ConditionTask {
    public final int kind;
    public final AppManagementActivity activity;
    public final KeyEvent event;

    public AppKeyEventTask(AppManagementActivity activity, KeyEvent event, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.event = event;
    }

    @Override
    public final boolean check() {
        switch (kind) {
        case 0: {
        AppManagementActivity activity = this.activity;
        KeyEvent event = this.event;
        int defaultPage = AppManagementActivity.DEFAULT_PAGE;
        // KeyTracker receives a kind 1 copy of this task, so that condition ends in handleKeyEvent
        // and does not dispatch again.
        return KeyTracker.dispatch(activity.getWindow().getDecorView(), event, new AppKeyEventTask(activity, event, 1));
        }
        default:
        return AppManagementActivity.handleKeyEvent(activity, event);
        }
    }
}
