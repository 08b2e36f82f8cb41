package app.ui;

import F0.p_2;

import home.quiet.tv.HomeActivity;

import java.util.ArrayList;

/**
 * Entries are matched as the same item by equal label, then compared with
 * HomeActivity.hasSameContents. Both lists must hold AppEntry2.
 */
public final class HomeDiffCallback extends p_2 {
    public final ArrayList oldItems;
    public final ArrayList newItems;

    public HomeDiffCallback(ArrayList oldItems, ArrayList newItems) {
        this.oldItems = oldItems;
        this.newItems = newItems;
    }

    @Override
    public final boolean a(int oldPosition, int newPosition) {
        return HomeActivity.hasSameContents((AppEntry2) this.oldItems.get(oldPosition), (AppEntry2) this.newItems.get(newPosition));
    }

    @Override
    public final boolean b(int oldPosition, int newPosition) {
        return ((AppEntry2) this.oldItems.get(oldPosition)).label.equals(((AppEntry2) this.newItems.get(newPosition)).label);
    }

    @Override
    public final int g() {
        return this.newItems.size();
    }

    @Override
    public final int h() {
        return this.oldItems.size();
    }
}
