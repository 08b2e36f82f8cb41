/*
 * Custom view with two drawing modes fixed at construction. Mode 0 draws content as a VectorIcon
 * rotated by progress degrees around its center. Mode 1 draws a horizontal slider: config holds
 * the QuickControlsPanel used for dp sizing, and content holds a round-capped Paint. setSpinning
 * drives the mode 0 rotation by storing a repeating ValueAnimator in config.
 */
package app.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.view.animation.LinearInterpolator;

public final class LoadingIndicatorView extends View {
    public final int mode;

    public Object config;
    public Object content;
    public int color;
    public float progress;

    public LoadingIndicatorView(Context context) {
        super(context);
        mode = 0;
    }

    public LoadingIndicatorView(QuickControlsPanel panel, float value) {
        super(panel.context);
        mode = 1;
        config = panel;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        content = paint;
        color = Color.WHITE;
        // In mode 1, progress is a fraction of the track length: 0 puts the thumb at the left end
        // and 1 at the right end.
        progress = value;
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(panel.dp(3));
    }

    @Override
    public final void onDraw(Canvas canvas) {
        switch (mode) {
            case 0: {
                super.onDraw(canvas);
                int save = canvas.save();
                canvas.rotate(progress, getWidth() / 2f, getHeight() / 2f);
                ((VectorIcon) content).setBounds(0, 0, getWidth(), getHeight());
                ((VectorIcon) content).draw(canvas);
                canvas.restoreToCount(save);
                return;
            }
            default: {
                float y = getHeight() / 2f;
                QuickControlsPanel self = (QuickControlsPanel) config;
                float left = self.dp(7);
                float right = getWidth() - self.dp(7);
                // Example: width 200 with dp(7)=14 gives left 14 and right 186, so progress 0.5
                // puts the thumb at 14 + 172 × 0.5 = 100.
                float thumb = left + (right - left) * progress;
                Paint paint = (Paint) content;
                // The unfilled track takes a dark translucent color when the fill color is
                // 0xe6000000, and a light translucent one otherwise.
                paint.setColor(color == 0xe6000000 ? 0x33000000 : 0x55ffffff);
                canvas.drawLine(left, y, right, y, paint);
                paint.setColor(color);
                canvas.drawLine(left, y, thumb, y, paint);
                canvas.drawCircle(thumb, y, self.dp(7), paint);
                return;
            }
        }
    }

    public void setSpinning(boolean spinning) {
        if (spinning) {
            // A second start while an animator exists returns early, so only one animator runs at
            // a time.
            if ((ValueAnimator) config != null) return;
            // Sweeps 0 to 360 once per second, repeating forever with linear timing, so the
            // rotation speed stays constant.
            config = ValueAnimator.ofFloat(0f, 360f);
            ((ValueAnimator) config).setDuration(1000L);
            ((ValueAnimator) config).setRepeatCount(ValueAnimator.INFINITE);
            ((ValueAnimator) config).setInterpolator(new LinearInterpolator());
            ((ValueAnimator) config).addUpdateListener(new AnimationUpdater(6, this));
            ((ValueAnimator) config).start();
        } else if ((ValueAnimator) config != null) {
            ((ValueAnimator) config).cancel();
            ((ValueAnimator) config).removeAllUpdateListeners();
            config = null;
            // Stopping resets the angle to 0 and invalidates, so the next draw is unrotated.
            progress = 0f;
            invalidate();
        }
    }
}
