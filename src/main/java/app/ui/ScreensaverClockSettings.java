/*
 * Holds an immutable set of screensaver clock options and parses it from JSON. Any of the four
 * flags that is not a boolean is rejected, as is any style name outside the listed ones. Missing
 * keys fall back to the values in DEFAULT, so fromJson of an empty object matches DEFAULT field by
 * field.
 */
package app.ui;

import org.json.JSONException;
import org.json.JSONObject;

public final class ScreensaverClockSettings {
    /**
     * The constructor checks literal strings, not these arrays, so a new style must be added in
     * both places.
     */
    public static final String[] ANALOG_STYLES = new String[]{"round", "square"};
    public static final String[] DIGITAL_LAYOUTS = new String[]{"time", "large-date"};
    public static final String[] SETTING_KEYS = new String[]{"showAnalogClock", "showCalendar", "showSeconds", "showLunarDate", "analogStyle", "digitalLayout"};

    public static final ScreensaverClockSettings DEFAULT = new ScreensaverClockSettings(false, false, false, false, "round", "time");

    public final boolean showAnalogClock;
    public final boolean showCalendar;
    public final boolean showSeconds;
    public final boolean showLunarDate;
    public final String analogStyle;
    public final String digitalLayout;

    public ScreensaverClockSettings(
        boolean showAnalogClock,
        boolean showCalendar,
        boolean showSeconds,
        boolean showLunarDate,
        String analogStyle,
        String digitalLayout
    ) {
        // A null style or layout fails both checks and is rejected as well.
        if (!"round".equals(analogStyle) && !"square".equals(analogStyle)
            || !"time".equals(digitalLayout) && !"large-date".equals(digitalLayout)) {
            throw new IllegalArgumentException("Invalid screensaver clock style");
        }
        this.showAnalogClock = showAnalogClock;
        this.showCalendar = showCalendar;
        this.showSeconds = showSeconds;
        this.showLunarDate = showLunarDate;
        this.analogStyle = analogStyle;
        this.digitalLayout = digitalLayout;
    }

    public static boolean readBoolean(JSONObject source, String key) throws JSONException {
        if (!source.has(key)) return false;
        // JSON null arrives as JSONObject.NULL rather than a Boolean, so it throws, as does a
        // string such as "true".
        Object value = source.get(key);
        if (value instanceof Boolean) return (Boolean) value;
        throw new JSONException("Invalid screensaver clock setting: " + key);
    }

    public static ScreensaverClockSettings fromJson(JSONObject source) throws JSONException {
        // optString turns a non-string style into text. A bad value then fails in the constructor
        // with IllegalArgumentException, not JSONException.
        return new ScreensaverClockSettings(
            readBoolean(source, "showAnalogClock"),
            readBoolean(source, "showCalendar"),
            readBoolean(source, "showSeconds"),
            readBoolean(source, "showLunarDate"),
            source.optString("analogStyle", "round"),
            source.optString("digitalLayout", "time")
        );
    }
}
