/*
 * A ViewGroup that lays children out in rows. onMeasure measures every child, wraps to a new row
 * when the next one would overflow the width, records each child's rectangle in childBounds and
 * shifts finished rows to centre them. onLayout then places each child at the rectangle stored for
 * its index.
 */
package app.ui;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public final class FlowLayout extends ViewGroup {
    /**
     * One rectangle per child, in child order, rebuilt on every measure pass.
     */
    public final ArrayList childBounds = new ArrayList();
    public final AppsPanel config;

    public FlowLayout(final AppsPanel config) {
        super(config.activity);
        this.config = config;
        setClipChildren(false);
        setClipToPadding(false);
    }

    @Override
    public final void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
        // This relies on a measure pass having filled childBounds for the current children.
        for (int index = 0; index < getChildCount(); index++) {
            final Rect bounds = (Rect) childBounds.get(index);
            getChildAt(index).layout(bounds.left, bounds.top, bounds.right, bounds.bottom);
        }
    }

    // Places children in wrapping rows and centres each row horizontally.
    @Override
    public final void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final HostActivity host = config.activity;
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        childBounds.clear();
        int x = 0;
        int y = 0;
        int rowHeight = 0;
        int rowStart = 0;
        for (int index = 0; index < getChildCount(); index++) {
            final View child = getChildAt(index);
            // Each child may be at most the full width but is forced to exactly toPixels(34.56)
            // tall.
            child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(host.toPixels(34.56F), MeasureSpec.EXACTLY));
            final int childWidth = child.getMeasuredWidth();
            final int childHeight = child.getMeasuredHeight();
            // The x > 0 test keeps a child wider than the layout alone on its own row, so it is
            // not wrapped again and again.
            if (x > 0 && x + childWidth > width) {
                // The trailing gap is removed before centring. For example, with width 300, a 6
                // pixel gap and two 100-wide children, x is 212, so the offset is (300−206)/2 =
                // 47.
                final int offset = Math.max(0, (width - (x - host.toPixels(6.0F))) / 2);
                for (int row = rowStart; row < index; row++) {
                    ((Rect) childBounds.get(row)).offset(offset, 0);
                }
                x = 0;
                rowStart = index;
                y += rowHeight + host.toPixels(6.0F);
                rowHeight = 0;
            }
            childBounds.add(new Rect(x, y, x + childWidth, y + childHeight));
            x += childWidth + host.toPixels(6.0F);
            rowHeight = Math.max(rowHeight, childHeight);
        }
        final int finalRowStart = rowStart;
        // The last row is centred here. With no children x is 0, so the inner max keeps the row
        // width at zero.
        final int offset2 = Math.max(0, (width - Math.max(0, x - host.toPixels(6.0F))) / 2);
        for (int row2 = finalRowStart; row2 < getChildCount(); row2++) {
            ((Rect) childBounds.get(row2)).offset(offset2, 0);
        }
        // The height is the top of the last row plus its tallest child, resolved against the
        // parent's spec.
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(y + rowHeight, heightMeasureSpec));
    }
}
