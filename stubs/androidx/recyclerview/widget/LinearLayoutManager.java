package androidx.recyclerview.widget;

import android.content.Context;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

import app.layout.LayoutState;
import app.layout.SavedStateCreator;

/**
 * Stand-in for androidx.recyclerview's LinearLayoutManager: lays the items out top to bottom,
 * one row after another, from an anchor (the first shown row and its offset from the top edge).
 * Scrolling moves the anchor and lays the window out again; the anchor never runs past the first
 * row or leaves a gap below the last. {@link GridLayoutManager} puts several items in a row.
 */
public class LinearLayoutManager extends RecyclerView.LayoutManager {

    int anchorPosition;
    int anchorOffset;
    int pendingScrollPosition = RecyclerView.NO_POSITION;
    final LayoutState layoutState = new LayoutState();

    public LinearLayoutManager(Context context) {
    }

    // ---- rows (one item each here) ----

    /** First position of the row holding the position. */
    int rowStart(int position) {
        return position;
    }

    /** First position after the row that starts at rowStart. */
    int rowEnd(int rowStart) {
        return rowStart + 1;
    }

    /**
     * Measures the row that starts at the position and, when place is set, adds and lays out its
     * views with their top at y. Returns the row's height, margins and decorations included.
     */
    int layoutRow(RecyclerView.Recycler recycler, int start, int y, boolean place) {
        RecyclerView rv = recyclerView;
        int width = rv.getWidth() - rv.getPaddingLeft() - rv.getPaddingRight();
        layoutState.scrapList = null;
        layoutState.itemDirection = 1;
        layoutState.currentPosition = start;
        View view = layoutState.nextViewFor(recycler);
        int height = measureItem(view, width, rv.getHeight() - rv.getPaddingTop() - rv.getPaddingBottom());
        if (place) placeItem(view, rv.getPaddingLeft(), y);
        return height;
    }

    /** Measures an item view in a cell of the width; returns its height with margins and decorations. */
    int measureItem(View view, int cellWidth, int availableHeight) {
        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) view.getLayoutParams();
        Rect insets = recyclerView.decorInsets(view);
        int horizontal = lp.leftMargin + lp.rightMargin + insets.left + insets.right;
        int vertical = lp.topMargin + lp.bottomMargin + insets.top + insets.bottom;
        view.measure(childSpec(cellWidth - horizontal, lp.width, false),
                childSpec(availableHeight - vertical, lp.height, true));
        return view.getMeasuredHeight() + vertical;
    }

    private static int childSpec(int size, int dimension, boolean scrolls) {
        size = Math.max(0, size);
        if (dimension >= 0) return View.MeasureSpec.makeMeasureSpec(dimension, View.MeasureSpec.EXACTLY);
        if (dimension == ViewGroup.LayoutParams.MATCH_PARENT) {
            return View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY);
        }
        return scrolls ? View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                : View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.AT_MOST);
    }

    /** Adds a measured item view and lays it out with its cell's top-left corner at (x, y). */
    void placeItem(View view, int x, int y) {
        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) view.getLayoutParams();
        recyclerView.addItem(lp.holder);
        Rect insets = lp.decorInsets;
        int left = x + insets.left + lp.leftMargin;
        int top = y + insets.top + lp.topMargin;
        view.layout(left, top, left + view.getMeasuredWidth(), top + view.getMeasuredHeight());
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        RecyclerView rv = recyclerView;
        int count = state.getItemCount();
        rv.scrapAll();
        onRowsChanged();
        if (count == 0) {
            anchorPosition = 0;
            anchorOffset = 0;
            rv.recycleScrap();
            return;
        }
        int top = rv.getPaddingTop();
        int bottom = rv.getHeight() - rv.getPaddingBottom();
        if (pendingScrollPosition != RecyclerView.NO_POSITION) {
            anchorPosition = Math.min(pendingScrollPosition, count - 1);
            anchorOffset = 0;
            pendingScrollPosition = RecyclerView.NO_POSITION;
        }
        if (anchorPosition >= count) {
            anchorPosition = count - 1;
            anchorOffset = 0;
        }
        anchorPosition = rowStart(Math.max(0, anchorPosition));
        pullDown(recycler, top);
        // Rows that have scrolled wholly above the top edge are passed over.
        while (true) {
            int height = layoutRow(recycler, anchorPosition, top, false);
            int next = rowEnd(anchorPosition);
            if (anchorOffset + height > 0 || next >= count) break;
            anchorOffset += height;
            anchorPosition = next;
        }
        // The last row may not end above the bottom edge while there is more above.
        int y = top + anchorOffset;
        int position = anchorPosition;
        while (position < count && y < bottom) {
            y += layoutRow(recycler, position, y, false);
            position = rowEnd(position);
        }
        if (position >= count && y < bottom && (anchorPosition > 0 || anchorOffset < 0)) {
            anchorOffset += bottom - y;
            pullDown(recycler, top);
        }
        y = top + anchorOffset;
        position = anchorPosition;
        while (position < count && y < bottom) {
            y += layoutRow(recycler, position, y, true);
            position = rowEnd(position);
        }
        rv.recycleScrap();
        rv.invalidate();
    }

    /** Moves the anchor up while its row starts below the top edge, stopping at the first row. */
    private void pullDown(RecyclerView.Recycler recycler, int top) {
        while (anchorOffset > 0 && anchorPosition > 0) {
            int previous = rowStart(anchorPosition - 1);
            anchorOffset -= layoutRow(recycler, previous, top, false);
            anchorPosition = previous;
        }
        if (anchorPosition == 0 && anchorOffset > 0) anchorOffset = 0;
    }

    /** Called at the start of each layout pass, before rows are asked for. */
    void onRowsChanged() {
    }

    @Override
    void scrollVerticallyBy(int dy) {
        if (recyclerView.getHeight() == 0) return;
        anchorOffset -= dy;
        recyclerView.layoutNow();
    }

    @Override
    boolean scrollRowIn(int direction) {
        RecyclerView rv = recyclerView;
        int count = rv.state.getItemCount();
        int first = Integer.MAX_VALUE;
        int last = -1;
        int firstTop = 0;
        int lastBottom = 0;
        for (int i = 0; i < rv.getChildCount(); i++) {
            View child = rv.getChildAt(i);
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();
            int position = lp.holder.getPosition();
            int childTop = child.getTop() - lp.topMargin - lp.decorInsets.top;
            int childBottom = child.getBottom() + lp.bottomMargin + lp.decorInsets.bottom;
            if (position < first) {
                first = position;
                firstTop = childTop;
            }
            if (position > last) {
                last = position;
                lastBottom = childBottom;
            }
        }
        if (last < 0) return false;
        if (direction == View.FOCUS_DOWN) {
            int next = rowEnd(rowStart(last));
            if (next >= count) return false;
            int height = layoutRow(rv.recycler, next, 0, false);
            scrollVerticallyBy(Math.max(1, lastBottom - (rv.getHeight() - rv.getPaddingBottom()) + height));
            return true;
        }
        if (direction == View.FOCUS_UP) {
            int start = rowStart(first);
            if (start == 0) return false;
            int previous = rowStart(start - 1);
            int height = layoutRow(rv.recycler, previous, 0, false);
            scrollVerticallyBy(-Math.max(1, rv.getPaddingTop() - firstTop + height));
            return true;
        }
        return false;
    }

    @Override
    public void scrollToPosition(int position) {
        RecyclerView rv = recyclerView;
        if (rv == null) {
            pendingScrollPosition = position;
            return;
        }
        RecyclerView.ViewHolder shown = rv.findViewHolderForAdapterPosition(position);
        if (shown != null && shown.itemView.getTop() >= rv.getPaddingTop()
                && shown.itemView.getBottom() <= rv.getHeight() - rv.getPaddingBottom()) {
            return;
        }
        pendingScrollPosition = position;
        rv.requestLayout();
    }

    @Override
    void onAdapterChanged() {
        anchorPosition = 0;
        anchorOffset = 0;
    }

    @Override
    void onItemsInserted(int start, int count) {
        if (start < anchorPosition) anchorPosition += count;
    }

    @Override
    void onItemsRemoved(int start, int count) {
        if (start + count <= anchorPosition) {
            anchorPosition -= count;
        } else if (start < anchorPosition) {
            anchorPosition = start;
        }
    }

    /** Adapter position of the first item that shows, or {@link RecyclerView#NO_POSITION}. */
    public int findFirstVisibleItemPosition() {
        RecyclerView rv = recyclerView;
        int first = RecyclerView.NO_POSITION;
        if (rv == null) return first;
        for (int i = 0; i < rv.getChildCount(); i++) {
            View child = rv.getChildAt(i);
            if (child.getBottom() <= rv.getPaddingTop() || child.getTop() >= rv.getHeight() - rv.getPaddingBottom()) {
                continue;
            }
            int position = ((RecyclerView.LayoutParams) child.getLayoutParams()).holder.getPosition();
            if (first == RecyclerView.NO_POSITION || position < first) first = position;
        }
        return first;
    }

    @Override
    public Parcelable onSaveInstanceState() {
        SavedState state = new SavedState();
        state.position = anchorPosition;
        state.offset = anchorOffset;
        state.restored = false;
        return state;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof SavedState)) return;
        SavedState saved = (SavedState) state;
        anchorPosition = Math.max(0, saved.position);
        anchorOffset = saved.offset;
        pendingScrollPosition = RecyclerView.NO_POSITION;
        if (recyclerView != null) recyclerView.requestLayout();
    }

    /** The scroll anchor kept across a configuration change; read back by SavedStateCreator kind 0. */
    public static class SavedState implements Parcelable {
        public static final Parcelable.Creator<SavedState> CREATOR = new SavedStateCreator(0);

        public int position;
        public int offset;
        public boolean restored;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(position);
            dest.writeInt(offset);
            dest.writeInt(restored ? 1 : 0);
        }
    }
}
