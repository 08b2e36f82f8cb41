/*
 * Routes a click on a quick-controls item by mode: mode 0 runs a TaskRunnable2 for the key with
 * 10, and any other mode either saves the owner's current order or moves focus to the key's
 * action. Both paths then call KeyTracker.reportSelectKey.
 */
package app.ui;

import android.view.View;

import java.util.WeakHashMap;

public final class ActionClickListener implements View.OnClickListener {
    public final String key;
    public final QuickControlsPage owner;
    public final int mode;

    public ActionClickListener(
            final QuickControlsPage owner,
            final String key,
            final int mode) {
        super();
        this.mode = mode;
        this.owner = owner;
        this.key = key;
    }

    @Override
    public void onClick(final View view) {
        switch (this.mode) {
            case 0: {
                TaskRunnable2 task = new TaskRunnable2(this.owner, this.key, 10);
                WeakHashMap trackedViews = KeyTracker.viewStates;
                task.run();
                view.getContext();
                KeyTracker.reportSelectKey();
                return;
            }
            default: {
                // A non-empty movingKey means a reorder is in progress, so the click stores the
                // owner's order under "managed-<key>" instead of focusing the action
                // "action-<key>-<actionFor(key)>".
                if (!this.owner.movingKey.isEmpty()) {
                    final QuickControlsPage owner = this.owner;
                    owner.saveList("managed-" + this.key, "顺序已保存",
                            this.owner.order);
                } else {
                    this.owner.requestFocus("action-" + this.key + "-" +
                            this.owner.actionFor(this.key), false);
                }
                KeyTracker.reportSelectKey();
            }
        }
    }
}
