/*
 * Keeps a value between a fixed minimum and a movable maximum while enabled. The maximum is never
 * set below the minimum.
 */
package app.ui;

public final class ProgressClamp {
    public final int minValue;
    public int maxValue;
    public final int step;
    public int baseValue;
    public int clampedValue;
    public boolean enabled;

    public ProgressClamp(int minValue, int maxValue, int step) {
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.step = step;
    }

    public final void setCurrentValue(int newValue) {
        // Moving the bound re-clamps the stored value. Example: with min 0 and clamped 80, a new
        // value of 50 gives max 50 and clamped 50.
        this.maxValue = Math.max(this.minValue, newValue);
        if (enabled) {
            clampedValue = Math.max(this.minValue, Math.min(this.maxValue, clampedValue));
        }
    }

    /**
     * Ignored while disabled. Otherwise it clamps, so with min 10 and max 100, an input of 5
     * becomes 10 and 150 becomes 100.
     */
    public final void clampToCurrent(int newValue) {
        if (this.enabled) {
            int limited = Math.min(this.maxValue, newValue);
            this.clampedValue = Math.max(this.minValue, limited);
        }
    }
}
