package app.ui;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Where the wallpaper layer of the desktop preview reports on a capture it was asked for: code 2
 * says the requested frame has been drawn (the preview's background part is ready), and a
 * message says why the background could not be shown. Both carry the capture token, so reports
 * for an older preview version are ignored by the preview's load state. As a painter it draws the
 * preview's wallpaper layer, which the focus backgrounds of the preview's header buttons show.
 */
public final class RedrawHost implements CanvasPainter {
    public final HomePreview preview;

    public RedrawHost(HomePreview preview) {
        this.preview = preview;
    }

    public final void sendCode(int code, long token) {
        if (code == 2) {
            preview.stateCache.markPartReady(2, token);
        }
    }

    public final void sendMessage(String message, long token) {
        preview.stateCache.failLoad(message, token);
    }

    @Override
    public final void paint(Canvas canvas, Paint paint) {
        preview.previewController.drawFrame(canvas, paint);
    }
}
