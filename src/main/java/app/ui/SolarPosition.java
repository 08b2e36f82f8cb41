/*
 * Computes where the Moon and the Sun stand for an observer at a given time and place. It uses
 * orbital elements, Kepler's equation and a set of lunar perturbation terms. computeSunPosition
 * builds ecliptic positions and turns them into equatorial vectors. It then removes the observer's
 * offset from the Moon vector and rotates both vectors into the local frame. The result takes
 * altitude, azimuth and parallaxAngle from the first vector and keeps the raw components of the
 * second.
 */
package app.ui;

public final class SolarPosition {
    /**
     * Degrees above the horizon plane, found from the first vector's third component divided by
     * its length.
     */
    public final double altitude;
    public final double azimuth;
    public final double parallaxAngle;
    public final double eclipticX;
    public final double eclipticY;
    public final double eclipticZ;
    public final double vectorX;
    public final double vectorY;

    /**
     * eq is the local vector that sets the angles; ecl is stored unchanged in eclipticX through
     * eclipticZ.
     */
    public SolarPosition(double[] eq, double[] ecl) {
        vectorX = eq[0];
        vectorY = eq[1];
        double z = eq[2];
        double dist = Math.sqrt(z * z + (vectorY * vectorY + vectorX * vectorX));
        altitude = Math.toDegrees(Math.asin(z / dist));
        // Normalized into the range 0 to 360: an atan2 result of -30 becomes 330.
        azimuth = ((Math.toDegrees(Math.atan2(vectorX, vectorY)) % 360.0) + 360.0) % 360.0;
        // dist is in the vector's own units, so a longer vector gives a smaller angle.
        parallaxAngle = Math.toDegrees(Math.asin(0.2725076 / dist));
        eclipticX = ecl[0];
        eclipticY = ecl[1];
        eclipticZ = ecl[2];
    }

    /**
     * Newton's method on E - e sin E = M, starting from E = M, for a fixed five steps; it takes M
     * in degrees and returns E in radians. For M = 90 and e = 0.0167, the first step gives about
     * 1.5875 and later steps barely change it.
     */
    public static double solveKepler(double meanAnomalyDeg, double eccentricity) {
        double m = Math.toRadians(meanAnomalyDeg);
        double e = m;
        for (int i = 0; i < 5; i++) {
            e -= (e - eccentricity * Math.sin(e) - m) / (1.0 - eccentricity * Math.cos(e));
        }
        return e;
    }

    public static SolarPosition computeSunPosition(long timeMillis, double latitudeDeg, double longitudeDeg) {
        if (!isValidCoordinate(latitudeDeg, longitudeDeg)) {
            throw new IllegalArgumentException("Coordinates required");
        }
        // Dividing milliseconds by 86400000 gives days, which are offset into the jd day count; n
        // then counts days from 2451543.5.
        double jd = 2440587.5 + timeMillis / 86400000.0;
        double n = jd - 2451543.5;

        // Sun orbital elements
        double sunMeanAnomaly = ((356.0470 + 0.98560025850 * n) % 360.0 + 360.0) % 360.0;
        double sunArgumentOfPerihelion = 282.9404 + 0.0000470935 * n;
        double sunEccentricity = 0.016709 - 0.000000001151 * n;
        double eccentricAnomaly = solveKepler(sunMeanAnomaly, sunEccentricity);
        // distanceTerm and scaledSin are the orbit-plane coordinates for a unit semi-major axis,
        // and their atan2 gives the true anomaly.
        double distanceTerm = Math.cos(eccentricAnomaly) - sunEccentricity;
        double scaledSin = Math.sqrt(1.0 - sunEccentricity * sunEccentricity) * Math.sin(eccentricAnomaly);
        double sunTrueAnomalyDeg = Math.toDegrees(Math.atan2(scaledSin, distanceTerm));
        double sunEclipticLonDeg = sunTrueAnomalyDeg + sunArgumentOfPerihelion;

        // Moon orbital elements
        double moonAscendingNode = 125.1228 - 0.0529538083 * n;
        double moonArgumentOfPerigee = 318.0634 + 0.1643573223 * n;
        // As with the Sun, the double modulo keeps the mean anomaly between 0 and 360 even before
        // the reference day, where n is negative.
        double moonMeanAnomaly = ((115.3654 + 13.0649929509 * n) % 360.0 + 360.0) % 360.0;
        double moonEccentricity = 0.054900;
        double moonEccentricAnomaly = solveKepler(moonMeanAnomaly, moonEccentricity);

        double moonOrbitA = 60.2666; // Earth radii
        double mSemiMinor = moonOrbitA * Math.sqrt(1.0 - moonEccentricity * moonEccentricity);
        // Built the same way as for the Sun, but scaled by the semi-major axis, so moonDistance
        // comes out in Earth radii.
        double moonXv = moonOrbitA * (Math.cos(moonEccentricAnomaly) - moonEccentricity);
        double moonYv = mSemiMinor * Math.sin(moonEccentricAnomaly);
        double moonTrueAnomalyDeg = Math.toDegrees(Math.atan2(moonYv, moonXv));
        double moonDistance = Math.hypot(moonXv, moonYv);

        // Rotates the orbit-plane position by the node, the argument of perigee and a fixed
        // 5.1454-degree tilt, giving ecliptic rectangular coordinates.
        double moonXh = moonDistance * (cosDeg(moonAscendingNode) * cosDeg(moonTrueAnomalyDeg + moonArgumentOfPerigee) - sinDeg(moonAscendingNode) * sinDeg(moonTrueAnomalyDeg + moonArgumentOfPerigee) * cosDeg(5.1454));
        double moonYh = moonDistance * (sinDeg(moonAscendingNode) * cosDeg(moonTrueAnomalyDeg + moonArgumentOfPerigee) + cosDeg(moonAscendingNode) * sinDeg(moonTrueAnomalyDeg + moonArgumentOfPerigee) * cosDeg(5.1454));
        double moonZh = moonDistance * (sinDeg(moonTrueAnomalyDeg + moonArgumentOfPerigee) * sinDeg(5.1454));

        double moonEclipticLonDeg = Math.toDegrees(Math.atan2(moonYh, moonXh));
        double moonEclipticLatDeg = Math.toDegrees(Math.atan2(moonZh, Math.hypot(moonXh, moonYh)));

        // Lunar perturbations
        double q = moonArgumentOfPerigee + moonMeanAnomaly + moonAscendingNode;
        // q adds the Moon's elements into one longitude; d subtracts the Sun's mean anomaly plus
        // perihelion from it, and f subtracts the node.
        double d = q - (sunMeanAnomaly + sunArgumentOfPerihelion);
        double f = q - moonAscendingNode;
        
        // deltaSunAnomaly, deltaSunLatitude and deltaSunDistance are added below to the Moon's
        // longitude, latitude and distance, in degrees, degrees and Earth radii.
        double deltaSunAnomaly = -1.274 * sinDeg(moonMeanAnomaly - 2 * d) + 0.658 * sinDeg(2 * d) - 0.186 * sinDeg(sunMeanAnomaly) - 0.059 * sinDeg(2 * moonMeanAnomaly - 2 * d)
                - 0.057 * sinDeg(moonMeanAnomaly - 2 * d + sunMeanAnomaly) + 0.053 * sinDeg(moonMeanAnomaly + 2 * d) + 0.046 * sinDeg(2 * d - sunMeanAnomaly)
                + 0.041 * sinDeg(moonMeanAnomaly - sunMeanAnomaly) - 0.035 * sinDeg(d) - 0.031 * sinDeg(moonMeanAnomaly + sunMeanAnomaly)
                - 0.015 * sinDeg(2 * f - 2 * d) + 0.011 * sinDeg(moonMeanAnomaly - 4 * d);
                
        double deltaSunLatitude = -0.173 * sinDeg(f - 2 * d) - 0.055 * sinDeg(moonMeanAnomaly - f - 2 * d) - 0.046 * sinDeg(moonMeanAnomaly + f - 2 * d)
                + 0.033 * sinDeg(f + 2 * d) + 0.017 * sinDeg(2 * moonMeanAnomaly + f);
        double deltaSunDistance = -0.58 * cosDeg(moonMeanAnomaly - 2 * d) - 0.46 * cosDeg(2 * d);
        
        moonEclipticLonDeg += deltaSunAnomaly;
        moonEclipticLatDeg += deltaSunLatitude;
        moonDistance += deltaSunDistance;

        // Convert to equatorial coordinates
        double eclipticObliquity = 23.4393 - 0.0000003563 * n;
        // Adding longitudeDeg turns the sidereal angle into the local one, normalized to the range
        // 0 to 360.
        double localSiderealTimeDeg = ((280.46061837 + 360.98564736629 * (jd - 2451545.0) + longitudeDeg) % 360.0 + 360.0) % 360.0;

        double[] moonEq = sphericalToVector(moonEclipticLonDeg, moonEclipticLatDeg, moonDistance, eclipticObliquity);
        // The Sun uses latitude 0 and unit distance, so only its direction matters.
        double[] sunEq = sphericalToVector(sunEclipticLonDeg, 0.0, 1.0, eclipticObliquity);

        // Apply Moon topocentric parallax
        double latScale = 1.0 / Math.sqrt(1.0 - 0.00669437999014 * sinDeg(latitudeDeg) * sinDeg(latitudeDeg));
        // latScale and the factor 0.99330562000986, which is 1 minus 0.00669437999014, give the
        // observer's position on an ellipsoid in Earth radii. Subtracting that position moves the
        // Moon vector from the Earth's centre to the observer.
        moonEq[0] -= cosDeg(localSiderealTimeDeg) * (cosDeg(latitudeDeg) * latScale);
        moonEq[1] -= sinDeg(localSiderealTimeDeg) * (cosDeg(latitudeDeg) * latScale);
        moonEq[2] -= sinDeg(latitudeDeg) * (latScale * 0.99330562000986);

        // The Sun vector gets no parallax step.
        return new SolarPosition(rotateVector(moonEq, latitudeDeg, localSiderealTimeDeg), rotateVector(sunEq, latitudeDeg, localSiderealTimeDeg));
    }

    /**
     * Turns spherical coordinates into rectangular ones, then rotates about the x axis by eps;
     * with eps 0 the output is the plain rectangular vector.
     */
    public static double[] sphericalToVector(double az, double el, double r, double eps) {
        double x = r * cosDeg(az) * cosDeg(el);
        double y = r * sinDeg(az) * cosDeg(el);
        double z = r * sinDeg(el);
        double ye = y * cosDeg(eps) - z * sinDeg(eps);
        double ze = y * sinDeg(eps) + z * cosDeg(eps);
        return new double[]{x, ye, ze};
    }

    /**
     * Rotates about z by hra, then tilts by lat. It returns the parts in the order y, z, up, which
     * the constructor reads as vectorX, vectorY and the vertical value.
     */
    public static double[] rotateVector(double[] eq, double lat, double hra) {
        double x = eq[0] * cosDeg(hra) + eq[1] * sinDeg(hra);
        double y = -eq[0] * sinDeg(hra) + eq[1] * cosDeg(hra);
        double z = -x * sinDeg(lat) + eq[2] * cosDeg(lat);
        double up = x * cosDeg(lat) + eq[2] * sinDeg(lat);
        return new double[]{y, z, up};
    }

    public static double sinDeg(double degrees) {
        return Math.sin(Math.toRadians(degrees));
    }

    public static double cosDeg(double degrees) {
        return Math.cos(Math.toRadians(degrees));
    }

    public static boolean isValidCoordinate(double latitudeDeg, double longitudeDeg) {
        // The bounds are inclusive, so latitude 90 and longitude -180 both pass.
        return !Double.isNaN(latitudeDeg) && !Double.isNaN(longitudeDeg)
                && Math.abs(latitudeDeg) <= 90.0 && Math.abs(longitudeDeg) <= 180.0;
    }

    public final double getAtmosphericRefraction() {
        // Clamping at -1 keeps h + 5.11 away from zero. At altitude 0, 10.3 / 5.11 is about 2.016
        // degrees, whose tangent is about 0.0352, so the result adds 1.02 / 2.11, about 0.483
        // degrees.
        double h = Math.max(-1.0, altitude);
        return altitude + 1.02 / (60.0 * Math.tan(Math.toRadians(h + 10.3 / (h + 5.11))));
    }
}
