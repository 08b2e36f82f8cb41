/*
 * The frame draws its children first and the border last, so the border sits on top of child
 * content; its bounds are reset on every draw, so it follows any size change.
 */
package app.ui;

import android.content.Context;
import android.graphics.Canvas;

/** Draws a rounded border drawable over its children. */
public final class BorderedView extends OverlayFrameLayout {
    public final RoundedDrawable border;

    public BorderedView(DesktopSettings owner, Context context) {
        super(context);
        this.border = new RoundedDrawable(
                owner.density, 11.52f, 11.52f, 0, 905969663, false, false);
    }

    @Override
    public final void dispatchDraw(Canvas canvas) {
        // The order matters: the border must be drawn after the children for it to cover them.
        super.dispatchDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        border.setBounds(0, 0, width, height);
        border.draw(canvas);
    }
}
