package app.ui;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Picks the ids of the drawer (the home screen's second screen) from the saved order. Apps shown
 * on the dock may be left out of the drawer ("hide home apps on the second screen").
 */
public final class GridOrdering {
    private GridOrdering() {
    }

    /**
     * @param orderedIds all ids, in the saved home order
     * @param dockIds the dock's ids, in dock order
     * @param dockLimit how many dock ids are shown on the dock
     * @param dockEnabled whether the dock is shown at all
     * @param hideDockApps whether apps on the dock are left out of the drawer
     * @return the drawer's ids, in the saved order, each once
     */
    public static ArrayList arrange(List orderedIds, List dockIds, int dockLimit, boolean dockEnabled, boolean hideDockApps) {
        HashSet onDock = new HashSet();
        if (dockEnabled && hideDockApps) {
            for (int index = 0; index < dockIds.size() && index < Math.max(0, dockLimit); index++) {
                onDock.add(dockIds.get(index));
            }
        }
        ArrayList grid = new ArrayList();
        HashSet seen = new HashSet();
        for (Object id : orderedIds) {
            if (!onDock.contains(id) && seen.add(id)) grid.add(id);
        }
        return grid;
    }
}
