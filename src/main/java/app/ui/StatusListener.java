package app.ui;

/**
 * Receives a weather report, the provider name and whether it is day.
 */
public interface StatusListener {
    void onStatus(WeatherReport report, String provider, boolean isDay);
}
