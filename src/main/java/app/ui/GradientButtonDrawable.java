/*
 * Paints a rounded button background whose look follows the drawable state: a filled squircle,
 * then an outline inset by half the stroke width. The focused look requires enabled, focused and
 * window-focused together. An accented button that is enabled but not focused uses a vertical
 * gradient fill, which is rebuilt on each bounds change. setAlpha scales each color's own alpha
 * instead of replacing it.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

public final class GradientButtonDrawable extends Drawable {
    public final boolean accented;
    public final BatchModePanel theme;
    /**
     * One anti-aliased paint serves both the fill and stroke passes. Its style, shader, color and
     * width are all set again within each draw.
     */
    public final Paint fillPaint = new Paint(1);
    public final RectF bounds = new RectF();
    public LinearGradient gradient;
    /**
     * Holds the last value from setAlpha, 0 to 255, which applyColor multiplies into each color's
     * own alpha.
     */
    private int alpha = 255;

    private void applyColor(int color) {
        fillPaint.setColor(color);
        // The unsigned shift gives the alpha byte as 0 to 255, even for negative ints. Example: an
        // alpha byte of 128 with alpha 128 gives 128 * 128 / 255 = 64; with alpha 255 it stays
        // 128.
        fillPaint.setAlpha((color >>> 24) * alpha / 255);
    }

    public GradientButtonDrawable(BatchModePanel iconLibraryPage, boolean z) {
        theme = iconLibraryPage;
        accented = z;
    }

    public final boolean hasState(int i) {
        for (int i2 : getState()) {
            if (i2 == i) {
                return true;
            }
        }
        return false;
    }

    @Override // android.graphics.drawable.Drawable
    public final void draw(Canvas canvas) {
        HostActivity activity = theme.activity;
        boolean z = hasState(android.R.attr.state_enabled) &&
                hasState(android.R.attr.state_focused) && hasState(android.R.attr.state_window_focused);
        Rect rect = getBounds();
        RectF rect2 = bounds;
        rect2.set(rect);
        float corner = activity.toPixels(12.0F);
        fillPaint.setStyle(Paint.Style.FILL);
        // gradient stays null until onBoundsChange first runs, so before then the fill uses a flat
        // color.
        fillPaint.setShader(accented && hasState(android.R.attr.state_enabled) && !z ? gradient : null);
        applyColor(z ? -1 : accented ? -1838596 : 234881023);
        RoundedShapes.drawSquircle(canvas, rect2, corner, corner, fillPaint);
        // The shader is cleared so the outline uses a flat color. Accented focused buttons pass
        // 1.0 to toPixels for the stroke width, and all others pass 0.5.
        fillPaint.setShader(null);
        fillPaint.setStyle(Paint.Style.STROKE);
        fillPaint.setStrokeWidth(activity.toPixels(accented && z ? 1.0F : 0.5F));
        applyColor(accented ? (z ? -6563585 : 1090519039) : 1308622847);
        // A stroke straddles its path, so insetting by half its width keeps the whole outline
        // inside the bounds.
        rect2.inset(fillPaint.getStrokeWidth() / 2.0F, fillPaint.getStrokeWidth() / 2.0F);
        RoundedShapes.drawSquircle(canvas, rect2, corner, corner, fillPaint);
        fillPaint.setStyle(Paint.Style.FILL);
    }

    @Override // android.graphics.drawable.Drawable
    public final int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override // android.graphics.drawable.Drawable
    public final boolean isStateful() {
        return true;
    }

    @Override // android.graphics.drawable.Drawable
    public final void onBoundsChange(Rect rect) {
        // The gradient spans from the new top to the new bottom at x = 0.
        gradient = new LinearGradient(0.0F, (float) rect.top, 0.0F, (float) rect.bottom,
                -919297, -2955015, Shader.TileMode.CLAMP);
    }

    @Override // android.graphics.drawable.Drawable
    public final boolean onStateChange(int[] iArr) {
        // Returning true reports a change, so every state change triggers a redraw.
        invalidateSelf();
        return true;
    }

    @Override // android.graphics.drawable.Drawable
    public final void setAlpha(int i) {
        alpha = i;
        fillPaint.setAlpha(i);
        invalidateSelf();
    }

    @Override // android.graphics.drawable.Drawable
    public final void setColorFilter(ColorFilter colorFilter) {
        fillPaint.setColorFilter(colorFilter);
        invalidateSelf();
    }
}
