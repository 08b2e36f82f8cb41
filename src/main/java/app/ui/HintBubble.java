/*
 * Shows a small speech-bubble label above a focused view, inside the activity's root frame.
 * showFor sizes the bubble and positions it over its anchor. When the glass setting is on, showFor
 * also takes one downscaled, blurred snapshot of the root frame. onDraw stacks a shadowed base,
 * that backdrop, a dark tint, an outline and centered text inside a scaled bubble path. The
 * instance listens to GlassSettings: onEvent drops the snapshot, switches the layer type and
 * re-shows the bubble at the last anchor, while release hides it and frees the bitmap.
 */
package app.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.View;
import android.widget.FrameLayout;

import app.graphics.PathParser;

public final class HintBubble extends View implements Listener2 {
    public final HostActivity context;
    public final GlassSettings motionSettings;
    public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Outline in a 100 × 60 design box with a pointer at the bottom middle; onDraw stretches it to
     * the view's actual size.
     */
    public final Path bubblePath = PathParser.parse(
            "M16 1H84Q99 1 99 16V36Q99 51 84 51H61Q58 51 55 54L50 59L45 54Q42 51 39 51H16Q1 51 1 36V16Q1 1 16 1Z");
    public View anchor;
    public Bitmap blurBitmap;
    public String text = "";

    public HintBubble(HostActivity owner) {
        super(owner);
        context = owner;
        motionSettings = GlassSettings.getInstance(owner);
        motionSettings.addListener(this);
        setVisibility(GONE);
        setFocusable(false);
        textPaint.setColor(0xffffffff);
        textPaint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        textPaint.setTextSize(owner.uiScale * 11.04f);
        setLayerType(motionSettings.isGlassEnabled() ? LAYER_TYPE_SOFTWARE : LAYER_TYPE_NONE, null);
        // Added once at 1 × 1; showFor replaces the size and margins before each showing.
        owner.rootFrame.addView(this, new FrameLayout.LayoutParams(1, 1));
    }

    public final void showFor(View source, String label) {
        // Anchor and text are stored before the checks so a later settings change can retry with
        // them.
        anchor = source;
        text = label;
        setContentDescription(label);
        if (source == null || !source.isShown() || !source.isEnabled() || !source.hasWindowFocus()) {
            hide();
            return;
        }
        Rect visibleBounds = new Rect();
        // The bubble is hidden when the anchor is clipped, that is, when its visible height is
        // more than 2 px short of its full height.
        if (!source.getGlobalVisibleRect(visibleBounds) || visibleBounds.height() < source.getHeight() - 2) {
            hide();
            return;
        }
        float widthDesign = 42.24f;
        float widthPixels = widthDesign * context.uiScale;
        float marginPixels = 17.28f * context.uiScale;
        float textWidth = textPaint.measureText(label);
        // Width grows with the text but never drops below the minimum. At uiScale 2 the minimum is
        // 84.48 px, and a 100 px label needs 100 + 34.56, rounded to 135 px.
        int bubbleWidth = Math.round(Math.max(widthPixels, textWidth + marginPixels));
        int bubbleHeight = context.toPixels(30.888f);
        int[] sourceLocation = new int[2];
        int[] rootLocation = new int[2];
        source.getLocationOnScreen(sourceLocation);
        context.rootFrame.getLocationOnScreen(rootLocation);
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
        params.width = bubbleWidth;
        params.height = bubbleHeight;
        int maxLeft = Math.max(0, context.rootFrame.getWidth() - bubbleWidth);
        int sourceLeft = sourceLocation[0] - rootLocation[0];
        int requestedLeft = sourceLeft + source.getWidth() / 2 - bubbleWidth / 2;
        // The bubble is centered over the anchor, then clamped so it stays within the root frame's
        // width.
        params.leftMargin = Math.max(0, Math.min(maxLeft, requestedLeft));
        // The bubble sits 6 design units above the anchor and is clamped at 0 when there is no
        // room above.
        params.topMargin = Math.max(0, sourceLocation[1] - rootLocation[1]
                - context.toPixels(6f) - bubbleHeight);
        setLayoutParams(params);
        if (blurBitmap == null && motionSettings.isGlassEnabled()) {
            // Made invisible so that drawing the root frame into the snapshot leaves this bubble
            // out.
            setVisibility(INVISIBLE);
            int targetWidth = 320;
            // The snapshot is 320 px wide and keeps the root's aspect ratio, so a 1920 × 1080 root
            // gives 320 × 180.
            int targetHeight = Math.max(1, Math.round((float) targetWidth * context.rootFrame.getHeight()
                    / context.rootFrame.getWidth()));
            blurBitmap = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
            Canvas blurCanvas = new Canvas(blurBitmap);
            blurCanvas.scale((float) targetWidth / context.rootFrame.getWidth(),
                    (float) targetHeight / context.rootFrame.getHeight());
            context.rootFrame.draw(blurCanvas);
            BlurredBackgroundDrawable.blurPixels(blurBitmap, 4f, null, 0);
        }
        setVisibility(VISIBLE);
        bringToFront();
        invalidate();
    }

    public final void hide() {
        anchor = null;
        setVisibility(GONE);
    }

    public final void release() {
        hide();
        if (blurBitmap != null) {
            blurBitmap.recycle();
            blurBitmap = null;
        }
    }

    @Override
    public final void onEvent() {
        if (blurBitmap != null) {
            blurBitmap.recycle();
            blurBitmap = null;
        }
        setLayerType(motionSettings.isGlassEnabled() ? LAYER_TYPE_SOFTWARE : LAYER_TYPE_NONE, null);
        if (anchor != null) {
            showFor(anchor, text);
        }
        invalidate();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        // The path is copied on each draw so scaling never alters the stored design outline.
        Path shape = new Path(bubblePath);
        Matrix transform = new Matrix();
        transform.setScale((float) getWidth() / 100f, (float) getHeight() / 60f);
        shape.transform(transform);
        Paint paint = fillPaint;
        paint.setShader(null);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x66000000);
        if (motionSettings.isGlassEnabled()) {
            paint.setShadowLayer(context.toPixels(6.72f), 0f, context.toPixels(2.88f), 0x66000000);
        }
        canvas.drawPath(shape, paint);
        paint.clearShadowLayer();
        if (blurBitmap != null) {
            BitmapShader blurShader = new BitmapShader(blurBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            Matrix backdropTransform = new Matrix();
            // Scales the small snapshot back up to root size and shifts it by this view's position
            // in the root frame, so the backdrop lines up with what lies behind the bubble.
            backdropTransform.setScale((float) context.rootFrame.getWidth() / blurBitmap.getWidth(),
                    (float) context.rootFrame.getHeight() / blurBitmap.getHeight());
            backdropTransform.postTranslate(-getLeft(), -getTop());
            blurShader.setLocalMatrix(backdropTransform);
            paint.setShader(blurShader);
            canvas.drawPath(shape, paint);
        }
        paint.setShader(!motionSettings.isGlassEnabled() ? null
                : new LinearGradient(0f, 0f, 0f, getHeight(), 0x8c000000, 0xad000000, Shader.TileMode.CLAMP));
        paint.setColor(0x99000000);
        if (motionSettings.isGlassEnabled()) {
            // With the gradient shader set, full paint alpha lets the gradient's own alpha values
            // apply unchanged; without it, the flat 0x99000000 fill is drawn.
            paint.setAlpha(255);
        }
        canvas.drawPath(shape, paint);
        paint.setShader(null);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(context.uiScale * 0.9f);
        paint.setColor(0x52ffffff);
        canvas.drawPath(shape, paint);
        paint.setStyle(Paint.Style.FILL);
        float shadowRadius = context.toPixels(1.5f);
        float shadowOffset = context.toPixels(0.75f);
        textPaint.setShadowLayer(shadowRadius, 0f, shadowOffset, 0x33000000);
        float textX = (getWidth() - textPaint.measureText(text)) / 2f;
        // The baseline sits a 4.8-unit top padding below the text's ascent; ascent is negative,
        // hence the subtraction.
        float textY = context.toPixels(4.8f) - textPaint.ascent();
        canvas.drawText(text, textX, textY, textPaint);
    }
}
