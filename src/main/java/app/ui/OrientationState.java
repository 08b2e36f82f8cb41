/*
 * Holds public, mutable three-element float vectors, a timestamp, compass coordinates, smoothing
 * values and two SolarPosition keyframes. Its one method is a static helper that needs none of
 * this state.
 */
package app.ui;

/** Keyframes, timing and scratch vectors; {@link #sunVectorToUnit} turns a position into a unit direction. */
public final class OrientationState {
    public final float[] acceleration;
    public boolean active;
    public double compassX;
    public double compassY;
    public final float[] gravity;
    public final float[] angularSpeed;
    public final float[] lastAcceleration;
    public final float[] lastGravity;
    public final float[] rotation;
    public float smoothing;
    public double speed;
    public float threshold;
    public long timestamp;

    public OrientationState() {
        this.gravity = new float[3];
        this.acceleration = new float[3];
        this.rotation = new float[3];
        this.angularSpeed = new float[3];
        this.lastGravity = new float[3];
        this.lastAcceleration = new float[3];
        this.timestamp = Long.MIN_VALUE;
        this.compassX = Double.NaN;
        this.compassY = Double.NaN;
        this.sampleIndex = -1;
    }

    /**
     * Scales the horizontal part (vectorX, vectorY) to length cos(a) and puts sin(a) in index 1,
     * where a is getAtmosphericRefraction() in degrees, so the result has unit length. Example:
     * (3, 4) at 30° gives (0.520, 0.5, 0.693). A horizontal length under 1e-12 leaves only the
     * vertical component. The array needs at least three elements.
     */
    public static void sunVectorToUnit(final SolarPosition solarPosition, final float[] array) {
        final double n = solarPosition.vectorX;
        final double n2 = solarPosition.vectorY;
        final double hypot = Math.hypot(n, n2);
        final double radians = Math.toRadians(solarPosition.getAtmosphericRefraction());
        double scale;
        if (hypot > 1.0E-12) {
            scale = Math.cos(radians) / hypot;
        }
        else {
            scale = 0.0;
        }
        array[0] = (float)(solarPosition.vectorX * scale);
        array[1] = (float)Math.sin(radians);
        array[2] = (float)(n2 * scale);
    }

    public int sampleIndex;
    public SolarPosition fromKeyframe;
    public SolarPosition toKeyframe;
}
