/*
 * Maps SeekBar progress to a setting value as min + progress * scale and passes it to a
 * SliderControl. User drags call start and adjust, programmatic changes only refresh the
 * description, and releasing the bar commits.
 */
package app.ui;

import android.widget.SeekBar;

public final class ProgressListener3 implements SeekBar.OnSeekBarChangeListener {
    public final DesktopSettings owner;
    public final int min;
    public final int scale;
    public final SliderControl callback;
    public final int step;

    public ProgressListener3(DesktopSettings owner, int min, int scale,
            SliderControl callback, int step) {
        this.owner = owner;
        this.min = min;
        this.scale = scale;
        this.callback = callback;
        this.step = step;
    }

    @Override
    public final void onProgressChanged(SeekBar bar, int progress,
            boolean fromUser) {
        int value = min + progress * scale;
        SliderControl callback = this.callback;
        if (fromUser) {
            callback.start();
            // User values snap to the nearest multiple of step above min. E.g. min 10, scale 5,
            // step 20 and progress 3 give 25; 15 / 20 = 0.75 rounds to 1, so adjust(30).
            callback.adjust(min + Math.round(
                    (value - min) / (float) step) * step);
            return;
        }
        callback.updateDescription(value);
    }

    @Override
    public final void onStartTrackingTouch(SeekBar bar) {
        bar.requestFocus();
        owner.onFocusChanged(bar);
        callback.start();
    }

    @Override
    public final void onStopTrackingTouch(SeekBar bar) {
        callback.commitAnimated();
    }
}
