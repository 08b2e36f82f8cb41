/*
 * Supplies the home screen's vertical list. Position 0 is a hero row holding the shared home
 * layout and the dock, position 1 is a 24-unit spacer, and each later position is one drawer app
 * tile. It reads and changes HomeActivity state directly. Creating the hero sets titleLabel,
 * dockView and the launcher's pending callback. Binding the hero rebuilds the dock tiles from
 * homeApps, and recycling a tile removes it from tilesByLabel. Tile row height depends on the
 * column count and the icon-shape setting.
 */
package app.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.layout.LayoutParamsHolder;
import app.layout.RowAdapterBase;
import app.layout.RowHolderBase;

import home.quiet.tv.HomeActivity;

import java.util.ArrayList;
import java.util.HashMap;

public final class HomeRowAdapter extends RowAdapterBase {
    public final HomeActivity activity;

    public HomeRowAdapter(HomeActivity homeActivity) {
        activity = homeActivity;
    }

    @Override
    public int getItemCount() {
        // Two fixed rows come before the drawer apps, so an empty drawer still gives two items.
        return activity.drawerApps.size() + 2;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == 0) {
            return 0;
        }
        return position == 1 ? 1 : 2;
    }

    @Override
    public RowHolderBase onCreateViewHolder(int viewType) {
        HomeActivity activity1 = activity;
        View row;
        if (viewType == 0) {
            FrameLayout hero = new FrameLayout(activity1);
            hero.setClipChildren(false);
            // -1 is MATCH_PARENT for the width. The negative 48 side margins widen the hero past
            // the row's horizontal bounds.
            ViewGroup.MarginLayoutParams lp = new LayoutParamsHolder(-1, activity1.toPx(540));
            lp.leftMargin = lp.rightMargin = -activity1.toPx(48);
            hero.setLayoutParams(lp);

            activity1.titleLabel = HomeActivity.createLabel(activity1, "", 40.0f, -1);
            // 8 is View.GONE, so the title starts hidden.
            activity1.titleLabel.setVisibility(8);
            HomeActivity.addPositioned(activity1, hero, activity1.titleLabel, 820.0f, 56.0f, 50.0f, 314.0f);

            DockLayout dockLayout = new DockLayout(activity1);
            // The dock's panel samples the wallpaper behind it, as the page-7 preview's does.
            dockLayout.dockBackground = new DockDrawable(new WallpaperCommand(activity1.launcherView, 0), dockLayout,
                    activity1.rootView, activity1.density, false, 0);
            activity1.dockView = dockLayout;
            activity1.launcherView.pendingCallback = new HomeActivityTask(activity1, 24);
            dockLayout.setClipChildren(false);
            HomeActivity.addPositioned(activity1, hero, dockLayout, 864.0f, 540.0f, 48.0f, 0.0f);

            // The dock is kept as the tag so onBindViewHolder can find it on a reused hero.
            hero.setTag(dockLayout);
            row = hero;
        } else if (viewType == 1) {
            View spacer = new View(activity1);
            ViewGroup.MarginLayoutParams lp = new LayoutParamsHolder(-1, activity1.toPx(24));
            spacer.setLayoutParams(lp);
            row = spacer;
        } else {
            OverlayView drawerTile = new OverlayView(activity1, true);
            ViewGroup.MarginLayoutParams tileLp = new LayoutParamsHolder(-1, activity1.toPx(rowHeight()));
            tileLp.leftMargin = activity1.toPx(8);
            tileLp.rightMargin = activity1.toPx(8);
            tileLp.bottomMargin = activity1.toPx(16);
            drawerTile.setLayoutParams(tileLp);
            row = drawerTile;
        }
        return new PreviewViewHolder(row);
    }

    @Override
    public void onBindViewHolder(RowHolderBase holder, int position) {
        View view = holder.view;
        HomeActivity activity1 = activity;
        ArrayList homeApps = activity1.homeApps;
        HashMap appMap = activity1.tilesByLabel;
        ArrayList tiles = activity1.dockTiles;
        if (position == 0) {
            FrameLayout hero = (FrameLayout) view;
            // The single homeLayout moves into whichever hero is being bound. It is detached from
            // its previous parent first, because a view can have only one parent.
            if (activity1.homeLayout.getParent() != hero) {
                if (activity1.homeLayout.getParent() != null) {
                    ((ViewGroup) activity1.homeLayout.getParent()).removeView(activity1.homeLayout);
                }
                HomeActivity.addPositioned(activity1, hero, activity1.homeLayout, 960.0f, 540.0f, 0.0f, 0.0f);
            }
            hero.setAlpha(1.0f);

            DockLayout dockLayout = (DockLayout) view.getTag();
            activity1.dockView = dockLayout;
            if (activity1.focusAnimator != null) activity1.focusAnimator.cancel();

            int dockChildCount = tiles.size();
            int childIndex = 0;
            // Old dock tiles are unhooked before removal. Their animations are cancelled, each
            // label entry is removed only if it still points at that tile, and focusedTile is
            // cleared if it was one of them.
            while (childIndex < dockChildCount) {
                Object childObj = tiles.get(childIndex);
                childIndex++;
                OverlayView staleTile = (OverlayView) childObj;
                staleTile.animate().cancel();
                OverlayView dockTile = staleTile;
                if (dockTile.item != null && appMap.get(dockTile.item.label) == dockTile) appMap.remove(dockTile.item.label);
                if (activity1.focusedTile == dockTile) activity1.focusedTile = null;
            }

            dockLayout.removeAllViews();
            tiles.clear();
            activity1.dockFocusIndex = -2;
            dockLayout.layoutPending = true;
            // The metrics arrays are indexed by the same dockIndex as homeApps, so they must have
            // at least homeApps.size() entries.
            LayoutMetrics dockMetrics = activity1.dockLayout(-1);

            for (int dockIndex = 0; dockIndex < homeApps.size(); dockIndex++) {
                OverlayView dockTile = new OverlayView(activity1, false);
                dockTile.bind((AppItem) homeApps.get(dockIndex));
                tiles.add(dockTile);
                // The height adds the spacing and 1.4 times the text size to the icon height. x is
                // reduced by 48, matching the 48 passed when the dock was placed in the hero.
                HomeActivity.addPositioned(activity1, dockLayout, dockTile, dockMetrics.widths[dockIndex], dockMetrics.heights[dockIndex] + dockMetrics.spacing + dockMetrics.textSize * 1.4f, dockMetrics.xs[dockIndex] - 48.0f, dockMetrics.ys[dockIndex]);
            }
            activity1.updateDockVisibility();
            activity1.updateDockLabel();
        } else if (position >= 2) {
            // The height is set again on each bind, because a reused tile may have been sized
            // under a different column count or icon shape.
            view.getLayoutParams().height = activity1.toPx(rowHeight());
            ((OverlayView) view).bind((AppItem) activity1.drawerApps.get(position - 2));
        }
    }

    @Override
    public void onViewRecycled(RowHolderBase holder) {
        View view = holder.view;
        if (view instanceof OverlayView) {
            OverlayView tile = (OverlayView) view;
            // The entry is removed only if it still maps to this tile, so a newer tile with the
            // same label stays registered.
            if (tile.item != null && activity.tilesByLabel.get(tile.item.label) == tile) activity.tilesByLabel.remove(tile.item.label);
        }
    }

    public float rowHeight() {
        // 864 is split by columns, less 16 for the 8-unit side margins. Rectangle icons divide by
        // 16:9, and 6 plus 20 is added. With 4 columns the width is 200, a rectangle row is 112.5
        // + 26 = 138.5, and a square row is 226.
        float width = (864.0f / activity.columns) - 16.0f;
        float height = width / ("rectangle".equals(activity.settings.getIconShape()) ? 1.7777778f : 1.0f);
        return height + 6.0f + 20.0f;
    }
}
