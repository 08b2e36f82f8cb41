/*
 * View that shows an image file as a circle, loaded off the UI thread. setImage starts a load on a
 * shared single-thread executor whenever the path changes, tagging it with a new loadGeneration;
 * detaching bumps the generation and frees the bitmap, and reattaching calls setImage again. Once
 * avatarBitmap is set, updateShader center-crops it into a BitmapShader that onDraw uses to fill
 * the circle.
 */
package app.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.View;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import app.core.PresetThreadFactory;
import compat.ViewFields;

public final class ThumbnailView extends View {
    /**
     * One worker shared by every instance, so loads run one at a time in submission order.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor(new PresetThreadFactory(5));
    public File imageFile;
    public int loadGeneration;
    public boolean hideWhenEmpty;
    /**
     * Path of the last load started; empty when there is none or after detaching.
     */
    public String currentPath = "";
    public final Paint paint = new Paint(3);
    public Bitmap avatarBitmap;
    public boolean loaded;
    public DeferredAction2 loadListener;

    public ThumbnailView(Context context) {
        super(context);
        setFocusable(false);
        Field field = ViewFields.cachedField;
        // 2 marks the view as not important for accessibility.
        setImportantForAccessibility(2);
    }

    public final void setImage(File file, boolean hideWhenEmpty) {
        String path;
        this.imageFile = file;
        this.hideWhenEmpty = hideWhenEmpty;
        if (file == null) {
            path = "";
        } else {
            path = file.getPath();
        }
        // Same path: no reload, and only visibility is updated below.
        if (!this.currentPath.equals(path)) {
            this.currentPath = path;
            this.loaded = false;
            // A new generation makes the number handed to any earlier task differ from
            // loadGeneration.
            int generation = this.loadGeneration + 1;
            this.loadGeneration = generation;
            this.paint.setShader(null);
            Bitmap bitmap = this.avatarBitmap;
            if (bitmap != null) {
                bitmap.recycle();
                this.avatarBitmap = null;
            }
            invalidate();
            if (file != null) {
                // Decode size is the larger side clamped to 128..256: 400 gives 256, and 0 before
                // layout gives 128.
                executor.execute(new CaptureTask(this, file, Math.min(256, Math.max(128, Math.max(getWidth(), getHeight()))), generation, 2));
            }
        }
        setVisibility(!hideWhenEmpty || file == null || this.loaded ? 8 : 0);
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        setImage(this.imageFile, this.hideWhenEmpty);
    }

    @Override
    public final void onDetachedFromWindow() {
        this.loadGeneration++;
        // Clearing the path makes the setImage call in onAttachedToWindow start a fresh load for
        // the same file.
        this.currentPath = "";
        this.paint.setShader(null);
        Bitmap bitmap = this.avatarBitmap;
        if (bitmap != null) {
            bitmap.recycle();
            this.avatarBitmap = null;
        }
        invalidate();
        super.onDetachedFromWindow();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        if (this.avatarBitmap != null) {
            // Circle of radius half the shorter side, centered in the view.
            canvas.drawCircle(getWidth() / 2.0f, getHeight() / 2.0f, Math.min(getWidth(), getHeight()) / 2.0f, this.paint);
        }
    }

    @Override
    public final void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        // The shader matrix depends on the view size, so it is rebuilt.
        updateShader();
    }

    public final void updateShader() {
        if (this.avatarBitmap == null) {
            return;
        }
        BitmapShader bitmapShader = new BitmapShader(this.avatarBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix matrix = new Matrix();
        // Center-crop: a 256 by 256 bitmap in a 200 by 100 view scales by 0.78125 to 200 by 200
        // and shifts up by 50.
        float scale = Math.max((float) getWidth() / this.avatarBitmap.getWidth(), (float) getHeight() / this.avatarBitmap.getHeight());
        matrix.setScale(scale, scale);
        matrix.postTranslate((getWidth() - (this.avatarBitmap.getWidth() * scale)) / 2.0f, (getHeight() - (this.avatarBitmap.getHeight() * scale)) / 2.0f);
        bitmapShader.setLocalMatrix(matrix);
        this.paint.setShader(bitmapShader);
    }
}
