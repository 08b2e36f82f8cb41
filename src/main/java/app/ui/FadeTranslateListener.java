/*
 * Fades and slides a view from one animator: alpha shrinks from the start alpha in proportion to 1
 * − v, while translationY moves from the start translation by v times the delta.
 */
package app.ui;

import android.animation.ValueAnimator;
import android.view.View;

public final class FadeTranslateListener implements ValueAnimator.AnimatorUpdateListener {

    public final View first;
    public final float second;
    public final float third;
    public final float fourth;

    public FadeTranslateListener(View view, float startAlpha, float startTranslation, float translationDelta) {
        first = view;
        second = startAlpha;
        third = startTranslation;
        fourth = translationDelta;
    }

    @Override // android.animation.ValueAnimator.AnimatorUpdateListener
    public final void onAnimationUpdate(ValueAnimator valueAnimator) {
        // The cast needs the animator to produce Float values. Example: alpha 1, start 0, delta 40
        // and v 0.25 give alpha 0.75 and translationY 10.
        float animatedValue = (Float) valueAnimator.getAnimatedValue();
        float remaining = 1.0f - animatedValue;
        float alpha = second * remaining;
        View view = first;
        view.setAlpha(alpha);
        view.setTranslationY((animatedValue * fourth) + third);
    }
}
