/*
 * Draws a small white pill reading 新版本 just past the top-right corner of an anchor button. It is a
 * separate overlay view that takes no focus, clicks or accessibility. Positions come from the
 * window coordinates of both views, so the overlay only needs to share a window with the anchor.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;

import home.quiet.tv.AppManagementActivity;

import java.lang.reflect.Field;
import compat.ViewFields;

public final class UpdateBadgeView extends View {
    public final View anchor;
    public final float density;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * This is a plain field, so setting it does not trigger a redraw; the badge appears or
     * disappears on the next draw.
     */
    public boolean showBadge;

    public UpdateBadgeView(AppManagementActivity activity, Button anchor, float density) {
        super(activity);
        this.anchor = anchor;
        this.density = density;
        // Reading the static field makes sure ViewFields is initialized.
        Field field = ViewFields.cachedField;
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        setFocusable(false);
        setClickable(false);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A zero width means the anchor has not been laid out yet, so its position cannot be used.
        if (!showBadge || anchor.getWidth() == 0) {
            return;
        }
        int[] anchorLocation = new int[2];
        int[] viewLocation = new int[2];
        anchor.getLocationInWindow(anchorLocation);
        getLocationInWindow(viewLocation);
        float x = anchorLocation[0] - viewLocation[0] + anchor.getWidth() + 8f * density;
        float y = anchorLocation[1] - viewLocation[1] - 8f * density;
        // The pill is 38 by 14 scaled by density, with its right edge 8 past the anchor's right
        // and its top 8 above the anchor's top. Example: density 2 gives 76×28 px with a radius of
        // 14.
        RectF rect = new RectF(x - 38f * density, y, x, y + 14f * density);
        float radius = rect.height() / 2f;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        canvas.drawRoundRect(rect, radius, radius, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(1f, density * 0.75f));
        paint.setColor(Color.WHITE);
        canvas.drawRoundRect(rect, radius, radius, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(8f * density);
        paint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(0xE6000000);
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        // Subtracting half of ascent plus descent centers the glyphs vertically on the pill's
        // middle.
        canvas.drawText("新版本", rect.centerX(), rect.centerY() - (fontMetrics.ascent + fontMetrics.descent) / 2f, paint);
    }
}
