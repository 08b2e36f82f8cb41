/*
 * Keeps a running minimum and maximum for four axis slots, plus a sample count and the last event
 * time, and formats them as one line of text.
 */
package app.ui;

public final class AxisSampleStats {
    public final float[] minValues = {Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY,
            Float.POSITIVE_INFINITY, Float.POSITIVE_INFINITY};
    public final float[] maxValues = {Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY,
            Float.NEGATIVE_INFINITY, Float.NEGATIVE_INFINITY};
    public long samples;
    public long lastEventTime;

    public void record(long eventTime, float[] values) {
        lastEventTime = eventTime;
        samples++;
        for (int i = 0; i < 4; ++i) {
            // A non-finite reading is skipped for its slot only, but samples still counts the
            // call. values must hold at least four entries.
            if (Float.isNaN(values[i]) || Float.isInfinite(values[i])) continue;
            minValues[i] = Math.min(minValues[i], values[i]);
            maxValues[i] = Math.max(maxValues[i], values[i]);
        }
    }

    public String describe() {
        StringBuilder out = new StringBuilder();
        out.append("samples=").append(samples).append(" lastEventTime=").append(lastEventTime);
        for (int i = 0; i < minValues.length; ++i) {
            // A minimum still at positive infinity means the slot never got a finite value. After
            // recording only {1, NaN, 2, 3}, slot 1 is left out.
            if (minValues[i] == Float.POSITIVE_INFINITY) continue;
            out.append(" axisSlot=").append(i)
                    .append(" observedMin=").append(minValues[i])
                    .append(" observedMax=").append(maxValues[i]);
        }
        return out.toString();
    }
}
