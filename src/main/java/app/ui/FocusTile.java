/*
 * Focusable tile that shows an icon above a single-line, end-ellipsized label and keeps a
 * DownloadHandle entry field. Focus changes swap the label typeface and trigger a redraw. While
 * both the tile and its window have focus, a translucent rounded highlight is painted behind the
 * children. onMeasure fixes the tile height and sizes the icon at 16:9 inside a horizontal inset,
 * and onLayout centers both children with the label below the icon.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

public final class FocusTile extends FrameLayout {
    public DownloadHandle entry;
    public final ImageView icon;
    public final TextView label;
    public final BatchModePanel host;
    public final Paint focusPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF bounds = new RectF();
    public FocusTile(BatchModePanel host) {
        super(host.activity);
        this.host = host;
        final HostActivity activity = host.activity;
        setFocusable(true);
        setFocusableInTouchMode(true);
        setClipChildren(false);
        icon = new ImageView(activity);
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(icon);
        label = activity.createCenteredText("", 14);
        label.setSingleLine(true);
        label.setEllipsize(TextUtils.TruncateAt.END);
        addView(label);
        setOnTouchListener(new ClickTouchListener(this));
        setOnKeyListener(new KeyHandler(6, this));
    }
    @Override
    public final void onFocusChanged(boolean hasFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(hasFocus, direction, previouslyFocusedRect);
        // The typeface follows focus, and invalidate lets dispatchDraw add or remove the
        // highlight.
        label.setTypeface(host.activity.createSansTypeface(hasFocus));
        invalidate();
    }
    @Override
    public final void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // The highlight also depends on window focus, so gaining or losing it must repaint the
        // tile.
        invalidate();
    }
    @Override
    public final void dispatchDraw(Canvas canvas) {
        // The highlight is painted before super.dispatchDraw so that the icon and label are drawn
        // on top of it. 0x26FFFFFF is white at low alpha.
        if(isFocused() && hasWindowFocus()) {
            focusPaint.setColor(0x26FFFFFF);
            bounds.set(0, 0, getWidth(), getHeight());
            final HostActivity activity = host.activity;
            RoundedShapes.drawSquircle(canvas, bounds, activity.toPixels(16), activity.toPixels(16), focusPaint);
        }
        super.dispatchDraw(canvas);
    }
    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int width = View.MeasureSpec.getSize(widthMeasureSpec);
        final HostActivity activity = host.activity;
        final int inset = activity.toPixels(12);
        // Example: a width of 412 with toPixels(12) returning 12 gives an icon 400 wide and
        // round(400*9/16) = 225 high. Math.max keeps the width at least 1 when the tile is
        // narrower than the inset.
        final int iconWidth = Math.max(1, width - inset);
        final int iconHeight = Math.round(iconWidth * 9 / 16f);
        // The height is fixed whatever the incoming spec says; only the width is taken from the
        // spec.
        setMeasuredDimension(width, activity.toPixels(122));
        icon.measure(View.MeasureSpec.makeMeasureSpec(iconWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(iconHeight, View.MeasureSpec.EXACTLY));
        label.measure(View.MeasureSpec.makeMeasureSpec(iconWidth, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(activity.toPixels(18), View.MeasureSpec.EXACTLY));
    }
    @Override
    public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Half of the leftover width goes on each side, which centers the icon and the label,
        // since both are measured to the icon's width.
        final int inset = (getWidth() - icon.getMeasuredWidth()) / 2;
        final HostActivity activity = host.activity;
        final int iconTop = activity.toPixels(10);
        // The label starts toPixels(6) below the icon's bottom edge.
        final int labelTop = iconTop + icon.getMeasuredHeight() + activity.toPixels(6);
        icon.layout(inset, iconTop, getWidth() - inset, iconTop + icon.getMeasuredHeight());
        label.layout(inset, labelTop, getWidth() - inset, labelTop + label.getMeasuredHeight());
    }
}
