/*
 * Paints a rounded squircle behind its single rounded layer. The fill is a faint white while the
 * hover target view reports hover, and the fixed normal color otherwise. The radius of 12 is
 * scaled by the theme density and resolved against the current bounds on every draw.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.widget.LinearLayout;

/** Draws a rounded background that lightens while its row is hovered. */
public final class HoverHighlightDrawable extends LayerDrawable {
    public final QuickControlsPage theme;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public final LinearLayout hoverTarget;
    public final float radius;
    public final int normalColor;

    public HoverHighlightDrawable(QuickControlsPage theme, LinearLayout content, int focusColor, int hoverColor) {
        super(new Drawable[] {
                new RoundedDrawable(theme.density, 12, 12, 0, hoverColor, false, false)
        });
        this.theme = theme;
        hoverTarget = content;
        radius = 12;
        normalColor = focusColor;
    }

    @Override public final void draw(Canvas canvas) {
        int color = hoverTarget.isHovered() ? 0x1AFFFFFF : normalColor;
        paint.setColor(color);
        // Bounds are read again on each draw, so the shape follows any size change without cached
        // geometry.
        RectF bounds = new RectF(getBounds());
        float resolvedRadius = RoundedShapes.resolveCornerRadius(bounds, radius * theme.density, theme.density);
        RoundedShapes.drawSquircle(canvas, bounds, resolvedRadius, resolvedRadius, paint);
        // The layer is drawn last, so the hover-colored rounded layer sits on top of the squircle.
        super.draw(canvas);
    }
}
