/*
 * Paints the focus and selection look of a launcher tile. onStateChange records selection and
 * window focus from the state set, and draw then paints around the inner layer based on those
 * flags and on large. A small tile shows its fill and outline only when selected without focus. A
 * large tile shows its capsule whenever it is selected, black-tinted when focused and white
 * otherwise. Both modes run the same code and differ only in which panel type provides density and
 * the HostActivity.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

/**
 * Wraps one RoundedDrawable layer. It adds a selection fill and outline behind that layer and a
 * bottom capsule in front of it. When mode is 0, source is an AppsPanel; otherwise it is a
 * ChildModePanel.
 */
public final class FocusRingDrawable extends LayerDrawable {

    public final int mode;
    public final AppManagementPanel source;
    public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Large tiles get a 999 corner radius on the inner layer instead of 12, and they use the
     * capsule rather than the fill and outline.
     */
    public final boolean large;
    /**
     * True only when the state set holds both state_focused and state_window_focused.
     */
    public boolean windowFocused;
    public boolean selected;

    public FocusRingDrawable(AppsPanel panel, boolean isLarge) {
        super(new Drawable[]{new RoundedDrawable(panel.density, isLarge ? 999f : 12f, 0, false)});
        mode = 0;
        source = panel;
        large = isLarge;
    }

    public FocusRingDrawable(ChildModePanel panel, boolean isLarge) {
        super(new Drawable[]{new RoundedDrawable(panel.density, isLarge ? 999f : 12f, 0, false)});
        mode = 1;
        source = panel;
        large = isLarge;
    }

    // The selected state is drawn here and withheld from the layers.
    @Override
    public boolean onStateChange(int[] states) {
        switch (mode) {
            case 0:
                int selectedCount = 0;
                int focusedCount = 0;
                int windowFocusedCount = 0;
                int otherCount = 0;
                int index = 0;
                // One pass counts selected entries, all other entries, focused entries and
                // window-focused entries. For {focused, window_focused, selected} this gives
                // selectedCount 1, otherCount 2, focusedCount 1 and windowFocusedCount 1, so both
                // selected and windowFocused become true.
                while (index < states.length) {
                    if (states[index] == android.R.attr.state_selected) {
                        selectedCount++;
                    } else {
                        otherCount++;
                    }
                    if (states[index] == android.R.attr.state_focused) {
                        focusedCount++;
                    }
                    if (states[index] == android.R.attr.state_window_focused) {
                        windowFocusedCount++;
                    }
                    index++;
                }
                selected = selectedCount != 0;
                windowFocused = focusedCount != 0 && windowFocusedCount != 0;
                // otherCount sizes the array exactly, so it holds every state except
                // state_selected, in the original order.
                int[] filtered = new int[otherCount];
                int filterIndex = 0;
                for (int state : states) {
                    if (state != android.R.attr.state_selected) {
                        filtered[filterIndex++] = state;
                    }
                }
                // Returning true with invalidateSelf redraws on every state change, even when
                // neither flag has changed.
                super.onStateChange(filtered);
                invalidateSelf();
                return true;
            // Same logic as case 0; only the source panel type differs.
            default:
                int selectedCount1 = 0;
                int focusedCount1 = 0;
                int windowFocusedCount1 = 0;
                int otherCount1 = 0;
                int index1 = 0;
                while (index1 < states.length) {
                    if (states[index1] == android.R.attr.state_selected) {
                        selectedCount1++;
                    } else {
                        otherCount1++;
                    }
                    if (states[index1] == android.R.attr.state_focused) {
                        focusedCount1++;
                    }
                    if (states[index1] == android.R.attr.state_window_focused) {
                        windowFocusedCount1++;
                    }
                    index1++;
                }
                selected = selectedCount1 != 0;
                windowFocused = focusedCount1 != 0 && windowFocusedCount1 != 0;
                int[] filtered1 = new int[otherCount1];
                int filterIndex1 = 0;
                for (int state : states) {
                    if (state != android.R.attr.state_selected) {
                        filtered1[filterIndex1++] = state;
                    }
                }
                super.onStateChange(filtered1);
                invalidateSelf();
                return true;
        }
    }

    @Override
    public void draw(Canvas canvas) {
        switch (mode) {
            case 0:
                HostActivity activity = ((AppsPanel) source).activity;
                float density = ((AppsPanel) source).density;
                Rect bounds = getBounds();
                RectF rect = new RectF(bounds);
                // The translucent fill and outline are painted before super.draw, so they sit
                // behind the inner layer.
                if (selected && !large && !windowFocused) {
                    fillPaint.setStyle(Paint.Style.FILL);
                    fillPaint.setColor(0x0BFFFFFF);
                    RoundedShapes.drawSquircle(canvas, rect, activity.toPixels(12), activity.toPixels(12), fillPaint);
                    fillPaint.setStyle(Paint.Style.STROKE);
                    // The stroke is 0.75 density units wide and the rectangle is inset by half of
                    // that, so the whole stroke stays inside the bounds. At density 2 the stroke
                    // is 1.5 px and the inset is 0.75 px on each side.
                    fillPaint.setStrokeWidth(0.75f * density);
                    fillPaint.setColor(0x1FFFFFFF);
                    float inset = 0.375f * density;
                    rect.inset(inset, inset);
                    RoundedShapes.drawSquircle(canvas, rect, activity.toPixels(12), activity.toPixels(12), fillPaint);
                    // The style is restored to FILL because the capsule below reuses the same
                    // paint.
                    fillPaint.setStyle(Paint.Style.FILL);
                }
                super.draw(canvas);
                // The capsule is painted after super.draw, so it lies on top of the inner layer.
                if (selected && large) {
                    fillPaint.setColor(windowFocused ? 0xE6000000 : 0xFFFFFFFF);
                    float capsuleWidth = activity.toPixels(18);
                    float capsuleHeight = activity.toPixels(3);
                    float centerX = bounds.exactCenterX();
                    // The capsule is centered horizontally on the bottom edge. For bounds from 0
                    // to 200 where toPixels(18) returns 36, it spans x 82 to 118, and its height
                    // of toPixels(3) rises up from bounds.bottom.
                    rect.set(centerX - capsuleWidth / 2.0f, bounds.bottom - capsuleHeight, bounds.exactCenterX() + capsuleWidth / 2.0f, bounds.bottom);
                    RoundedShapes.drawSquircle(canvas, rect, capsuleHeight / 2.0f, capsuleHeight / 2.0f, fillPaint);
                    break;
                }
                break;
            default:
                HostActivity activity1 = ((ChildModePanel) source).activity;
                float density1 = ((ChildModePanel) source).density;
                Rect bounds1 = getBounds();
                RectF rect1 = new RectF(bounds1);
                if (selected && !large && !windowFocused) {
                    fillPaint.setStyle(Paint.Style.FILL);
                    fillPaint.setColor(0x0BFFFFFF);
                    RoundedShapes.drawSquircle(canvas, rect1, activity1.toPixels(12), activity1.toPixels(12), fillPaint);
                    fillPaint.setStyle(Paint.Style.STROKE);
                    fillPaint.setStrokeWidth(0.75f * density1);
                    fillPaint.setColor(0x1FFFFFFF);
                    float inset = 0.375f * density1;
                    rect1.inset(inset, inset);
                    RoundedShapes.drawSquircle(canvas, rect1, activity1.toPixels(12), activity1.toPixels(12), fillPaint);
                    fillPaint.setStyle(Paint.Style.FILL);
                }
                super.draw(canvas);
                if (selected && large) {
                    fillPaint.setColor(windowFocused ? 0xE6000000 : 0xFFFFFFFF);
                    float capsuleWidth = activity1.toPixels(18);
                    float capsuleHeight = activity1.toPixels(3);
                    float centerX = bounds1.exactCenterX();
                    rect1.set(centerX - capsuleWidth / 2.0f, bounds1.bottom - capsuleHeight, bounds1.exactCenterX() + capsuleWidth / 2.0f, bounds1.bottom);
                    RoundedShapes.drawSquircle(canvas, rect1, capsuleHeight / 2.0f, capsuleHeight / 2.0f, fillPaint);
                    break;
                }
                break;
        }
    }
}
