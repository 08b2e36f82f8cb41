package app.ui;

import android.widget.Button;

import app.core.TaskRunnable;

/**
 * Kind 0 enables in the background, kind 1 applies the result on the panel's thread, and any other
 * kind moves focus.
 */
public final class ChannelTask implements Runnable {
    public final int kind;
    public final AppsPanel owner;
    public final int index;

    public ChannelTask(AppsPanel panel, int value, int taskKind) {
        kind = taskKind;
        owner = panel;
        index = value;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                AppsPanel panel = owner;
                int requestId = index;
                try {
                    panel.controller.enable(panel.packageName);
                    // Success and failure both carry the request id, so a stale result can be told
                    // apart.
                    panel.post(new ChannelTask(panel, requestId, 1));
                } catch (Exception exception) {
                    panel.post(new TaskRunnable(panel, requestId, exception, 4));
                }
                return;
            }
            case 1: {
                AppsPanel panel = owner;
                int requestId = index;
                // The result is dropped if the panel is detached or a newer request has replaced
                // this one.
                if (!panel.attached || requestId != panel.requestId) {
                    return;
                }
                // pending is read before it is cleared. Its old value decides the busy state
                // below.
                boolean latestRequest = panel.pending;
                panel.forceRefresh = false;
                panel.pending = false;
                panel.enabled = panel.controller.isEnabled(panel.packageName);
                panel.rebuildList();
                panel.executor = new OperationExecutor(panel);
                panel.statusMessage = "";
                panel.setBusy(!latestRequest);
                panel.updateButtons();
                if (panel.enabled || panel.refreshNeeded) {
                    panel.refreshNeeded = false;
                    // Enabled state is checked again before restarting rather than trusting the
                    // value above.
                    if (panel.controller.isEnabled(panel.packageName)) {
                        panel.restart();
                    }
                }
                return;
            }
            default: {
                AppsPanel panel = owner;
                int status = index;
                ((Button) panel.buttons.get(status)).requestFocusFromTouch();
                // Focus is refreshed only when it actually moved.
                if (panel.focusIndex != status) {
                    panel.focusIndex = status;
                    panel.refreshFocus(false);
                }
                return;
            }
        }
    }
}
