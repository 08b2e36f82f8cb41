package app.ui;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

/**
 * The scrolling app list of an app-management panel: kind 0 is AppsPanel's list and kind 1 is
 * ChildModePanel's. Both are plain vertical lists; the panels set the layout, adapter and
 * padding, and handle keys themselves.
 */
public final class AppListView extends RecyclerView {
    public final int kind;

    public AppListView(Context panel, int kind) {
        super(panel);
        this.kind = kind;
    }
}
