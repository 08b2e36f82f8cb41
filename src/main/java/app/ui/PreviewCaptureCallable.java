/*
 * In mode 0 this callable just returns TRUE. Any other mode renders the active home activity's
 * launcher view into a small JPEG preview and returns its bytes.
 */
package app.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import home.quiet.tv.HomeActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.concurrent.Callable;

public final class PreviewCaptureCallable implements Callable {
    public final int mode;

    public PreviewCaptureCallable(int mode) {
        this.mode = mode;
    }

    @Override
    public final Object call() throws IOException {
        switch (mode) {
            case 0:
                return Boolean.TRUE;
            default:
                HomeActivity activity = HomeActivity.activeInstance.get();
                // Fails when no home activity is active or when its root view has no width yet.
                // The width check also keeps the scale divisions below from dividing by zero.
                if (activity == null || activity.rootView == null || activity.rootView.getWidth() < 1) {
                    throw new IOException("背景预览不可用");
                }
                int width = 320;
                // Height keeps the root's aspect ratio at 320 px wide; for example, a 1920x1080
                // root gives 320*1080/1920 = 180, and max keeps it at least 1.
                int height = Math.max(1, Math.round((float) width * activity.rootView.getHeight() / activity.rootView.getWidth()));
                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                canvas.scale((float) bitmap.getWidth() / activity.rootView.getWidth(),
                        (float) bitmap.getHeight() / activity.rootView.getHeight());
                activity.launcherView.drawFrame(canvas, new Paint(Paint.FILTER_BITMAP_FLAG));
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 85, bytes);
                bitmap.recycle();
                return bytes.toByteArray();
        }
    }
}
