/*
 * Draws a rounded button background whose fill, shadow, inset and outline depend on focus.
 * onStateChange treats the view as focused when it is enabled, focused or activated, and
 * window-focused, then runs a 160 ms animation. draw reads that animation's progress to grow the
 * shape and fade in a shadow. The static helpers build ColorStateLists whose colors follow the
 * same focus states.
 */
package app.ui;

import android.animation.ValueAnimator;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.animation.PathInterpolator;

/**
 * Rounded button background with an animated focus state.
 */
public final class RoundedDrawable extends Drawable {
    public final float radius;
    public final float normalRadius;
    public final float focusedRadius;
    public final int fillColor;
    /**
     * When set, the shape sits 3 times radius inside the bounds, except while the focus animation
     * expands it.
     */
    public final boolean insetEnabled;
    public final int strokeColor;
    public final boolean darkFill;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF bounds = new RectF();
    public ValueAnimator animator;
    /**
     * Focus animation progress from 0 to 1; it is reset to 0 on every focus change and snapped to
     * 0 or 1 by jumpToCurrentState.
     */
    public float animationProgress;
    /**
     * Applied at draw time by scaling each color's own alpha, not by overwriting it.
     */
    public int alpha = 255;
    public boolean focused;

    /**
     * Equal normal and focused radii plus a zero stroke color mean this form never draws an
     * outline.
     */
    public RoundedDrawable(float radius, float normalRadiusMultiplier, int fillColor, boolean insetEnabled) {
        this(radius, normalRadiusMultiplier, normalRadiusMultiplier, fillColor, 0, insetEnabled, false);
    }

    /**
     * Picks the focused color from the base alpha. Alpha 0xB3 or 0x99 gives 0x99000000, 0x73 gives
     * 0x73000000, and anything else gives 0xE6000000; for example, 0xB3FFFFFF maps to 0x99000000.
     */
    public static ColorStateList buildStateList(int base) {
        int focus = (Color.alpha(base) == Color.alpha(0xB3FFFFFF)
                || Color.alpha(base) == Color.alpha(0x99000000))
                ? 0x99000000
                : Color.alpha(base) == Color.alpha(0x73FFFFFF) ? 0x73000000 : 0xE6000000;
        return createStateList(base, focus);
    }

    public static ColorStateList createStateList(int base, int focus) {
        // Rows are matched in order and the first match wins: disabled beats focused, focused and
        // activated need window focus, and the empty row is the fallback. A base with zero red
        // gives translucent black when disabled and keeps base when selected; otherwise those are
        // translucent and opaque white.
        return new ColorStateList(new int[][] {
                new int[] { -android.R.attr.state_enabled },
                new int[] { android.R.attr.state_focused, android.R.attr.state_window_focused },
                new int[] { android.R.attr.state_activated, android.R.attr.state_window_focused },
                new int[] { android.R.attr.state_selected },
                new int[] { },
        }, new int[] {
                Color.red(base) == 0 ? 0x73000000 : 0x73FFFFFF,
                focus,
                focus,
                Color.red(base) == 0 ? base : 0xFFFFFFFF,
                base,
        });
    }

    public boolean hasState(int state) {
        // Reads getState(), which setState updates before calling onStateChange, so the check sees
        // the new state set.
        for (int currentState : getState()) {
            if (currentState == state) {
                return true;
            }
        }
        return false;
    }

    public RoundedDrawable(float radius, float normalMultiplier, float focusedMultiplier,
                    int fillColor, int strokeColor, boolean insetEnabled, boolean darkFill) {
        this.radius = radius;
        this.normalRadius = radius * normalMultiplier;
        this.focusedRadius = radius * focusedMultiplier;
        this.fillColor = fillColor;
        this.insetEnabled = insetEnabled;
        this.strokeColor = strokeColor;
        this.darkFill = darkFill;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect boundsRect = getBounds();
        bounds.set(boundsRect);
        float cornerRadius = RoundedShapes.resolveCornerRadius(bounds,
                focused ? focusedRadius : normalRadius, radius);
        if (insetEnabled) {
            if (focused && !QuietTvUtils.animationsDisabled()) {
                // The inset shrinks towards a slight outset as the focus animation progresses.
                float inset = radius * 3.0f;
                // Width and height are read before insetting. With radius 4 the rest inset is 12,
                // and at progress 1 on a 200-wide view the horizontal inset is 12 - (2 + 12) = -2,
                // growing the shape 2 px past each side. The horizontal outset is capped at the
                // rest inset; the vertical one (1% of height) is not.
                bounds.inset(inset - (Math.min(bounds.width() * 0.01f, inset) + inset) * animationProgress,
                        inset - (bounds.height() * 0.01f + inset) * animationProgress);
            } else {
                bounds.inset(radius * 3.0f, radius * 3.0f);
            }
        }
        paint.setAlpha(alpha);
        if (focused) {
            paint.setShader(null);
            paint.setColor(0xFFFFFFFF);
            paint.setAlpha(alpha);
            if (!QuietTvUtils.animationsDisabled()) {
                // Shadow opacity follows progress: at 0.5 the shadow alpha is round(42.5) = 43 of
                // 255.
                paint.setShadowLayer(radius * 11.52f, 0, radius * 6.72f,
                        Color.argb(Math.round(animationProgress * 85.0f), 0, 0, 0));
            }
        } else {
            if (darkFill) {
                paint.setShader(null);
                paint.setColor(0x29FFFFFF);
                // 0x29 is 41, so at drawable alpha 128 the fill alpha is 41 * 128 / 255 = 20 with
                // integer division.
                paint.setAlpha(Color.alpha(0x29FFFFFF) * alpha / 255);
            } else {
                paint.setShader(null);
                paint.setColor(hasState(android.R.attr.state_selected) ? 0x29FFFFFF : fillColor);
                // setColor replaced the alpha with the color's own, so it is rescaled here by the
                // drawable alpha.
                paint.setAlpha(Color.alpha(paint.getColor()) * alpha / 255);
            }
        }
        // An unfocused inset background with a fill covers the whole un-inset bounds as a plain
        // rectangle; every other case draws the squircle inside the possibly inset bounds.
        if (insetEnabled && !focused && fillColor != 0) {
            canvas.drawRect(getBounds(), paint);
        } else {
            RoundedShapes.drawSquircle(canvas, bounds, cornerRadius, cornerRadius, paint);
        }
        // Clearing shadow and shader keeps them off the outline below and leaves the shared paint
        // in a known state for the next draw.
        paint.clearShadowLayer();
        paint.setShader(null);

        int effectiveStrokeColor = strokeColor;
        // Unfocused rows get an outline only with a non-zero strokeColor. Focused rows get one
        // only when the focused and normal radii differ, and then always in 0xB8FFFFFF.
        if ((effectiveStrokeColor != 0 && !focused)
                || (focused && focusedRadius != normalRadius)) {
            if (focused) {
                effectiveStrokeColor = 0xB8FFFFFF;
            }

            float strokeWidth = radius * 0.75f;
            float halfStroke = strokeWidth / 2.0f;
            // Insetting by half the stroke keeps the whole stroke inside the filled edge. With
            // radius 4 the stroke is 3 wide and the corner shrinks by 1.5, clamped at 0.
            bounds.inset(halfStroke, halfStroke);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidth);
            paint.setColor(effectiveStrokeColor);
            paint.setAlpha(Color.alpha(effectiveStrokeColor) * alpha / 255);
            float strokeCornerRadius = cornerRadius - halfStroke;
            RoundedShapes.drawSquircle(canvas, bounds,
                    Math.max(0.0f, strokeCornerRadius),
                    Math.max(0.0f, strokeCornerRadius), paint);
            // Restores FILL because the same paint is reused by the next draw.
            paint.setStyle(Paint.Style.FILL);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public boolean isStateful() {
        return true;
    }

    @Override
    public void jumpToCurrentState() {
        // Cancelling first stops a running animation from overwriting the snapped value.
        if (animator != null) {
            animator.cancel();
        }
        animationProgress = focused ? 1.0f : 0.0f;
        invalidateSelf();
    }

    @Override
    public boolean onStateChange(int[] stateSet) {
        // The stateSet argument is not read directly; hasState consults getState(), which already
        // holds the new set.
        boolean nextFocused = hasState(android.R.attr.state_enabled)
                && (hasState(android.R.attr.state_focused)
                || hasState(android.R.attr.state_activated))
                && hasState(android.R.attr.state_window_focused);
        if (nextFocused != focused) {
            focused = nextFocused;
            if (animator != null) {
                animator.cancel();
            }
            // Progress restarts at 0 on any focus change. On losing focus it stays 0; on gaining
            // focus with animations disabled, draw ignores it for the inset and shadow.
            animationProgress = 0.0f;
            if (nextFocused && !QuietTvUtils.animationsDisabled()) {
                animator = ValueAnimator.ofFloat(0.0f, 1.0f);
                animator.setDuration(160);
                // The curve starts fast and settles slowly near 1.
                animator.setInterpolator(new PathInterpolator(0.2f, 0.8f, 0.2f, 1.0f));
                animator.addUpdateListener(new AnimationUpdater(7, this));
                animator.start();
            }
        }
        invalidateSelf();
        // Always reports a change, so the view redraws even when focus did not flip.
        return true;
    }
}
