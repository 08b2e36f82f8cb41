/*
 * Image view that clips all of its drawing to a path from RoundedShapes.clipToBackground, reusing
 * one Path object.
 */
package app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.widget.ImageView;

public final class RowPanel extends ClipImageView {
    public final Path clipPath;

    public RowPanel(Context context) {
        super(context);
        this.clipPath = new Path();
    }

    @Override // android.view.View
    public final void draw(Canvas canvas) {
        int saveCount = RoundedShapes.clipToBackground(canvas, this, this.clipPath);
        super.draw(canvas);
        // A zero save count is treated as nothing saved, so no restore is done.
        if (saveCount != 0) {
            canvas.restoreToCount(saveCount);
        }
    }
}
