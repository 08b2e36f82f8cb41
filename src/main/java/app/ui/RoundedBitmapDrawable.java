/*
 * Paints a bitmap in one of two modes fixed at construction. With scaleToFit, onBoundsChange
 * stores a destination rectangle from QuietTvUtils.fitRect, and draw copies the whole bitmap into
 * it without the shader. Otherwise onBoundsChange puts a scale-and-center matrix on the clamped
 * shader, and draw fills a rounded shape through that shader. Both destRect and the shader matrix
 * are computed only in onBoundsChange, so bounds must be set before drawing.
 */
package app.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/** Draws a center-cropped bitmap with squircle or circular corners through a BitmapShader, or the whole bitmap fitted without clipping. */
public final class RoundedBitmapDrawable extends Drawable {
    public final Bitmap bitmap;
    public final BitmapShader shader;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public final boolean scaleToFit;
    public final boolean circular;
    public final RectF destRect = new RectF();

    public RoundedBitmapDrawable(Bitmap bitmap, boolean circular, boolean scaleToFit) {
        this.bitmap = bitmap;
        this.circular = circular;
        this.scaleToFit = scaleToFit;
        this.shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
    }

    @Override
    public void onBoundsChange(Rect bounds) {
        if (scaleToFit) {
            // The fitRect values are used as left, top, right and bottom relative to the bounds,
            // so each is offset by the bounds' origin.
            float[] fit = QuietTvUtils.fitRect(
                    bitmap.getWidth(), bitmap.getHeight(), bounds.width(), bounds.height());
            destRect.set(bounds.left + fit[0], bounds.top + fit[1],
                    bounds.left + fit[2], bounds.top + fit[3]);
            return;
        }
        // center-crop and set bitmap shader
        float scale = Math.max(
                (float) bounds.width() / bitmap.getWidth(),
                (float) bounds.height() / bitmap.getHeight());
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        matrix.postTranslate(
                bounds.left + (bounds.width() - bitmap.getWidth() * scale) / 2,
                bounds.top + (bounds.height() - bitmap.getHeight() * scale) / 2);
        shader.setLocalMatrix(matrix);
    }

    @Override
    public void draw(Canvas canvas) {
        var bounds = getBounds();
        if (scaleToFit) {
            // contain: draw bitmap fully, no round clipping
            paint.setShader(null);
            canvas.drawBitmap(bitmap, null, destRect, paint);
        } else {
            paint.setShader(shader);
            // Circular mode uses half the shorter side as the radius, so the corners meet in the
            // middle of the shorter side.
            float radius = circular
                    ? Math.min(bounds.width(), bounds.height()) / 2f
                    : RoundedShapes.squircleRadius(bounds.width(), bounds.height());
            RoundedShapes.drawSquircle(canvas, new RectF(bounds), radius, radius, paint);
        }
    }

    /**
     * Alpha and color filter go through the one shared paint, so they apply in both modes.
     */
    @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); invalidateSelf(); }
    @Override public void setColorFilter(ColorFilter cf) { paint.setColorFilter(cf); invalidateSelf(); }
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
