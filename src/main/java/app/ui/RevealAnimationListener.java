/*
 * Animation update listener for one reveal transition of a wallpaper screen. It applies each
 * animated float as the cover view's alpha and requests a blur pass on every frame.
 */
package app.ui;

import android.animation.ValueAnimator;
import android.view.View;

public final class RevealAnimationListener implements ValueAnimator.AnimatorUpdateListener {
    public final WallpaperScreen owner;
    public final int token;

    public RevealAnimationListener(final WallpaperScreen owner, final int token) {
        this.owner = owner;
        this.token = token;
    }

    @Override
    public final void onAnimationUpdate(final ValueAnimator animator) {
        final WallpaperScreen owner = this.owner;
        final View coverView = owner.coverView;
        final int transitionId = owner.transitionId;
        // A newer transition changes transitionId, so frames from an older animator do nothing. A
        // cleared animator or a released screen stops the updates as well.
        if (token != transitionId || owner.revealAnimator == null || owner.released) {
            return;
        }
        coverView.setAlpha(((Float) animator.getAnimatedValue()).floatValue());
        owner.blurRenderer.scheduleBlur();
        // reveal_complete is logged on any frame that leaves alpha at exactly 0.0f, so the
        // animation must end on zero for it to fire.
        if (coverView.getAlpha() == 0.0f) {
            owner.logPhase("reveal_complete");
        }
    }
}
