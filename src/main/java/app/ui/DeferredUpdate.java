/*
 * Runnable that defers one action on a ChildModePanel, chosen by mode. Mode 0 stores value as the
 * panel's filterMode, then refreshes the app entries and the detail panel in that order.
 */
package app.ui;

import androidx.recyclerview.widget.RecyclerView;

public final class DeferredUpdate implements Runnable {
    public final int mode;
    public final ChildModePanel owner;
    public final int value;

    public DeferredUpdate(ChildModePanel owner, int value, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                int value = this.value;
                ChildModePanel owner = this.owner;
                owner.filterMode = value;
                owner.refreshAppEntries();
                owner.updateDetailPanel();
                break;
            }
            default: {
                ChildModePanel owner = this.owner;
                // Any other mode reads value as an adapter position. Focus moves only while the
                // panel is active and that row's view holder is bound; otherwise nothing happens.
                if (owner.active) {
                    RecyclerView.ViewHolder holder =
                            owner.listView.findViewHolderForAdapterPosition(value);
                    if (holder != null) {
                        holder.itemView.requestFocusFromTouch();
                    }
                }
                break;
            }
        }
    }
}
