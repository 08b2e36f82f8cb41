/*
 * Paints the preview activity's backdrop bitmap scaled over the full display size and reports
 * itself available until the activity's destroyed flag is set. Nothing is drawn while
 * backdropBitmap is null.
 */
package app.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import home.quiet.tv.FileTransferPreviewActivity;

public final class PreviewBitmapLayer implements CanvasPainter, Availability3 {
    public final FileTransferPreviewActivity activity;

    public PreviewBitmapLayer(FileTransferPreviewActivity previewActivity) {
        activity = previewActivity;
    }

    @Override
    public boolean isAvailable() {
        return !activity.destroyed;
    }

    @Override
    public void paint(Canvas canvas, Paint paint) {
        // The bitmap is read into a local once, so the null check and the draw use the same
        // bitmap. A null source rect scales the whole bitmap into the screen-sized rectangle
        // without keeping its aspect ratio.
        Bitmap bitmap = activity.backdropBitmap;
        if (bitmap != null) {
            canvas.drawBitmap(
                    bitmap,
                    null,
                    new RectF(
                            0f,
                            0f,
                            activity.getResources().getDisplayMetrics().widthPixels,
                            activity.getResources().getDisplayMetrics().heightPixels
                    ),
                    paint
            );
        }
    }
}
