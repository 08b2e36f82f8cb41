/*
 * Two-stage key handling: mode 0 passes the window's decor view and the event to
 * KeyTracker.dispatch along with a mode 1 copy of this task, and mode 1 or any other value hands
 * the event to HostActivity.logAndDispatchKey.
 */
package app.ui;

import android.view.KeyEvent;

public final class KeyDispatchTask implements ConditionTask {

    public final HostActivity activity;
    public final KeyEvent event;
    public final int mode;

    public KeyDispatchTask(HostActivity activity, KeyEvent event, int mode) {
        this.activity = activity;
        this.event = event;
        this.mode = mode;
    }

    @Override
    public boolean check() {
        switch (mode) {
            case 0:
                return KeyTracker.dispatch(
                        activity.getWindow().getDecorView(), event,
                        new KeyDispatchTask(activity, event, 1));
            default:
                return HostActivity.logAndDispatchKey(activity, event);
        }
    }
}
