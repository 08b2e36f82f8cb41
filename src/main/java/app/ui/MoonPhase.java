package app.ui;

/**
 * Approximate lunar phase for a timestamp, computed from the mean lunar and solar elements and
 * cached per hour.
 */
public final class MoonPhase {

    /**
     * Hour index since the Unix epoch that this phase was computed for.
     */
    public final long julianIndex;

    /**
     * Elongation of the Moon from the Sun as a fraction of a full cycle, from 0 to 1.
     */
    public final double phase;
    /**
     * Fraction of the Moon's disk illuminated, 0 = new, 1 = full.
     */
    public final double illumination;
    /**
     * Unit direction for the phase angle: (sin, 0, -cos).
     */
    public final float[] direction;

    /**
     * One-slot cache of the most recent hour's result.
     */
    public static volatile MoonPhase cache;

    public MoonPhase(long julianIndex, double phase) {
        this.julianIndex = julianIndex;
        // Wraps negative differences first. For example, -90° becomes 270°, giving 0.75.
        this.phase = normalizeDegrees(phase) / 360.0;
        // Example: phase 0.25 gives 0.5*(1-cos(π/2)) = 0.5, and phase 0.5 gives 1.
        this.illumination = 0.5 * (1.0 - Math.cos(this.phase * 2 * Math.PI));
        double angle = this.phase * 2 * Math.PI;
        this.direction = new float[]{(float) Math.sin(angle), 0f, (float) -Math.cos(angle)};
    }

    /**
     * Returns the cached or freshly computed phase for an instant, truncated to the hour.
     */
    public static MoonPhase forTimestamp(long epochMs) {
        // Floor to the hour so requests within the same hour share the cached result.
        long hour = epochMs / (3600l * 1000l);
        // Integer division truncates toward zero, so times before the epoch step down one hour. -1
        // ms maps to hour -1, not 0.
        if (epochMs < 0 && epochMs % (3600l * 1000l) != 0) {
            hour--;
        }
        // Read once into a local, so a concurrent replacement cannot change it between the check
        // and the return.
        MoonPhase cached = cache;
        if (cached != null && cached.julianIndex == hour) {
            return cached;
        }
        // Julian centuries since J2000.0.
        double jd = (double) hour / 24.0 + 2_440_587.5;
        // 2,440,587.5 is the Julian date of the Unix epoch, 2,451,545.0 is J2000.0, and a Julian
        // century has 36,525 days. At the Unix epoch T is about -0.30.
        double T = (jd - 2_451_545.0) / 36_525.0;
        double moonMeanLongitude = normalizeDegrees(218.3164477 + 481267.88123421 * T);
        double moonMeanAnomaly = normalizeDegrees(134.9633964 + 477198.8675055 * T);
        double moonMeanElongation = normalizeDegrees(297.8501921 + 445267.1114034 * T);
        double sunMeanAnomaly = normalizeDegrees(357.5291092 + 35999.0502909 * T);
        double flightArgument = normalizeDegrees(93.272095 + 483202.0175233 * T);

        // Moon's longitude: mean longitude plus the largest periodic terms.
        double longitude = moonMeanLongitude
                + 6.288774 * sinDegrees(moonMeanAnomaly)
                + 1.274027 * sinDegrees(2 * moonMeanElongation - moonMeanAnomaly)
                + 0.658314 * sinDegrees(2 * moonMeanElongation)
                + 0.213618 * sinDegrees(2 * moonMeanAnomaly)
                - 0.185116 * sinDegrees(sunMeanAnomaly)
                - 0.114332 * sinDegrees(2 * flightArgument)
                + 0.058793 * sinDegrees(2 * moonMeanElongation - 2 * moonMeanAnomaly)
                + 0.057066 * sinDegrees(2 * moonMeanElongation - sunMeanAnomaly - moonMeanAnomaly)
                + 0.053322 * sinDegrees(2 * moonMeanElongation + moonMeanAnomaly)
                + 0.045758 * sinDegrees(2 * moonMeanElongation - sunMeanAnomaly)
                - 0.040923 * sinDegrees(sunMeanAnomaly - moonMeanAnomaly)
                - 0.034720 * sinDegrees(moonMeanElongation)
                - 0.030383 * sinDegrees(sunMeanAnomaly + moonMeanAnomaly)
                + 0.015327 * sinDegrees(2 * moonMeanElongation - 2 * flightArgument)
                - 0.012528 * sinDegrees(2 * flightArgument + moonMeanAnomaly)
                + 0.010980 * sinDegrees(moonMeanAnomaly - 4 * moonMeanElongation);
        // Sun's longitude: mean longitude plus the equation of centre.
        double sunLongitude = normalizeDegrees(280.46646 + 36000.76983 * T)
                + 1.914602 * sinDegrees(sunMeanAnomaly)
                + 0.019993 * sinDegrees(2 * sunMeanAnomaly)
                + 0.000289 * sinDegrees(3 * sunMeanAnomaly);
        // Unsynchronised. Racing callers may each compute, the last write wins, and results for
        // the same hour are equal.
        return cache = new MoonPhase(hour, longitude - sunLongitude);
    }

    public static double normalizeDegrees(double degrees) {
        // Java's % keeps the dividend's sign. Adding 360 and reducing again maps into [0, 360), so
        // -30 becomes 330.
        return ((degrees % 360.0) + 360.0) % 360.0;
    }

    public static double sinDegrees(double degrees) {
        return Math.sin(Math.toRadians(degrees));
    }
}
