/*
 * Draws a small line-art weather icon chosen by a numeric code string. The constructor maps the
 * code once to an icon type from 0 to 8 and configures a single stroke paint. draw() scales a
 * 24-unit design grid to the bounds and strokes the shapes for that type. Alpha and color filter
 * changes go to that same paint, so they affect every shape.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public final class IconDrawable extends Drawable {

    public final int iconType;
    public final Paint paint;

    public IconDrawable(String code) {
        paint = new Paint(1);
        int type;
        try {
            int n = Integer.parseInt(code);
            // Order matters: 302 to 304 are tested before the 300s range, so "303" gives type 5
            // while "350" gives 3. "100" is 0, "152" is 2, "901" is 7, and any unmatched number or
            // non-numeric string falls to 8.
            type = n == 100 ? 0 : (n == 150 ? 1 : (n >= 101 && n <= 104 || n >= 151 && n <= 153 ? 2 : (n >= 302 && n <= 304 ? 5 : (n >= 300 && n < 400 ? 3 : (n >= 400 && n < 500 ? 4 : (n >= 500 && n < 600 ? 6 : (n == 900 || n == 901 ? 7 : 8)))))));
        } catch (NumberFormatException e) {
            type = 8;
        }
        iconType = type;
        paint.setColor(-1644563);
        paint.setStrokeWidth(1.7f);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    @Override // android.graphics.drawable.Drawable
    public final void draw(Canvas canvas) {
        Rect rect = getBounds();
        // Saving and then restoring to this count keeps the translate and scale below from leaking
        // into the caller's later drawing.
        int saveCount = canvas.save();
        canvas.translate(rect.left, rect.top);
        // After this scale, one design unit is width/24 pixels. For 48 by 48 bounds, point (12,
        // 12) lands 24 pixels in from the top-left corner.
        canvas.scale(((float) rect.width()) / 24.0f, ((float) rect.height()) / 24.0f);
        Paint paint = this.paint;
        int type = iconType;
        if (type == 0) {
            canvas.drawCircle(12.0f, 12.0f, 4.0f, paint);
            for (int i2 = 0; i2 < 8; i2 += 1) {
                // Eight rays at 45 degree steps, each running from radius 7 to radius 9. Ray 2 is
                // at 90 degrees and runs from (12, 19) to (12, 21).
                double angle = ((double) i2) * 3.141592653589793 / 4.0;
                float cos = (float) Math.cos(angle);
                float sin = (float) Math.sin(angle);
                float center = 12.0f;
                float x1 = center + (7.0f * cos);
                float y1 = center + (7.0f * sin);
                float x2 = center + (cos * 9.0f);
                float y2 = center + (9.0f * sin);
                canvas.drawLine(x1, y1, x2, y2, paint);
            }
        } else if (type == 1) {
            Path path = new Path();
            path.moveTo(16.0f, 3.0f);
            path.cubicTo(4.0f, 2.0f, 1.0f, 18.0f, 12.0f, 21.0f);
            path.cubicTo(16.0f, 22.0f, 20.0f, 19.0f, 21.0f, 15.0f);
            path.cubicTo(13.0f, 18.0f, 9.0f, 8.0f, 16.0f, 3.0f);
            canvas.drawPath(path, paint);
        } else if (type >= 2 && type <= 5) {
            Path path2 = new Path();
            path2.moveTo(5.0f, 15.0f);
            path2.cubicTo(-1.0f, 14.0f, 1.0f, 7.0f, 6.0f, 8.0f);
            path2.cubicTo(6.0f, 1.0f, 16.0f, 1.0f, 18.0f, 8.0f);
            path2.cubicTo(24.0f, 7.0f, 25.0f, 15.0f, 19.0f, 15.0f);
            path2.close();
            canvas.drawPath(path2, paint);
            if (type == 3) {
                float startX = 7.0f;
                for (int i4 = 0; i4 < 3; i4 = (i4 + 1)) {
                    // Three slanted strokes start at x 7, 12 and 17 on y 18 and end 2 units
                    // further left on y 22.
                    float topX = ((float) (i4 * 5)) + startX;
                    float topY = 18.0f;
                    float bottomX = startX + (((float) (i4 * 5)) - 2.0f);
                    float bottomY = 22.0f;
                    canvas.drawLine(topX, topY, bottomX, bottomY, paint);
                }
            }
            if (type == 4) {
                float startX = 6.0f;
                for (int i3 = 0; i3 < 3; i3 += 1) {
                    // Three marks at x 6, 12 and 18, each a vertical stroke plus two crossing
                    // diagonals reaching 1.6 units to either side.
                    float x = ((float) (i3 * 6)) + startX;
                    float topY = 18.0f;
                    float bottomY = 22.0f;
                    canvas.drawLine(x, topY, x, bottomY, paint);
                    float halfWidth = 1.6f;
                    canvas.drawLine(x - halfWidth, 19.0f, x + halfWidth, 21.0f, paint);
                    canvas.drawLine(x - halfWidth, 21.0f, x + halfWidth, 19.0f, paint);
                }
            }
            if (type == 5) {
                Path path3 = new Path();
                path3.moveTo(13.0f, 16.0f);
                path3.lineTo(9.0f, 20.0f);
                path3.lineTo(14.0f, 20.0f);
                path3.lineTo(11.0f, 24.0f);
                canvas.drawPath(path3, paint);
            }
        } else if (type == 6) {
            for (int i = 0; i < 4; i += 1) {
                // Even rows run from x 3 to 18 and odd rows from 6 to 21, at y 5, 10, 15 and 20,
                // so the lines alternate their offset.
                boolean even = (i & 1) == 0;
                float evenStart = 3.0f;
                float oddStart = 6.0f;
                float startX = even ? evenStart : oddStart;
                float y = ((float) (i * 5)) + 5.0f;
                float endX = 18.0f;
                float oddEnd = 21.0f;
                if (!even) {
                    endX = oddEnd;
                }
                canvas.drawLine(startX, y, endX, y, paint);
            }
        } else if (type == 7) {
            RectF rectF = new RectF(9.0f, 3.0f, 15.0f, 17.0f);
            float radiusX = 3.0f;
            float radiusY = 3.0f;
            canvas.drawRoundRect(rectF, radiusX, radiusY, paint);
            canvas.drawCircle(12.0f, 18.0f, 4.0f, paint);
        } else {
            // Fallback shape for type 8: a ring of radius 9 with a short vertical stroke and a dot
            // below it.
            canvas.drawCircle(12.0f, 12.0f, 9.0f, paint);
            float x = 12.0f;
            float y = 6.0f;
            float endY = 13.0f;
            canvas.drawLine(x, y, x, endY, paint);
            x = 12.0f;
            y = 17.0f;
            canvas.drawPoint(x, y, paint);
        }
        canvas.restoreToCount(saveCount);
    }

    @Override // android.graphics.drawable.Drawable
    public final int getOpacity() {
        return -3;
    }

    @Override // android.graphics.drawable.Drawable
    public final void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        // The alpha stays on the shared paint for all later draws, and invalidateSelf asks for a
        // redraw so the change shows.
        invalidateSelf();
    }

    @Override // android.graphics.drawable.Drawable
    public final void setColorFilter(ColorFilter filter) {
        paint.setColorFilter(filter);
        invalidateSelf();
    }
}
