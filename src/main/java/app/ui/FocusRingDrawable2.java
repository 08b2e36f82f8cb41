/*
 * Draws a rounded or pill-shaped background whose fill and outline colors follow the view's
 * focused, enabled and window-focused states. Each draw insets the bounds horizontally by the
 * stroke width and vertically by a fixed dp amount. It then fills a squircle and strokes the same
 * shape, reusing one paint. Because it reports itself as stateful, it redraws on every state
 * change, and setAlpha and setColorFilter change nothing.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public final class FocusRingDrawable2 extends Drawable {
    public final String shape;
    public final OptionSelector host;
    public final Paint paint = new Paint(3);

    public FocusRingDrawable2(OptionSelector effectHost, String shapeName) {
        this.host = effectHost;
        this.shape = shapeName;
    }

    @Override
    public final void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // The stroke width scales with the host's uiScale, and insetting by it keeps the outline
        // inside the bounds.
        float lineWidth = host.host.uiScale * 0.75f;
        RectF rect = new RectF(
                (float) bounds.left + lineWidth,
                bounds.top + host.dp(4.48f),
                (float) bounds.right - lineWidth,
                bounds.bottom - host.dp(4.48f));
        boolean focused = false;
        boolean enabled = false;
        boolean windowFocused = false;

        for (int state : getState()) {
            if (state == android.R.attr.state_focused) {
                focused = true;
            }
            if (state == android.R.attr.state_enabled) {
                enabled = true;
            }
            if (state == android.R.attr.state_window_focused) {
                windowFocused = true;
            }
        }

        // Active focus needs all three states, so a focused view in an unfocused window draws as
        // unfocused.
        boolean activeFocus = focused && enabled && windowFocused;
        // The circle shape uses half the inset height as its radius, giving fully round ends; any
        // other shape name, null included, gets a 6dp corner.
        float corner = "circle".equals(shape) ? rect.height() / 2.0f : host.dp(6.0f);
        paint.setStyle(android.graphics.Paint.Style.FILL);
        paint.setColor(activeFocus ? 855638016 : 570425343);
        RoundedShapes.drawSquircle(canvas, rect, corner, corner, paint);
        paint.setStyle(android.graphics.Paint.Style.STROKE);
        paint.setStrokeWidth(host.host.uiScale * 0.75f);
        // For the outline color, a disabled state takes precedence over focus.
        paint.setColor(!enabled ? 1946157055 : (activeFocus ? -436207616 : -1));
        RoundedShapes.drawSquircle(canvas, rect, corner, corner, paint);
    }

    @Override
    public final void setAlpha(int alpha) {
    }

    @Override
    public final void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public final int getOpacity() {
        return android.graphics.PixelFormat.TRANSLUCENT;
    }

    @Override
    public final boolean isStateful() {
        return true;
    }

    @Override
    public final boolean onStateChange(int[] state) {
        // Returning true tells the framework that the drawable's appearance changed with the new
        // state.
        invalidateSelf();
        return true;
    }
}
