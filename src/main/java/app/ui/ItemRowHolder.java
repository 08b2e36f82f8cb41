package app.ui;

import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Holds one row: the layout given to ViewHolder, plus its image, title and detail views.
 */
public final class ItemRowHolder extends RecyclerView.ViewHolder {
    public final LinearLayout container;
    public final ClipImageView item;
    public final TextView titleView;
    public final TextView detailView;

    public ItemRowHolder(LinearLayout layout, ClipImageView item, TextView title, TextView detail) {
        super(layout);
        this.container = layout;
        this.item = item;
        this.titleView = title;
        this.detailView = detail;
    }
}
