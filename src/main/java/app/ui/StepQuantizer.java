/*
 * Tracks the next step-aligned threshold for a rising input and reports when it is reached; an
 * input drop resets the threshold to the input.
 */
package app.ui;

public final class StepQuantizer {
    public double lastInput;
    public double snapped;
    public double step;

    public final boolean advance(double d, boolean z) {
        if (Double.isNaN(this.snapped) || d < this.lastInput) {
            this.snapped = d;
        }
        this.lastInput = d;
        double d2 = this.snapped;
        boolean z2 = d + 0.0005d >= d2;
        if (!z2 && !z) {
            return false;
        }
        if (z2) {
            // Example: step 1, snapped 2, input 3.4: floor(1.4005) + 1 = 2, so snapped becomes 4.
            this.snapped = d2 + ((Math.floor(((d - d2) + 0.0005d) / this.step) + 1.0d) * this.step);
        }
        return true;
    }
}
