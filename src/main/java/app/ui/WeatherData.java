/*
 * Holds validated weather values read from JSON and writes them back. Each field passes through
 * readBounded, so a missing, non-numeric, infinite or out-of-range value becomes NaN, which toJson
 * then omits. EMPTY is built from an empty object, so every double is NaN and precipitationSeconds
 * is 0.
 */
package app.ui;

import org.json.JSONException;
import org.json.JSONObject;

public final class WeatherData {
    public static final WeatherData EMPTY = new WeatherData(new JSONObject());

    public final double windHeightMetres;
    public final double cloudCover;
    public final double windSpeedMs;
    public final double windFromDegrees;
    public final double windGustMs;
    public final double precipitationMm;
    public final int precipitationSeconds;

    public WeatherData(JSONObject value) {
        windHeightMetres = readBounded(value, "windHeightMetres", 0, 500);
        cloudCover = readBounded(value, "cloudCover", 0, 1);
        windSpeedMs = readBounded(value, "windSpeedMs", 0, 100);
        double direction = readBounded(value, "windFromDegrees", 0, 360);
        // 360 and 0 are the same direction, so 360 is stored as 0.
        windFromDegrees = direction == 360 ? 0 : direction;
        windGustMs = readBounded(value, "windGustMs", 0, 150);
        precipitationMm = readBounded(value, "precipitationMm", 0, 500);
        // The minimum of 1 keeps 0 free to mean that no valid duration was read.
        double rawPrecipitationSeconds = readBounded(value, "precipitationSeconds", 1, 86400);
        precipitationSeconds = Double.isNaN(rawPrecipitationSeconds)
                ? 0 : (int) rawPrecipitationSeconds;
    }

    public static double readBounded(JSONObject value, String key,
                                     double minimum, double maximum) {
        double result = value.optDouble(key, Double.NaN);
        return Double.isNaN(result) || Double.isInfinite(result)
                || result < minimum || result > maximum ? Double.NaN : result;
    }

    public static void putIfValid(JSONObject destination, String key, double value)
            throws JSONException {
        if (!Double.isNaN(value)) destination.put(key, value);
    }

    public final double precipitationRate() {
        // Rate in mm per hour: 2 mm over 1800 s gives 2 × 3600 / 1800 = 4. The result is NaN when
        // no duration was read.
        return precipitationSeconds == 0
                ? Double.NaN : precipitationMm * 3600 / precipitationSeconds;
    }

    public final void toJson(JSONObject destination) throws JSONException {
        putIfValid(destination, "windHeightMetres", windHeightMetres);
        putIfValid(destination, "cloudCover", cloudCover);
        putIfValid(destination, "windSpeedMs", windSpeedMs);
        putIfValid(destination, "windFromDegrees", windFromDegrees);
        putIfValid(destination, "windGustMs", windGustMs);
        // Amount and duration are written only as a pair, because the amount means nothing without
        // its period.
        if (precipitationSeconds > 0 && !Double.isNaN(precipitationMm)) {
            destination.put("precipitationMm", precipitationMm)
                    .put("precipitationSeconds", precipitationSeconds);
        }
    }
}
