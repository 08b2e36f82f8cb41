package app.ui;

import android.animation.ValueAnimator;
import android.graphics.RectF;

import java.util.ArrayList;

public final class BoundsAnimationListener implements ValueAnimator.AnimatorUpdateListener {
    public final DockLayout view; public final RectF startRect; public final RectF endRect; public final float startScale, endScale;
    public BoundsAnimationListener(DockLayout view, RectF startRect, RectF endRect, float startScale, float endScale) { this.view = view; this.startRect = startRect; this.endRect = endRect; this.startScale = startScale; this.endScale = endScale; }
    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        // Assumes a float animator. Fractions outside 0..1 extrapolate past both rects.
        float fraction = (Float) animation.getAnimatedValue();
        view.animatedRect.set((endRect.left - startRect.left) * fraction + startRect.left,
                (endRect.top - startRect.top) * fraction + startRect.top,
                (endRect.right - startRect.right) * fraction + startRect.right,
                (endRect.bottom - startRect.bottom) * fraction + startRect.bottom);
        view.animatedScale = (endScale - startScale) * fraction + startScale;
        // Every dock item and the layout are invalidated on each frame.
        ArrayList items = view.host.itemViews;
        int size = items.size();
        for (int i = 0; i < size; i++) ((DockItemView) items.get(i)).invalidate();
        view.invalidate();
    }
}
