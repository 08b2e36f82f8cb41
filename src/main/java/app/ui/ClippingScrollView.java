/*
 * ScrollView that clips its children's drawing to the area currently scrolled into view. Every
 * branch of dispatchDraw does the same work, including mode 1, which falls out of the switch to
 * the code after it. Each branch saves the canvas, clips to a rectangle that starts at the scroll
 * offset and spans the view's width and height, draws the children and restores, so mode does not
 * change what is drawn.
 */
package app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.widget.ScrollView;

public final class ClippingScrollView
extends ScrollView {
    public final int mode;

    public ClippingScrollView(Context ctx, int mode) {
        super(ctx);
        this.mode = mode;
    }

    @Override
    public final void dispatchDraw(Canvas canvas) {
        switch (this.mode) {
            default: {
                int count = canvas.save();
                int startX = this.getScrollX();
                int startY = this.getScrollY();
                int endX = this.getScrollX() + this.getWidth();
                int endY = this.getScrollY() + this.getHeight();
                // Example: scrollX 0, scrollY 300, width 600 and height 800 give a clip from (0,
                // 300) to (600, 1100), the visible part in content coordinates.
                canvas.clipRect(startX, startY, endX, endY);
                super.dispatchDraw(canvas);
                // Restoring to the saved count keeps the clip from affecting anything drawn on
                // this canvas after the children.
                canvas.restoreToCount(count);
                return;
            }
            case 0: {
                int count = canvas.save();
                int startX = this.getScrollX();
                int startY = this.getScrollY();
                int endX = this.getScrollX() + this.getWidth();
                int endY = this.getScrollY() + this.getHeight();
                canvas.clipRect(startX, startY, endX, endY);
                super.dispatchDraw(canvas);
                canvas.restoreToCount(count);
                return;
            }
            case 1: 
        }
        int count = canvas.save();
        int startX = this.getScrollX();
        int startY = this.getScrollY();
        int endX = this.getScrollX() + this.getWidth();
        int endY = this.getScrollY() + this.getHeight();
        canvas.clipRect(startX, startY, endX, endY);
        super.dispatchDraw(canvas);
        canvas.restoreToCount(count);
    }
}
