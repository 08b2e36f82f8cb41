package app.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;
import android.view.animation.AccelerateInterpolator;

/**
 * The screensaver's flip clock: the time as a row of digit cards. When setTime brings a new text,
 * each changed card flips from the old digit to the new one (AnimationUpdater kind 2 drives
 * flipProgress, AnimationEndListener2 kind 0 ends the flip) and onFinished runs once the card has
 * landed. Sizes follow unitSize, one unit being a card's width.
 */
public final class FlipClockView extends View {
    /** Card height in units. */
    public static final float CARD_HEIGHT = 1.2195122f;
    /** Width of a colon between card groups, in units. */
    public static final float COLON_WIDTH = 0.36f;
    /** Gap between neighbouring cards, in units. */
    public static final float CARD_GAP = 0.08f;
    public static final long FLIP_MS = 420L;

    public float unitSize = 48.0f;
    public boolean active = true;
    public boolean running;
    public String currentText = "";
    public String previousText = "";
    public long slot = -1L;
    public float flipProgress = 1.0f;
    public ValueAnimator animator;
    public Runnable onFinished;
    public Runnable clockOwner;
    public final Rect boundsRect = new Rect();
    public final Paint cardPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint digitPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint linePaint = new Paint();
    public final RectF cardRect = new RectF();
    public final Camera camera = new Camera();
    public final Matrix matrix = new Matrix();

    public FlipClockView(Context context) {
        super(context);
        cardPaint.setColor(0xE6202226);
        digitPaint.setColor(0xFFF2F2F2);
        digitPaint.setTextAlign(Paint.Align.CENTER);
        digitPaint.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
        linePaint.setColor(0xFF0C0C0E);
    }

    /**
     * Row width in units for "HH:mm" or "HH:mm:ss": four or six cards, the gaps between them and
     * one or two colons.
     */
    public static float unitsFor(boolean showSeconds) {
        int cards = showSeconds ? 6 : 4;
        int colons = showSeconds ? 2 : 1;
        return cards + colons * COLON_WIDTH + (cards - colons - 1) * CARD_GAP;
    }

    /** Shows text; a changed text in a new slot flips the cards that differ. */
    public void setTime(String text, long slot) {
        if (text == null) text = "";
        if (text.equals(currentText)) {
            this.slot = slot;
            return;
        }
        boolean first = currentText.isEmpty() || this.slot < 0 || !active;
        this.slot = slot;
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        previousText = first ? text : currentText;
        currentText = text;
        if (first || text.length() != previousText.length()) {
            previousText = text;
            flipProgress = 1.0f;
            requestLayout();
            invalidate();
            return;
        }
        flipProgress = 0.0f;
        boundsRect.set(0, 0, getWidth(), getHeight());
        ValueAnimator flip = ValueAnimator.ofFloat(0.0f, 1.0f);
        flip.setDuration(FLIP_MS);
        flip.setInterpolator(new AccelerateInterpolator(1.4f));
        flip.addUpdateListener(new AnimationUpdater(2, this));
        flip.addListener(new AnimationEndListener2(0, this));
        animator = flip;
        flip.start();
        if (onFinished != null) {
            removeCallbacks(onFinished);
            postDelayed(onFinished, FLIP_MS);
        }
    }

    /** Applies a change of active: an inactive clock stops flipping and shows its current text. */
    public void update() {
        running = active;
        if (!active) {
            if (animator != null) {
                animator.cancel();
                animator = null;
            }
            if (onFinished != null) removeCallbacks(onFinished);
            flipProgress = 1.0f;
            previousText = currentText;
        }
        invalidate();
    }

    @Override
    public void onMeasure(int widthSpec, int heightSpec) {
        boolean seconds = currentText.length() > 5;
        setMeasuredDimension(Math.round(unitSize * unitsFor(seconds)), Math.round(unitSize * CARD_HEIGHT));
    }

    @Override
    public void onDetachedFromWindow() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        if (onFinished != null) removeCallbacks(onFinished);
        super.onDetachedFromWindow();
    }

    @Override
    public void onDraw(Canvas canvas) {
        float unit = unitSize;
        float height = unit * CARD_HEIGHT;
        float radius = unit * 0.08f;
        digitPaint.setTextSize(height * 0.78f);
        Paint.FontMetrics metrics = digitPaint.getFontMetrics();
        float baseline = height / 2.0f - (metrics.ascent + metrics.descent) / 2.0f;
        float x = 0.0f;
        for (int index = 0; index < currentText.length(); index++) {
            char now = currentText.charAt(index);
            if (now == ':') {
                float cx = x + unit * COLON_WIDTH / 2.0f;
                float dot = unit * 0.07f;
                canvas.drawCircle(cx, height * 0.36f, dot, digitPaint);
                canvas.drawCircle(cx, height * 0.64f, dot, digitPaint);
                x += unit * COLON_WIDTH;
                continue;
            }
            char before = index < previousText.length() ? previousText.charAt(index) : now;
            cardRect.set(x, 0.0f, x + unit, height);
            if (before == now || flipProgress >= 1.0f) {
                drawCard(canvas, now, baseline, radius, 0, cardRect);
            } else {
                drawFlip(canvas, before, now, baseline, radius);
            }
            canvas.drawRect(x, height / 2.0f - unit * 0.01f, x + unit, height / 2.0f + unit * 0.01f, linePaint);
            x += unit;
            if (index + 1 < currentText.length() && currentText.charAt(index + 1) != ':') x += unit * CARD_GAP;
        }
    }

    /** Draws a card or one half of it: part 0 whole, 1 top half, 2 bottom half. */
    public void drawCard(Canvas canvas, char digit, float baseline, float radius, int part, RectF rect) {
        canvas.save();
        float middle = rect.top + rect.height() / 2.0f;
        if (part == 1) canvas.clipRect(rect.left, rect.top, rect.right, middle);
        if (part == 2) canvas.clipRect(rect.left, middle, rect.right, rect.bottom);
        canvas.drawRoundRect(rect, radius, radius, cardPaint);
        canvas.drawText(String.valueOf(digit), rect.centerX(), rect.top + baseline, digitPaint);
        canvas.restore();
    }

    /**
     * The first half of the flip folds the old top half down over the middle; the second half
     * unfolds the new bottom half. Behind them the new top and the old bottom stay still.
     */
    public void drawFlip(Canvas canvas, char before, char now, float baseline, float radius) {
        drawCard(canvas, now, baseline, radius, 1, cardRect);
        drawCard(canvas, before, baseline, radius, 2, cardRect);
        float middle = cardRect.centerY();
        boolean firstHalf = flipProgress < 0.5f;
        float angle = firstHalf ? flipProgress * 180.0f : (flipProgress - 1.0f) * 180.0f;
        canvas.save();
        camera.save();
        camera.rotateX(-angle);
        camera.getMatrix(matrix);
        camera.restore();
        matrix.preTranslate(-cardRect.centerX(), -middle);
        matrix.postTranslate(cardRect.centerX(), middle);
        canvas.concat(matrix);
        drawCard(canvas, firstHalf ? before : now, baseline, radius, firstHalf ? 1 : 2, cardRect);
        canvas.restore();
    }
}
