package app.ui;

/**
 * A value that follows its target smoothly from frame to frame: {@code latest} is the target,
 * {@code previous} the value shown last. NaN in previous means nothing was shown yet, so the next
 * step starts at the target; NaN in latest means no target yet, which holds the value.
 */
public final class SmoothedValue {
    public double latest = Double.NaN;
    public double previous = Double.NaN;

    /** Moves toward the target over dt seconds with the given time constant and returns the value. */
    public final double step(double dt, double timeConstant) {
        if (Double.isNaN(latest)) {
            return Double.isNaN(previous) ? 0 : previous;
        }
        if (Double.isNaN(previous)) {
            previous = latest;
        } else {
            previous += (latest - previous) * (1 - Math.exp(-Math.max(0, dt) / timeConstant));
        }
        return previous;
    }
}
