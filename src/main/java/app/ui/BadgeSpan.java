/*
 * Draws a VectorIcon in place of a span of text. The icon takes the text paint's colour and sits
 * around the text's vertical centre, and the span reserves startPadding plus endPadding of width.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.style.ReplacementSpan;

public final class BadgeSpan extends ReplacementSpan {
    public final int endPadding;
    public final VectorIcon background;
    public final int startPadding;

    public BadgeSpan(final int startPadding, final int endPadding, final VectorIcon background) {
        super();
        this.startPadding = startPadding;
        this.endPadding = endPadding;
        this.background = background;
    }

    @Override
    public void draw(final Canvas canvas, final CharSequence text, final int start, final int end, final float x,
                     final int top, final int y, final int bottom, final Paint paint) {
        final Paint.FontMetricsInt metrics = paint.getFontMetricsInt();
        // ascent is negative, so this is the offset from baseline y to the text's visual middle;
        // for example, ascent -20 and descent 6 give -7. The icon is then raised by half of
        // endPadding.
        final float textCenter = (metrics.ascent + metrics.descent) / 2f;
        final int color = paint.getColor();
        this.background.setColor(color);
        // Saving and restoring keeps the translation from affecting later drawing on the canvas.
        final int count = canvas.save();
        canvas.translate(x + this.startPadding, y + textCenter - endPadding / 2f);
        this.background.draw(canvas);
        canvas.restoreToCount(count);
    }

    @Override
    public int getSize(final Paint paint, final CharSequence text, final int start, final int end, final Paint.FontMetricsInt metrics) {
        // The width ignores the text and metrics, so the span never changes the line height.
        return this.startPadding + this.endPadding;
    }
}
