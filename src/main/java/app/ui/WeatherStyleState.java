package app.ui;

/**
 * The observed conditions a weather scene draws with (cloud cover, wind, precipitation), as the
 * weather report gave them. The renderer replaces {@code style} when a new report arrives;
 * {@link WeatherData#EMPTY} means no measured values, and the scene then goes by the weather code
 * alone.
 */
public final class WeatherStyleState {
    public WeatherData style = WeatherData.EMPTY;

    /** Cloud cover from 0 to 1, or the given default when the report had none. */
    public final float cloudCover(float fallback) {
        return Double.isNaN(style.cloudCover) ? fallback : (float) style.cloudCover;
    }

    /** Wind speed in m/s, 0 when unknown. */
    public final float windSpeed() {
        return Double.isNaN(style.windSpeedMs) ? 0f : (float) style.windSpeedMs;
    }

    /** The direction the wind blows from, in degrees, 0 when unknown. */
    public final float windFrom() {
        return Double.isNaN(style.windFromDegrees) ? 0f : (float) style.windFromDegrees;
    }

    /** Precipitation in mm per hour, or the given default when the report had none. */
    public final float precipitation(float fallback) {
        double rate = style.precipitationRate();
        return Double.isNaN(rate) ? fallback : (float) rate;
    }
}
