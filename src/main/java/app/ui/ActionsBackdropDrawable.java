/*
 * Paints the rounded backdrop behind the app actions menu of HomeAppActionsActivity. It needs a
 * backdrop bitmap and the glass setting on. Then it draws a downward-offset shadow, the
 * screen-sized backdrop bitmap clipped to the rounded shape and aligned with the menu's screen
 * position, a vertical gradient tint, and a thin outline. Otherwise it draws only the plain
 * GradientDrawable from the activity. onBoundsChange must run before draw, because it builds the
 * clip path, the gradient and the fallback bounds that draw uses.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import home.quiet.tv.HomeAppActionsActivity;

public final class ActionsBackdropDrawable extends Drawable {
    public final HomeAppActionsActivity activity;
    public final GradientDrawable background;
    public final Paint paint = new Paint(3);
    public final RectF rect = new RectF();
    public final Path path = new Path();
    public final int[] location = new int[2];
    public LinearGradient gradient;

    public ActionsBackdropDrawable(HomeAppActionsActivity activity) {
        this.activity = activity;
        this.background = activity.createBackground(-13_618_114, -14_473_425, 956_301_311, 16);
    }

    @Override
    public void onBoundsChange(Rect bounds) {
        rect.set(bounds);
        path.reset();
        // The corner radius scales with uiScale; for example, uiScale 1.5 gives 33 px corners. The
        // path and the gradient are rebuilt on every bounds change.
        float radius = activity.uiScale * 22.0f;
        path.addRoundRect(rect, radius, radius, Path.Direction.CW);
        gradient = new LinearGradient(0.0f, bounds.top, 0.0f, bounds.bottom, 820_439_276, 539_766_840, Shader.TileMode.CLAMP);
        background.setBounds(bounds);
    }

    @Override
    public void draw(Canvas canvas) {
        // Checked on every draw, so clearing the backdrop or turning glass off takes effect at the
        // next redraw.
        if (activity.backdrop == null || !GlassSettings.getInstance(activity).isGlassEnabled()) {
            background.draw(canvas);
            return;
        }
        float radius = activity.uiScale * 22.0f;
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(null);
        paint.setColor(402_653_184);
        int save = canvas.save();
        // The shadow is drawn 2 × uiScale below the shape, before any clipping, so it can show
        // outside the clipped area.
        canvas.translate(0.0f, activity.uiScale * 2.0f);
        canvas.drawRoundRect(rect, radius, radius, paint);
        canvas.restoreToCount(save);
        int save2 = canvas.save();
        canvas.clipPath(path);
        activity.menuView.getLocationOnScreen(location);
        // Shifting by the menu view's negative screen position lines the full-screen bitmap up
        // under the menu. For example, a menu at (100, 200) draws the bitmap starting at (-100,
        // -200).
        canvas.translate(-location[0], -location[1]);
        paint.setAlpha(255);
        canvas.drawBitmap(activity.backdrop, null, new RectF(0.0f, 0.0f, activity.getResources().getDisplayMetrics().widthPixels, activity.getResources().getDisplayMetrics().heightPixels), paint);
        canvas.restoreToCount(save2);
        paint.setAlpha(255);
        paint.setShader(gradient);
        canvas.drawRoundRect(rect, radius, radius, paint);
        paint.setShader(null);
        // The stroke is at least 1 px; uiScale 3 gives 1.5 px. Insetting by half the width keeps
        // the outline inside the bounds, and the radius shrinks to match.
        float strokeWidth = Math.max(1.0f, activity.uiScale * 0.5f);
        rect.inset(strokeWidth / 2.0f, strokeWidth / 2.0f);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(1_728_053_247);
        canvas.drawRoundRect(rect, radius - (strokeWidth / 2.0f), radius - (strokeWidth / 2.0f), paint);
        // Undoes the inset so rect holds the full bounds again for the next draw.
        rect.inset(-strokeWidth / 2.0f, -strokeWidth / 2.0f);
        paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Alpha and color filter requests are ignored, because every draw sets its own paint state.
     */
    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        // -3 is PixelFormat.TRANSLUCENT.
        return -3;
    }
}
