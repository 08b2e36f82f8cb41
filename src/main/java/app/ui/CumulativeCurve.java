/*
 * Integrates a hashed noise signal from 0 to x. Samples at whole step indices are blended with
 * smoothstep. Whole steps come from a running sum cached per index, and only the part inside the
 * last step is integrated directly. cachedCount and runningSum only grow, so each step's sum is
 * computed once.
 */
package app.ui;

import java.util.HashMap;

public final class CumulativeCurve {
    public int cachedCount;
    public final HashMap cache = new HashMap();
    public final double amplitude;
    public final double roughness;
    public final int seed;
    public double runningSum;
    public final double step;

    public CumulativeCurve(final int seed, final double amplitude, final double roughness, final double step) {
        this.seed = seed;
        this.amplitude = amplitude;
        this.roughness = roughness;
        this.step = step;
    }

    public final double valueAt(double x) {
        final double position = x / step;
        final int index = (int) Math.floor(position);
        HashMap discreteMap;
        // Extend the cached trapezoid sums up to the requested step.
        while (true) {
            final int count = cachedCount;
            discreteMap = cache;
            if (count >= index) {
                break;
            }
            final double previousSum = runningSum;
            final double s1 = noiseAt(count);
            cachedCount++;
            // Over a whole step the smoothstep blend integrates to the mean of its two samples, so
            // this trapezoid term is exact.
            runningSum = ((noiseAt(cachedCount) + s1) * 0.5 * step) + previousSum;
            discreteMap.put(Integer.valueOf(cachedCount), Double.valueOf(runningSum));
        }
        // Sums are cached only for indices 1 and up, so index 0 takes 0.0 instead of a lookup.
        double baseSum = (index == 0 ? 0.0 : ((Double) discreteMap.get(Integer.valueOf(index))).doubleValue());
        final double u = position - index;
        final double s2 = noiseAt(index);
        final int nextIndex = index + 1;
        // Integral of the smoothstep-interpolated noise inside the current step.
        return baseSum + (((u * u * u) - (0.5 * u * u * u * u)) * (noiseAt(nextIndex) - s2) + s2 * u) * step;
    }

    public final double noiseAt(final int index) {
        // A hash value h maps to amplitude·(1+roughness·(2h−1)), so h 0.5 yields exactly
        // amplitude.
        return this.amplitude * ((GuardStateObserver.hashNoise(this.seed, index) * 2.0 - 1.0) * this.roughness + 1.0);
    }
}
