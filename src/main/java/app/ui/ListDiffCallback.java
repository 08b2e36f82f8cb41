package app.ui;

import androidx.recyclerview.widget.DiffUtil;

import java.util.ArrayList;

/**
 * Compares the panel's current entries with a new list, matching items by packageName. When
 * checkContents is false every matched item counts as changed, so all rows are rebound.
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
        return oldData.entries.size();
    }
    
    @Override
    public final int getNewListSize() {
        return newItems.size();
    }
    
    @Override
    public final boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        return ((AppEntry2) newItems.get(oldItemPosition)).packageName
                .equals(((AppEntry2) oldData.entries.get(newItemPosition)).packageName);
    }
    
    @Override
    public final boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        return checkContents && ((AppEntry2) newItems.get(oldItemPosition))
                .isSameAs((AppEntry2) oldData.entries.get(newItemPosition));
    }
}
