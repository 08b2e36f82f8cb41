/*
 * DiffUtil callback over two lists held by reference and only read. DiffUtil asks for both sizes,
 * pairs rows with areItemsTheSame, then calls areContentsTheSame only on paired rows to decide
 * which to rebind.
 */
package app.ui;

import androidx.recyclerview.widget.DiffUtil;

import home.quiet.tv.HomeActivity;

import java.util.ArrayList;

/**
 * Entries are matched as the same item by equal label, then compared with
 * HomeActivity.hasSameContents. Both lists must hold AppItem.
 */
public final class HomeDiffCallback extends DiffUtil.Callback {
    public final ArrayList oldItems;
    public final ArrayList newItems;

    public HomeDiffCallback(ArrayList oldItems, ArrayList newItems) {
        this.oldItems = oldItems;
        this.newItems = newItems;
    }

    @Override
    public final boolean areContentsTheSame(int oldPosition, int newPosition) {
        // Reached only for rows whose labels matched, so a false result means the row is kept but
        // redrawn.
        return HomeActivity.hasSameContents((AppItem) this.oldItems.get(oldPosition), (AppItem) this.newItems.get(newPosition));
    }

    @Override
    public final boolean areItemsTheSame(int oldPosition, int newPosition) {
        // Two different apps with the same label are treated as one item.
        return ((AppItem) this.oldItems.get(oldPosition)).label.equals(((AppItem) this.newItems.get(newPosition)).label);
    }

    @Override
    public final int getNewListSize() {
        return this.newItems.size();
    }

    @Override
    public final int getOldListSize() {
        return this.oldItems.size();
    }
}
