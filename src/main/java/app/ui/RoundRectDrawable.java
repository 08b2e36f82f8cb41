package app.ui;

import android.graphics.drawable.GradientDrawable;

/**
 * A plain rounded-rectangle background (fill, corner radius and an optional, possibly dashed,
 * stroke) for a page drawn at the given UI scale; sizes are set in pixels by the caller.
 */
public final class RoundRectDrawable extends GradientDrawable {
    public final float scale;

    public RoundRectDrawable(float scale) {
        this.scale = scale;
        setShape(GradientDrawable.RECTANGLE);
    }
}
