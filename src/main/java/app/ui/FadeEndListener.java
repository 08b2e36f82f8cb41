/*
 * Checks at the end of a backdrop fade that the host is alive and still showing the same backdrop
 * key before telling each blurred background to refresh.
 */
package app.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

// Refreshes the blurred backgrounds once the backdrop fade has ended fully opaque.
public final class FadeEndListener extends AnimatorListenerAdapter {
    public final HostActivity owner;
    public final String expectedTag;

    public FadeEndListener(HostActivity owner, String expectedTag) {
        this.owner = owner;
        this.expectedTag = expectedTag;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // A different backdropKey means the backdrop changed after this listener was created, so
        // its end is ignored.
        if (owner.destroyed || !expectedTag.equals(owner.backdropKey)) return;
        // Alpha at or below 0.999 counts as not fully shown, for example a fade cancelled partway,
        // since cancellation also ends the animation.
        if (owner.backdropView.getAlpha() <= 0.999f) return;
        for (Object background : owner.backdropDrawables) {
            ((BlurredBackgroundDrawable) background).refresh(null, true);
        }
    }
}
