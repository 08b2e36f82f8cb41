/*
 * Fills its bounds with a vertical linear gradient; mode 0 and the other modes use different color
 * stops. The shader is rebuilt in onBoundsChange, so the gradient follows the current height, and
 * draw just paints a rectangle with that shader.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/** Vertical gradient shade; {@code mode} selects the gradient. */
public final class ShadeDrawable extends Drawable {
    public final int mode;
    public final Paint paint;

    /**
     * Mode 1 gets a paint without flags; every other mode uses flag 1, anti-aliasing.
     */
    public ShadeDrawable(final int n) {
        this.mode = n;
        if (n != 1) {
            this.paint = new Paint(1);
            return;
        }
        this.paint = new Paint();
    }

    @Override
    public final int getOpacity() {
        switch (this.mode) {
            default: {
                return -3;
            }
            case 0: {
                return -3;
            }
        }
    }

    @Override
    public final void draw(final Canvas canvas) {
        switch (this.mode) {
            default: {
                canvas.drawRect(this.getBounds(), this.paint);
                break;
            }
            case 0: {
                canvas.drawRect(this.getBounds(), this.paint);
                break;
            }
        }
    }

    @Override
    public final void onBoundsChange(final Rect rect) {
        switch (this.mode) {
            default: {
                // Spans y = 0 to the bounds height instead of the bounds' own top and bottom, with
                // four stops at 0, 42, 64 and 100 percent.
                final Paint paint = this.paint;
                paint.setShader(new LinearGradient(0.0f, 0.0f, 0.0f, rect.height(), new int[] { -1644167168, 335544320, -1728053248, -16777216 }, new float[] { 0.0f, 0.42f, 0.64f, 1.0f }, Shader.TileMode.CLAMP));
                break;
            }
            case 0: {
                final Paint paint2 = this.paint;
                // Mode 0 spans the bounds' actual top and bottom with three stops.
                paint2.setShader(new LinearGradient(0.0f, rect.top, 0.0f, rect.bottom, new int[] { 805306368, 536870912, Integer.MIN_VALUE }, new float[] { 0.0f, 0.4f, 1.0f }, Shader.TileMode.CLAMP));
                break;
            }
        }
    }

    @Override
    public final void setAlpha(final int alpha) {
        switch (this.mode) {
            default: {
                this.paint.setAlpha(alpha);
                break;
            }
            // Only mode 0 calls invalidateSelf after changing the paint; the same holds for the
            // color filter below.
            case 0: {
                this.paint.setAlpha(alpha);
                this.invalidateSelf();
                break;
            }
        }
    }

    @Override
    public final void setColorFilter(final ColorFilter colorFilter) {
        switch (this.mode) {
            default: {
                this.paint.setColorFilter(colorFilter);
                break;
            }
            case 0: {
                this.paint.setColorFilter(colorFilter);
                this.invalidateSelf();
                break;
            }
        }
    }
}
