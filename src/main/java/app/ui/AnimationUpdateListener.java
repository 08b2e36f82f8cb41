package app.ui;

import android.animation.ValueAnimator;
import android.graphics.RectF;
import android.view.KeyEvent;

import home.quiet.tv.HomeActivity;

import java.lang.ref.WeakReference;

/**
 * Kind 0 scrolls the HomeActivity tile grid. Every other kind animates a FocusFrameLayout
 * rectangle.
 */
public final class AnimationUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    public final KeyEvent.Callback view;
    public final Object state;
    public final int kind;

    public AnimationUpdateListener(KeyEvent.Callback view, Object state, int kind) {
        this.kind = kind;
        this.view = view;
        this.state = state;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        final int i = kind;
        Object obj = state;
        KeyEvent.Callback view = this.view;
        switch (i) {
            case 0: {
                HomeActivity home = (HomeActivity) view;
                // scrollY[0] holds the last applied value, so each frame scrolls only the delta.
                // Values 0, 30, 50 scroll by 30 and then by 20. It must start at the animator's
                // start value.
                int[] scrollY = (int[]) obj;
                WeakReference reference = HomeActivity.activeInstance;
                int value = ((Integer) animation.getAnimatedValue()).intValue();
                home.tileGrid.scrollBy(0, value - scrollY[0]);
                scrollY[0] = value;
                return;
            }
            default: {
                FocusFrameLayout frame = (FocusFrameLayout) view;
                RectF source = (RectF) obj;

                frame.getClass();
                // Linear interpolation from source toward targetRect: fraction 0.5 with left going
                // from 0 to 100 gives 50. targetRect is read on every frame.
                float fraction = ((Float) animation.getAnimatedValue()).floatValue();
                frame.currentRect.set(
                        source.left + fraction * (frame.targetRect.left - source.left),
                        source.top + fraction * (frame.targetRect.top - source.top),
                        source.right + fraction * (frame.targetRect.right - source.right),
                        source.bottom + fraction * (frame.targetRect.bottom - source.bottom));
                frame.invalidate();
            }
        }
    }
}
