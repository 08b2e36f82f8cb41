/*
 * Drives a DockLayout animation: on each frame it linearly interpolates the view's bounds edge by
 * edge, and its offset from startScale to endScale, then redraws every dock tile and the layout.
 */
package app.ui;

import android.animation.ValueAnimator;
import android.graphics.RectF;

import java.util.ArrayList;

public final class BoundsAnimationListener implements ValueAnimator.AnimatorUpdateListener {
    public final DockLayout view; public final RectF startRect; public final RectF endRect; public final float startScale, endScale;
    public BoundsAnimationListener(DockLayout view, RectF startRect, RectF endRect, float startScale, float endScale) { this.view = view; this.startRect = startRect; this.endRect = endRect; this.startScale = startScale; this.endScale = endScale; }
    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        // The animator must yield Float values or this cast fails; at fraction 0.5, a left edge
        // moving from 0 to 100 becomes 50.
        float fraction = (Float) animation.getAnimatedValue();
        view.bounds.set((endRect.left - startRect.left) * fraction + startRect.left,
                (endRect.top - startRect.top) * fraction + startRect.top,
                (endRect.right - startRect.right) * fraction + startRect.right,
                (endRect.bottom - startRect.bottom) * fraction + startRect.bottom);
        view.offset = (endScale - startScale) * fraction + startScale;
        ArrayList items = view.activity.dockTiles;
        int size = items.size();
        // Every entry in dockTiles must be an OverlayView for this cast.
        for (int i = 0; i < size; i++) ((OverlayView) items.get(i)).invalidate();
        view.invalidate();
    }
}
