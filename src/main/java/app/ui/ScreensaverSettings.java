/*
 * Immutable screensaver configuration that is checked on every construction. fromJson reads
 * versions 1 and 2 and fills in defaults for the later fields; toJson always writes version 2.
 * Each with method returns a new checked copy with one field changed. The query methods turn the
 * mode and the clock options into display decisions: which media to show, whether seconds and the
 * date appear, and how often the face refreshes.
 */
package app.ui;

import org.json.JSONException;
import org.json.JSONObject;

public final class ScreensaverSettings {
    /**
     * Allowed idle delays in minutes; values in between, such as 3, are rejected.
     */
    public static final int[] IDLE_MINUTE_OPTIONS = {0, 1, 2, 5, 10, 15, 30};
    /**
     * Allowed anchors for the time and weather overlays.
     */
    public static final String[] POSITIONS = {"top-left", "top-right", "center", "bottom-left", "bottom-right"};
    public final ScreensaverClockSettings clockOptions;
    public final boolean sound;
    public final boolean flipShowSeconds;
    public final boolean flipSound;
    public final String mediaId;
    public final int idleMinutes;
    public final boolean showTime;
    public final boolean showWeather;
    public final String mode;
    public final String timePosition;
    public final String weatherPosition;

    public ScreensaverSettings(String mediaId, int idleMinutes, boolean showTime, boolean showWeather, String mode, String timePosition, String weatherPosition, boolean sound, boolean flipShowSeconds, boolean flipSound, ScreensaverClockSettings clockOptions) {
        // Rejects unknown idle times, modes and positions.
        boolean validIdle = false;
        for (int option : IDLE_MINUTE_OPTIONS) {
            if (option == idleMinutes) {
                validIdle = true;
            }
        }
        // The mode must be follow, clock, flip-clock or custom, and mediaId must not be null.
        // clockOptions is not checked.
        if (mediaId == null || !validIdle || (!"follow".equals(mode) && !"clock".equals(mode) && !"flip-clock".equals(mode)) && !"custom".equals(mode)) {
            throw new IllegalArgumentException("Invalid screensaver settings");
        }
        // A null position also fails, because POSITIONS holds no null.
        boolean validTimePosition = java.util.Arrays.asList(POSITIONS).contains(timePosition);
        boolean validWeatherPosition = java.util.Arrays.asList(POSITIONS).contains(weatherPosition);
        if (!validTimePosition || !validWeatherPosition) {
            throw new IllegalArgumentException("Invalid screensaver settings");
        }
        this.clockOptions = clockOptions;
        this.sound = sound;
        this.flipShowSeconds = flipShowSeconds;
        this.flipSound = flipSound;
        this.mediaId = mediaId;
        this.idleMinutes = idleMinutes;
        this.showTime = showTime;
        this.showWeather = showWeather;
        this.mode = mode;
        this.timePosition = timePosition;
        this.weatherPosition = weatherPosition;
    }

    public static ScreensaverSettings fromJson(JSONObject json) throws JSONException {
        // A missing version counts as 1; any version other than 1 or 2 is refused.
        if (json.optInt("version", 1) != 1 && json.optInt("version", 1) != 2) {
            throw new JSONException("Unsupported screensaver settings");
        }
        try {
            // mediaId, idleMinutes, showTime and showWeather are required. A missing mode becomes
            // custom, the positions become center and bottom-left, and the sound and flip flags
            // become false. The clock options are read from the same object.
            return new ScreensaverSettings(
                    json.getString("mediaId"),
                    json.getInt("idleMinutes"),
                    json.getBoolean("showTime"),
                    json.getBoolean("showWeather"),
                    json.optString("mode", "custom"),
                    json.has("timePosition") ? json.getString("timePosition") : "center",
                    json.has("weatherPosition") ? json.getString("weatherPosition") : "bottom-left",
                    json.optBoolean("sound", false),
                    json.has("flipShowSeconds") && json.getBoolean("flipShowSeconds"),
                    json.has("flipSound") && json.getBoolean("flipSound"),
                    ScreensaverClockSettings.fromJson(json)
            );
        } catch (IllegalArgumentException e) {
            // A rejection by the constructor is rethrown as a JSONException with the same message.
            throw new JSONException("Invalid screensaver settings");
        }
    }

    public final boolean showsAnalogClock() {
        // The analog clock counts only in clock mode.
        return isClockMode() && this.clockOptions.showAnalogClock;
    }

    public final ScreensaverSettings withClockOptions(ScreensaverClockSettings nextClockOptions) {
        return new ScreensaverSettings(mediaId, idleMinutes, showTime, showWeather, mode, timePosition, weatherPosition, sound, flipShowSeconds, flipSound, nextClockOptions);
    }

    public final boolean usesClockFace() {
        return isClockMode() || isFlipClockMode();
    }

    public final boolean showsDate() {
        // The date shows only in clock mode, and then only when the calendar, the analog clock or
        // the large-date layout is on.
        return isClockMode() && (this.clockOptions.showCalendar || showsAnalogClock() || isLargeDateOnly());
    }

    public final ScreensaverSettings withMode(String nextMode) {
        return new ScreensaverSettings(mediaId, idleMinutes, showTime, showWeather, nextMode, timePosition, weatherPosition, sound, flipShowSeconds, flipSound, clockOptions);
    }

    public final boolean isClockMode() {
        return "clock".equals(this.mode);
    }

    public final boolean isFlipClockMode() {
        return "flip-clock".equals(this.mode);
    }

    public final JSONObject toJson() throws JSONException {
        // The clock options are flattened into the same object, matching how fromJson passes the
        // whole object to ScreensaverClockSettings.fromJson.
        return new JSONObject().put("version", 2)
                .put("mode", this.mode)
                .put("mediaId", this.mediaId)
                .put("idleMinutes", this.idleMinutes)
                .put("showTime", this.showTime)
                .put("showWeather", this.showWeather)
                .put("sound", this.sound)
                .put("flipShowSeconds", this.flipShowSeconds)
                .put("flipSound", this.flipSound)
                .put("timePosition", this.timePosition)
                .put("weatherPosition", this.weatherPosition)
                .put("showAnalogClock", this.clockOptions.showAnalogClock)
                .put("showCalendar", this.clockOptions.showCalendar)
                .put("showSeconds", this.clockOptions.showSeconds)
                .put("showLunarDate", this.clockOptions.showLunarDate)
                .put("analogStyle", this.clockOptions.analogStyle)
                .put("digitalLayout", this.clockOptions.digitalLayout);
    }

    public final boolean isLargeDateOnly() {
        // The analog clock setting overrides the large-date layout.
        return isClockMode() && !this.clockOptions.showAnalogClock && "large-date".equals(this.clockOptions.digitalLayout);
    }

    public final ScreensaverSettings withMediaId(String nextMediaId) {
        // Choosing media always switches the mode to custom.
        return new ScreensaverSettings(nextMediaId, idleMinutes, showTime, showWeather, "custom", timePosition, weatherPosition, sound, flipShowSeconds, flipSound, clockOptions);
    }

    /**
     * Examples: follow mode returns the catalog's current entry. Custom mode returns mediaId if
     * the catalog has it, and default otherwise. Clock and flip-clock always return default.
     */
    public final String resolveMediaId(WallpaperCatalog catalog) {
        if (!usesClockFace()) {
            if ("follow".equals(this.mode)) {
                return catalog.current;
            }
            if (catalog.findEntry(this.mediaId) != null) {
                return this.mediaId;
            }
        }
        return "default";
    }

    public final boolean showsSeconds() {
        return isClockMode() && this.clockOptions.showSeconds && !isLargeDateOnly();
    }

    public final long refreshIntervalMillis() {
        // Refreshes every second when seconds are shown, otherwise every minute. Flip-clock uses
        // flipShowSeconds; other modes use showsSeconds, which the large-date layout turns off.
        return (isFlipClockMode() ? this.flipShowSeconds : showsSeconds()) ? 1000L : 60000L;
    }

    public final ScreensaverSettings withShowTime(boolean nextShowTime) {
        return new ScreensaverSettings(mediaId, idleMinutes, nextShowTime, showWeather, mode, timePosition, weatherPosition, sound, flipShowSeconds, flipSound, clockOptions);
    }

    public final ScreensaverSettings withTimePosition(String nextTimePosition) {
        return new ScreensaverSettings(mediaId, idleMinutes, showTime, showWeather, mode, nextTimePosition, weatherPosition, sound, flipShowSeconds, flipSound, clockOptions);
    }

    public final ScreensaverSettings withValidMedia(WallpaperCatalog catalog) {
        // If the catalog no longer lists mediaId, it is reset to default and the mode is kept;
        // otherwise this same object is returned.
        return catalog.findEntry(mediaId) == null
                ? new ScreensaverSettings("default", idleMinutes, showTime, showWeather, mode, timePosition, weatherPosition, sound, flipShowSeconds, flipSound, clockOptions)
                : this;
    }

    public final boolean isDisplayable(WallpaperCatalog catalog) {
        ThemeInfo media = catalog.findEntry(resolveMediaId(catalog));
        // True only with no clock face, not in follow mode while the catalog's weather flag is
        // set, and with a resolved entry that exists and is a video.
        return !usesClockFace() && !("follow".equals(this.mode) && catalog.weather) &&
                media != null && media.isVideo();
    }

    public final ScreensaverSettings withIdleMinutes(int minutes) {
        // The new value must be one of IDLE_MINUTE_OPTIONS, or the constructor throws.
        return new ScreensaverSettings(mediaId, minutes, showTime, showWeather, mode, timePosition, weatherPosition, sound, flipShowSeconds, flipSound, clockOptions);
    }

    public final ScreensaverSettings withShowWeather(boolean nextShowWeather) {
        return new ScreensaverSettings(mediaId, idleMinutes, showTime, nextShowWeather, mode, timePosition, weatherPosition, sound, flipShowSeconds, flipSound, clockOptions);
    }

    public final ScreensaverSettings withWeatherPosition(String nextWeatherPosition) {
        return new ScreensaverSettings(mediaId, idleMinutes, showTime, showWeather, mode, timePosition, nextWeatherPosition, sound, flipShowSeconds, flipSound, clockOptions);
    }
}
