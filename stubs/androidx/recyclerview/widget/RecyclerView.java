package androidx.recyclerview.widget;

import android.content.Context;
import android.database.Observable;
import android.graphics.Rect;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.FocusFinder;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for androidx.recyclerview's RecyclerView (Google's repository is not reachable here).
 * It shows a window of an {@link Adapter}'s items: its {@link LayoutManager} measures and places
 * the item views that fit, views that scroll out are recycled through a per-type pool and bound
 * again for other positions, adapter change notices move, rebind or drop the attached views, and
 * D-pad focus that runs off the shown items scrolls the next row in. Item decorations add
 * offsets around each item.
 */
public class RecyclerView extends ViewGroup {

    public static final int NO_POSITION = -1;

    Adapter adapter;
    LayoutManager layout;
    final ArrayList<ItemDecoration> decorations = new ArrayList<>();
    final Recycler recycler = new Recycler();
    final State state = new State();
    private final DataObserver observer = new DataObserver();
    boolean inLayout;
    private final Rect tmpRect = new Rect();

    public RecyclerView(Context context) {
        super(context);
        setFocusableInTouchMode(true);
        setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
        setClipToPadding(true);
    }

    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterAdapterDataObserver(observer);
        }
        removeAndRecycleAll();
        recycler.pool.clear();
        this.adapter = adapter;
        if (adapter != null) adapter.registerAdapterDataObserver(observer);
        if (layout != null) layout.onAdapterChanged();
        requestLayout();
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public void setLayoutManager(LayoutManager layout) {
        if (this.layout != null) {
            removeAndRecycleAll();
            this.layout.recyclerView = null;
        }
        this.layout = layout;
        if (layout != null) layout.recyclerView = this;
        requestLayout();
    }

    public LayoutManager getLayoutManager() {
        return layout;
    }

    /** Item animations are not run by this stand-in; the animator is only kept. */
    public void setItemAnimator(ItemAnimator animator) {
    }

    public void addItemDecoration(ItemDecoration decoration) {
        decorations.add(decoration);
        requestLayout();
    }

    /** Brings the item at the position into view at the next layout. */
    public void scrollToPosition(int position) {
        if (layout != null) layout.scrollToPosition(position);
    }

    /** Stops a running scroll; this stand-in scrolls at once, so there is never one to stop. */
    public void stopScroll() {
    }

    @Override
    public void scrollBy(int x, int y) {
        if (layout != null && y != 0) layout.scrollVerticallyBy(y);
    }

    /** The attached holder bound to the adapter position, or null when that item is not shown. */
    public ViewHolder findViewHolderForAdapterPosition(int position) {
        for (int i = 0; i < getChildCount(); i++) {
            ViewHolder holder = getChildViewHolder(getChildAt(i));
            if (holder != null && holder.position == position && !holder.isInvalid() && !holder.isRemoved()) {
                return holder;
            }
        }
        return null;
    }

    /** The holder of a direct child view of this list. */
    public ViewHolder getChildViewHolder(View child) {
        ViewGroup.LayoutParams lp = child.getLayoutParams();
        return lp instanceof LayoutParams ? ((LayoutParams) lp).holder : null;
    }

    /** The item view (direct child) that holds the view, or null when it is not inside an item. */
    public View findContainingItemView(View view) {
        if (view == null) return null;
        ViewParent parent = view.getParent();
        while (parent != null && parent != this && parent instanceof View) {
            view = (View) parent;
            parent = view.getParent();
        }
        return parent == this ? view : null;
    }

    /** The adapter position of an attached holder, or {@link #NO_POSITION}. */
    public int getAdapterPositionInRecyclerView(ViewHolder holder) {
        if (holder.isInvalid() || holder.isRemoved() || holder.ownerRecyclerView != this) return NO_POSITION;
        return holder.position;
    }

    /** Text naming this list, its adapter and layout, for exception messages. */
    public String exceptionLabel() {
        return " " + super.toString() + ", adapter:" + adapter + ", layout:" + layout + ", context:" + getContext();
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int width = MeasureSpec.getMode(widthSpec) == MeasureSpec.UNSPECIFIED
                ? getSuggestedMinimumWidth() : MeasureSpec.getSize(widthSpec);
        int height = MeasureSpec.getMode(heightSpec) == MeasureSpec.UNSPECIFIED
                ? getSuggestedMinimumHeight() : MeasureSpec.getSize(heightSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        layoutNow();
    }

    /** Lays the items out at once for the current size and scroll anchor. */
    void layoutNow() {
        if (inLayout) return;
        if (layout == null || adapter == null || getWidth() == 0 && getHeight() == 0) {
            if (adapter == null) removeAndRecycleAll();
            return;
        }
        inLayout = true;
        try {
            state.itemCount = adapter.getItemCount();
            layout.onLayoutChildren(recycler, state);
        } finally {
            inLayout = false;
        }
    }

    void removeAndRecycleAll() {
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            ViewHolder holder = getChildViewHolder(child);
            removeViewInLayout(child);
            if (holder != null) recycler.recycle(holder);
        }
        for (ViewHolder holder : new ArrayList<>(recycler.scrap)) {
            recycler.recycle(holder);
        }
        recycler.scrap.clear();
    }

    // ---- layout helpers for the layout managers ----

    /** Takes every child off the list, keeping them for reuse in this layout pass. */
    void scrapAll() {
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            ViewHolder holder = getChildViewHolder(child);
            if (holder == null) {
                removeViewInLayout(child);
                continue;
            }
            detachViewFromParent(i);
            holder.detached = true;
            recycler.scrap.add(holder);
        }
    }

    /** Adds the item view of a holder that the recycler handed out. */
    void addItem(ViewHolder holder) {
        View view = holder.itemView;
        LayoutParams lp = (LayoutParams) view.getLayoutParams();
        recycler.scrap.remove(holder);
        if (holder.detached) {
            holder.detached = false;
            attachViewToParent(view, -1, lp);
        } else if (view.getParent() == null) {
            addViewInLayout(view, -1, lp, true);
        }
    }

    /** Recycles the holders of this pass that were not placed again. */
    void recycleScrap() {
        for (ViewHolder holder : new ArrayList<>(recycler.scrap)) {
            if (holder.detached) {
                holder.detached = false;
                removeDetachedView(holder.itemView, false);
            }
            recycler.recycle(holder);
        }
        recycler.scrap.clear();
    }

    /** Works out the decoration offsets of an item view. */
    Rect decorInsets(View view) {
        LayoutParams lp = (LayoutParams) view.getLayoutParams();
        lp.decorInsets.setEmpty();
        for (ItemDecoration decoration : decorations) {
            tmpRect.setEmpty();
            decoration.getItemOffsets(tmpRect, view, this, state);
            lp.decorInsets.left += tmpRect.left;
            lp.decorInsets.top += tmpRect.top;
            lp.decorInsets.right += tmpRect.right;
            lp.decorInsets.bottom += tmpRect.bottom;
        }
        return lp.decorInsets;
    }

    // ---- focus ----

    @Override
    public void requestChildFocus(View child, View focused) {
        if (!inLayout && layout != null && !layout.onRequestChildFocus(this, state, child, focused)
                && focused != null) {
            Rect rect = new Rect(0, 0, focused.getWidth(), focused.getHeight());
            if (focused != child) {
                offsetDescendantRectToMyCoords(focused, rect);
                offsetRectIntoDescendantCoords(child, rect);
            }
            layout.requestChildRectangleOnScreen(this, child, rect, !isLaidOut(), focused != null);
        }
        super.requestChildFocus(child, focused);
    }

    @Override
    public boolean requestChildRectangleOnScreen(View child, Rect rect, boolean immediate) {
        return layout != null && layout.requestChildRectangleOnScreen(this, child, rect, immediate, false);
    }

    @Override
    public View focusSearch(View focused, int direction) {
        View result = FocusFinder.getInstance().findNextFocus(this, focused, direction);
        if (result == null && layout != null && adapter != null && !inLayout
                && findContainingItemView(focused) != null) {
            // The next item may lie outside the shown window: scroll a row in and look again.
            if (layout.scrollRowIn(direction)) {
                result = FocusFinder.getInstance().findNextFocus(this, focused, direction);
            }
        }
        return result != null ? result : super.focusSearch(focused, direction);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof MarginLayoutParams ? new LayoutParams((MarginLayoutParams) p) : new LayoutParams(p);
    }

    /** Applies adapter change notices to the attached and kept holders, then lays out again. */
    private final class DataObserver extends AdapterDataObserver {
        private List<ViewHolder> holders() {
            ArrayList<ViewHolder> all = new ArrayList<>();
            for (int i = 0; i < getChildCount(); i++) {
                ViewHolder holder = getChildViewHolder(getChildAt(i));
                if (holder != null) all.add(holder);
            }
            all.addAll(recycler.scrap);
            return all;
        }

        @Override
        public void onChanged() {
            for (ViewHolder holder : holders()) holder.flags |= ViewHolder.FLAG_INVALID;
            requestLayout();
        }

        @Override
        public void onItemRangeChanged(int start, int count, Object payload) {
            for (ViewHolder holder : holders()) {
                if (holder.position >= start && holder.position < start + count) {
                    if (payload == null) {
                        holder.flags |= ViewHolder.FLAG_FULL_UPDATE;
                    } else if ((holder.flags & ViewHolder.FLAG_FULL_UPDATE) == 0) {
                        holder.payloads.add(payload);
                    }
                    holder.flags |= ViewHolder.FLAG_UPDATE;
                }
            }
            requestLayout();
        }

        @Override
        public void onItemRangeInserted(int start, int count) {
            for (ViewHolder holder : holders()) {
                if (holder.position >= start) holder.position += count;
            }
            if (layout != null) layout.onItemsInserted(start, count);
            requestLayout();
        }

        @Override
        public void onItemRangeRemoved(int start, int count) {
            for (ViewHolder holder : holders()) {
                if (holder.position >= start + count) {
                    holder.position -= count;
                } else if (holder.position >= start) {
                    holder.flags |= ViewHolder.FLAG_REMOVED;
                }
            }
            if (layout != null) layout.onItemsRemoved(start, count);
            requestLayout();
        }

        @Override
        public void onItemRangeMoved(int from, int to, int count) {
            for (ViewHolder holder : holders()) {
                int p = holder.position;
                if (p == from) {
                    holder.position = to;
                } else if (from < to && p > from && p <= to) {
                    holder.position--;
                } else if (from > to && p >= to && p < from) {
                    holder.position++;
                }
            }
            requestLayout();
        }
    }

    // ---- nested types ----

    /** Hands out the item views of adapter positions: kept views first, then the pool, then new ones. */
    public final class Recycler {
        final ArrayList<ViewHolder> scrap = new ArrayList<>();
        final SparseArray<ArrayList<ViewHolder>> pool = new SparseArray<>();

        /** A holder whose view is bound for the position; the deadline is not used here. */
        public ViewHolder getViewForPosition(int position, long deadlineNs) {
            int type = adapter.getItemViewType(position);
            ViewHolder holder = null;
            for (ViewHolder kept : scrap) {
                if (kept.position == position && kept.itemViewType == type
                        && !kept.isInvalid() && !kept.isRemoved()) {
                    holder = kept;
                    break;
                }
            }
            if (holder == null) {
                for (ViewHolder kept : scrap) {
                    if (kept.itemViewType == type && kept.isInvalid() && kept.position == position) {
                        holder = kept;
                        break;
                    }
                }
            }
            if (holder == null) {
                ArrayList<ViewHolder> free = pool.get(type);
                if (free != null && !free.isEmpty()) {
                    holder = free.remove(free.size() - 1);
                    holder.flags |= ViewHolder.FLAG_INVALID;
                }
            }
            if (holder == null) {
                holder = adapter.onCreateViewHolder(RecyclerView.this, type);
                holder.itemViewType = type;
                holder.flags |= ViewHolder.FLAG_INVALID;
                View view = holder.itemView;
                ViewGroup.LayoutParams lp = view.getLayoutParams();
                LayoutParams own;
                if (lp == null) {
                    own = (LayoutParams) generateDefaultLayoutParams();
                } else if (lp instanceof LayoutParams) {
                    own = (LayoutParams) lp;
                } else {
                    own = (LayoutParams) generateLayoutParams(lp);
                }
                own.holder = holder;
                view.setLayoutParams(own);
            }
            if (!scrap.contains(holder)) scrap.add(holder);
            if ((holder.flags & (ViewHolder.FLAG_INVALID | ViewHolder.FLAG_UPDATE)) != 0
                    || holder.position != position) {
                bind(holder, position);
            }
            return holder;
        }

        private void bind(ViewHolder holder, int position) {
            List<Object> payloads = (holder.flags & (ViewHolder.FLAG_INVALID | ViewHolder.FLAG_FULL_UPDATE)) != 0
                    || holder.position != position
                    ? Collections.emptyList() : new ArrayList<>(holder.payloads);
            holder.position = position;
            holder.bindingAdapter = adapter;
            holder.ownerRecyclerView = RecyclerView.this;
            holder.flags = 0;
            holder.payloads.clear();
            adapter.onBindViewHolder(holder, position, Collections.unmodifiableList(payloads));
        }

        void recycle(ViewHolder holder) {
            scrap.remove(holder);
            if (holder.bindingAdapter != null) holder.bindingAdapter.onViewRecycled(holder);
            holder.position = NO_POSITION;
            holder.flags = ViewHolder.FLAG_INVALID;
            holder.payloads.clear();
            holder.bindingAdapter = null;
            holder.ownerRecyclerView = null;
            ArrayList<ViewHolder> free = pool.get(holder.itemViewType);
            if (free == null) pool.put(holder.itemViewType, free = new ArrayList<>());
            if (free.size() < 20) free.add(holder);
        }
    }

    /** What a layout pass knows about the data. */
    public static class State {
        int itemCount;

        public int getItemCount() {
            return itemCount;
        }
    }

    /** One item view and where it stands in the adapter and the list. */
    public abstract static class ViewHolder {
        static final int FLAG_INVALID = 1;
        static final int FLAG_UPDATE = 2;
        static final int FLAG_FULL_UPDATE = 4;
        static final int FLAG_REMOVED = 8;

        public final View itemView;
        int position = NO_POSITION;
        int itemViewType;
        int flags = FLAG_INVALID;
        boolean detached;
        final ArrayList<Object> payloads = new ArrayList<>();
        /** The adapter that last bound this holder, while it is in use. */
        public Adapter bindingAdapter;
        /** The list that shows this holder, while it is in use. */
        public RecyclerView ownerRecyclerView;

        public ViewHolder(View itemView) {
            if (itemView == null) throw new IllegalArgumentException("itemView may not be null");
            this.itemView = itemView;
        }

        /** The position this holder was last bound to. */
        public final int getPosition() {
            return position;
        }

        public final boolean isRemoved() {
            return (flags & FLAG_REMOVED) != 0;
        }

        final boolean isInvalid() {
            return (flags & FLAG_INVALID) != 0;
        }

        @Override
        public String toString() {
            return "ViewHolder{" + Integer.toHexString(hashCode()) + " position=" + position + "}";
        }
    }

    /** Layout parameters of item views: margins, plus the holder and decoration offsets. */
    public static class LayoutParams extends MarginLayoutParams {
        /** The holder whose item view carries these parameters. */
        public ViewHolder holder;
        final Rect decorInsets = new Rect();

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(MarginLayoutParams source) {
            super(source);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }

    /** Adds offsets around item views. */
    public abstract static class ItemDecoration {
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state) {
            outRect.set(0, 0, 0, 0);
        }
    }

    /** Item change animations; this stand-in runs none. */
    public abstract static class ItemAnimator {
    }

    /** Receives the change notices of an adapter. */
    public abstract static class AdapterDataObserver {
        public void onChanged() {
        }

        public void onItemRangeChanged(int start, int count, Object payload) {
        }

        public void onItemRangeInserted(int start, int count) {
        }

        public void onItemRangeRemoved(int start, int count) {
        }

        public void onItemRangeMoved(int from, int to, int count) {
        }
    }

    static final class AdapterDataObservable extends Observable<AdapterDataObserver> {
        void notifyChanged() {
            for (int i = mObservers.size() - 1; i >= 0; i--) mObservers.get(i).onChanged();
        }

        void notifyItemRangeChanged(int start, int count, Object payload) {
            for (int i = mObservers.size() - 1; i >= 0; i--) mObservers.get(i).onItemRangeChanged(start, count, payload);
        }

        void notifyItemRangeInserted(int start, int count) {
            for (int i = mObservers.size() - 1; i >= 0; i--) mObservers.get(i).onItemRangeInserted(start, count);
        }

        void notifyItemRangeRemoved(int start, int count) {
            for (int i = mObservers.size() - 1; i >= 0; i--) mObservers.get(i).onItemRangeRemoved(start, count);
        }

        void notifyItemMoved(int from, int to) {
            for (int i = mObservers.size() - 1; i >= 0; i--) mObservers.get(i).onItemRangeMoved(from, to, 1);
        }
    }

    /** Supplies the item views: creates holders by view type and binds them to positions. */
    public abstract static class Adapter<VH extends ViewHolder> {
        private final AdapterDataObservable observable = new AdapterDataObservable();

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        /** Binds with the payloads of partial changes; an empty list asks for a full bind. */
        public void onBindViewHolder(VH holder, int position, List<Object> payloads) {
            onBindViewHolder(holder, position);
        }

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        /** Called when the holder's view goes back to the pool. */
        public void onViewRecycled(VH holder) {
        }

        public void registerAdapterDataObserver(AdapterDataObserver observer) {
            observable.registerObserver(observer);
        }

        public void unregisterAdapterDataObserver(AdapterDataObserver observer) {
            observable.unregisterObserver(observer);
        }

        public final void notifyDataSetChanged() {
            observable.notifyChanged();
        }

        public final void notifyItemChanged(int position) {
            observable.notifyItemRangeChanged(position, 1, null);
        }

        public final void notifyItemRangeChanged(int start, int count, Object payload) {
            observable.notifyItemRangeChanged(start, count, payload);
        }

        public final void notifyItemRangeInserted(int start, int count) {
            observable.notifyItemRangeInserted(start, count);
        }

        public final void notifyItemRangeRemoved(int start, int count) {
            observable.notifyItemRangeRemoved(start, count);
        }

        public final void notifyItemMoved(int from, int to) {
            observable.notifyItemMoved(from, to);
        }
    }

    /**
     * Places item views. The base class keeps the list it serves; {@link LinearLayoutManager}
     * lays items out in a column and {@link GridLayoutManager} in rows of spans.
     */
    public abstract static class LayoutManager {
        RecyclerView recyclerView;

        public abstract void onLayoutChildren(Recycler recycler, State state);

        public void scrollToPosition(int position) {
        }

        void scrollVerticallyBy(int dy) {
        }

        boolean scrollRowIn(int direction) {
            return false;
        }

        void onAdapterChanged() {
        }

        void onItemsInserted(int start, int count) {
        }

        void onItemsRemoved(int start, int count) {
        }

        public Parcelable onSaveInstanceState() {
            return null;
        }

        public void onRestoreInstanceState(Parcelable state) {
        }

        /** Returns true to keep the list from scrolling to the child that takes focus. */
        public boolean onRequestChildFocus(RecyclerView parent, State state, View child, View focused) {
            return false;
        }

        /**
         * Scrolls the list by the least amount that shows the rectangle (in the child's
         * coordinates); returns whether it scrolled.
         */
        public boolean requestChildRectangleOnScreen(RecyclerView parent, View child, Rect rect,
                boolean immediate, boolean focusedChildVisible) {
            int parentTop = parent.getPaddingTop();
            int parentBottom = parent.getHeight() - parent.getPaddingBottom();
            int childTop = child.getTop() + rect.top - child.getScrollY();
            int childBottom = childTop + rect.height();
            int dy;
            if (childTop < parentTop) {
                dy = childTop - parentTop;
            } else if (childBottom > parentBottom) {
                dy = Math.min(childBottom - parentBottom, childTop - parentTop);
            } else {
                dy = 0;
            }
            if (dy == 0) return false;
            parent.scrollBy(0, dy);
            return true;
        }
    }
}
