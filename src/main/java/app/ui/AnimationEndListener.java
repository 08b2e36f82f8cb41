/*
 * Clears the owning clock view's focus animator and applies the target focus progress once that
 * animator ends.
 */
package app.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

public final class AnimationEndListener extends AnimatorListenerAdapter {
    public final HomeClockView owner;
    public final float targetValue;

    public AnimationEndListener(HomeClockView homeClockView, float targetValue) {
        super();
        this.owner = homeClockView;
        this.targetValue = targetValue;
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        // The identity check stops an animator that a newer one has already replaced from clearing
        // or overwriting the newer animation's state.
        if (owner.focusAnimator == animation) {
            owner.focusAnimator = null;
            owner.applyFocusProgress(targetValue);
        }
    }
}
