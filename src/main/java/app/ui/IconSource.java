package app.ui;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * A small stroked line icon chosen by name, drawn on a 24×24 grid scaled to the bounds: "square"
 * is an empty check box and "square-check" a ticked one. It takes the colour of its tint for the
 * current state (white without a tint).
 */
public final class IconSource extends Drawable {
    public final String name;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF box = new RectF();
    public final Path tick = new Path();
    public ColorStateList tint;

    public IconSource(String name) {
        this.name = name;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2.0f);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setColor(0xFFFFFFFF);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        if (bounds.isEmpty()) return;
        int save = canvas.save();
        canvas.translate(bounds.left, bounds.top);
        canvas.scale(bounds.width() / 24.0f, bounds.height() / 24.0f);
        if (tint != null) paint.setColor(tint.getColorForState(getState(), tint.getDefaultColor()));
        box.set(3.0f, 3.0f, 21.0f, 21.0f);
        canvas.drawRoundRect(box, 2.0f, 2.0f, paint);
        if ("square-check".equals(name)) {
            tick.reset();
            tick.moveTo(8.0f, 12.0f);
            tick.lineTo(11.0f, 15.0f);
            tick.lineTo(16.5f, 9.0f);
            canvas.drawPath(tick, paint);
        }
        canvas.restoreToCount(save);
    }

    @Override
    public void setTintList(ColorStateList tint) {
        this.tint = tint;
        invalidateSelf();
    }

    @Override
    public boolean isStateful() {
        return tint != null && tint.isStateful();
    }

    @Override
    public boolean onStateChange(int[] state) {
        invalidateSelf();
        return tint != null;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter filter) {
        paint.setColorFilter(filter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public int getIntrinsicWidth() {
        return 24;
    }

    @Override
    public int getIntrinsicHeight() {
        return 24;
    }
}
