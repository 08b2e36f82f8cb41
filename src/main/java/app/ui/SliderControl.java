/*
 * Drives one settings slider bound to a preference key, either a dock value or the blur,
 * brightness or fade of a home or second-screen background. `start` opens live editing, `adjust`
 * changes the value and updates the desktop preview, `stop` cancels, and `commitAnimated` saves.
 * `valueState` holds the saved value, the live value and an editing flag, while
 * `desktop.activeSlider` ensures only one slider edits at a time. Every path ends in
 * `updateProgress` and `updateStatus`, so the seek bar, the accessibility text and the colours
 * follow the current value.
 */
package app.ui;

import android.graphics.drawable.GradientDrawable;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;
import app.action.CallbackAdapter;


public final class SliderControl {
    /**
     * `baseValue` is the value editing started from (or the last committed one), `clampedValue` is
     * the live value, and `enabled` means editing is in progress.
     */
    public final ProgressClamp valueState;
    public final DesktopSettings desktop;
    public final LinearLayout container;
    public final FocusAwareSeekBar seekBar;
    public final boolean usesCustomSource;
    /**
     * Value units per seek-bar tick. Progress is (value − `minValue`) / `step`.
     */
    public final int step;
    public final String key;
    public final String label;
    public final TextView titleView;
    public final int minValue;
    public final TextView valueView;
    public final GradientDrawable backgroundDrawable;
    public final GradientDrawable progressDrawable;
    public final GradientDrawable thumbDrawable;
    public final boolean secondScreen;
    /**
     * Set while a changed value is being saved, which makes `start` refuse to reopen editing.
     */
    public boolean animating;
    /**
     * The value given at construction. `updateProgress` and `start` never show or begin from
     * anything above it.
     */
    public int currentValue;

    public SliderControl(
            DesktopSettings desktop, FocusAwareSeekBar seekBar, LinearLayout container,
            TextView titleView, TextView valueView, GradientDrawable backgroundDrawable,
            GradientDrawable progressDrawable, GradientDrawable thumbDrawable,
            boolean secondScreen, String key, String label, int minimum, int value,
            int step, int maximum, boolean usesCustomSource) {
        this.desktop = desktop;
        this.seekBar = seekBar;
        this.container = container;
        this.titleView = titleView;
        this.valueView = valueView;
        this.backgroundDrawable = backgroundDrawable;
        this.progressDrawable = progressDrawable;
        this.thumbDrawable = thumbDrawable;
        this.usesCustomSource = usesCustomSource;
        this.key = key;
        this.label = label;
        this.minValue = minimum;
        this.currentValue = value;
        this.step = step;
        this.secondScreen = secondScreen;
        valueState = new ProgressClamp(minimum, value, maximum);
    }

    public final void start() {
        // Re-entering while already editing is ignored. Otherwise any other active slider is
        // dismissed first, so only one slider edits at a time.
        if (animating || (desktop.activeSlider == this && valueState.enabled)) return;
        desktop.dismissSlider();
        desktop.onFocusChanged(seekBar);
        // Editing starts from the stored value, capped by `currentValue` and then clamped to the
        // `valueState` range. For example, stored 70, `currentValue` 60 and range 0–100 give 60.
        int newValue = Math.min(getTargetValue(), currentValue);
        newValue = Math.max(valueState.minValue, Math.min(valueState.maxValue, newValue));
        valueState.baseValue = newValue;
        valueState.clampedValue = newValue;
        valueState.enabled = true;
        desktop.activeSlider = this;
        desktop.statusOverride = "";
        updateProgress(newValue);
        desktop.updateStatus();
    }

    public final void stop() {
        // Cancels only this slider's own open edit. The live value is dropped by resetting it to
        // `baseValue`.
        if (desktop.activeSlider != this || !valueState.enabled) return;
        valueState.clampedValue = valueState.baseValue;
        valueState.enabled = false;
        desktop.activeSlider = null;
        desktop.statusOverride = "";
        if (desktop.desktopPreview != null) {
            // Custom-source sliders remove their preview override. Background sliders clear the
            // cached preview key, stop the dim animation and redraw from stored preferences.
            if (usesCustomSource) {
                desktop.desktopPreview.removeOverride(key);
            } else {
                desktop.desktopPreview.cachedKey = null;
                desktop.desktopPreview.previewController.dimLayer.cancelAnimation();
                desktop.desktopPreview.updateViews();
            }
        }
        // The bar is redrawn from the stored preference, not from the abandoned live value.
        updateProgress(getTargetValue());
        desktop.updateStatus();
    }

    public final void commitAnimated() {
        if (desktop.activeSlider != this || !valueState.enabled) return;
        // Committing makes the live value the new base and closes editing before any save starts.
        int newTarget = valueState.clampedValue;
        int oldValue = valueState.baseValue;
        valueState.baseValue = newTarget;
        valueState.enabled = false;
        desktop.activeSlider = null;
        desktop.statusOverride = "";

        // When the value did not change, nothing is written and the preview is restored at once
        // through `finish`.
        if (newTarget == oldValue) {
            finish(newTarget);
        } else {
            animating = true;
            HostActivity activity = desktop.activity;
            ChunkWriteTask saveRunnable = new ChunkWriteTask(this, newTarget, oldValue);
            CallbackAdapter callback = new CallbackAdapter(
                    newTarget, 2, this);
            // The write runs on the activity's single executor with both the new and the old
            // value. The bar shows the new value right away, without waiting for the save.
            activity.singleExecutor.execute(new DispatchTask4(
                    activity, saveRunnable, callback, 20));
            updateProgress(newTarget);
            desktop.updateStatus();
        }
    }

    public final int getTargetValue() {
        // Custom-source sliders read their dock setting by key. Otherwise "blur" and "brightness"
        // are matched, and any other key reads the fade setting for the chosen screen.
        if (usesCustomSource) return desktop.prefs.getDockInt(key);
        if ("blur".equals(key)) {
            return secondScreen ? desktop.prefs.getSecondWallpaperBlur()
                                : desktop.prefs.getHomeWallpaperBlur();
        }
        if ("brightness".equals(key)) {
            return secondScreen ? desktop.prefs.getSecondWallpaperBrightness()
                                : desktop.prefs.getHomeWallpaperBrightness();
        }
        return secondScreen ? desktop.prefs.getSecondWallpaperFade()
                            : desktop.prefs.getHomeWallpaperFade();
    }

    public final void updateDescription(int value) {
        // Fade is shown in seconds with one decimal, so 1500 becomes "1.5s". Other keys are shown
        // as a percentage, such as "40%".
        String displayValue = "fade".equals(key)
                ? String.format(Locale.ROOT, "%.1fs", value / 1000.0f) : value + "%";
        valueView.setText(displayValue);
        StringBuilder desc = new StringBuilder();
        // Background sliders prefix the screen name. The trailing hint lists the editing keys only
        // while an edit is open.
        desc.append(usesCustomSource ? "" : desktop.localize(
                secondScreen ? "第二屏背景" : "首页背景",
                secondScreen ? "Second-screen background" : "Home background").concat("  "))
                .append(label).append("  ").append(displayValue).append("  ");
        desc.append(valueState.enabled
                ? desktop.localize("左右调整  确定保存  上下保存并切换  返回取消",
                    "Left/right to adjust, OK to save, up/down to save and move, Back to cancel")
                : desktop.localize("左右调整", "Left/right to adjust"));
        seekBar.setContentDescription(desc.toString());
    }

    public final void finish(int value) {
        // The preview is reset only when no slider is editing, so a slider that has just become
        // active is not disturbed. Fade sliders then replay the fade at the final value when the
        // preview is attached and active.
        if (desktop.activeSlider == null && desktop.desktopPreview != null) {
            if (usesCustomSource) {
                desktop.desktopPreview.removeOverride(key);
            } else {
                desktop.desktopPreview.cachedKey = null;
                desktop.desktopPreview.previewController.dimLayer.cancelAnimation();
                desktop.desktopPreview.updateViews();
            }
            if ("fade".equals(key) && desktop.desktopPreview.attached
                    && desktop.desktopPreview.previewController.active) {
                desktop.desktopPreview.previewController.dimLayer.fadeIn(value);
            }
        }
        updateProgress(value);
        desktop.updateStatus();
    }

    public final void adjust(int delta) {
        // The delta is applied inside `valueState`, and everything below reads the resulting
        // `clampedValue`.
        valueState.clampToCurrent(delta);
        updateProgress(valueState.clampedValue);
        if (desktop.desktopPreview != null) {
            // Custom sliders preview through a per-key override. Background sliders set the cached
            // key, value and screen that the preview reads in `updateViews`, and fade sliders also
            // replay the fade live.
            if (usesCustomSource) {
                desktop.desktopPreview.overrides.put(key, valueState.clampedValue);
                desktop.desktopPreview.updateViews();
            } else {
                int checkedValue = valueState.clampedValue;
                desktop.desktopPreview.cachedCompact = secondScreen;
                desktop.desktopPreview.cachedKey = key;
                desktop.desktopPreview.cachedValue = checkedValue;
                desktop.desktopPreview.updateViews();
                if ("fade".equals(key) && desktop.desktopPreview.attached
                        && desktop.desktopPreview.previewController.active) {
                    desktop.desktopPreview.previewController.dimLayer.fadeIn(checkedValue);
                }
            }
        }
        desktop.updateStatus();
    }

    public final void updateProgress(int value) {
        // The value is capped at `currentValue`, floored at `minValue`, and then turned into
        // ticks. For example, `minValue` 0, `step` 5 and value 40 give progress 8.
        value = Math.min(currentValue, value);
        value = Math.max(minValue, value);
        seekBar.setProgress((value - minValue) / step);
        updateDescription(value);
        updateColors();
    }

    public final void updateColors() {
        // Counts as focused only when the bar has focus and its window does too, so the colours
        // revert when another window covers it.
        boolean hasFocus = seekBar.hasFocus() && seekBar.hasWindowFocus();
        boolean isLive = hasFocus && valueState.enabled;

        titleView.setTextColor(hasFocus ? -436207616 : -1);
        valueView.setTextColor(hasFocus ? -1728053248 : -1275068417);
        backgroundDrawable.setColor(hasFocus ? 637534208 : 872415231);
        progressDrawable.setColor(hasFocus ? -16745729 : -16087809);
        thumbDrawable.setColor(-1);
        // The thumb stroke is thicker while an edit is live (1.5 versus 0.5) and has a different
        // colour for live, focused and idle.
        thumbDrawable.setStroke(desktop.activity.toPixels(isLive ? 1.5f : 0.5f),
                isLive ? 1073773311 : hasFocus ? 637534208 : 335544320);
    }
}
