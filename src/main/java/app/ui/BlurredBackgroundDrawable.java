/*
 * Paints a rounded panel background that can show a blurred copy of what the renderer draws at
 * full display size. refresh captures that content on the calling thread into a bitmap 320 pixels
 * wide. It then hands the bitmap, with a token taken from generation, to an ImageTask on the
 * executor. Each capture and each clearBitmap advance generation, and blurPixels checks a
 * generation against settings before it works. draw maps the blurred bitmap back over the view's
 * screen position and layers tint, gradient and stroke on top, or paints solid colors while no
 * blurred bitmap exists. Settings changes arrive through onEvent, which drops the cached bitmap
 * and gradient.
 */
package app.ui;

import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import app.dialog.ExecutorAdapter;

public final class BlurredBackgroundDrawable extends Drawable implements Listener2 {

    /**
     * Width of the captured bitmap; its height follows the display's aspect ratio, so the blur
     * works on far fewer pixels than the screen has.
     */
    private static final int MAX_CAPTURE_WIDTH = 320;

    public final Paint paint = new Paint(3);

    public final RectF rect = new RectF();

    public final Matrix matrix = new Matrix();

    public final int[] location = new int[2];

    public final Handler handler = new Handler(Looper.getMainLooper());

    public final GlassSettings settings;

    public final PreDrawListener preDrawListener = new PreDrawListener(2, this);

    public final View anchorView;

    public final float radius;

    public final float viewWidth;

    public final float viewHeight;

    public final CanvasPainter renderer;

    public final java.util.concurrent.Executor executor;

    public boolean dark;

    public boolean pill;

    /**
     * The bitmap that shader currently wraps; draw compares it with blurred so the shader is
     * rebuilt only after a new bitmap arrives.
     */
    public android.graphics.Bitmap source;

    public android.graphics.Bitmap blurred;

    public android.graphics.BitmapShader shader;

    public android.graphics.LinearGradient gradient;

    /**
     * Bottom edge the cached gradient was built for; when the bounds bottom changes, draw builds a
     * new gradient.
     */
    public float lastBottom;

    /**
     * Volatile, so an increment on one thread is visible to reads on any other thread without
     * locking.
     */
    public volatile int generation;

    public boolean fallback;

    public boolean scheduled;

    public boolean dirty;

    public boolean pendingRefresh;

    /**
     * Alpha applied through a separate layer in draw; at 255 no layer is saved.
     */
    private int panelAlpha = 255;

    public BlurredBackgroundDrawable(HostActivity activity, LinearLayout layout) {
        // All sizes are scaled by activity.uiScale, and the layout gets a second attach-state
        // listener bound to the activity.
        this(layout, activity.uiScale, new CanvasDelegate(activity), new ExecutorAdapter(1, activity));
        AttachStateListener2 listener = new AttachStateListener2(this, activity, 1);
        layout.addOnAttachStateChangeListener(listener);
    }

    /**
     * Returns false without touching source when settings reports generation as no longer active,
     * or when DockDrawable.blurPixels returns false; a null settings skips the check. Source
     * changes only on success and must be mutable, because setPixels writes into it. Passes come
     * from radius: 3 gives round(2.5) = 3, 1 gives round(0.5) = 1, and any radius below 1 rounds
     * to 0 and is clamped to one pass.
     */
    public static boolean blurPixels(android.graphics.Bitmap source, float radius, GlassSettings settings, int generation) {
        if (settings == null || settings.isGenerationActive(generation)) {
            int width = source.getWidth();
            int height = source.getHeight();
            int[] pixels = new int[width * height];
            source.getPixels(pixels, 0, width, 0, 0, width, height);
            int passes = Math.max(1, Math.round(radius - 0.5F));
            if (DockDrawable.blurPixels(pixels, width, height, passes, settings, generation)) {
                source.setPixels(pixels, 0, width, 0, 0, width, height);
                return true;
            }
        }
        return false;
    }

    @Override
    public void onEvent() {
        // Drops the blurred bitmap and the cached gradient so neither survives a settings change,
        // and restores the view's alpha in case scheduleDraw set it to 0.
        clearBitmap();
        gradient = null;
        View view = anchorView;
        view.setAlpha(1.0F);
        // A forced refresh starts only when glass is on and the view is shown, attached and
        // focused; otherwise draw paints the solid fallback colors, since the bitmap was just
        // cleared.
        if (settings.isGlassEnabled() && view.isShown() && view.getWindowToken() != null && view.hasWindowFocus())
            refresh(null, true);
        invalidateSelf();
    }

    public void scheduleDraw() {
        // The flag keeps the pre-draw listener from being registered twice while a draw is
        // pending.
        if (scheduled)
            return;
        scheduled = true;
        dirty = false;
        android.graphics.Bitmap bitmap = blurred;
        View view = anchorView;
        // While glass is on and no blurred bitmap exists yet, the view is made fully transparent;
        // onEvent and the glass-off path of refresh set alpha back to 1.
        if (bitmap == null && settings.isGlassEnabled())
            view.setAlpha(0.0F);
        view.getViewTreeObserver().addOnPreDrawListener(preDrawListener);
        view.invalidate();
    }

    @Override
    public void setAlpha(int alpha) {
        panelAlpha = alpha;
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(android.graphics.ColorFilter filter) {
        paint.setColorFilter(filter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        return -3;
    }

    public void requestBlur() {
        // pendingRefresh is recorded even while the view is detached; scheduling waits until the
        // view has a window token.
        pendingRefresh = true;
        if (anchorView.getWindowToken() != null)
            scheduleDraw();
    }

    public void refresh(Runnable callback, boolean force) {
        // Glass off: drop any bitmap, mark fallback, make the view visible and run callback at
        // once.
        if (!settings.isGlassEnabled()) {
            clearBitmap();
            fallback = true;
            anchorView.setAlpha(1.0F);
            if (callback != null)
                callback.run();
            return;
        }
        // Captures only when no blurred bitmap exists or force is set; otherwise the current
        // bitmap is kept and the callback runs immediately.
        if (blurred == null || force) {
            android.graphics.Bitmap captured;
            // An exception or out-of-memory during allocation or painting marks fallback and runs
            // callback without starting a blur.
            try {
                captured = captureBitmap();
            }
            catch (RuntimeException | OutOfMemoryError error) {
                fallback = true;
                if (callback != null)
                    callback.run();
                return;
            }
            // Incrementing first gives this capture a token newer than any earlier one, and the
            // settings generation is taken at the same moment so the task gets both. Here the
            // callback goes to the task instead of running.
            final int token = ++generation;
            final int version = settings.generation;
            java.lang.Runnable task = new ImageTask(this, token, version, captured, callback, 0);
            executor.execute(task);
            return;
        }
        if (callback != null)
            callback.run();
    }

    public void clearBitmap() {
        // Advancing generation makes the token of any blur still in flight older than the current
        // value.
        ++generation;
        source = null;
        shader = null;
        paint.setShader(null);
        android.graphics.Bitmap bitmap = blurred;
        if (bitmap != null) {
            // recycle frees the pixel memory, so the reference is dropped right after; source and
            // shader were already cleared above, so draw cannot reuse the freed bitmap.
            bitmap.recycle();
            blurred = null;
        }
        fallback = false;
    }

    public android.graphics.Bitmap captureBitmap() {
        int captureWidth = MAX_CAPTURE_WIDTH;
        // Height keeps the display's aspect: a 1920 by 1080 display gives round(320 * 1080 / 1920)
        // = 180, and it is never less than 1.
        int captureHeight = Math.max(1, Math.round((float) captureWidth * viewHeight / viewWidth));
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(captureWidth, captureHeight, android.graphics.Bitmap.Config.ARGB_8888);
        android.graphics.Canvas canvas = new android.graphics.Canvas(bitmap);
        // In that example the scale is 320 / 1920 = 1/6 on both axes, so renderer paints in
        // full-display coordinates into the small bitmap. The shared paint is passed along.
        canvas.scale((float) captureWidth / viewWidth, (float) captureHeight / viewHeight);
        renderer.paint(canvas, paint);
        return bitmap;
    }

    @Override
    public void draw(android.graphics.Canvas canvas) {
        GlassSettings settings = this.settings;
        // With glass turned off, a leftover blurred bitmap is released here, which also advances
        // generation.
        if (!settings.isGlassEnabled()) {
            android.graphics.Bitmap bitmap = blurred;
            if (bitmap != null)
                clearBitmap();
        }
        android.graphics.Rect bounds = getBounds();
        RectF surface = rect;
        surface.set(bounds);
        int layer = -1;
        // Below full alpha, everything is drawn into an offscreen layer and composited once, so
        // overlapping fills do not each get the alpha.
        if (panelAlpha < 255)
            layer = canvas.saveLayerAlpha(null, panelAlpha);
        float cornerRadius;
        // Non-pill corners are 20 (18 when dark) times radius; for example, radius 1.5 gives 30
        // pixels. Pills use half the height, so their ends are fully round.
        if (!pill) {
            int radiusDp;
            if (!dark)
                radiusDp = 20;
            else
                radiusDp = 18;
            cornerRadius = radius * (float) radiusDp;
        }
        else {
            cornerRadius = surface.height() / 2.0F;
        }
        android.graphics.Paint paint = this.paint;
        paint.setShader((android.graphics.Shader) null);
        int baseColor;
        if (!dark)
            baseColor = -16777216;
        else
            baseColor = -3287838;
        paint.setColor(baseColor);
        boolean enabled = settings.isGlassEnabled();
        // The shadow is set only for this base fill and is cleared right after it, so the later
        // layers draw without one.
        if (enabled && !pill)
            paint.setShadowLayer(7.68F * radius, 0.0F, 2.4F * radius, 553648128);
        RoundedShapes.drawSquircle(canvas, surface, cornerRadius, cornerRadius, paint);
        paint.clearShadowLayer();
        android.graphics.Bitmap texture = blurred;
        if (texture != null) {
            // A new BitmapShader is built only when blurred differs from the bitmap it last
            // wrapped.
            if (source != texture) {
                source = texture;
                shader = new android.graphics.BitmapShader(blurred, android.graphics.Shader.TileMode.CLAMP, android.graphics.Shader.TileMode.CLAMP);
            }
            View view = anchorView;
            int[] location = this.location;
            // The matrix scales the bitmap back up to display size, then shifts it by the view's
            // screen position, so the part of the capture under the view lines up with it. For a
            // view at (100, 200), display point (100, 200) lands at local (0, 0).
            view.getLocationOnScreen(location);
            float scaleX = viewWidth / (float)blurred.getWidth();
            float scaleY = viewHeight / (float)blurred.getHeight();
            Matrix matrix = this.matrix;
            matrix.setScale(scaleX, scaleY);
            float translateX = -location[0];
            float translateY = -location[1];
            matrix.postTranslate(translateX, translateY);
            shader.setLocalMatrix(matrix);
            paint.setShader(shader);
            RoundedShapes.drawSquircle(canvas, surface, cornerRadius, cornerRadius, paint);
            paint.setShader((android.graphics.Shader) null);
            int tintColor;
            if (!dark)
                tintColor = 889192448;
            else
                tintColor = -220931352;
            paint.setColor(tintColor);
            RoundedShapes.drawSquircle(canvas, surface, cornerRadius, cornerRadius, paint);
            android.graphics.LinearGradient cachedGradient = gradient;
            // The vertical gradient spans from 0 to the bounds bottom, so it is rebuilt only when
            // that bottom changes.
            if (cachedGradient == null || lastBottom != surface.bottom) {
                lastBottom = surface.bottom;
                int startColor;
                if (!dark)
                    startColor = 520093696;
                else
                    startColor = 218103807;
                int endColor;
                if (!dark)
                    endColor = 855638016;
                else
                    endColor = 352325720;
                gradient = new android.graphics.LinearGradient(0.0F, 0.0F, 0.0F, surface.bottom, startColor, endColor, android.graphics.Shader.TileMode.CLAMP);
            }
            paint.setShader(gradient);
        }
        else {
            int fallbackColor;
            if (!dark)
                fallbackColor = -14671580;
            else
                fallbackColor = -3287838;
            paint.setColor(fallbackColor);
        }
        // Non-pill panels draw the current fill again (gradient or fallback color) and then a
        // stroke. The stroke is inset by half its width, 0.375 of 0.75 times radius, so it stays
        // inside the bounds, and the corner radius shrinks by the same amount to stay concentric.
        if (!pill) {
            RoundedShapes.drawSquircle(canvas, surface, cornerRadius, cornerRadius, paint);
            paint.setShader((android.graphics.Shader) null);
            paint.setStyle(android.graphics.Paint.Style.STROKE);
            paint.setStrokeWidth(0.75F * radius);
            int strokeColor;
            if (!dark)
                strokeColor = 1308622847;
            else
                strokeColor = -419430401;
            paint.setColor(strokeColor);
            float strokeCornerRadius = 0.375F * radius;
            surface.inset(strokeCornerRadius, strokeCornerRadius);
            float adjustedRadius = cornerRadius - strokeCornerRadius;
            RoundedShapes.drawSquircle(canvas, surface, adjustedRadius, adjustedRadius, paint);
            paint.setStyle(android.graphics.Paint.Style.FILL);
        }
        else {
            // Pills drop any gradient and finish with one flat overlay whose color depends on
            // whether a blurred bitmap exists.
            paint.setShader((android.graphics.Shader) null);
            int highlightColor;
            if (blurred == null)
                highlightColor = -12237247;
            else
                highlightColor = -2007739056;
            paint.setColor(highlightColor);
            RoundedShapes.drawSquircle(canvas, surface, cornerRadius, cornerRadius, paint);
        }
        if (layer >= 0)
            canvas.restoreToCount(layer);
    }

    public BlurredBackgroundDrawable(View anchorView, float radius, CanvasPainter renderer, java.util.concurrent.Executor executor) {
        this.settings = GlassSettings.getInstance(anchorView.getContext());
        this.settings.addListener(this);
        this.anchorView = anchorView;
        this.radius = radius;
        this.renderer = renderer;
        this.executor = executor;
        // Sizes come from the whole display rather than the view, so the capture and the shader
        // matrix cover the full screen.
        viewWidth = (float) anchorView.getResources().getDisplayMetrics().widthPixels;
        viewHeight = (float) anchorView.getResources().getDisplayMetrics().heightPixels;
        anchorView.addOnAttachStateChangeListener(new AttachStateListener(1, this));
    }
}
