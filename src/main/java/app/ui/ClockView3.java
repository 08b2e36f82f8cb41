/*
 * Draws an analog clock face, with optional seconds hand, in a 100-unit space centred in the view.
 * The constructor precomputes the positions of the twelve hour numerals. Each onDraw reads the
 * public hour, minute, second, showSeconds and dark fields and paints the face, 60 ticks, the
 * numerals and the hands. Nothing is drawn while hour is negative.
 */
package app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;

public final class ClockView3 extends View {
    public final float[] hourPositions;
    public boolean dark;
    public int hour;
    public int minute;
    public boolean showSeconds;
    public final Paint paint;
    public int second;

    public ClockView3(Context context) {
        super(context);
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Holds x,y pairs for the 12 numerals: entry index*2 is x and index*2+1 is y.
        this.hourPositions = new float[24];
        this.hour = -1;
        this.minute = -1;
        this.second = -1;
        setFocusable(false);
        this.paint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        for (int index = 0; index < 12; index = index + 1) {
            // Each hour is pi/6 (30 degrees) clockwise from the top. Index 3 gives x = 36 and y =
            // -cos(pi/2)*36, about 0, so the 3 sits at the right. y is negated because canvas y
            // grows downward, which puts index 0 at the top.
            double angle = (((double) index) * Math.PI) / 6.0;
            this.hourPositions[index * 2] = ((float) Math.sin(angle)) * 36.0f;
            this.hourPositions[(index * 2) + 1] = -(((float) Math.cos(angle)) * 36.0f);
        }
    }

    @Override
    public final void onDraw(Canvas canvas) {
        int canvasState;
        super.onDraw(canvas);
        // The constructor sets hour to -1, so the view stays blank until a non-negative hour is
        // assigned.
        if (this.hour < 0) {
            return;
        }
        canvasState = canvas.save();
        canvas.translate(((float) getWidth()) / 2.0f, ((float) getHeight()) / 2.0f);
        // The shorter side is made to span 100 units, so the radius-50 face touches it. For
        // example, a 200x300 view gives scale 2.
        float scale = ((float) Math.min(getWidth(), getHeight())) / 100.0f;
        canvas.scale(scale, scale);
        this.paint.setStyle(Paint.Style.FILL);
        this.paint.setColor(this.dark ? -328966 : -654311424);
        canvas.drawCircle(0.0f, 0.0f, 50.0f, this.paint);
        this.paint.setStrokeCap(Paint.Cap.ROUND);
        for (int tick = 0; tick < 60; tick = tick + 1) {
            int tickState = canvas.save();
            canvas.rotate((float) (6 * tick));
            // Every fifth tick is an hour mark. It is wider and runs from radius 46 in to 42.8
            // instead of 44.
            int modulo = tick % 5;
            this.paint.setStrokeWidth(modulo == 0 ? 0.95f : 0.7f);
            this.paint.setColor(this.dark ? (modulo == 0 ? -10066330 : -5197648) : (modulo == 0 ? -4671304 : -8947849));
            canvas.drawLine(0.0f, -46.0f, 0.0f, modulo == 0 ? -42.8f : -44.0f, this.paint);
            canvas.restoreToCount(tickState);
        }
        this.paint.setColor(this.dark ? -14671840 : -2500135);
        this.paint.setTextSize(10.5f);
        this.paint.setTextAlign(Paint.Align.CENTER);
        // Moves the baseline by half the ascent-plus-descent span, so each numeral is centred
        // vertically on its stored point.
        float textOffset = (-(this.paint.descent() + this.paint.ascent())) / 2.0f;
        for (int hourIndex = 0; hourIndex < 12; hourIndex = hourIndex + 1) {
            canvas.drawText(String.valueOf(hourIndex == 0 ? 12 : hourIndex), this.hourPositions[hourIndex * 2], this.hourPositions[(hourIndex * 2) + 1] + textOffset, this.paint);
        }
        int hourState = canvas.save();
        // The hour hand turns 30 degrees per hour plus 0.5 per minute. At 3:30 that gives 90 + 15
        // = 105 degrees.
        canvas.rotate(((float) (30 * (this.hour % 12))) + (((float) this.minute) * 0.5f));
        this.paint.setStrokeWidth(4.4f);
        canvas.drawLine(0.0f, 2.0f, 0.0f, -26.0f, this.paint);
        canvas.restoreToCount(hourState);
        int minuteState = canvas.save();
        // The minute hand turns 6 degrees per minute plus 0.1 per second, so it creeps between
        // minute marks.
        canvas.rotate(((float) (6 * this.minute)) + (((float) this.second) * 0.1f));
        this.paint.setStrokeWidth(3.2f);
        canvas.drawLine(0.0f, 2.0f, 0.0f, -37.5f, this.paint);
        canvas.restoreToCount(minuteState);
        // This centre cap uses the hand colour. When seconds are shown, the branch below paints
        // over it in the seconds colour and adds a smaller dot on top.
        canvas.drawCircle(0.0f, 0.0f, 1.8f, this.paint);
        if (this.showSeconds) {
            this.paint.setColor(this.dark ? -27392 : -2236963);
            int secondState = canvas.save();
            canvas.rotate((float) (6 * this.second));
            this.paint.setStrokeWidth(0.55f);
            canvas.drawLine(0.0f, 7.0f, 0.0f, -44.0f, this.paint);
            canvas.restoreToCount(secondState);
            canvas.drawCircle(0.0f, 0.0f, 1.8f, this.paint);
            this.paint.setColor(this.dark ? -328966 : -13421773);
            canvas.drawCircle(0.0f, 0.0f, 0.8f, this.paint);
        }
        // Undoes the translate and scale so later drawing on this canvas uses the original
        // coordinates.
        canvas.restoreToCount(canvasState);
    }
}
