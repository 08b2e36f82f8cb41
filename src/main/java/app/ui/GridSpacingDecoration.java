/*
 * Item decoration that spreads a 4 dp horizontal gap across a six-column grid, with no vertical
 * offset.
 */
package app.ui;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public final class GridSpacingDecoration extends RecyclerView.ItemDecoration {
    public final BatchModePanel owner;

    public GridSpacingDecoration(BatchModePanel owner) {
        this.owner = owner;
    }

    @Override
    public final void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        RecyclerView.ViewHolder holder = parent.getChildViewHolder(view);
        // Holders without a binding adapter yield -1 and get no offsets.
        int position = holder == null || holder.bindingAdapter == null ? -1 : parent.getAdapterPositionInRecyclerView(holder);
        if (position < 0) {
            return;
        }
        // Left inset is column*s/6 and right inset s-(column+1)*s/6, so the right inset of one
        // column plus the left of the next is exactly s; for s = 12 px column 0 gets 0 and 10,
        // column 5 gets 10 and 0.
        int column = position % 6;
        int spacing = owner.activity.toPixels(4.0f);
        outRect.set((column * spacing) / 6, 0, spacing - (((column + 1) * spacing) / 6), 0);
    }
}
