package app.ui;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * The default message sink of an OptionSelector: a save error is shown as a warning toast on the
 * hosting activity. As a painter it draws the activity's content, which the glass panel
 * backgrounds blur.
 */
public final class CanvasDelegate implements TextCallback2, CanvasPainter {
    public final HostActivity activity;

    public CanvasDelegate(HostActivity activity) {
        this.activity = activity;
    }

    @Override
    public void accept3(String text) {
        Toaster.showWarning(activity, text);
    }

    @Override
    public void paint(Canvas canvas, Paint paint) {
        activity.drawContent(canvas);
    }
}
