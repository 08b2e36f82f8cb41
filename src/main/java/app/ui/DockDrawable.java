/*
 * Paints a rounded glass panel: inside a squircle path it draws whatever the CanvasPainter source
 * paints, shifted by the screen offset between target and anchor views, then lays gradient and
 * stroke overlays on top. GlassSettings decides whether the glass look is on; when off, draw uses
 * flat fills and cached gradients and bitmaps are dropped. onBoundsChange builds paths, gradients
 * and, for stateful instances, an offscreen bitmap; draw rebuilds them lazily after a settings
 * event clears them. Stateful instances compose into that bitmap and track focus and selection.
 * Static helpers box-blur a downscaled bitmap, abandoning work once the settings generation
 * changes.
 */
package app.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.view.View;

public final class DockDrawable extends Drawable implements Listener2 {
    /**
     * Starts at 12 dp when circular and 20 dp otherwise; onBoundsChange replaces it with half the
     * height for stateful instances and with a squircle radius for circular ones.
     */
    public float cornerRadius;
    public final View anchorView;
    public final CanvasPainter source;
    public final float density;
    public final boolean circular;
    public boolean stateful;
    public final RectF bounds = new RectF();

    /**
     * Reused buffers for getLocationOnScreen, so draw allocates no arrays on each frame.
     */
    public final int[] anchorLocation = new int[2];

    public final int[] targetLocation = new int[2];
    public final Path fillPath = new Path();
    public final Path strokePath = new Path();

    public final Matrix shaderMatrix = new Matrix();
    public final GlassSettings blurHelper;
    public final View targetView;
    /**
     * Offscreen target for stateful drawing, sized to the bounds; blurCanvas draws into it and
     * blurShader paints it back through fillPath. All three stay null until onBoundsChange
     * allocates them and again after releaseBlur.
     */
    public Bitmap blurBitmap;
    public Canvas blurCanvas;
    public BitmapShader blurShader;
    /**
     * Vertical overlay gradients spanning the bounds; they are null after onEvent or after a
     * bounds change made with glass off, and that null is what makes draw rebuild them.
     */
    public LinearGradient frontGradient;
    public LinearGradient borderGradient;
    public boolean lightStyle;
    /**
     * Updated by onStateChange; draw and updatePath consult these flags for stateful instances.
     */
    public boolean focusedState;
    public boolean selectedState;
    /**
     * Computed by updatePath from density, circular, stateful and focus, and used for both stroke
     * drawing and the stroke path inset.
     */
    public float strokeWidth;
    public boolean prepared = true;
    /**
     * Flags 3 turn on anti-aliasing and bitmap filtering.
     */
    public final Paint fillPaint = new Paint(3);
    public final Paint blurPaint = new Paint(3);

    /**
     * Registers with the shared GlassSettings so onEvent runs on settings changes; the starting
     * corner radius depends on circular.
     */
    public DockDrawable(CanvasPainter source, View anchorView, View targetView, float density, boolean circular) {
        this.blurHelper = GlassSettings.getInstance(anchorView.getContext());
        this.blurHelper.addListener(this);
        this.source = source;
        this.anchorView = anchorView;
        this.targetView = targetView;
        this.density = density;
        this.circular = circular;
        this.cornerRadius = circular ? 12.0f * density : 20.0f * density;
    }

    /**
     * Stateful variant built on the non-circular constructor, always using the light gradient
     * colors.
     */
    public DockDrawable(CanvasPainter source, View anchorView, View targetView, float density, boolean stateful, int variant) {
        this(source, anchorView, targetView, density, false);
        this.stateful = stateful;
        this.prepared = true;
        this.lightStyle = true;
    }

    @Override // android.graphics.drawable.Drawable
    public final void draw(Canvas canvas) {
        // Glass off: free offscreen resources and paint a flat fill and stroke. A stateful
        // instance picks its fill by focus first, then selection, then a default; a non-stateful
        // one always gets the default.
        if (!canBlur()) {
            releaseBlur();
            this.fillPaint.setShader(null);
            this.fillPaint.setStyle(Paint.Style.FILL);
            this.fillPaint.setAlpha(255);
            this.fillPaint.setColor((!this.stateful || !this.focusedState) ? (!this.stateful || !this.selectedState) ? -14671580 : 704643071 : -1);
            canvas.drawPath(this.fillPath, this.fillPaint);
            this.fillPaint.setStyle(Paint.Style.STROKE);
            this.fillPaint.setStrokeWidth(this.strokeWidth);
            this.fillPaint.setColor((!this.stateful || !this.focusedState) ? 1308622847 : -1191182337);
            canvas.drawPath(this.strokePath, this.fillPaint);
            this.fillPaint.setStyle(Paint.Style.FILL);
            return;
        }
        // Lazy rebuild after onEvent or after a bounds change made while glass was off; stateful
        // instances also need their offscreen bitmap.
        if (this.frontGradient == null || (this.stateful && this.blurBitmap == null)) {
            onBoundsChange(getBounds());
        }
        if (this.stateful) {
            // The bitmap is still null when the bounds have zero width or height, so nothing is
            // drawn then.
            if (this.blurBitmap == null) {
                return;
            }
            // The bitmap is reused across frames, so the previous frame is cleared first.
            this.blurCanvas.drawColor(0, PorterDuff.Mode.CLEAR);
            int saveCount = this.blurCanvas.save();
            // Maps bounds coordinates onto the bitmap origin; the shader matrix set in
            // onBoundsChange shifts the result back when the bitmap is painted.
            this.blurCanvas.translate(-this.bounds.left, -this.bounds.top);
            int innerSaveCount = this.blurCanvas.save();
            this.anchorView.getLocationOnScreen(this.anchorLocation);
            this.targetView.getLocationOnScreen(this.targetLocation);
            // Screen offset from anchor to target, divided by the target's scale. Example: target
            // at (100, 40), anchor at (160, 100), scale 1 gives a translation of (-60, -60).
            this.blurCanvas.translate((this.targetLocation[0] - this.anchorLocation[0]) / this.targetView.getScaleX(), (this.targetLocation[1] - this.anchorLocation[1]) / this.targetView.getScaleY());
            this.blurPaint.setShader(null);
            this.blurPaint.setAlpha(255);
            if (canBlur()) {
                this.source.paint(this.blurCanvas, this.blurPaint);
            } else {
                this.blurCanvas.drawColor(-436207616);
            }
            // Pops the offset so the overlays below cover exactly the bounds.
            this.blurCanvas.restoreToCount(innerSaveCount);
            this.blurPaint.setAlpha(255);
            this.blurPaint.setShader(this.frontGradient);
            this.blurCanvas.drawRect(this.bounds, this.blurPaint);
            this.blurPaint.setShader(null);
            // Focus wins over selection; with neither, only the front gradient is applied over the
            // source.
            if (this.focusedState) {
                this.blurPaint.setShader(this.borderGradient);
                this.blurCanvas.drawRect(this.bounds, this.blurPaint);
                this.blurPaint.setShader(null);
            } else if (this.selectedState) {
                this.blurPaint.setColor(704643071);
                this.blurCanvas.drawRect(this.bounds, this.blurPaint);
            }
            this.blurCanvas.restoreToCount(saveCount);
            this.fillPaint.setStyle(Paint.Style.FILL);
            this.fillPaint.setAlpha(255);
            // blurShader paints the composed bitmap into fillPath at the bounds position.
            this.fillPaint.setShader(this.blurShader);
            canvas.drawPath(this.fillPath, this.fillPaint);
            this.fillPaint.setShader(null);
            this.fillPaint.setStyle(Paint.Style.STROKE);
            this.fillPaint.setStrokeWidth(this.strokeWidth);
            // Stroke color priority is focused, then selected, then the default.
            this.fillPaint.setColor(this.focusedState ? -1191182337 : this.selectedState ? 1728053247 : 922746879);
            canvas.drawPath(this.strokePath, this.fillPaint);
        } else {
            this.fillPaint.setShader(null);
            this.fillPaint.setStyle(Paint.Style.FILL);
            // This color is used by the drop shadow; circular shapes draw no shadow.
            this.fillPaint.setColor(402653184);
            if (!this.circular) {
                // drop shadow below the shape
                canvas.save();
                canvas.translate(0.0f, this.density * 2.0f);
                canvas.drawPath(this.fillPath, this.fillPaint);
                canvas.restore();
            }
            int clipSaveCount = canvas.save();
            // Clipping to the squircle keeps the source painting inside the shape.
            canvas.clipPath(this.fillPath);
            this.anchorView.getLocationOnScreen(this.anchorLocation);
            this.targetView.getLocationOnScreen(this.targetLocation);
            canvas.translate((this.targetLocation[0] - this.anchorLocation[0]) / this.targetView.getScaleX(), (this.targetLocation[1] - this.anchorLocation[1]) / this.targetView.getScaleY());
            this.fillPaint.setAlpha(255);
            if (canBlur()) {
                this.source.paint(canvas, this.fillPaint);
            } else {
                canvas.drawColor(-436207616);
            }
            canvas.restoreToCount(clipSaveCount);
            this.fillPaint.setAlpha(255);
            // Circular shapes get a flat tint instead of the front gradient.
            if (this.circular) {
                this.fillPaint.setColor(536870911);
            } else {
                this.fillPaint.setShader(this.frontGradient);
            }
            canvas.drawPath(this.fillPath, this.fillPaint);
            this.fillPaint.setShader(null);
            this.fillPaint.setStyle(Paint.Style.STROKE);
            this.fillPaint.setStrokeWidth(this.strokeWidth);
            this.fillPaint.setColor(this.circular ? 956301311 : this.lightStyle ? 1308622847 : 1728053247);
            canvas.drawPath(this.strokePath, this.fillPaint);
        }
        // Leaves the paint in FILL style for the next call.
        this.fillPaint.setStyle(Paint.Style.FILL);
    }

    @Override // android.graphics.drawable.Drawable
    public final boolean isStateful() {
        // Matches onStateChange, which reacts only when stateful is true.
        return this.stateful;
    }

    @Override // android.graphics.drawable.Drawable
    public final void onBoundsChange(Rect rect) {
        this.bounds.set(rect);
        if (this.stateful) {
            // Pill shape: bounds 48 px tall give a 24 px radius.
            this.cornerRadius = this.bounds.height() / 2.0f;
        } else if (this.circular) {
            this.cornerRadius = RoundedShapes.squircleRadius(this.bounds.width(), this.bounds.height());
        }
        // The stroke path depends on the radius just computed, so updatePath has to follow it.
        RoundedShapes.buildSquircle(this.fillPath, this.bounds, this.cornerRadius);
        updatePath();
        // Without glass, draw needs only the paths, so gradients and the bitmap are freed here.
        if (!canBlur()) {
            releaseBlur();
            this.borderGradient = null;
            this.frontGradient = null;
            return;
        }
        Shader.TileMode tileMode = Shader.TileMode.CLAMP;
        // Top-to-bottom gradient; lightStyle picks which of the two color pairs is used.
        this.frontGradient = new LinearGradient(0.0f, rect.top, 0.0f, rect.bottom, this.lightStyle ? new int[]{771751936, 1291845632} : new int[]{822083583, 536870912}, (float[]) null, tileMode);
        if (this.stateful) {
            // Both stops are the same color, so this border fill is uniform.
            this.borderGradient = new LinearGradient(0.0f, rect.top, 0.0f, rect.bottom, -1, -1, tileMode);
        }
        if (this.stateful && rect.width() > 0 && rect.height() > 0) {
            // Reallocates only when the size changes; releaseBlur recycles the old bitmap first.
            if (this.blurBitmap == null || this.blurBitmap.getWidth() != rect.width() || this.blurBitmap.getHeight() != rect.height()) {
                releaseBlur();
                this.blurBitmap = Bitmap.createBitmap(rect.width(), rect.height(), Bitmap.Config.ARGB_8888);
                this.blurCanvas = new Canvas(this.blurBitmap);
                this.blurShader = new BitmapShader(this.blurBitmap, tileMode, tileMode);
            }
            // Places the bitmap, drawn from its own origin, at the bounds' top-left corner.
            this.shaderMatrix.setTranslate(rect.left, rect.top);
            this.blurShader.setLocalMatrix(this.shaderMatrix);
        }
    }

    @Override // android.graphics.drawable.Drawable
    public final boolean onStateChange(int[] states) {
        if (this.stateful) {
            boolean enabled = false;
            boolean windowFocused = false;
            boolean selected = false;
            boolean focused = false;
            // state_activated counts as focus as well as state_focused.
            for (int state : states) {
                if (state == android.R.attr.state_enabled) {
                    enabled = true;
                }
                if (state == android.R.attr.state_selected) {
                    selected = true;
                }
                if (state == android.R.attr.state_window_focused) {
                    windowFocused = true;
                }
                if (state == android.R.attr.state_focused || state == android.R.attr.state_activated) {
                    focused = true;
                }
            }
            // Focus needs the view enabled, its window focused, and focused or activated; for
            // example {enabled, focused} without window focus yields false.
            boolean newFocused = enabled && windowFocused && focused;
            boolean newSelected = enabled && selected;
            // updatePath runs because stroke width depends on focus; returning true reports a
            // visual change.
            if (newFocused != this.focusedState || newSelected != this.selectedState) {
                this.focusedState = newFocused;
                this.selectedState = newSelected;
                updatePath();
                invalidateSelf();
                return true;
            }
        }
        return false;
    }

    /**
     * Alpha and color filters are ignored; draw uses fixed colors.
     */
    @Override // android.graphics.drawable.Drawable
    public final void setAlpha(int alpha) {
    }

    @Override // android.graphics.drawable.Drawable
    public final void setColorFilter(ColorFilter colorFilter) {
    }

    @Override // android.graphics.drawable.Drawable
    public final int getOpacity() {
        // -3 is PixelFormat.TRANSLUCENT.
        return -3;
    }

    @Override // app.ui.Listener2
    public final void onEvent() {
        // Settings changed: drop cached resources and redraw; draw rebuilds them if glass is still
        // enabled.
        releaseBlur();
        this.borderGradient = null;
        this.frontGradient = null;
        invalidateSelf();
    }

    public final boolean canBlur() {
        // Glass needs both the prepared flag and the shared setting.
        return this.prepared && this.blurHelper.isGlassEnabled();
    }

    public final void releaseBlur() {
        // The paint may still hold blurShader, so it is cleared before the bitmap is recycled.
        this.fillPaint.setShader(null);
        this.blurShader = null;
        this.blurCanvas = null;
        Bitmap bitmap = this.blurBitmap;
        if (bitmap != null) {
            bitmap.recycle();
            this.blurBitmap = null;
        }
    }

    // three horizontal+vertical box blur passes; aborts when the settings generation changes
    public static boolean blurPixels(int[] pixels, int width, int height, int radius, GlassSettings glassSettings, int generation) {
        // A false return can leave pixels partly blurred, because each pass writes back into the
        // caller's array.
        if (glassSettings != null && !glassSettings.isGenerationActive(generation)) {
            return false;
        }
        // Holds the horizontal result; the vertical half writes back into pixels, so every pass
        // ends in the caller's array.
        int[] buffer = new int[pixels.length];
        for (int pass = 0; pass < 3; pass++) {
            if (glassSettings != null && !glassSettings.isGenerationActive(generation)) {
                return false;
            }
            boxBlurPass(pixels, buffer, width, height, radius, true);
            if (glassSettings != null && !glassSettings.isGenerationActive(generation)) {
                return false;
            }
            boxBlurPass(buffer, pixels, width, height, radius, false);
        }
        return glassSettings == null || glassSettings.isGenerationActive(generation);
    }

    /**
     * Sliding-window mean along each row when horizontal, else each column; stride is the index
     * step between neighbors on a line. Edges repeat the border pixel, source alpha is ignored and
     * only red, green and blue are averaged with truncating division. source and target must be
     * different arrays.
     */
    public static void boxBlurPass(int[] source, int[] target, int width, int height, int radius, boolean horizontal) {
        int length;
        int lineCount;
        int stride;
        if (horizontal) {
            length = width;
        } else {
            length = height;
        }
        if (horizontal) {
            lineCount = height;
        } else {
            lineCount = width;
        }
        if (horizontal) {
            stride = 1;
        } else {
            stride = width;
        }
        // Example: radius 2 averages a window of 5 pixels.
        int windowSize = (radius * 2) + 1;
        for (int line = 0; line < lineCount; line++) {
            int offset = horizontal ? line * width : line;
            int red = 0;
            int green = 0;
            int blue = 0;
            // Seeds the window for position 0; negative indices clamp to the first pixel, which
            // therefore counts radius extra times.
            for (int k = -radius; k <= radius; k++) {
                int pixel = source[(Math.max(0, Math.min(length - 1, k)) * stride) + offset];
                red += (pixel >> 16) & 255;
                green += (pixel >> 8) & 255;
                blue += pixel & 255;
            }
            for (int pos = 0; pos < length; pos++) {
                target[(pos * stride) + offset] = ((red / windowSize) << 16) | (-16777216) | ((green / windowSize) << 8) | (blue / windowSize);
                // After writing, the window slides: the pixel at pos - radius leaves and pos +
                // radius + 1 enters, both clamped to the line.
                int outgoing = source[(Math.max(0, pos - radius) * stride) + offset];
                int incoming = source[(Math.min(length - 1, pos + radius + 1) * stride) + offset];
                red += ((incoming >> 16) & 255) - ((outgoing >> 16) & 255);
                green += ((incoming >> 8) & 255) - ((outgoing >> 8) & 255);
                blue += (incoming & 255) - (outgoing & 255);
            }
        }
    }

    /**
     * Downscales to at most 320 pixels wide, center-crops the input into that, and blurs in place.
     * Example: 1920 by 1080 gives 320 by 180 and radius round(320 * 8 / 480) = 5. Returns null if
     * the generation stops being active; width must be positive.
     */
    public static Bitmap createBlurredBitmap(int width, int height, GlassSettings glassSettings, Bitmap bitmap) {
        // The generation is captured once; null settings skip every check.
        int generation = glassSettings == null ? 0 : glassSettings.generation;
        if (glassSettings != null && !glassSettings.isGenerationActive(generation)) {
            return null;
        }
        int scaledWidth = Math.min(320, width);
        int scaledHeight = Math.max(1, Math.round((float) (scaledWidth * height) / width));
        Bitmap scaledBitmap = Bitmap.createBitmap(scaledWidth, scaledHeight, Bitmap.Config.ARGB_8888);
        // Scaling by the larger ratio makes the image cover the target; centering crops the
        // overflow evenly on both sides.
        float scale = Math.max((float) scaledWidth / bitmap.getWidth(), (float) scaledHeight / bitmap.getHeight());
        float drawWidth = scale * bitmap.getWidth();
        float drawHeight = scale * bitmap.getHeight();
        new Canvas(scaledBitmap).drawBitmap(bitmap, (Rect) null, new RectF((scaledWidth - drawWidth) / 2.0f, (scaledHeight - drawHeight) / 2.0f, (drawWidth + scaledWidth) / 2.0f, (scaledHeight + drawHeight) / 2.0f), new Paint(2));
        int[] pixels = new int[scaledWidth * scaledHeight];
        scaledBitmap.getPixels(pixels, 0, scaledWidth, 0, 0, scaledWidth, scaledHeight);
        if (!blurPixels(pixels, scaledWidth, scaledHeight, Math.max(1, Math.round(scaledWidth * 8.0f / 480.0f)), glassSettings, generation)) {
            // On abort the working bitmap is recycled before returning null.
            scaledBitmap.recycle();
            return null;
        }
        scaledBitmap.setPixels(pixels, 0, scaledWidth, 0, 0, scaledWidth, scaledHeight);
        return scaledBitmap;
    }

    /**
     * Stroke width in px: circular uses density; stateful focused 0.75 density; stateful unfocused
     * at least 0.5; others at least 1. With density 2 these are 2, 1.5, 1 and 1. The path is inset
     * by half the width and the radius reduced to match, so the stroke stays inside the bounds.
     */
    public final void updatePath() {
        float width = this.density;
        if (!this.circular) {
            if (this.stateful) {
                if (this.focusedState) {
                    width *= 0.75f;
                } else {
                    width = Math.max(0.5f, width * 0.5f);
                }
            } else {
                width = Math.max(1.0f, width * 0.5f);
            }
        }
        this.strokeWidth = width;
        RectF rectF = new RectF(this.bounds);
        rectF.inset(this.strokeWidth / 2.0f, this.strokeWidth / 2.0f);
        RoundedShapes.buildSquircle(this.strokePath, rectF, this.cornerRadius - (this.strokeWidth / 2.0f));
    }
}
