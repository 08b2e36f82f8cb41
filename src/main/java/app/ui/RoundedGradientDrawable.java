/*
 * Draws a rounded shape with a solid or lazily built linear-gradient fill and an optional solid or
 * dashed stroke, using a path from RoundedShapes.buildSquircle instead of GradientDrawable's own
 * rendering. The setters forward to the superclass, record their values in the fields that draw
 * reads, and invalidate. The cached shader lasts until the bounds change or setColor switches to a
 * solid fill.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.GradientDrawable;

public final class RoundedGradientDrawable extends GradientDrawable {
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Path path = new Path();
    public final RectF rectF = new RectF();
    public final float baseRadius;
    public final Orientation orientation;
    public int[] gradientColors;
    public LinearGradient gradient;
    /**
     * Overall alpha from 0 to 255, applied on top of the fill and stroke colors.
     */
    public int alpha = 255;
    public int fillColor;
    public float cornerRadius;
    public float strokeWidth;
    public int strokeColor;
    public DashPathEffect dashEffect;

    public RoundedGradientDrawable(float radius) {
        this(radius, Orientation.TOP_BOTTOM, null);
    }

    public RoundedGradientDrawable(float radius, Orientation direction, int[] colors) {
        baseRadius = radius;
        orientation = direction;
        gradientColors = colors == null ? null : colors.clone();
    }

    @Override public void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        // The shader's coordinates come from the bounds, so clearing it makes draw rebuild it at
        // the new size.
        gradient = null;
    }
    @Override public void setAlpha(int value) {
        alpha = value;
        invalidateSelf();
    }
    @Override public void setColor(int color) {
        super.setColor(color);
        fillColor = color;
        // Clearing gradientColors stops draw from building a gradient again, so the solid color
        // takes over.
        gradientColors = null;
        gradient = null;
        invalidateSelf();
    }
    @Override public void setColorFilter(ColorFilter filter) {
        paint.setColorFilter(filter);
        invalidateSelf();
    }
    @Override public void setCornerRadius(float radiusPx) {
        super.setCornerRadius(radiusPx);
        cornerRadius = radiusPx;
        invalidateSelf();
    }
    @Override public void setStroke(int widthPx, int color) {
        setStroke(widthPx, color, 0, 0);
    }
    @Override public void setStroke(int widthPx, int color, float dashWidth, float dashGap) {
        super.setStroke(widthPx, color, dashWidth, dashGap);
        strokeWidth = widthPx;
        strokeColor = color;
        // Dashing applies only when both the dash width and the gap are positive; the two-argument
        // overload passes 0, 0 and so gets a solid stroke.
        dashEffect = dashWidth > 0 && dashGap > 0
                ? new DashPathEffect(new float[]{dashWidth, dashGap}, 0) : null;
        invalidateSelf();
    }
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    @Override public ConstantState getConstantState() { return null; }

    @Override public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        rectF.set(bounds);
        float radius = RoundedShapes.resolveCornerRadius(rectF, cornerRadius, baseRadius);
        if (gradientColors != null && gradient == null) {
            float x0 = rectF.left, y0 = rectF.top, x1 = rectF.left, y1 = rectF.bottom;
            // With no matching case (TOP_BOTTOM) the gradient runs from top-left to bottom-left;
            // each case moves a start or end point, so LEFT_RIGHT ends at top-right and runs
            // horizontally.
            switch (orientation) {
                case TR_BL: x0 = rectF.right; break;
                case RIGHT_LEFT: x0 = rectF.right; y1 = rectF.top; break;
                case BR_TL: x0 = rectF.right; y0 = rectF.bottom; y1 = rectF.top; break;
                case BOTTOM_TOP: y0 = rectF.bottom; y1 = rectF.top; break;
                case BL_TR: y0 = rectF.bottom; x1 = rectF.right; y1 = rectF.top; break;
                case LEFT_RIGHT: x1 = rectF.right; y1 = rectF.top; break;
                case TL_BR: x1 = rectF.right; break;
                default: break;
            }
            gradient = new LinearGradient(x0, y0, x1, y1,
                    gradientColors, null, Shader.TileMode.CLAMP);
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setPathEffect(null);
        paint.setShader(gradient);
        paint.setColor(fillColor);
        // With a gradient the shader supplies the colors and only the overall alpha applies; a
        // solid fill scales its own alpha, so fill alpha 128 with overall alpha 128 gives
        // 128*128/255 = 64.
        paint.setAlpha(gradient == null ? Color.alpha(fillColor) * alpha / 255 : alpha);
        RoundedShapes.buildSquircle(path, rectF, radius);
        canvas.drawPath(path, paint);

        if (strokeWidth > 0 && Color.alpha(strokeColor) > 0) {
            // Insetting by half the stroke width keeps the stroke inside the bounds, and the
            // radius shrinks by the same amount with a floor of 0: width 4 and radius 10 give an
            // inset of 2 and a radius of 8. rectF is reset from the bounds at the start of each
            // draw.
            rectF.inset(strokeWidth / 2f, strokeWidth / 2f);
            paint.setShader(null);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidth);
            paint.setColor(strokeColor);
            paint.setAlpha(Color.alpha(strokeColor) * alpha / 255);
            paint.setPathEffect(dashEffect);
            RoundedShapes.buildSquircle(path, rectF, Math.max(0f, radius - strokeWidth / 2f));
            canvas.drawPath(path, paint);
            paint.setPathEffect(null);
        }
    }
}
