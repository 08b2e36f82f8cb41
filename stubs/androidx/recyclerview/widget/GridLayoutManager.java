package androidx.recyclerview.widget;

import android.content.Context;
import android.view.View;

import app.layout.Modulo;
import app.layout.SpanSizeLookup;

/**
 * Stand-in for androidx.recyclerview's GridLayoutManager: a {@link LinearLayoutManager} whose
 * rows hold spanCount spans. The {@link SpanSizeLookup} gives each item's span size (one each by
 * default, {@link Modulo}); an item that does not fit in what is left of a row starts the next.
 */
public class GridLayoutManager extends LinearLayoutManager {

    int spanCount;
    SpanSizeLookup spanSizeLookup = new Modulo();
    private int[] rowStarts = new int[0];
    private int[] spanOffsets = new int[0];
    private int[] spanSizes = new int[0];
    private int rowsFor = -1;

    public GridLayoutManager(Context context, int spanCount) {
        super(context);
        setSpanCount(spanCount);
    }

    public void setSpanCount(int spanCount) {
        if (spanCount < 1) throw new IllegalArgumentException("Span count should be at least 1. Provided " + spanCount);
        if (spanCount == this.spanCount) return;
        this.spanCount = spanCount;
        spanSizeLookup.invalidateSpanIndexCache();
        spanSizeLookup.reset();
        rowsFor = -1;
        if (recyclerView != null) recyclerView.requestLayout();
    }

    public int getSpanCount() {
        return spanCount;
    }

    public void setSpanSizeLookup(SpanSizeLookup lookup) {
        spanSizeLookup = lookup;
        rowsFor = -1;
        if (recyclerView != null) recyclerView.requestLayout();
    }

    @Override
    void onRowsChanged() {
        rowsFor = -1;
    }

    /** Works out, for every position, its row's first position and its span offset and size. */
    private void ensureRows() {
        int count = recyclerView == null || recyclerView.adapter == null ? 0 : recyclerView.adapter.getItemCount();
        if (rowsFor == count) return;
        rowStarts = new int[count];
        spanOffsets = new int[count];
        spanSizes = new int[count];
        int rowStart = 0;
        int used = 0;
        for (int position = 0; position < count; position++) {
            int size = Math.max(1, Math.min(spanCount, spanSizeLookup.getSpanSize(position)));
            if (used + size > spanCount) {
                rowStart = position;
                used = 0;
            }
            rowStarts[position] = rowStart;
            spanOffsets[position] = used;
            spanSizes[position] = size;
            used += size;
        }
        rowsFor = count;
    }

    @Override
    int rowStart(int position) {
        ensureRows();
        return position < rowStarts.length ? rowStarts[position] : position;
    }

    @Override
    int rowEnd(int rowStart) {
        ensureRows();
        int position = rowStart + 1;
        while (position < rowStarts.length && rowStarts[position] == rowStart) position++;
        return position;
    }

    @Override
    int layoutRow(RecyclerView.Recycler recycler, int start, int y, boolean place) {
        RecyclerView rv = recyclerView;
        int end = rowEnd(start);
        int width = rv.getWidth() - rv.getPaddingLeft() - rv.getPaddingRight();
        int available = rv.getHeight() - rv.getPaddingTop() - rv.getPaddingBottom();
        int height = 0;
        layoutState.scrapList = null;
        layoutState.itemDirection = 1;
        layoutState.currentPosition = start;
        View[] views = new View[end - start];
        for (int i = 0; i < views.length; i++) {
            int position = start + i;
            views[i] = layoutState.nextViewFor(recycler);
            int cellLeft = spanOffsets[position] * width / spanCount;
            int cellRight = (spanOffsets[position] + spanSizes[position]) * width / spanCount;
            height = Math.max(height, measureItem(views[i], cellRight - cellLeft, available));
        }
        if (place) {
            for (int i = 0; i < views.length; i++) {
                int cellLeft = spanOffsets[start + i] * width / spanCount;
                placeItem(views[i], rv.getPaddingLeft() + cellLeft, y);
            }
        }
        return height;
    }
}
