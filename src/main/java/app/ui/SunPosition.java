/*
 * Models the sun at a moment and place. compute turns a timestamp and coordinates into a solar
 * altitude in degrees and an hour angle in radians. The constructor turns those into blend
 * factors, direction vectors and brightness values. When hasVector holds, it also queries
 * SolarPosition and MoonPhase for the vectors and scale.
 */
package app.ui;

import java.util.TimeZone;

import java.util.Calendar;

/** 太阳时相位状态。 */
public final class SunPosition {
    public final long timeMillis;
    public final long createdNanos;
    public final double latitude;
    public final double longitude;
    public final boolean valid;
    public final boolean hasVector;
    public final MoonPhase zone;
    public final double altitude;
    public final float[] sunVector;
    public final float dayFactor;
    public final float sunHeight;
    public final float[] lightVector;
    public final float[] normal;
    /** 光照系数：仅 hasVector=true 时计算，否则为 1。 */
    public final float scale;
    public final boolean morning;
    /** 视觉亮度，独立于方向插值。 */
    public final float sunBrightness;
    public final float glow;

    public SunPosition(double hourAngle, double localSolarTime, long timeMillis,
            double latitude, double longitude,
            boolean useVector) {
        this.timeMillis = timeMillis;
        this.createdNanos = System.nanoTime();
        this.latitude = latitude;
        this.longitude = longitude;
        this.valid = true;
        this.hasVector = useVector && SolarPosition.isValidCoordinate(latitude, longitude);
        this.zone = MoonPhase.forTimestamp(timeMillis);
        // The argument named hourAngle is stored as the altitude in degrees. localSolarTime is the
        // hour angle in radians and is negative before solar noon, which sets morning.
        this.altitude = hourAngle;
        this.morning = localSolarTime < 0.0;
        // dayFactor is 1 at or below -6 degrees and 0 at or above 3; for example, altitude -1.5
        // gives 0.5.
        this.dayFactor = (float) (1.0 - smoothstep(-6.0, 3.0, hourAngle));
        float dayRatio = this.dayFactor;
        // sunHeight is 0 below -8 degrees, rises to 1 by -2, stays at 1 up to 0, then falls to 0
        // at 14; for example, altitude 7 gives 0.5.
        this.sunHeight = (float) ((1.0 - smoothstep(0.0, 14.0, hourAngle)) * smoothstep(-8.0, -2.0, hourAngle));
        double altitudeRadians = Math.toRadians(hourAngle);
        float arc = (float) (Math.sin(localSolarTime) * 0.8 * Math.cos(altitudeRadians));
        float high = (float) Math.sin(altitudeRadians);
        float horizontal = (float) Math.max(0.12, Math.cos(altitudeRadians));
        if (this.hasVector) {
            SolarPosition solarPosition = SolarPosition.computeSunPosition(this.timeMillis, latitude, longitude);
            double eclipticY = solarPosition.eclipticY;
            double eclipticZ = solarPosition.eclipticZ;
            double eclipticX = solarPosition.eclipticX;
            MoonPhase baseMoon = this.zone;
            double xDir = solarPosition.vectorY;
            double zDir = solarPosition.vectorX;
            double refractedAltitude = Math
                    .toRadians(solarPosition.getAtmosphericRefraction());
            this.sunVector = new float[]{(float) eclipticX, (float) eclipticZ, (float) eclipticY};
            double horizontalRadius = Math.hypot(zDir, xDir);
            // The horizontal direction is rescaled to length cos(refractedAltitude), with sin as
            // y, which gives a unit vector. A horizontal length near zero skips the division and
            // leaves only y.
            double horizontalScale = horizontalRadius > 1.0E-12
                    ? Math.cos(refractedAltitude) / horizontalRadius : 0.0;
            double rawNormalX = zDir * horizontalScale;
            double rawNormalY = Math.sin(refractedAltitude);
            double rawNormalZ = xDir * horizontalScale;
            this.normal = new float[]{(float) rawNormalX, (float) rawNormalY, (float) rawNormalZ};
            float nightFactor = 1.0f - dayRatio;
            // The sun vector is weighted by 1 - dayFactor and the normal by dayFactor, so the
            // result equals sunVector at 0 and normal at 1.
            this.lightVector = new float[]{
                    (float) (eclipticX * nightFactor + dayRatio * rawNormalX),
                    (float) (eclipticZ * nightFactor + dayRatio * rawNormalY),
                    (float) (eclipticY * nightFactor + dayRatio * rawNormalZ)
            };
            this.scale = (float) (baseMoon.illumination
                    * smoothstep(-1.0, 3.0, solarPosition.altitude));
        } else {
            // A southern latitude flips x and z. At dayFactor 1 the vector is (0.5 flip, 0.6, 1.4
            // flip).
            float flip = latitude < 0.0 ? 1.0f : -1.0f;
            // both fields share the same array
            this.sunVector = this.lightVector = new float[]{
                (float) (flip * (arc * (1.0f - dayRatio) + dayRatio * 0.5f)),
                high * (1.0f - dayRatio) + dayRatio * 0.6f,
                flip * (horizontal * (1.0f - dayRatio) + dayRatio * 1.4f)
            };
            this.normal = new float[]{0.0f, 1.0f, 0.0f};
            this.scale = 1.0f;
        }
        this.sunBrightness = (float) smoothstep(-1.0, 5.0, hourAngle);
        // sunBrightness is 0 at -1 degrees and 1 at 5; for example, altitude 2 gives 0.5.
        this.glow = this.hasVector ? dayRatio * this.scale : 0f;
    }

    /**
     * 根据时间与经纬度计算太阳状态；useVector 为 false 时使用固定高度角，
     * 坐标无效时按本地时间近似。
     */
    public static SunPosition compute(long timeMillis, double latitude, double longitude, boolean useVector) {
        if (!useVector) {
            // A fixed 35 degree altitude makes phaseName report Day, and the negative hour angle
            // sets morning.
            return new SunPosition(35.0, -0.7, timeMillis, latitude, longitude, useVector);
        }
        if (Double.isNaN(latitude) || Double.isNaN(longitude)
                || Math.abs(latitude) > 90.0 || Math.abs(longitude) > 180.0) {
            // Uses the device's local clock: 45*sin((h-6)*pi/12) gives 0 at 06:00 and 18:00, 45 at
            // noon and -45 at midnight. The hour angle is negative before noon.
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(timeMillis);
            double h_raw = calendar.get(11) + (calendar.get(12) / 60.0);
            return new SunPosition(Math.sin(((h_raw - 6.0) * Math.PI) / 12.0) * 45.0, ((h_raw - 12.0) * Math.PI) / 12.0, timeMillis, latitude, longitude, useVector);
        }
        Calendar gmtCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        gmtCalendar.setTimeInMillis(timeMillis);
        double hourOfDay = gmtCalendar.get(11);
        double hours = gmtCalendar.get(12) / 60.0 + hourOfDay;
        double timeOfDay = gmtCalendar.get(13) / 3600.0 + hours;
        // Fields 11, 12, 13 and 6 are HOUR_OF_DAY, MINUTE, SECOND and DAY_OF_YEAR, read in UTC.
        // Dividing by the year's actual day count covers leap years.
        double radiansPerDay = 6.283185307179586 / gmtCalendar.getActualMaximum(6);
        double fractionalYear = ((timeOfDay - 12.0) / 24.0 + (gmtCalendar.get(6) - 1)) * radiansPerDay;
        double doubleYear = 2.0 * fractionalYear;
        double equationOfTime = (Math.cos(fractionalYear) * 0.001868 + 7.5e-05 - Math.sin(fractionalYear) * 0.032077
                - Math.cos(doubleYear) * 0.014615 - Math.sin(doubleYear) * 0.040849) * 229.18;
        double tripleYear = fractionalYear * 3.0;
        double declination = 0.006918 - Math.cos(fractionalYear) * 0.399912 + Math.sin(fractionalYear) * 0.070257
                - Math.cos(doubleYear) * 0.006758 + Math.sin(doubleYear) * 0.000907
                - Math.cos(tripleYear) * 0.002697 + Math.sin(tripleYear) * 0.00148;
        // The double modulo wraps negative minutes into 0..1440: -420 % 1440 is -420, plus 1440
        // gives 1020. Solar noon, 720, maps to hour angle 0.
        double trueSolarTime = ((longitude * 4.0 + (timeOfDay * 60.0 + equationOfTime)) % 1440.0 + 1440.0) % 1440.0;
        double localSolarTime = Math.toRadians(trueSolarTime / 4.0 - 180.0);
        double latitudeRadians = Math.toRadians(latitude);
        double sinAltitudeRaw = Math.cos(localSolarTime) * (Math.cos(declination) * Math.cos(latitudeRadians))
                + Math.sin(declination) * Math.sin(latitudeRadians);
        // Clamping to -1..1 keeps rounding just past the limits from turning asin into NaN.
        return new SunPosition(Math.toDegrees(Math.asin(Math.max(-1.0, Math.min(1.0, sinAltitudeRaw)))), localSolarTime, timeMillis, latitude, longitude, useVector);
    }

    /** Hermite 平滑。 */
    public static double smoothstep(double from, double to, double value) {
        // Values outside from..to clamp to 0 or 1; for example, from -1, to 5 and value 2 give
        // unit 0.5 and result 0.5.
        double unit = Math.max(0.0, Math.min(1.0, (value - from) / (to - from)));
        return unit * unit * (3.0 - 2.0 * unit);
    }

    /**
     * 返回时段名称。
     * <p>
     * 按太阳高度角命名。
     *
     * @param chinese 是否返回中文名称
     * @return 时段名称
     */
    public final String phaseName(boolean chinese) {
        // -6 itself counts as night; between -6 and 8 the name follows morning, and 8 or above is
        // day.
        if (altitude <= -6.0) {
            return chinese ? "夜晚" : "Night";
        } else if (altitude < 8.0) {
            return morning
                    ? (chinese ? "日出" : "Sunrise")
                    : (chinese ? "日落" : "Sunset");
        }
        return chinese ? "白天" : "Day";
    }
}
