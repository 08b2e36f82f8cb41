/*
 * Runnable that an AdbLink uses in two roles, chosen by action code. Code 0 walks the link's
 * listeners and has each one refresh its ADB status. Any other code re-posts the link's dispatch
 * task on the link's handler, removing pending copies first so that bursts of requests collapse
 * into one queued listener pass.
 */
package app.ui;

public final class EventDispatchTask implements Runnable {
    public final AdbLink dispatcher;
    public final int action;

    public EventDispatchTask(AdbLink dispatcher, int action) {
        this.dispatcher = dispatcher;
        this.action = action;
    }

    public void run() {
        switch (action) {
            case 0:
                {
                    // Each entry's tag selects the cast: 0 is an AdbManagementPanel, 1 is an
                    // AppsPanel, and any other tag is treated as a DesktopSettingsPage, so a value
                    // of the wrong type throws ClassCastException.
                    for (var entry : dispatcher.listeners) {
                        switch (entry.tag) {
                            case 0:
                                ((AdbManagementPanel) entry.value).refreshStatus(); break;
                            case 1:
                                {
                                    final AppsPanel panel = (AppsPanel) entry.value;
                                    // The status line follows the link; the list reloads only
                                    // when the monitor reports that the session scope changed.
                                    panel.updateAdbStatus();
                                    if (panel.changeMonitor.isStale(panel.shell)) {
                                        panel.requestRefresh();
                                    }
                                    break;
                                }
                            default:
                                ((DesktopSettingsPage) entry.value).refreshAdbStatus(); break;
                        }
                    }
                    break;
                }
            default:
                {
                    final var target = dispatcher;
                    final var handler = target.handler;
                    final var task = target.dispatchTask;
                    // removeCallbacks drops every pending copy of this task before the post, so at
                    // most one stays queued however often this branch runs.
                    handler.removeCallbacks(task);
                    handler.post(task);
                    break;
                }
        }
    }
}
