package app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.widget.LinearLayout;

/**
 * The import sheet's source tabs (phone, local files, USB) as one segmented row: between two
 * neighbouring tabs it draws a thin divider, left out next to the selected or focused tab, whose
 * own background marks it. Redrawn whenever focus moves inside the row.
 */
public final class DividerView extends LinearLayout {
    public final MediaImportDialog owner;
    public final Paint dividerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public DividerView(MediaImportDialog owner, Context context) {
        super(context);
        this.owner = owner;
        dividerPaint.setColor(0x33FFFFFF);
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
    public void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        float width = Math.max(1f, owner.activity.uiScale);
        int inset = getHeight() / 4;
        for (int i = 1; i < getChildCount(); i++) {
            View left = getChildAt(i - 1);
            View right = getChildAt(i);
            if (left.isSelected() || right.isSelected() || left.hasFocus() || right.hasFocus()) continue;
            float x = right.getLeft() - width / 2f;
            canvas.drawRect(x, inset, x + width, getHeight() - inset, dividerPaint);
        }
    }
}
