/*
 * Draws a two-state toggle switch: a rounded track with a circular knob, laid out in fixed design
 * units and scaled to the drawable's bounds. A progress value from 0 to 1 moves the knob and
 * blends every color between its off and on shade. setChecked either animates progress toward the
 * new end over 160 ms or snaps it there through reset. Three looks exist: wide (44x24 units, or
 * 48.64x26.88 when compact), compact alone, and a plain 44x24 track. One Paint is shared by every
 * draw step, so each branch restores the style it changes.
 */
package app.ui;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public final class ArrowDrawable extends Drawable {
    public final Paint paint = new Paint(1);
    public final RectF bounds = new RectF();
    public boolean checked;
    public boolean focused;
    public final boolean wide;
    public final boolean compact;
    public boolean animated;
    public float progress;
    public ValueAnimator animator;

    public ArrowDrawable(boolean checked, boolean focused, boolean wide, boolean compact, boolean animated) {
        this.checked = checked;
        this.focused = focused;
        this.wide = wide;
        this.compact = compact;
        this.animated = animated;
        // Progress starts at the end matching the initial state, so a new toggle draws without
        // animating.
        progress = checked ? 1F : 0F;
    }

    /**
     * focused and animated are updated on every call. An animation starts only when the checked
     * state really changes and allowAnimation, animated and the system animation setting all
     * permit it.
     */
    public void setChecked(boolean checked, boolean focused, boolean animated, boolean allowAnimation) {
        this.focused = focused;
        this.animated = animated;
        if (this.checked != checked) {
            this.checked = checked;
            // A running animator is cancelled first so two animators never write progress at once.
            if (animator != null) {
                animator.cancel();
            }
            if (allowAnimation && animated && !QuietTvUtils.animationsDisabled()) {
                // Starting from the current progress lets a toggle that is reversed mid-animation
                // turn back from where the knob is.
                animator = ValueAnimator.ofFloat(progress, checked ? 1F : 0F);
                animator.setDuration(160L);
                animator.setInterpolator(Easings.STANDARD_EASING);
                animator.addUpdateListener(animation -> {
                    progress = (Float) animation.getAnimatedValue();
                    invalidateSelf();
                });
                animator.start();
            } else {
                reset();
            }
        }
        // With animated false, progress snaps to the checked end even when the state did not
        // change, which also cancels any animator still running.
        if (!animated) {
            reset();
        }
        invalidateSelf();
    }

    /**
     * Cancels and drops the animator, then sets progress to exactly 0 or 1 to match checked.
     */
    public void reset() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        progress = checked ? 1F : 0F;
        invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        Rect area = getBounds();
        // The save count lets restoreToCount undo both the translate and the scale below.
        int save = canvas.save();
        canvas.translate(area.left, area.top);
        float width;
        float height;
        float knobCenterX;
        float knobCenterY;
        float radius;
        if (wide) {
            width = compact ? 48.64F : 44F;
            height = compact ? 26.88F : 24F;
            float travel = compact ? 19.84F : 20F;
            // The knob slides by travel times progress; in the normal size at progress 0.5 its
            // center is 12 + 20 × 0.5 = 22, the middle of the 44-unit track.
            knobCenterX = (compact ? 13.1467F : 12F) + travel * progress;
            knobCenterY = compact ? 13.1467F : 12F;
            radius = compact ? 8.64F : 9F;
            // Scaling maps design units onto the bounds; for example, 88x48 pixel bounds on the
            // 44x24 track give a scale of 2 on both axes.
            canvas.scale(area.width() / width, area.height() / height);
            paint.setColor(blendColor(focused ? 0x26000000 : 0x26FFFFFF, 0xFF34C759));
            bounds.set(0F, 0F, width, height);
            canvas.drawRoundRect(bounds, height / 2F, height / 2F, paint);
            // In the wide look the knob is opaque white when animated is set and translucent white
            // otherwise.
            paint.setColor(animated ? 0xFFFFFFFF : 0x73FFFFFF);
            paint.setShadowLayer(2F, 0F, 1F, 0x33000000);
            canvas.drawCircle(knobCenterX, knobCenterY, radius, paint);
            // The shadow is cleared because the shared paint would otherwise shadow the outline
            // and every later draw.
            paint.clearShadowLayer();
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(0.5F);
            paint.setColor(0x14000000);
            canvas.drawCircle(knobCenterX, knobCenterY, radius - 0.25F, paint);
            // FILL is restored so the next draw, which assumes filled shapes, is not drawn as an
            // outline.
            paint.setStyle(Paint.Style.FILL);
        } else if (compact) {
            canvas.scale(area.width() / 48.64F, area.height() / 26.88F);
            paint.setColor(blendColor(0x10FFFFFF, 0xB3FFFFFF));
            bounds.set(0F, 0F, 48.64F, 26.88F);
            canvas.drawRoundRect(bounds, 20F, 20F, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(1F);
            paint.setColor(blendColor(0x26FFFFFF, 0xB3FFFFFF));
            // The outline is inset by half the 1-unit stroke width, so the stroke stays inside the
            // filled track.
            bounds.set(0.5F, 0.5F, 48.14F, 26.38F);
            canvas.drawRoundRect(bounds, 20F, 20F, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(blendColor(0x73FFFFFF, 0xFF000000));
            canvas.drawCircle(13.1467F + 19.84F * progress, 13.1467F, 8.64F, paint);
        } else {
            canvas.scale(area.width() / 44F, area.height() / 24F);
            paint.setColor(blendColor(0x99000000, 0xFFFFFFFF));
            bounds.set(0F, 0F, 44F, 24F);
            canvas.drawRoundRect(bounds, 12F, 12F, paint);
            // The plain knob shades from white when off to black when on.
            paint.setColor(blendColor(0xFFFFFFFF, 0xFF000000));
            canvas.drawCircle(12F + 20F * progress, 12F, 9F, paint);
        }
        canvas.restoreToCount(save);
    }

    /**
     * Interpolates each ARGB channel linearly by progress and rounds it. From 0x99000000 to
     * 0xFFFFFFFF at progress 0.5: alpha 153 + 102 × 0.5 = 204, and red, green and blue each 127.5,
     * which rounds to 128, giving 0xCC808080.
     */
    public int blendColor(int from, int to) {
        float amount = progress;
        int alpha = Math.round(Color.alpha(from) + (Color.alpha(to) - Color.alpha(from)) * amount);
        int red = Math.round(Color.red(from) + (Color.red(to) - Color.red(from)) * amount);
        int green = Math.round(Color.green(from) + (Color.green(to) - Color.green(from)) * amount);
        int blue = Math.round(Color.blue(from) + (Color.blue(to) - Color.blue(from)) * amount);
        return Color.argb(alpha, red, green, blue);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }
}
