/*
 * Drawable that hands bounds, state, alpha and color filter to one inner VectorIcon and, when
 * flipped, draws it turned 180 degrees about the center of its bounds. It keeps no drawing state
 * besides the flip flag, so all appearance changes made through it land on the inner icon.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

// Caret icon, optionally rotated to point upwards.
public final class CaretDrawable extends Drawable {
    public final boolean flipped;
    public final VectorIcon caret = new VectorIcon("caret-down");

    public CaretDrawable(boolean flipped) {
        this.flipped = flipped;
    }

    @Override
    public void onBoundsChange(Rect bounds) {
        caret.setBounds(bounds);
    }

    @Override
    public void draw(Canvas canvas) {
        // The save and restoreToCount pair confines the rotation to this call, so the caller's
        // canvas is left untransformed for whatever it draws next.
        int restoreCount = canvas.save();
        if (flipped) {
            canvas.rotate(180f, getBounds().exactCenterX(), getBounds().exactCenterY());
        }
        caret.draw(canvas);
        canvas.restoreToCount(restoreCount);
    }

    @Override
    public boolean onStateChange(int[] state) {
        // Returning the icon's result tells the framework whether the state change altered its
        // appearance and needs a redraw.
        return caret.setState(state);
    }

    @Override
    public boolean isStateful() {
        // Declared stateful so the framework forwards state changes into onStateChange.
        return true;
    }

    @Override
    public void setAlpha(int alpha) {
        caret.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        caret.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
