/*
 * Applies the result of a background catalog load to a HomeActivity, but only if the catalog
 * signature saved when loading began (tracker.pending) still equals the current one. On a match it
 * rebuilds the dock from the saved order and the grid through GridOrdering.arrange, then swaps
 * them into homeApps and drawerApps with a DiffUtil diff. It also moves the focus position,
 * notifies rows and logs how long each stage took. On a mismatch it logs a stale result and may
 * ask the activity to reload. The constructor's four timestamps are read as successive stage
 * starts: startMs, catalogStartMs, prepareStartMs, queueStartMs.
 */
package app.ui;

import android.os.SystemClock;
import android.util.Log;

import home.quiet.tv.HomeActivity;

import java.util.Collections;

import java.util.ArrayList;
import java.util.HashMap;

public final class CatalogApplyTask implements Runnable {

    public final HomeActivity activity;
    public final int requestId;
    public final long startMs;
    public final ArrayList dockNames;
    public final ArrayList dockOrder;
    public final ArrayList appItems;
    /**
     * Each stage timestamp is subtracted from the next one in the applied log, so each one must be
     * taken at the start of its stage.
     */
    public final long catalogStartMs;
    public final long prepareStartMs;
    public final long queueStartMs;

    public CatalogApplyTask(HomeActivity activity, int requestId, long startMs,
                            ArrayList dockNames, ArrayList dockOrder, ArrayList appItems,
                            long catalogStartMs, long prepareStartMs, long queueStartMs) {
        this.activity = activity;
        this.requestId = requestId;
        this.startMs = startMs;
        this.dockNames = dockNames;
        this.dockOrder = dockOrder;
        this.appItems = appItems;
        this.catalogStartMs = catalogStartMs;
        this.prepareStartMs = prepareStartMs;
        this.queueStartMs = queueStartMs;
    }

    @Override
    public final void run() {
        HomeActivity activity = this.activity;
        // A destroyed activity gets nothing: no apply, no stale log and no reload.
        if (activity.isDestroyed()) {
            return;
        }
        long applyStartMs = SystemClock.uptimeMillis();
        LoadTracker tracker = activity.catalogLoad;
        String current = activity.catalogSignature();
        // pending is cleared before the comparison, so only the first task that runs after a load
        // can apply it. Any later task sees null and takes the stale path.
        String pending = (String) tracker.pending;
        tracker.pending = null;
        if (pending != null && pending.equals(current)) {
            tracker.applied = pending;
            ArrayList dock = new ArrayList<>();
            ArrayList grid = new ArrayList<>();
            activity.dockNames.clear();
            activity.dockNames.addAll(dockNames);
            // dock follows the saved order, capped by the dock limit
            for (Object idObject : dockOrder) {
                String id = (String) idObject;
                for (Object itemObject : appItems) {
                    AppItem item = (AppItem) itemObject;
                    // The dock limit is checked on every match, so the dock keeps the saved order
                    // until the limit is reached. For example, order [a, b, c] with limit 2 gives
                    // [a, b]. If several items share an id, each one is added.
                    if (id.equals(item.id) && dock.size() < activity.settings.getDockInt("dock-limit")) {
                        dock.add(item);
                    }
                }
            }
            // If ids are duplicated, the last item with that id wins in this map.
            HashMap itemsById = new HashMap<>();
            for (Object itemObject : appItems) {
                AppItem item = (AppItem) itemObject;
                itemsById.put(item.id, item);
            }
            // The grid order is worked out from the names, the order, the limit and two flags
            // only. The ids it returns are then resolved to items through itemsById.
            ArrayList gridIds = GridOrdering.arrange(dockNames, dockOrder, activity.settings.getDockInt("dock-limit"),
                    activity.dockEnabled, activity.settings.isHideHomeAppsOnSecondScreen());
            for (Object idObject : gridIds) {
                grid.add((AppItem) itemsById.get((String) idObject));
            }
            // appIndex gets its own copy, wrapped so it cannot be modified.
            activity.appIndex = Collections.unmodifiableMap(new HashMap<>(itemsById));
            activity.appliedCatalogVersion = activity.catalogVersion;
            // When the dock is enabled but empty, a single placeholder tile with id
            // "quiet:add-dock" is added. Its color is translucent white (alpha 0x73). It takes
            // part in the sameItems comparison like any other item.
            if (activity.dockEnabled && dock.isEmpty()) {
                AppItem addDock = new AppItem();
                addDock.id = "quiet:add-dock";
                String label;
                if (activity.chineseUi) {
                    label = "添加常用应用";
                } else {
                    label = "Add favorite apps";
                }
                addDock.label = label;
                addDock.monogram = LabelText.monogram(label);
                addDock.color = 0x73FFFFFF;
                dock.add(addDock);
            }
            boolean sameDock = HomeActivity.sameItems(activity.homeApps, dock);
            boolean dockChanged = !sameDock;
            boolean sameGrid = HomeActivity.sameItems(activity.drawerApps, grid);
            boolean gridChanged = !sameGrid;
            if (!sameDock || !sameGrid) {
                activity.noteChange("catalog_changed");
                // The diff is computed from a copy of the old grid, because drawerApps is cleared
                // and refilled in place just below.
                ArrayList oldGrid = new ArrayList<>(activity.drawerApps);
                androidx.recyclerview.widget.DiffUtil.DiffResult diff = androidx.recyclerview.widget.DiffUtil.calculateDiff(new HomeDiffCallback(oldGrid, grid));
                if (!sameDock) {
                    activity.homeApps.clear();
                    activity.homeApps.addAll(dock);
                }
                if (!sameGrid) {
                    activity.drawerApps.clear();
                    activity.drawerApps.addAll(grid);
                }
                if (!sameDock) {
                    // The dock is row 0 and is refreshed as a whole row. Grid changes go to the
                    // adapter through the diff, dispatched via QuietTvBridge(8, activity).
                    activity.rowAdapter.notifyRowChanged(0);
                }
                diff.dispatchUpdatesTo(new QuietTvBridge(8, activity));
            }
            // A pending focus id, when it is set, replaces focusId before the focus position is
            // looked up again.
            boolean noPendingFocus = activity.pendingFocusId.isEmpty();
            if (!noPendingFocus) {
                activity.focusId = activity.pendingFocusId;
            }
            if (activity.focusRow >= 0) {
                // move the focus position to where the focused item now sits
                locate: {
                    // The dock is searched only when focus is on row 0 and the dock is enabled.
                    // Otherwise, or if the id is not found there, the grid is searched. Grid rows
                    // start at 1: with 5 columns, index 12 gives row 12/5+1 = 3 and column 2.
                    if (!activity.keepFocusPosition && !activity.focusId.isEmpty()) {
                        if (activity.focusRow == 0 && activity.dockEnabled) {
                            for (int index = 0; index < activity.homeApps.size(); index++) {
                                if (activity.focusId.equals(((AppItem) activity.homeApps.get(index)).id)) {
                                    activity.focusColumn = index;
                                    break locate;
                                }
                            }
                        }
                        for (int index = 0; index < activity.drawerApps.size(); index++) {
                            if (activity.focusId.equals(((AppItem) activity.drawerApps.get(index)).id)) {
                                int columns = activity.columns;
                                activity.focusRow = index / columns + 1;
                                activity.focusColumn = index % columns;
                                break;
                            }
                        }
                    }
                }
                // Clamping handles items that were removed: the row is kept within 0..lastRow(),
                // and the column within lastColumn(row) for that row.
                int row = activity.focusRow = Math.max(0, Math.min(activity.focusRow, activity.lastRow()));
                activity.focusColumn = Math.min(activity.focusColumn, activity.lastColumn(row));
            }
            // One-shot focus requests are consumed by every successful apply.
            activity.pendingFocusId = "";
            activity.keepFocusPosition = false;
            boolean wasLoaded = activity.catalogLoaded;
            activity.catalogLoaded = true;
            // Row 1 is notified on every apply, even when neither list changed.
            activity.rowAdapter.notifyRowChanged(1);
            ScreensaverController overlay = activity.remoteKeys;
            if (overlay != null) {
                overlay.refresh();
            }
            // Focus is redrawn only while resumed, and only on the first load, when the dock or
            // grid changed, or when a pending focus id was used.
            if (activity.resumed && (!wasLoaded || !sameDock || !sameGrid || !noPendingFocus)) {
                activity.updateFocus(false);
            }
            if (!wasLoaded) {
                // HomeActivityTask(activity, 6) is posted only once, on the first successful
                // apply.
                activity.mainHandler.post(new HomeActivityTask(activity, 6));
            }
            activity.onCatalogApplied();
            long applyEndMs = SystemClock.uptimeMillis();
            // Each duration is the gap between two consecutive timestamps. Their sum equals
            // elapsedMs.
            DiagnosticLog2.logInfo("home.catalog.applied",
                    new StringBuilder("request=").append(requestId).append(" elapsedMs=").append(applyEndMs - startMs)
                    .append(" workerQueueMs=").append(catalogStartMs - startMs)
                    .append(" catalogMs=").append(prepareStartMs - catalogStartMs)
                    .append(" prepareMs=").append(queueStartMs - prepareStartMs)
                    .append(" queueMs=").append(applyStartMs - queueStartMs)
                    .append(" applyMs=").append(applyEndMs - applyStartMs)
                    .append(" dockChanged=").append(dockChanged)
                    .append(" gridChanged=").append(gridChanged).toString());
            Log.i("QuietTV", "Loaded dock=" + activity.homeApps.size() + " apps=" + activity.drawerApps.size());
            return;
        }
        // Reached when pending was null or no longer matches the current signature. The loaded
        // lists are dropped.
        DiagnosticLog2.logInfo("home.catalog.stale",
                new StringBuilder("request=").append(requestId).append(" elapsedMs=")
                .append(SystemClock.uptimeMillis() - startMs).toString());
        // A window visibility of 0 is View.VISIBLE. A reload is requested only when the activity
        // is resumed or its content is on screen.
        if (activity.resumed || activity.contentRoot.getWindowVisibility() == 0) {
            activity.reloadCatalog("changed_during_load");
        }
    }
}
