package app.ui;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Holds one AppsPanel row: the row view, the app icon, the title and status lines, and the pin
 * icon that marks a home-screen app.
 */
public final class RowViewHolder extends RecyclerView.ViewHolder {
    public final View root;
    public final ClipImageView primaryAction;
    public final TextView titleView;
    public final TextView subtitleView;
    public final ClipImageView secondaryAction;

    public RowViewHolder(View root, ClipImageView primaryAction, TextView titleView, TextView subtitleView,
            ClipImageView secondaryAction) {
        super(root);
        this.root = root;
        this.primaryAction = primaryAction;
        this.titleView = titleView;
        this.subtitleView = subtitleView;
        this.secondaryAction = secondaryAction;
    }
}
