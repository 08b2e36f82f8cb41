package app.layout;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/** A row holder of the home grid: the item view of one adapter position, as {@code view}. */
public class RowHolderBase extends RecyclerView.ViewHolder {
    public final View view;

    public RowHolderBase(View view) {
        super(view);
        this.view = view;
    }
}
