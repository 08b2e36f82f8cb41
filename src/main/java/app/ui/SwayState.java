/*
 * Holds per-frame wind, cloud and precipitation animation state that eases toward the WeatherData
 * in source. update smooths every value, accumulates the drift offsets and computes the outX and
 * outY tilt, and easeOffset applies the cloud-derived level. source must be set before update is
 * called, and the first call copies the targets directly because active starts false.
 */
package app.ui;

public final class SwayState {
    public boolean active;
    public double heading;
    public double sizeCurrent;
    public double sizeTarget;
    public double phase;
    public double weight;
    public double baseLevel;
    public double scale;
    public double maxAngle;
    public double alphaCurrent;
    public double offsetX;
    public double offsetY;
    public float outX;
    public float outY;
    public WeatherData source;

    // Eases every value toward the current weather data, then advances the offsets by one frame.
    public final void update(double dt, double px, double py, double pz) {
        boolean directionMissing = Double.isNaN(source.windFromDegrees);
        boolean noWind = source.windSpeedMs == 0;
        // dt is clamped to the range 0 to 0.1 with a 1.5 s time constant; for example, dt 0.1
        // gives about 0.0645, and the first call uses 1 so values jump straight to their targets.
        double blend = active ? 1.0 - Math.exp(-Math.max(0, Math.min(0.1, dt)) / 1.5) : 1;
        // A missing speed defaults to 2.5 and any speed is capped at 25.
        double speed = Double.isNaN(source.windSpeedMs) ? 2.5
                : Math.min(25, source.windSpeedMs);
        // For example, heading 350 and target 10 give ((10-350+180)%360+360)%360-180 = 20, so the
        // heading turns +20 degrees rather than -340.
        if (!directionMissing) {
            // Turn along the shorter way round the circle.
            heading += (((source.windFromDegrees - heading + 180) % 360 + 360) % 360 - 180)
                    * blend;
        }
        sizeCurrent += (speed - sizeCurrent) * blend;
        sizeTarget += ((Double.isNaN(source.windGustMs) ? speed
                : Math.max(speed, Math.min(35, source.windGustMs))) - sizeTarget) * blend;
        // Weight falls toward 0 when the direction is missing and the speed is not zero (NaN
        // counts as nonzero), so the offsets then follow px and py instead of the wind.
        weight += ((directionMissing && !noWind ? 0 : 1) - weight) * blend;
        if (!Double.isNaN(source.cloudCover)) {
            baseLevel += (source.cloudCover - baseLevel) * blend;
        }
        scale += ((Double.isNaN(source.cloudCover) ? 0 : 1) - scale) * blend;
        if (!Double.isNaN(source.precipitationRate())) {
            maxAngle += (Math.min(60, source.precipitationRate()) - maxAngle) * blend;
        }
        alphaCurrent += ((Double.isNaN(source.precipitationRate()) ? 0 : 1)
                - alphaCurrent) * blend;
        double frameDt = Math.max(0, Math.min(0.1, dt));
        phase += frameDt;
        // Rises from 0 to 1 and back once every 47 units of accumulated phase, gradually shifting
        // speedEase toward the gust-adjusted size.
        double swayPhase = (1 - Math.cos(phase * 2 * Math.PI / 47)) / 2;
        double bias = (sizeTarget - sizeCurrent) * 0.15;
        double speedEase = sizeCurrent + bias * swayPhase;
        // The drift rate is capped at 0.3 per unit time; for example, speedEase 10 gives 0.12 ×
        // frameDt along each heading component.
        double mx = Math.sin(Math.toRadians(heading)) * Math.min(0.3, speedEase * 0.012)
                * frameDt;
        double mz = Math.cos(Math.toRadians(heading)) * Math.min(0.3, speedEase * 0.012)
                * frameDt;
        offsetX += mx * weight + px * (1 - weight);
        offsetY += mz * weight + py * (1 - weight);
        // The tilt magnitude is capped at 0.65; for example, sizeCurrent 10 with no bias gives
        // 0.35. pz blends in only on the x axis.
        outX = (float) (-Math.sin(Math.toRadians(heading))
                * Math.min(0.65, (sizeCurrent + bias) * 0.035) * weight
                + pz * (1 - weight));
        outY = (float) (-Math.cos(Math.toRadians(heading))
                * Math.min(0.65, (sizeCurrent + bias) * 0.035) * weight);
        active = true;
    }

    // Blends the value toward a level derived from the cloud cover, weighted by scale.
    public final double easeOffset(double value) {
        // With scale 1, a baseLevel of 1 pulls the value fully to 0.3 and a baseLevel of 0 pulls
        // it to -0.45; scale 0 returns the value unchanged.
        return value + scale * ((baseLevel * 0.75 - 0.45) - value);
    }
}
