/*
 * Draws a switch whose checked state is fixed at construction, so showing a different state needs
 * a new instance.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * Switch drawable: rounded track (green when checked, translucent white otherwise) + white thumb.
 * The thumb sits at the right end when checked and at the left end otherwise.
 */
public final class ToggleDrawable2 extends Drawable {
    public final WallpaperScreen screen;
    public final boolean checked;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ToggleDrawable2(WallpaperScreen screen, boolean checked) {
        this.screen = screen;
        this.checked = checked;
    }

    @Override
    public void draw(Canvas canvas) {
        var bounds = getBounds();
        // Using half the height as the corner radius gives the track fully round ends.
        float radius = bounds.height() / 2f;

        paint.setColor(checked ? 0xFF34C759 : 0x26FFFFFF);
        canvas.drawRoundRect(new RectF(bounds), radius, radius, paint);

        paint.setColor(0xFFFFFFFF);
        // The thumb is inset from the track's half-height by dp(2.0F), leaving a ring of track
        // around it. Example: a 24 px track with dp returning 4 gives a radius of 12 and a thumb
        // radius of 8.
        float thumbRadius = radius - screen.dp(2.0F);
        // Centering the thumb one track radius in from an end makes it concentric with that
        // rounded end cap.
        float thumbCx = checked ? bounds.right - radius : bounds.left + radius;
        canvas.drawCircle(thumbCx, bounds.centerY(), thumbRadius, paint);
    }

    @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
    @Override public void setColorFilter(ColorFilter cf) { paint.setColorFilter(cf); }
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
