/*
 * Lays out buttons in a horizontal row and paints the focus highlight behind them. Child focus
 * changes and window focus changes invalidate the row so that dispatchDraw repaints it. When a
 * child holds focus, dispatchDraw draws a rounded fill and stroke, stronger when that child is
 * focusedRow and the window has focus. With no focused child it draws a thin divider line near the
 * bottom instead.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

public final class FocusableButtonRow extends LinearLayout {

    public final FileToolsController owner;
    public final View[] childSlots = new View[4];
    public final RoundedGradientDrawable focusBackground;
    public final Paint dividerPaint;
    /**
     * Assigned from outside this class; the stronger highlight is drawn only when this view is the
     * focused child.
     */
    public LinearLayout focusedRow;

    public FocusableButtonRow(FileToolsController owner) {
        super(owner.host);
        this.owner = owner;
        HostActivity activity = owner.host;
        focusBackground = new RoundedGradientDrawable(activity.uiScale);
        dividerPaint = new Paint();
        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // The bottom padding is left out of the highlight, whose bounds end at the height minus
        // this padding.
        setPadding(0, 0, activity.toPixels(15f), activity.toPixels(6f));
        // Clipping is turned off so that children and their effects can draw past the row's
        // bounds.
        setClipChildren(false);
        setClipToPadding(false);
        focusBackground.setCornerRadius(activity.toPixels(12f));
        dividerPaint.setColor(0x1fffffff);
    }

    @Override
    public void requestChildFocus(View child, View focused) {
        super.requestChildFocus(child, focused);
        invalidate();
    }

    @Override
    public void clearChildFocus(View child) {
        super.clearChildFocus(child);
        invalidate();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        invalidate();
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        HostActivity activity = owner.host;
        View focusedChild = getFocusedChild();
        if (focusedChild != null) {
            boolean strongLight = focusedChild == focusedRow && hasWindowFocus();
            int surfaceColor = strongLight ? 0x225a5b54 : 0x1953544e;
            focusBackground.setColor(surfaceColor);
            // Math.max keeps the stroke at least one pixel wide when 0.75 units scale to less than
            // one pixel.
            int strokeWidth = Math.max(1, activity.toPixels(strongLight ? 1.1f : 0.75f));
            int strokeColor = strongLight ? 0xedfffdf4 : 0x72fffdf4;
            focusBackground.setStroke(strokeWidth, strokeColor);
            focusBackground.setBounds(0, 0, getWidth(), getHeight() - getPaddingBottom());
            focusBackground.draw(canvas);
        } else {
            // The divider sits 3 units above the bottom edge and is at least one pixel tall.
            int y = getHeight() - activity.toPixels(3f);
            canvas.drawRect(0f, y, getWidth(), y + Math.max(1, activity.toPixels(0.5f)), dividerPaint);
        }
        // Children are drawn after the background, so the buttons appear above the highlight.
        super.dispatchDraw(canvas);
    }

}
