package app.ui;

import androidx.recyclerview.widget.DiffUtil;

import java.util.ArrayList;

/**
 * Compares the list shown before (newItems, the old side of the diff) with the panel's current
 * visible entries, matching items by packageName. When checkContents is false every matched item
 * counts as changed, so all rows are rebound.
 */
public final class ListDiffCallback extends DiffUtil.Callback {
    public final AppsPanel oldData;
    public final ArrayList newItems;
    public final boolean checkContents;

    public ListDiffCallback(AppsPanel outer, ArrayList newItems, boolean checkContents) {
        this.oldData = outer;
        this.newItems = newItems;
        this.checkContents = checkContents;
    }

    @Override
    public final int getOldListSize() {
        return newItems.size();
    }
    
    @Override
    public final int getNewListSize() {
        return oldData.visibleApps.size();
    }
    
    @Override
    public final boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        return ((AppEntry2) newItems.get(oldItemPosition)).packageName
                .equals(((AppEntry2) oldData.visibleApps.get(newItemPosition)).packageName);
    }
    
    @Override
    public final boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        return checkContents && ((AppEntry2) newItems.get(oldItemPosition))
                .isSameAs((AppEntry2) oldData.visibleApps.get(newItemPosition));
    }
}
