/*
 * Callback that draws onto a canvas with a supplied paint.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.Paint;

public interface CanvasPainter {
    void paint(Canvas canvas, Paint paint);
}
