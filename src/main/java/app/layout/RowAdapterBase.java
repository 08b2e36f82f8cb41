package app.layout;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Adapter base of the home grid rows. Subclasses create holders by view type alone; changes are
 * announced with notifyRowChanged or through {@code observable}, whose range calls go to the
 * list's observers.
 */
public abstract class RowAdapterBase extends RecyclerView.Adapter<RowHolderBase> {

    /** Range notifications of this adapter, under the names the callers use. */
    public final class RowObservable {
        public void notifyRangeInserted(int start, int count) {
            notifyItemRangeInserted(start, count);
        }

        public void notifyRangeRemoved(int start, int count) {
            notifyItemRangeRemoved(start, count);
        }

        public void notifyRangeChanged(int start, int count, Object payload) {
            notifyItemRangeChanged(start, count, payload);
        }

        public void notifyMoved(int from, int to) {
            notifyItemMoved(from, to);
        }
    }

    public final RowObservable observable = new RowObservable();

    public abstract RowHolderBase onCreateViewHolder(int viewType);

    @Override
    public final RowHolderBase onCreateViewHolder(ViewGroup parent, int viewType) {
        return onCreateViewHolder(viewType);
    }

    /** Rebinds the row at position. */
    public final void notifyRowChanged(int position) {
        notifyItemChanged(position);
    }
}
