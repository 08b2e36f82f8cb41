/*
 * Stateful drawable that paints a rounded squircle behind a target view, using that view's
 * selected, enabled and focused states. Each draw paints an optional shadow shifted downward, then
 * the fill, then an optional outline. When the view is focused in a focused window, it adds a
 * two-stroke ring outside the shape. Colors and sizes also depend on the panel's parentMode and on
 * the large flag.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.View;

public final class IndicatorDrawable extends Drawable {
    public final QuizPanelView state;
    public final View target;
    public final int enabledColor;
    public final int outlineColor;
    public final float radius;
    public final boolean large;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public final RectF bounds = new RectF();

    public IndicatorDrawable(QuizPanelView state, View target, int enabledColor, int outlineColor, float radius, boolean large) {
        this.state = state;
        this.target = target;
        this.enabledColor = enabledColor;
        this.outlineColor = outlineColor;
        this.radius = radius;
        this.large = large;
    }

    @Override
    public final void draw(Canvas canvas) {
        Rect src = getBounds();
        bounds.set(src);
        float cornerRadius = RoundedShapes.resolveCornerRadius(bounds, state.toPx(radius), state.scale);
        boolean selected = target.isSelected();
        // Only the large variant has a disabled look; a small one keeps its normal colors even
        // when its target is disabled.
        boolean disabled = large && !target.isEnabled();
        paint.setStyle(Paint.Style.FILL);
        int shadowColor = 0;
        if (!disabled) {
            if (large && !state.parentMode) {
                shadowColor = -436207616;
            } else if (Integer.compare(Float.compare(radius, 15.36F), 0) == 0) {
                shadowColor = selected ? -436207616 : 0x1A000000;
            }
        } else if (!state.parentMode) {
            shadowColor = 0x1A000000;
        }
        if (shadowColor != 0) {
            // The shadow is the same shape moved down by a scaled offset. The offset is undone
            // afterwards so that the fill and outline use the original bounds.
            bounds.offset(0.0F, state.toPx(large ? 3.84F : 3.2F));
            paint.setColor(shadowColor);
            RoundedShapes.drawSquircle(canvas, bounds, cornerRadius, cornerRadius, paint);
            bounds.offset(0.0F, -state.toPx(large ? 3.84F : 3.2F));
        }
        int fillColor = disabled ? (state.parentMode ? 234881023 : 436207616) : (selected ? 218103808 : enabledColor);
        paint.setColor(fillColor);
        RoundedShapes.drawSquircle(canvas, bounds, cornerRadius, cornerRadius, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(state.toPx(selected ? 2.0F : 1.0F));
        int strokeColor = disabled ? (state.parentMode ? 536870911 : 436207616) : (selected ? -436207616 : outlineColor);
        paint.setColor(strokeColor);
        // An outline needs a non-zero outlineColor or a selected target.
        if (outlineColor != 0 || selected) {
            RoundedShapes.drawSquircle(canvas, bounds, cornerRadius, cornerRadius, paint);
        }
        if (target.isFocused() && target.hasWindowFocus()) {
            // Bounds grow by 4 units on each side and the corner radius by the same amount, so the
            // ring stays parallel to the shape. The wide stroke goes down first and the narrow one
            // on top.
            bounds.inset(-state.toPx(4.0F), -state.toPx(4.0F));
            paint.setStrokeWidth(state.toPx(state.parentMode ? 5.0F : 7.0F));
            paint.setColor(state.parentMode ? 452984831 : -1);
            RoundedShapes.drawSquircle(canvas, bounds, cornerRadius + state.toPx(4.0F), cornerRadius + state.toPx(4.0F), paint);
            paint.setStrokeWidth(state.toPx(state.parentMode ? 2.0F : 3.0F));
            paint.setColor(state.parentMode ? -1 : -436207616);
            RoundedShapes.drawSquircle(canvas, bounds, cornerRadius + state.toPx(4.0F), cornerRadius + state.toPx(4.0F), paint);
        }
        paint.setStyle(Paint.Style.FILL);
    }

    @Override
    public final boolean onStateChange(int[] state) {
        // Repaints on any state change, since draw reads the target's states directly.
        invalidateSelf();
        return true;
    }

    @Override
    public final boolean isStateful() {
        return true;
    }

    @Override
    public final void setAlpha(int alpha) {
    }

    @Override
    public final void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public final int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
