package app.ui;

import android.widget.Button;

import app.core.TaskRunnable;

/**
 * Kind 0 reloads the app list in the background, kind 1 applies the result on the panel's thread,
 * and any other kind selects a filter.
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
                    panel.changeMonitor.refresh(panel.shell);
                    // Success and failure both carry the request id, so a stale result can be told
                    // apart.
                    panel.postToUi(new ChannelTask(panel, requestId, 1));
                } catch (Exception exception) {
                    panel.postToUi(new TaskRunnable(panel, requestId, exception, 4));
                }
                return;
            }
            case 1: {
                AppsPanel panel = owner;
                int requestId = index;
                // The result is dropped if the panel is detached or a newer request has replaced
                // this one.
                if (!panel.attached || requestId != panel.loadGeneration) {
                    return;
                }
                // pendingReload is read before it is cleared. Its old value decides whether
                // another refresh follows below.
                boolean latestRequest = panel.pendingReload;
                panel.refreshing = false;
                panel.pendingReload = false;
                panel.initialized = panel.changeMonitor.isStale(panel.shell);
                panel.syncAllApps();
                panel.operationExecutor = new OperationExecutor(panel);
                // Cleared so that the custom names are applied to the fresh copies.
                panel.appNamesJson = "";
                panel.loading = false;
                panel.updateRefreshLabel();
                panel.reloadAppNames(true);
                if (panel.initialized || latestRequest) {
                    // The monitor is checked again before refreshing rather than trusting the
                    // value above; a refresh queued during the load always runs.
                    if (latestRequest || panel.changeMonitor.isStale(panel.shell)) {
                        panel.requestRefresh();
                    }
                }
                return;
            }
            default: {
                AppsPanel panel = owner;
                int status = index;
                ((Button) panel.filterButtons.get(status)).requestFocusFromTouch();
                // The list is filtered again only when the filter actually changed.
                if (panel.filterIndex != status) {
                    panel.filterIndex = status;
                    panel.applyFilter(false);
                }
                return;
            }
        }
    }
}
