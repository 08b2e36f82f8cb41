/*
 * Paints a tile's icon either through a BitmapShader filling a rounded shape, or, for pinned
 * items, as a bitmap fitted into imageRect. It then adds a focus stroke, an optional label under
 * the tile and a "Moving" badge. bind swaps the item, rebuilds the shader and its matrix, and
 * moves the tileViews entry to the new key. onSizeChanged recomputes the matrix because it depends
 * on the view's width. The ellipsized label is cached in displayText and rebuilt only when the
 * text size, width or label changes.
 */
package app.ui;

import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;

import home.quiet.tv.HomeActivity;

import java.util.Objects;

import java.util.HashMap;

/**
 * Draws one home tile for an AppItem straight onto the canvas. While bound, the view is
 * registered in activity.tileViews under the item's key.
 */
public final class OverlayView extends View {
    public final HomeActivity activity;
    public final boolean compact;
    public final Paint fillPaint;
    public final RectF bounds;
    public final RectF imageRect;
    public final Matrix matrix;
    public final TextPaint textPaint;
    public final Paint.FontMetrics fontMetrics;
    /**
     * -1 is a cache key that no real width or text size matches, so the first labelled onDraw
     * always ellipsizes.
     */
    public float lastTextWidth;
    public float lastTextSize;
    public String lastText;
    public String displayText;
    public BitmapShader shader;
    public AppItem item;

    public OverlayView(HomeActivity activity, boolean compact) {
        super(activity);
        this.fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        this.bounds = new RectF();
        this.imageRect = new RectF();
        this.matrix = new Matrix();
        this.textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        this.fontMetrics = new Paint.FontMetrics();
        this.lastTextWidth = -1.0f;
        this.lastTextSize = -1.0f;
        this.lastText = "";
        this.displayText = "";
        this.activity = activity;
        this.compact = compact;
        textPaint.setTextSize(activity.toPx(14.0f));
        textPaint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        textPaint.setColor(0xFFFFFFFF);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setShadowLayer(activity.toPx(1.0f), 0.0f, activity.toPx(1.0f), 0x99000000);
        setOnClickListener(new ClickListener(5, this));
        setOnLongClickListener(new LongClickHandler(0, this));
    }

    public final void bind(AppItem item) {
        HashMap<String, OverlayView> map = this.activity.tileViews;
        // The old key is removed only while it still maps to this view, so a tile that has since
        // taken over that key keeps its entry.
        if (this.item != null && map.get(this.item.id) == this) {
            map.remove(this.item.id);
        }
        HomeActivity.animateTile(this, 1.0F, 0.0F, false, 0);
        this.item = item;
        DockDrawable background = null;
        // Only the add-dock item gets a DockDrawable. Every other item sets null, which clears a
        // background left from an earlier bind when the view is reused.
        if ("quiet:add-dock".equals(item.id)) {
            WallpaperScreen launcher = activity.launcherView;
            Objects.requireNonNull(launcher);
            background = new DockDrawable(new WallpaperCommand(launcher, 0), this, activity.rootView, activity.density, true);
        }
        setBackgroundDrawable(background);
        // A new shader is built for the icon on every bind. Before layout the width is 0, which
        // gives a zero scale; onSizeChanged recomputes the matrix once a real size is known.
        // A tile without a bitmap (the add-dock placeholder) is filled with its colour instead.
        this.shader = this.item.icon == null ? null : new BitmapShader(this.item.icon, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        updateShaderMatrix();
        map.put(this.item.id, this);
        setContentDescription(this.item.label);
        updateLabel();
        invalidate();
     }

    /**
     * The add-dock tile uses the full view height. Other tiles take their height from the width:
     * divided by 1.7777778 for the rectangle shape (width 320 gives 180) and equal to the width
     * otherwise.
     */
    public final float tileHeight() {
        if (this.item != null && "quiet:add-dock".equals(this.item.id)) {
            return getHeight();
        }
        return (float) getWidth() / ("rectangle".equals(this.activity.settings.getIconShape()) ? 1.7777778F : 1.0F);
    }

    /**
     * Covers the tile with the icon: the larger of the width and height ratios is used so no side
     * is left empty, and the overflow is centered. Pinned items also get imageRect from fitRect,
     * read as left, top, right and bottom.
     */
    public final void updateShaderMatrix() {
        if (this.shader == null) {
            return;
        }
        if (this.item.pinned) {
            float[] fitResult = QuietTvUtils.fitRect((float) this.item.icon.getWidth(), (float) this.item.icon.getHeight(), (float) getWidth(), tileHeight());
            float fitX0 = fitResult[0];
            float fitY0 = fitResult[1];
            float fitX1 = fitResult[2];
            float fitY1 = fitResult[3];
            this.imageRect.set(fitX0, fitY0, fitX1, fitY1);
        }
        // Example: a 200x100 icon on a 160x160 tile gives scale max(0.8, 1.6) = 1.6, a 320x160
        // image, and a translation of (160-320)/2 = -80 on x and 0 on y.
        float scale = Math.max((float) getWidth() / (float) this.item.icon.getWidth(), tileHeight() / (float) this.item.icon.getHeight());
        Matrix matrix_scale = this.matrix;
        matrix_scale.setScale(scale, scale);
        matrix_scale.postTranslate(((float) getWidth() - (scale * (float) this.item.icon.getWidth())) / 2.0F, (this.tileHeight() - (scale * (float) this.item.icon.getHeight())) / 2.0F);
        this.shader.setLocalMatrix(matrix_scale);
    }

    public final void updateLabel() {
        if (!this.compact) {
            return;
        }
        if (this.item != null) {
            String label = this.item.label;
            int width = getWidth();
            HomeActivity homeActivity = this.activity;
            float maxWidth = Math.max(0, width - homeActivity.toPx(8.0f));
            TextPaint textPaint = this.textPaint;
            TextUtils.ellipsize(label, textPaint, maxWidth, TextUtils.TruncateAt.END).toString();
            Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
            tileHeight();
            homeActivity.toPx(6.0f);
            homeActivity.toPx(20.0f);
            float bottom = fontMetrics.bottom;
        }
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (this.item == null) {
            return;
        }
        float tileHeight = this.tileHeight();
        // The circle setting uses half the shorter side as the radius; the other shapes use
        // squircleRadius, and the add-dock tile is switched back to squircleRadius below whatever
        // the setting.
        float outerRadius = "circle".equals(this.activity.settings.getIconShape()) ? (Math.min((float) this.getWidth(), tileHeight) / 2.0F) : RoundedShapes.squircleRadius((float) this.getWidth(), tileHeight);
        RectF tileBounds = this.bounds;
        tileBounds.set(0.0F, 0.0F, (float) this.getWidth(), tileHeight);
        boolean isAddDock = "quiet:add-dock".equals(this.item.id);
        if (isAddDock) {
            outerRadius = RoundedShapes.squircleRadius((float) this.getWidth(), tileHeight);
        }
        // The focus stroke is drawn only when the activity marks this view as focusedTile and
        // focusedIndex is not negative.
        boolean bypassAppMode = this.activity.focusedTile == this && this.activity.focusedIndex >= 0;
        Paint tilePaint = this.fillPaint;
        // fillPaint is shared by every pass of every draw, so its alpha is reset before the tile
        // fill.
        tilePaint.setAlpha(255);
        if (this.item.pinned) {
            tilePaint.setShader(null);
            canvas.drawBitmap(this.item.icon, null, this.imageRect, tilePaint);
        } else {
            if (this.shader == null) tilePaint.setColor(this.item.color);
            tilePaint.setShader(this.shader);
            RoundedShapes.drawSquircle(canvas, tileBounds, outerRadius, outerRadius, tilePaint);
            // The shader is removed so that the stroke and badge passes below draw in plain
            // colour.
            tilePaint.setShader(null);
        }
        if (bypassAppMode) {
            float requestedBorderWidth = (!isAddDock && this.compact) ? this.activity.toPx(2.0f) : this.activity.toPx(1.5f);
            // A stroke straddles its path, so insetting by half its width keeps it inside the
            // tile. The radii shrink by the same amount, clamped at 0: a 4 px stroke on a radius
            // of 30 gives an inset of 2 and radii of 28.
            float inset = requestedBorderWidth / 2.0F;
            tileBounds.inset(inset, inset);
            tilePaint.setStyle(Paint.Style.STROKE);
            tilePaint.setStrokeWidth(requestedBorderWidth);
            tilePaint.setColor(isAddDock ? 0xD9FFFFFF : 0xFFFFFFFF);
            RoundedShapes.drawSquircle(canvas, tileBounds, Math.max(0.0F, outerRadius - inset), Math.max(0.0F, outerRadius - inset), tilePaint);
            // The style goes back to FILL so the next fill, in this draw or the next, is not drawn
            // as an outline.
            tilePaint.setStyle(Paint.Style.FILL);
        }
        // Compact tiles follow the show-all-names setting and larger tiles follow the "below"
        // title position. The add-dock tile never has a label.
        boolean wantsLabel = !isAddDock
                && ((this.compact && this.activity.settings.isShowAllAppsNames())
                || (!this.compact && "below".equals(this.activity.settings.getAppTitlePosition())));
        if (wantsLabel) {
            // Sizes are divided by the view's X scale, clamped at 0.01 so it is never zero, so the
            // label keeps its size on screen while the tile is scaled. Example: textSize 16,
            // density 2 and scale 1.2 give 32/1.2 ≈ 26.7 px, which shows as 32 px.
            float sy = Math.max(0.01F, this.getScaleX());
            LayoutMetrics metrics = this.compact ? null : this.activity.focusedRow;
            // Non-compact labels need the focusedRow metrics. Without them onDraw returns here,
            // which also skips the Moving badge.
            if (!this.compact && metrics == null) {
                return;
            }
            float textSize;
            textSize = this.compact
                    ? this.activity.toPx(14.0f) : ((float) metrics.textSize * this.activity.density / sy);
            float maxWidth = Math.max(0.0F, (float) getWidth() - this.activity.toPx(4.0F) / sy);
            TextPaint labelPaint = this.textPaint;

            labelPaint.setTextSize(textSize);
            // Ellipsizing measures text, so it runs only when the text size, available width or
            // label differs from the cached values.
            if (textSize != lastTextSize || maxWidth != lastTextWidth || !item.label.equals(lastText)) {
                lastTextSize = textSize;
                lastTextWidth = maxWidth;
                lastText = item.label;
                displayText = TextUtils.ellipsize(lastText, labelPaint, maxWidth, TextUtils.TruncateAt.END).toString();
            }
            final String label;
            label = displayText;
            Paint.FontMetrics metricsOut = this.fontMetrics;
            labelPaint.getFontMetrics(metricsOut);
            float baseLineHeight;
            if (compact) {
                baseLineHeight = this.activity.toPx(20.0F);
            } else {
                baseLineHeight = (float) metrics.textSize * 1.4F * this.activity.density / sy;
            }
            float topGap;
            if (compact) {
                topGap = this.activity.toPx(6.0F);
            } else {
                topGap = (float) metrics.spacing * this.activity.density / sy;
            }
            // Centers the text in a line of baseLineHeight placed topGap below the tile. Ascent is
            // negative, so with h 40, ascent -28 and descent 8 the baseline is (40-8+28)/2 = 30
            // below that line's top.
            float y = (baseLineHeight - metricsOut.descent - metricsOut.ascent) / 2.0F + (tileHeight + topGap);
            canvas.drawText(label, (float) getWidth() / 2.0F, y, labelPaint);
        }
        // The badge is a 58x20 box 5 units in from the top-right corner. The typeface, align and
        // text size set here stay on fillPaint afterwards.
        if (this.item.id.equals(this.activity.movingKey)) {
            Paint overlayPaint = this.fillPaint;
            overlayPaint.setColor(0xFFFFFFFF);
            float width = this.activity.toPx(58.0F);
            float height = this.activity.toPx(20.0F);
            RectF overlayBounds = new RectF(((float) this.getWidth() - width) - this.activity.toPx(5.0F), this.activity.toPx(5.0F), (float) this.getWidth() - this.activity.toPx(5.0F), this.activity.toPx(5.0F) + height);
            RoundedShapes.drawSquircle(canvas, overlayBounds, this.activity.toPx(6.0F), this.activity.toPx(6.0F), overlayPaint);
            overlayPaint.setColor(0xFF000000);
            overlayPaint.setTypeface(Typeface.DEFAULT);
            overlayPaint.setTextAlign(Paint.Align.CENTER);
            overlayPaint.setTextSize(this.activity.toPx(11.0F));
            canvas.drawText(this.activity.chineseUi ? "移动中" : "Moving", overlayBounds.centerX(), overlayBounds.centerY() + this.activity.toPx(4.0F), overlayPaint);
        }
    }

    /**
     * The shader matrix and label depend on the width, which is 0 until the first layout.
     */
    @Override
    public final void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        this.updateShaderMatrix();
        this.updateLabel();
    }
}
