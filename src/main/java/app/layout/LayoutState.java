package app.layout;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Layout state: the next adapter position to lay out, the direction in which
 * it advances, and an optional scrap list that views are taken from instead
 * of the recycler.
 */
public final class LayoutState {

    /** The next position to be laid out. */
    public int currentPosition;

    public int focusedItemAdapterPosition;

    public int focusedItemOffset;

    public int remainingCount;

    public int availableSpace;

    public int extraSpace;

    public boolean infinite;

    public int startOffset;

    public int recycleOffset;

    /**
     * Step added to {@link #currentPosition} after each view; the direction in
     * which the data adapter is traversed.
     */
    public int itemDirection;

    public boolean isPreLayout;

    /**
     * When set, views are looked up in this list by position instead of
     * being taken from the recycler.
     */
    public List scrapList;

    public final View nextViewFor(RecyclerView.Recycler recycler) {

        // If there is scrap list only try to find the view with the desired position.
        final List scrapList = this.scrapList;
        // In scrap mode only an unremoved view whose holder sits exactly at currentPosition is
        // returned. Otherwise the result is null.
        if (scrapList != null) {
            final int scrapSize = scrapList.size();

            for (int i = 0; i < scrapSize; i++) {
                final RecyclerView.ViewHolder holder = (RecyclerView.ViewHolder) this.scrapList.get(i);
                final View view = holder.itemView;
                final RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) view.getLayoutParams();

                if (!lp.holder.isRemoved() &&
                        currentPosition == lp.holder.getPosition()) {
                    // currentPosition jumps to the next scrap position ahead rather than stepping
                    // by itemDirection, because scrap positions may not be contiguous.
                    updateCurrentPosition(view);
                    return view;
                }
            }
            return null;
        }

        // Just get the next child from the recycler.
        final View view = recycler.getViewForPosition(currentPosition,
                Long.MAX_VALUE).itemView;
        // The recycler path steps by itemDirection after fetching the view.
        currentPosition += itemDirection;
        return view;
    }

    /**
     * Sets {@link #currentPosition} to the nearest position ahead in
     * {@link #itemDirection} among the other scrap views, or -1 if there is none.
     */
    public final void updateCurrentPosition(View updatedView) {
        View view = null;
        final int scrapSize = scrapList.size();
        int minPosDiff = Integer.MAX_VALUE;
        for (int i = 0; i < scrapSize; i++) {
            final View anchorView = ((RecyclerView.ViewHolder)scrapList.get(i)).itemView;
            final RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams)anchorView.getLayoutParams();
            // The view just returned and removed holders are never chosen.
            if (anchorView == updatedView
                    || lp.holder.isRemoved()) {
                continue;
            }
            // Multiplying by itemDirection makes "ahead" positive in either direction. Example:
            // current 5, direction 1, scrap at 3, 7 and 9 gives -2, 2 and 4, so the result is 7.
            final int distance =
                    (lp.holder.getPosition() - currentPosition) * itemDirection;
            if (distance < 0) {
                continue; // item is not in current direction
            }
            if (distance < minPosDiff) {
                view = anchorView;
                minPosDiff = distance;
                // A distance of 0 cannot be beaten, so the search stops.
                if (distance == 0) {
                    break;
                }
            }
        }

        if (view == null) {
            // -1 marks that no scrap view lies ahead in this direction.
            currentPosition = -1;
        } else {
            currentPosition = ((RecyclerView.LayoutParams)view.getLayoutParams())
                    .holder.getPosition();
        }
    }
}
