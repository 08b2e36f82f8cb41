/*
 * Closes a sheet dialog, then queues a ToggleTask for the same name on RemoteNodeBridge's
 * executor: kind 0 passes true, any other kind passes false, and both pass 4. The dismiss runs on
 * whatever thread runs this task, before the executor work is queued.
 */
package app.ui;

import app.dialog.ToggleTask;
import home.quiet.tv.RemoteNodeBridge;

/** Dismisses the dialog, then hands the name to the background executor. */
public final class DismissTask implements Runnable {
    public final int kind;
    public final SheetDialog dialog;
    public final String name;

    public DismissTask(SheetDialog dialog, String name, int kind) {
        this.kind = kind;
        this.dialog = dialog;
        this.name = name;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                dialog.dialog.dismiss();
                RemoteNodeBridge.executor.execute(new ToggleTask(true, name, 4));
                return;
            default:
                dialog.dialog.dismiss();
                RemoteNodeBridge.executor.execute(new ToggleTask(false, name, 4));
                return;
        }
    }
}
