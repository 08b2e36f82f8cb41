/*
 * Draws a clock face on a fixed 960×540 design space that is scaled and letterboxed to the view.
 * The face is either an analog dial, a large day-of-month page with optional vertical lunar text,
 * or fixed-pitch digital time, optionally beside a month calendar grid. updateTime takes each
 * tick's calendar and preformatted time, rebuilds the cached date strings and grid layout only
 * when the month or day changes, and invalidates only when something visible changed. onDraw only
 * reads that cached state and settings, and settings must be assigned before the first updateTime
 * call. All helpers share one Paint and Path, so each sets the paint fields it needs, and later
 * measurements depend on the last style applied.
 */
package app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.os.Build;
import android.view.View;

import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.List;

public final class ClockView extends View {

    /**
     * Decimal strings "0" to "31", filled in the static block and indexed directly by day of
     * month, month number and dial numeral.
     */
    public static final String[] NUMBER_LABELS = new String[32];
    /**
     * Weekday labels with index 0 for Sunday, matching DAY_OF_WEEK - 1 and the calendar grid's
     * column order.
     */
    public static final String[] WEEKDAY_NAMES = {"日", "一", "二", "三", "四", "五", "六"};
    /**
     * Sine and cosine of i·6° for each of the 60 minute ticks, filled in the static block.
     */
    public static final float[] SIN_TABLE = new float[60];
    public static final float[] COS_TABLE = new float[60];

    /**
     * Shared by every draw helper, so color, size, typeface, stroke width and cap carry over from
     * one call to the next.
     */
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Typeface lightTypeface;
    public final Typeface mediumTypeface;
    public final Typeface boldTypeface;
    public final Path path = new Path();
    public ScreensaverSettings settings;
    /**
     * The -1 sentinels make the first updateTime count as both a month and a day change, and keep
     * onDraw idle until then.
     */
    public int year = -1;
    public int month = -1;
    public int day = -1;
    public int hour;
    public int minute;
    public int second;
    public String timeText = "";
    public String lunarText = "";
    public String weekText = "";
    public String dateText = "";
    /**
     * Day numbers to underline in the grid, looked up with contains on the boxed day number.
     */
    public List markedDays = Collections.EMPTY_LIST;
    public int daysInMonth;
    /**
     * Grid column (0 = Sunday) of the month's first day; with daysInMonth it fixes every cell's
     * position.
     */
    public int firstWeekdayOffset;

    public ClockView(Context context) {
        super(context);
        setFocusable(false);
        // On API 26 and later, weights 300, 500 and 650 come from ViewHelper; older systems fall
        // back to built-in families.
        lightTypeface = Build.VERSION.SDK_INT >= 26
                ? ViewHelper.createOutfitTypeface(context, 300)
                : Typeface.create("sans-serif-light", Typeface.NORMAL);
        mediumTypeface = Build.VERSION.SDK_INT >= 26
                ? ViewHelper.createOutfitTypeface(context, 500)
                : Typeface.create("sans-serif-medium", Typeface.NORMAL);
        boldTypeface = Build.VERSION.SDK_INT >= 26
                ? ViewHelper.createOutfitTypeface(context, 650)
                : Typeface.DEFAULT_BOLD;
    }

    /**
     * The widest of "0" to "9" under the current paint, so the digital layout can give every digit
     * the same cell width.
     */
    public static float maxDigitWidth(Paint paint) {
        float result = 0;
        for (int i = 0; i < 10; i++) result = Math.max(result, paint.measureText(NUMBER_LABELS[i]));
        return result;
    }

    /**
     * Ascent is negative and descent positive, so subtracting their mean centers the glyph box on
     * centerY; with ascent -80 and descent 20 the baseline lands at centerY + 30.
     */
    public final float textBaseline(float centerY) {
        return centerY - (paint.descent() + paint.ascent()) / 2F;
    }

    public final void fillCircle(Canvas canvas, float cx, float cy, float radius, int color) {
        paint.setColor(color);
        canvas.drawCircle(cx, cy, radius, paint);
    }

    /**
     * Rotates about the dial center by angle degrees clockwise, with 0 pointing up because the
     * hand extends along negative y. It draws a stem from just below the center to the tail, then
     * a quad that tapers from 0.38·width at the tail to 0.5·width at the tip, capped with circles;
     * restore keeps the rotation from leaking into later drawing.
     */
    public final void drawHand(Canvas canvas, float angle, float length, float tail, float width) {
        canvas.save();
        canvas.rotate(angle);
        // The stem uses the paint's current stroke cap, which onDraw sets to ROUND before drawing
        // hands.
        drawStroke(canvas, 0F, 1F, 0F, -tail, 4.6F, 0xFFF7F7F7);
        path.reset();
        path.moveTo(-width * 0.38F, -tail);
        path.lineTo(-width / 2F, -length);
        path.lineTo(width / 2F, -length);
        path.lineTo(width * 0.38F, -tail);
        path.close();
        paint.setColor(0xFFF7F7F7);
        canvas.drawPath(path, paint);
        fillCircle(canvas, 0F, -length, width / 2F, 0xFFF7F7F7);
        fillCircle(canvas, 0F, -tail, width * 0.38F, 0xFFF7F7F7);
        canvas.restore();
    }

    public final void drawLabel(Canvas canvas, String text, float x, float y, float size, int color,
                                Typeface typeface, Paint.Align align) {
        setTextStyle(size, color, typeface, align);
        canvas.drawText(text, x, textBaseline(y), paint);
    }

    public final void drawStroke(Canvas canvas, float startX, float startY, float endX, float endY,
                                 float width, int color) {
        paint.setColor(color);
        paint.setStrokeWidth(width);
        canvas.drawLine(startX, startY, endX, endY, paint);
    }

    public final void setTextStyle(float size, int color, Typeface typeface, Paint.Align align) {
        paint.setColor(color);
        paint.setTypeface(typeface);
        paint.setTextSize(size);
        paint.setTextAlign(align);
    }

    /**
     * Reads settings, so it needs settings to be non-null; it caches fields for onDraw and
     * requests a redraw only when the result would differ.
     */
    public void updateTime(GregorianCalendar calendar, String formattedTime) {
        boolean dayChanged = false;
        boolean calendarChanged = false;
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        if (this.year != year || this.month != month) {
            calendarChanged = true;
        }
        if (calendarChanged || this.day != day) {
            dayChanged = true;
        }
        // On a month change, the offset steps back (day-1)%7 weekdays from today; day 10 on a
        // Tuesday (DAY_OF_WEEK 3) gives (3-1-2+7)%7 = 0, so day 1 falls in the Sunday column.
        if (calendarChanged) {
            this.year = year;
            this.month = month;
            dateText = new StringBuilder().append(NUMBER_LABELS[this.month + 1]).append("月").toString();
            daysInMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
            // Weekday column (0 = Sunday) of the first day of the month
            firstWeekdayOffset = ((calendar.get(Calendar.DAY_OF_WEEK) - 1 - (day - 1) % 7) + 7) % 7;
            // Marks are fetched only when both the lunar date and the calendar are enabled, and
            // only on a month change.
            markedDays = settings.clockOptions.showLunarDate && settings.clockOptions.showCalendar
                    ? DateFormatter.markedDaysOf(calendar)
                    : Collections.EMPTY_LIST;
        }
        // A month change also sets dayChanged, so the weekday and lunar text are rebuilt whenever
        // the date changes.
        if (dayChanged) {
            this.day = day;
            weekText = new StringBuilder().append("周").append(WEEKDAY_NAMES[calendar.get(Calendar.DAY_OF_WEEK) - 1]).toString();
            lunarText = settings.clockOptions.showLunarDate ? DateFormatter.lunarDateOf(calendar) : "";
            // Keeps the formatter's lunar string minus its first two characters.
            if (!lunarText.isEmpty()) lunarText = lunarText.substring(2);
        }
        int nextHour = calendar.get(Calendar.HOUR_OF_DAY);
        int nextMinute = calendar.get(Calendar.MINUTE);
        // When seconds are hidden the value is pinned to 0, so second changes neither trigger a
        // redraw nor move the hands.
        int nextSecond = settings.showsSeconds() ? calendar.get(Calendar.SECOND) : 0;
        // Analog mode compares the numeric fields; other modes compare the formatted string, so a
        // format change alone can trigger a redraw.
        boolean timeChanged = settings.showsAnalogClock()
                ? hour != nextHour || minute != nextMinute || second != nextSecond
                : !timeText.equals(formattedTime);
        timeText = formattedTime;
        hour = nextHour;
        minute = nextMinute;
        second = nextSecond;
        // The large-date-only page redraws only when the day changes; the other modes also redraw
        // when the time changes.
        if (dayChanged || !settings.isLargeDateOnly() && timeChanged) invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn until settings is assigned and the first updateTime has set day.
        if (settings == null || day < 0) return;
        // The uniform scale fits 960×540 inside the view; a 1920×1200 view gives min(2, 2.22) = 2
        // and a vertical offset of (1200-1080)/2 = 60.
        float scale = Math.min((float) getWidth() / 960F, (float) getHeight() / 540F);
        canvas.save();
        canvas.translate((getWidth() - 960F * scale) / 2F, (getHeight() - 540F * scale) / 2F);
        canvas.scale(scale, scale);
        // With the calendar shown, the main content centers at x = 277, leaving the right side for
        // the grid; otherwise it centers at 480.
        float clockCenterX = settings.clockOptions.showCalendar ? 277F : 480F;
        if (settings.showsAnalogClock()) {
            boolean square = "square".equals(settings.clockOptions.analogStyle);
            canvas.save();
            canvas.translate(clockCenterX, 270F);
            paint.setStrokeCap(Paint.Cap.ROUND);
            for (int i = 0; i < 60; i++) {
                // The cosine is negated so that index 0 points up and indices advance clockwise in
                // screen coordinates.
                float sin = SIN_TABLE[i], cos = -COS_TABLE[i];
                boolean major = i % 5 == 0;
                // On the square dial the radius is stretched onto the square's edge; at i = 5, sin
                // = 0.5 and cos ≈ 0.866, giving a radius of 181.5/0.866 ≈ 209.6.
                float radius = square ? 181.5F / Math.max(Math.abs(sin), Math.abs(cos)) : 181.5F;
                float inset = square ? (i % 15 == 0 ? 37F : major ? 60.5F : 18F) : (major ? 13F : 11.5F);
                drawStroke(canvas, sin * (radius - inset), cos * (radius - inset), sin * radius, cos * radius,
                        major ? 3.7F : 3.5F, major ? 0xFFF7F7F7 : 0xFF5E6063);
                // The round dial labels every fifth tick; the square dial labels only indices 0,
                // 15, 30 and 45, and index 0 shows 12.
                if (major && (!square || i % 15 == 0)) {
                    float number = square ? 113F : 140F;
                    drawLabel(canvas, NUMBER_LABELS[i == 0 ? 12 : i / 5], sin * number, cos * number,
                            square ? 53F : 43F, 0xFFF7F7F7, mediumTypeface, Paint.Align.CENTER);
                }
            }
            // At 14:30:30 the minute angle is 180 + 3 = 183 and the hour angle is 60 + 15 + 0.25 =
            // 75.25.
            float minuteAngle = minute * 6 + second * 0.1F;
            float hourAngle = hour % 12 * 30 + minute * 0.5F + second / 120F;
            drawHand(canvas, hourAngle, square ? 104F : 98F, 26F, square ? 12.4F : 11.8F);
            drawHand(canvas, minuteAngle, square ? 181F : 169F, square ? 35F : 33F, square ? 12.4F : 10.4F);
            fillCircle(canvas, 0F, 0F, 11F, 0xFFF7F7F7);
            if (settings.showsSeconds()) {
                canvas.save();
                canvas.rotate(second * 6);
                drawStroke(canvas, 0F, 29F, 0F, -183F, 2.3F, 0xFFFF9D16);
                canvas.restore();
                fillCircle(canvas, 0F, 0F, 7.2F, 0xFFFF9D16);
                fillCircle(canvas, 0F, 0F, 3.7F, 0xFF000000);
            } else {
                fillCircle(canvas, 0F, 0F, 4.2F, 0xFF3C3E41);
            }
            canvas.restore();
        } else if (settings.isLargeDateOnly()) {
            // The style is set first so that both measureText calls use the 43.5 bold font that
            // drawLabel applies below.
            setTextStyle(43.5F, 0xFFFF453D, Typeface.DEFAULT_BOLD, Paint.Align.LEFT);
            float weekWidth = paint.measureText(weekText);
            float totalWidth = weekWidth + paint.measureText(dateText) + 13.5F;
            float left = clockCenterX - totalWidth / 2F;
            drawLabel(canvas, weekText, left, 145F, 43.5F, 0xFFFF453D, Typeface.DEFAULT_BOLD, Paint.Align.LEFT);
            drawLabel(canvas, dateText, left + weekWidth + 13.5F, 145F, 43.5F, 0xFF898B8F, Typeface.DEFAULT_BOLD, Paint.Align.LEFT);
            setTextStyle(224F, 0xFFF7F7F7, boldTypeface, Paint.Align.CENTER);
            float dayTextWidth = paint.measureText(NUMBER_LABELS[day]);
            // A number wider than 222 units shrinks the font proportionally; a width of 300 gives
            // 224·222/300 ≈ 165.8.
            float dayTextSize = dayTextWidth > 222F ? 224F * 222F / dayTextWidth : 224F;
            paint.setTextSize(dayTextSize);
            // The day number is measured again at the reduced size so that the lunar column sits
            // right after the glyphs actually drawn.
            float dayGlyphWidth = paint.measureText(NUMBER_LABELS[day]);
            // When lunar text is present, the day number shifts left by 24.5 to make room for the
            // column on its right.
            float dayCenterX = clockCenterX - (lunarText.isEmpty() ? 0F : 49F) / 2F;
            drawLabel(canvas, NUMBER_LABELS[day], dayCenterX, 309F, dayTextSize, 0xFFF7F7F7, boldTypeface, Paint.Align.CENTER);
            if (!lunarText.isEmpty()) {
                // The line step shrinks with text length; 4 characters give min(41, 41) = 41 and 5
                // give 32.8, and the font is 0.88 of the step, capped at 34.5.
                float lunarTextSize = Math.min(41F, 164F / lunarText.length());
                setTextStyle(Math.min(34.5F, lunarTextSize * 0.88F), 0xFFF7F7F7, Typeface.DEFAULT_BOLD, Paint.Align.CENTER);
                float lunarCenterX = dayCenterX + dayGlyphWidth / 2F + 31F;
                // Lunar date is written vertically, one character per line, centered on the day number
                for (int i = 0; i < lunarText.length(); i++) {
                    canvas.drawText(lunarText, i, i + 1, lunarCenterX,
                            textBaseline(309F + (i - (lunarText.length() - 1) / 2F) * lunarTextSize), paint);
                }
            }
        } else {
            setTextStyle(83F, 0xFFF7F7F7, lightTypeface, Paint.Align.CENTER);
            float digitWidth = maxDigitWidth(paint);
            float colonWidth = paint.measureText(":");
            // The width assumes 2 colons with seconds and 1 without; "12:34:56" is 8 characters,
            // so 2 colons plus 6 digit cells.
            float contentWidth = colonWidth * (settings.showsSeconds() ? 2 : 1) + digitWidth * (timeText.length() - (settings.showsSeconds() ? 2 : 1));
            float cursorX = clockCenterX - contentWidth / 2F;
            float baseline = textBaseline(270F);
            // Fixed-width digits keep the time from jittering as it changes
            for (int i = 0; i < timeText.length(); i++) {
                float characterWidth = timeText.charAt(i) == ':' ? colonWidth : digitWidth;
                // Each character is centered in its own cell, so narrow digits do not shift their
                // neighbors.
                canvas.drawText(timeText, i, i + 1, cursorX + characterWidth / 2F, baseline, paint);
                cursorX += characterWidth;
            }
        }
        if (settings.clockOptions.showCalendar) {
            float dateX = 528F;
            drawLabel(canvas, dateText, dateX, 111F, 25.5F, 0xFFFF453D, Typeface.DEFAULT_BOLD, Paint.Align.LEFT);
            if (!lunarText.isEmpty()) {
                // The measurement uses the paint left by the drawLabel above (25.5 bold), so the
                // divider sits 12 units past the month label.
                float lunarX = dateX + paint.measureText(dateText) + 12F;
                paint.setStrokeCap(Paint.Cap.BUTT);
                drawStroke(canvas, lunarX, 99.5F, lunarX, 122.5F, 0.65F, 0xFF35383B);
                drawLabel(canvas, lunarText, lunarX + 10F, 111F, 23F, 0xFF898B8F, Typeface.DEFAULT, Paint.Align.LEFT);
            }
            for (int column = 0; column < 7; column++) {
                drawLabel(canvas, WEEKDAY_NAMES[column], dateX + 15F + 50F * column, 161F, 22.5F,
                        (column == 0 || column == 6) ? 0xFF898B8F : 0xFFF7F7F7,
                        Typeface.DEFAULT, Paint.Align.CENTER);
            }
            // Months spanning six rows get tighter row spacing
            float rowGap = daysInMonth + firstWeekdayOffset <= 35 ? 53.5F : 43.5F;
            // Cells fill row-major from firstWeekdayOffset; 31 days with offset 5 need 36 cells,
            // which is more than 35, so the grid takes six rows at the 43.5 gap.
            for (int dayNumber = 1; dayNumber <= daysInMonth; dayNumber++) {
                int position = firstWeekdayOffset + dayNumber - 1;
                int column = position % 7;
                float cellX = dateX + 15F + 50F * column;
                float cellY = 213.5F + rowGap * (position / 7);
                // Today gets a filled circle and its number is forced white; other marked days get
                // an underline 17 below the cell center.
                if (dayNumber == day) fillCircle(canvas, cellX, cellY, 22F, 0xFFFF453D);
                else if (markedDays.contains(dayNumber)) {
                    paint.setStrokeCap(Paint.Cap.BUTT);
                    drawStroke(canvas, cellX - 13.5F, cellY + 17F, cellX + 13.5F, cellY + 17F, 2F, 0xFFFF453D);
                }
                drawLabel(canvas, NUMBER_LABELS[dayNumber], cellX, cellY, 25F,
                        dayNumber == day ? 0xFFF7F7F7 : (column == 0 || column == 6) ? 0xFF898B8F : 0xFFF7F7F7,
                        mediumTypeface, Paint.Align.CENTER);
            }
        }
        canvas.restore();
    }

    static {
        // The label table covers 0 to 31 so that it serves days of the month, month numbers 1 to
        // 12 and the dial numerals.
        for (int i = 0; i < NUMBER_LABELS.length; i++) NUMBER_LABELS[i] = String.valueOf(i);
        for (int i = 0; i < 60; i++) {
            double angle = i * Math.PI / 30D;
            SIN_TABLE[i] = (float) Math.sin(angle);
            COS_TABLE[i] = (float) Math.cos(angle);
        }
    }
}
