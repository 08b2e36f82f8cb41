/*
 * ImageView that clips its drawing to a squircle path, with a center-cropped image that
 * accessibility services skip.
 */
package app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.widget.ImageView;

public final class RoundedImageView2 extends ImageView {
    public final UiFactory shape;
    public final int padding;
    public final Path clipPath = new Path();
    public final RectF bounds = new RectF();

    public RoundedImageView2(UiFactory shape, Context c, int padding) {
        super(c);
        this.shape = shape;
        this.padding = padding;
        setScaleType(ImageView.ScaleType.CENTER_CROP);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    @Override public final void onDraw(Canvas canvas) {
        int insetPx = padding;
        float insetF = -insetPx;
        bounds.set(insetF, insetF, (float)getWidth() + insetPx, (float)getHeight() + insetPx);
        // The radius is resolved on bounds grown by padding on every side, then reduced by padding
        // to follow the outer curve; e.g. a resolved 20 with padding 4 gives 16, and any negative
        // result clamps to 0.
        float radius = Math.max(0f, RoundedShapes.resolveCornerRadius(bounds, shape.dp(16f), shape.density) - insetPx);
        // The path is then built on the real view bounds, reusing the same RectF and Path on each
        // draw.
        bounds.set(0f, 0f, getWidth(), getHeight());
        RoundedShapes.buildSquircle(clipPath, bounds, radius);
        // Restoring to the saved count keeps the clip from affecting anything drawn after this
        // view.
        int n = canvas.save();
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
        canvas.restoreToCount(n);
    }
}
