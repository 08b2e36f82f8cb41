/*
 * Draws clock-style text such as hh:mm:ss in fixed-width slots, so the string keeps the same width
 * as its digits change. Each digit gets the widest digit's width from ClockView.maxDigitWidth, and
 * each colon gets its own measured width.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.style.ReplacementSpan;

public final class ColonSpacingSpan extends ReplacementSpan {
      @Override
      public int getSize(Paint paint, CharSequence text, int start, int end,
          Paint.FontMetricsInt metrics) {
        // Fills in the caller's font metrics so the line height matches unreplaced text. For
        // example, digitWidth 20 and colonWidth 8 give ceil(20*6 + 8*2) = 136.
        if (metrics != null) {
          paint.getFontMetricsInt(metrics);
        }
        float digitWidth = ClockView.maxDigitWidth(paint);
        float colonWidth = paint.measureText(":");
        return (int) Math.ceil(digitWidth * 6f + colonWidth * 2f);
      }

      @Override
      public void draw(Canvas canvas, CharSequence text, int start, int end,
          float x, int top, int y, int bottom, Paint paint) {
        float digitWidth = ClockView.maxDigitWidth(paint);
        float colonWidth = paint.measureText(":");
        // The alignment is switched to CENTER so each glyph sits in the middle of its slot; the
        // caller's alignment is restored afterwards.
        Paint.Align original = paint.getTextAlign();
        paint.setTextAlign(Paint.Align.CENTER);
        float cursor = x;
        for (int index = start; index < end; index++) {
          char character = text.charAt(index);
          float width = character == ':' ? colonWidth : digitWidth;
          canvas.drawText(text, index, index + 1,
              cursor + width / 2f, y, paint);
          cursor += width;
        }
        paint.setTextAlign(original);
      }
    }
