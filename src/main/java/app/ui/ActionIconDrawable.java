/*
 * Draws a round action button: one RoundedDrawable background layer, a hover fill, a thin outer
 * ring and a stroked icon chosen by name. The constructor maps the name to an index and the index
 * to path data, which is parsed once into iconPath. draw reads the anchor view's hover, focus,
 * window-focus and enabled state on each call, so state changes appear only on the next draw. One
 * Paint is shared by every step and is restyled before each.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

import app.graphics.PathParser;

public final class ActionIconDrawable extends LayerDrawable {
    public final QuickControlsPage page;
    public final Paint paint = new Paint(3);
    public final Path iconPath;
    public final AlphaFadeView anchor;

    public ActionIconDrawable(QuickControlsPage quickControlsPage, String str, AlphaFadeView anchor) {
        super(new Drawable[] { new RoundedDrawable(quickControlsPage.density, 999.0f, 0, false) });
        this.page = quickControlsPage;
        this.anchor = anchor;
        int iconIndex;
        // Names other than the seven listed, including ones with different case, get -1 and use
        // the default path below. A null name throws, because a String switch calls hashCode.
        switch (str) {
            case "commit":
                iconIndex = 0;
                break;
            case "remove":
                iconIndex = 1;
                break;
            case "up":
                iconIndex = 2;
                break;
            case "add":
                iconIndex = 3;
                break;
            case "down":
                iconIndex = 4;
                break;
            case "sort":
                iconIndex = 5;
                break;
            case "replace":
                iconIndex = 6;
                break;
            default:
                iconIndex = -1;
                break;
        }
        // Each path is written for a 16 by 16 unit box, which draw scales to dp(16).
        String pathData;
        switch (iconIndex) {
            case 0:
                pathData = "M2 8l4 4L14 3";
                break;
            case 1:
                pathData = "M2 8h12";
                break;
            case 2:
                pathData = "M8 14V2m-4 4 4-4 4 4";
                break;
            case 3:
                pathData = "M8 2v12M2 8h12";
                break;
            case 4:
                pathData = "M8 2v12m-4-4 4 4 4-4";
                break;
            case 5:
                pathData = "M5 14V2m-3 3 3-3 3 3M11 2v12m-3-3 3 3 3-3";
                break;
            case 6:
                pathData = "M2 5h11m-3-3 3 3-3 3M14 11H3m3-3-3 3 3 3";
                break;
            default:
                pathData = "m3 3 10 10M13 3 3 13";
                break;
        }
        this.iconPath = PathParser.parse(pathData);
    }

    @Override
    public void draw(Canvas canvas) {
        QuickControlsPage btn = this.page;
        float f = btn.density;
        Rect bounds = getBounds();
        AlphaFadeView btn2 = this.anchor;
        boolean hovered = btn2.isHovered();
        boolean focused = btn2.hasFocus();
        Paint paint = this.paint;
        // hover background when not focused
        if (hovered && !focused) {
            // Style and color are set here on each pass because the previous draw left the shared
            // Paint in stroke style.
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(452984831);
            canvas.drawOval(new RectF(bounds), paint);
        }

        // The background layers are drawn after the hover oval, so they paint over it.
        super.draw(canvas);

        boolean isFocusedWithWindow = btn2.hasFocus() && btn2.hasWindowFocus();

        Rect localBounds = getBounds();
        float exactCenterX = localBounds.exactCenterX();
        float exactCenterY = localBounds.exactCenterY();

        // stroke paint
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(f * 0.75f);
        paint.setColor(isFocusedWithWindow ? Integer.MIN_VALUE : 536870911);

        // outer circle
        canvas.drawCircle(exactCenterX, exactCenterY, btn.dp(10.56f) - (f * 0.375f), paint);

        int saveCount = canvas.save();
        // Moving the origin dp(8) left of and above the center, then scaling by dp(16)/16, maps
        // the path's 0..16 coordinates onto a dp(16) square centered in the bounds. The 1.5 stroke
        // width is in path units and scales with them.
        canvas.translate(exactCenterX - btn.dp(8.0f), exactCenterY - btn.dp(8.0f));
        canvas.scale(btn.dp(16.0f) / 16.0f, btn.dp(16.0f) / 16.0f);

        // A disabled anchor takes precedence over focus when the icon color is picked.
        paint.setColor(!btn2.isEnabled() ? 1946157055 : isFocusedWithWindow ? -436207616 : -1);
        paint.setStrokeWidth(1.5f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        canvas.drawPath(iconPath, paint);
        canvas.restoreToCount(saveCount);
    }
}
