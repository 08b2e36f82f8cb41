/*
 * Animates a view over 120 ms from its current alpha and translation toward a target translation.
 * It runs a callback at most once, either when dismiss is called or when the view is detached from
 * its window.
 */
package app.ui;

import android.animation.ValueAnimator;
import android.view.View;

public final class FadeOutOnDetach implements View.OnAttachStateChangeListener {
    public boolean dismissed;
    public final ValueAnimator fadeAnimator;
    public final Runnable onDismiss;
    public final View view;

    public FadeOutOnDetach(View view, float translationY, Runnable onDismiss) {
        this.onDismiss = onDismiss;
        this.view = view;
        view.addOnAttachStateChangeListener(this);
        // Pending property animations are cancelled first, so the captured start alpha and Y
        // reflect where those animations stopped.
        view.animate().cancel();
        float alpha = view.getAlpha();
        float startY = view.getTranslationY();
        ValueAnimator animator = ValueAnimator.ofFloat(0.0f, 1.0f);
        this.fadeAnimator = animator;
        animator.setDuration(120L);
        animator.setInterpolator(Easings.STANDARD_EASING);
        animator.addUpdateListener(new FadeTranslateListener(view, alpha, startY, translationY));
        animator.addListener(new AnimationEndListener2(1, this));
        animator.start();
    }

    public void dismiss() {
        if (this.dismissed) {
            return;
        }
        // The flag is set before cancelling, so a dismiss call re-entered during the cancel
        // returns early and the callback still runs only once.
        this.dismissed = true;
        this.view.removeOnAttachStateChangeListener(this);
        this.fadeAnimator.cancel();
        this.onDismiss.run();
    }

    @Override
    public void onViewDetachedFromWindow(View view) {
        dismiss();
    }

    @Override
    public void onViewAttachedToWindow(View view) {
    }
}
