/*
 * GridLayoutManager bound to a HomeActivity. Its two overrides check the activity's quick-controls
 * state before letting the grid act on a focus request or a scroll request.
 */
package app.ui;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import home.quiet.tv.HomeActivity;

public final class TvGridLayoutManager extends GridLayoutManager {
    public final HomeActivity activity;

    public TvGridLayoutManager(final HomeActivity activity, final int spanCount) {
        super(activity, spanCount);
        this.activity = activity;
    }

    // Suppresses grid focus handling while quick controls are launching or shown inline.
    @Override
    public final boolean onRequestChildFocus(final RecyclerView parent, final RecyclerView.State state, final View child, final View focused) {
        final HomeActivity activity = this.activity;
        // Returning true reports the focus request as handled, so the superclass is skipped and
        // the grid does not scroll to the child. Because of short-circuit evaluation, super runs
        // only when neither flag is set.
        return activity.launchingQuickControls || activity.inlineControls != null || super.onRequestChildFocus(parent, state, child, focused);
    }

    @Override
    public final boolean requestChildRectangleOnScreen(final RecyclerView parent, final View child, final Rect rect, final boolean immediate, final boolean focusedChildVisible) {
        final HomeActivity activity = this.activity;
        // Here false refuses to bring the rectangle on screen. Super runs only when both checks
        // pass.
        return !activity.launchingQuickControls && activity.inlineControls == null && super.requestChildRectangleOnScreen(parent, child, rect, immediate, focusedChildVisible);
    }
}
