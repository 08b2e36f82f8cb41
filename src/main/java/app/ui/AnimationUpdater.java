/*
 * Forwards each frame of a ValueAnimator to one view or drawable. The kind field, fixed at
 * construction, picks the branch. That branch casts target to the type it expects, copies the
 * animated value into a field, a property or a method call, and then asks for a redraw where
 * needed. A target whose type does not match its kind fails with ClassCastException on the first
 * frame.
 */
package app.ui;

import android.animation.ValueAnimator;
import android.view.View;

public final class AnimationUpdater implements ValueAnimator.AnimatorUpdateListener {
    public final Object target;
    /**
     * Cases 0 through 8 have their own branches, and any other value goes to the default GlowView
     * branch.
     */
    public final int kind;

    @Override
    public void onAnimationUpdate(ValueAnimator animator) {
        // The default label sits among the cases, but by switch rules it runs only for a kind that
        // matches no case.
        switch (kind) {
            case 2:
                FlipClockView flipClock = (FlipClockView) target;
                flipClock.flipProgress = (Float) animator.getAnimatedValue();
                // When boundsRect is empty no dirty region is known, so the whole view is
                // invalidated. Otherwise only that rectangle is redrawn.
                if (flipClock.boundsRect.isEmpty()) {
                    flipClock.invalidate();
                    return;
                } else {
                    flipClock.invalidate(flipClock.boundsRect);
                    return;
                }
            case 1:
                ArrowDrawable toggle = (ArrowDrawable) target;
                toggle.progress = (Float) animator.getAnimatedValue();
                toggle.invalidateSelf();
                return;
            case 8:
                FadeOverlay overlay = (FadeOverlay) target;
                overlay.dimScale = (Float) animator.getAnimatedValue();
                overlay.applyDim();
                return;
            default:
                GlowView glow = (GlowView) target;
                // This is the only branch that reads an Integer rather than a Float, so its
                // animator must produce integer values, such as colors.
                glow.currentColor = (Integer) animator.getAnimatedValue();
                glow.rebuild();
                return;
            case 0:
                SettingsRow settingsRow = (SettingsRow) target;
                settingsRow.arrow.setRotation((Float) animator.getAnimatedValue());
                return;
            case 3:
                // Uniform scaling: the same value is written to both X and Y.
                View tile = (OverlayView) target;
                float scale = (Float) animator.getAnimatedValue();
                tile.setScaleX(scale);
                tile.setScaleY(scale);
                return;
            case 4:
                HomeClockView homeClock = (HomeClockView) target;
                homeClock.applyFocusProgress((Float) animator.getAnimatedValue());
                return;
            case 5:
                StatusIconView statusIcon = (StatusIconView) target;
                statusIcon.rotation = (Float) animator.getAnimatedValue();
                statusIcon.invalidate();
                return;
            case 6:
                LoadingIndicatorView loading = (LoadingIndicatorView) target;
                loading.progress = (Float) animator.getAnimatedValue();
                loading.invalidate();
                return;
            case 7:
                // Case 7 is the last label, so it leaves the switch by falling off the end rather
                // than by a return.
                RoundedDrawable ring = (RoundedDrawable) target;
                ring.animationProgress = (Float) animator.getAnimatedValue();
                ring.invalidateSelf();
        }
    }

    public AnimationUpdater(int type, Object view) {
        kind = type;
        target = view;
    }
}
