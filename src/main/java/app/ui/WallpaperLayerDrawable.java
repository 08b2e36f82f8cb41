/*
 * Wraps a LayerDrawable with two behaviours, chosen by constructor. Built with DesktopSettings
 * (mode 0), it squeezes its layers into a strip 4 units tall, centred vertically in the given
 * bounds. Built with a GradientDrawable (mode 1), it reports that drawable's intrinsic size and
 * passes bounds through unchanged.
 */
package app.ui;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;

public final class WallpaperLayerDrawable extends LayerDrawable {

    public final int mode;
    public final Object source;

    public WallpaperLayerDrawable(DesktopSettings source, Drawable[] layers) {
        super(layers);
        this.mode = 0;
        this.source = source;
    }

    public WallpaperLayerDrawable(Drawable[] layers, GradientDrawable source) {
        super(layers);
        this.mode = 1;
        this.source = source;
    }

    @Override
    public int getIntrinsicHeight() {
        switch (mode) {
            case 1:
                return ((GradientDrawable) source).getIntrinsicHeight();
            default:
                return super.getIntrinsicHeight();
        }
    }

    @Override
    public int getIntrinsicWidth() {
        switch (mode) {
            case 1:
                return ((GradientDrawable) source).getIntrinsicWidth();
            default:
                return super.getIntrinsicWidth();
        }
    }

    @Override
    public void onBoundsChange(Rect bounds) {
        switch (mode) {
            case 0: {
                // Example: bounds from 0 to 100 at 2 pixels per unit give center 50 and top 46, so
                // the layers span 46 to 54.
                int center = bounds.centerY();
                DesktopSettings s = (DesktopSettings) source;
                int top = center - s.activity.toPixels(2f);
                super.onBoundsChange(new Rect(bounds.left, top, bounds.right, top + s.activity.toPixels(4f)));
                break;
            }
            default:
                super.onBoundsChange(bounds);
                break;
        }
    }
}
