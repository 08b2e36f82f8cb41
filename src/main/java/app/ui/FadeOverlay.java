/*
 * Dims a scaled frame layout with a black overlay view whose alpha follows dimPercent and
 * dimScale, and it can fade the dimming in with a value animator. Each applyDim call also runs the
 * onChange task. drawDim paints the same dimming straight onto a canvas.
 */
package app.ui;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

public final class FadeOverlay {
    public final ScaledFrameLayout container;
    public final PostTask2 onChange;
    public final View overlay;
    /**
     * Percent of brightness kept; 100 means no dimming.
     */
    public int dimPercent = 100;
    public ValueAnimator animator;
    /**
     * Multiplier from 0 to 1 on dimPercent; it is 1 whenever no animation is running.
     */
    public float dimScale = 1f;

    public FadeOverlay(final ScaledFrameLayout container, final PostTask2 onChange) {
        this.container = container;
        this.onChange = onChange;
        overlay = new View(container.getContext());
        overlay.setBackgroundColor(Color.BLACK);
        overlay.setVisibility(View.GONE);
        overlay.setFocusable(false);
        overlay.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        container.addView(overlay, new FrameLayout.LayoutParams(-1, -1));
    }

    public final void applyDim() {
        // For example, dimPercent 60 with dimScale 1 gives alpha 0.4, and dimPercent 100 gives 0,
        // which hides the overlay.
        float alpha = 1f - (float) dimPercent / 100f * dimScale;
        overlay.setAlpha(alpha);
        overlay.setVisibility(alpha == 0f ? View.GONE : View.VISIBLE);
        onChange.run();
    }

    public final void drawDim(final Canvas canvas) {
        // The same formula on a 0 to 255 scale: dimPercent 60 gives 255 - 153 = 102.
        int alpha = 0xFF - Math.round(2.55f * dimPercent * dimScale);
        if (alpha > 0) canvas.drawColor(Color.argb(alpha, 0, 0, 0));
    }

    public final void fadeIn(final int durationMs) {
        cancelAnimation();
        // A zero or negative duration skips the fade; cancelAnimation has already restored full
        // scale.
        if (durationMs <= 0) {
            return;
        }
        // Starting from dimScale 0 makes the overlay fully opaque black before the animation
        // begins.
        dimScale = 0f;
        applyDim();
        animator = ValueAnimator.ofFloat(new float[]{0f, 1f});
        animator.setDuration(durationMs);
        animator.setInterpolator(new LinearInterpolator());
        // AnimationUpdater mode 8 receives each frame of the 0-to-1 animation.
        animator.addUpdateListener(new AnimationUpdater(8, this));
        animator.start();
    }

    public final void cancelAnimation() {
        ValueAnimator animator = this.animator;
        if (animator != null) {
            animator.cancel();
            // Listeners are removed so that no update arrives after the cancel.
            animator.removeAllUpdateListeners();
            this.animator = null;
        }
        dimScale = 1f;
        container.setAlpha(1f);
        applyDim();
    }
}
