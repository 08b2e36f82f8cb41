package androidx.recyclerview.widget;

import app.layout.PositionUpdateListener;

/**
 * Stand-in for androidx.recyclerview's AdapterListUpdateCallback: passes list updates (from a
 * {@link DiffUtil.DiffResult}) on to an adapter as change notices.
 */
public final class AdapterListUpdateCallback implements PositionUpdateListener {

    private final RecyclerView.Adapter adapter;

    public AdapterListUpdateCallback(RecyclerView.Adapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public void onInserted(int position, int count) {
        adapter.notifyItemRangeInserted(position, count);
    }

    @Override
    public void onRemoved(int position, int count) {
        adapter.notifyItemRangeRemoved(position, count);
    }

    @Override
    public void onMoved(int fromPosition, int toPosition) {
        adapter.notifyItemMoved(fromPosition, toPosition);
    }

    @Override
    public void onChanged(int position, int count) {
        adapter.notifyItemRangeChanged(position, count, null);
    }
}
