/*
 * A single class that serves as several callbacks, chosen by interface. As a transformer, the mode
 * fixed at construction picks one boolean screensaver setting, and the method returns a copy with
 * only that flag inverted. As a mapper, it passes a StateValue through unchanged. As a choice
 * callback, it writes the message to the diagnostic log. As a content loader, it returns the
 * backup store's records.
 */
package app.ui;

import app.function.Mapper;
import home.quiet.tv.WallpaperService;
import model.StateValue;

import java.io.IOException;

public final class FlagToggler
    implements Transformer, ChoiceCallback, ContentLoader, Mapper {
  public final int mode;

  public FlagToggler(int mode) {
    this.mode = mode;
  }

  /**
   * Divides System.nanoTime by 1,000,000, giving monotonic milliseconds from an arbitrary origin,
   * not wall-clock time. For example, 5,000,000,000 ns gives 5000.
   */
  public static long nowMillis() {
    return System.nanoTime() / 1000000L;
  }

  /**
   * The cast rejects any non-StateValue with ClassCastException, while null passes through. The
   * value comes back unchanged.
   */
  @Override public Object apply(Object input) {
    StateValue state =
        (StateValue) input;
    return state;
  }

  @Override
  public void onChoice(String message, String details, boolean persistent) {
    DiagnosticSession session =
        WallpaperService.sharedSession;
    // Persistent messages are logged as errors with a null third argument. All others are logged
    // at info level.
    if (persistent) {
      DiagnosticLog2.logError(message, details, null);
    } else {
      DiagnosticLog2.logInfo(message, details);
    }
  }

  /**
   * Delegates straight to the store, so any IOException from getRecords propagates to the caller.
   */
  @Override public Object load(BackupStore manager) throws IOException {
    return manager.getRecords();
  }

  /**
   * Each case copies every field and inverts exactly one flag. Mode 0 flips showWeather, 1 flips
   * sound, 2 flips flipShowSeconds and 3 flips flipSound. Modes 4, 5 and 6 flip analog clock,
   * calendar and lunar date inside clockOptions. Any other mode, such as 9 or -1, falls to default
   * and flips clockOptions.showSeconds.
   */
  @Override public ScreensaverSettings transform(ScreensaverSettings settings) {
    switch (this.mode) {
      case 0:
        return settings.withShowWeather(!settings.showWeather);
      case 1:
        return new ScreensaverSettings(settings.mediaId, settings.idleMinutes,
            settings.showTime, settings.showWeather, settings.mode,
            settings.timePosition, settings.weatherPosition, !settings.sound,
            settings.flipShowSeconds, settings.flipSound,
            settings.clockOptions);
      case 2:
        return new ScreensaverSettings(settings.mediaId, settings.idleMinutes,
            settings.showTime, settings.showWeather, settings.mode,
            settings.timePosition, settings.weatherPosition, settings.sound,
            !settings.flipShowSeconds, settings.flipSound,
            settings.clockOptions);
      case 3:
        return new ScreensaverSettings(settings.mediaId, settings.idleMinutes,
            settings.showTime, settings.showWeather, settings.mode,
            settings.timePosition, settings.weatherPosition, settings.sound,
            settings.flipShowSeconds, !settings.flipSound,
            settings.clockOptions);
      case 4:
        ScreensaverClockSettings options = settings.clockOptions;
        return settings.withClockOptions(new ScreensaverClockSettings(
            !options.showAnalogClock, options.showCalendar,
            options.showSeconds, options.showLunarDate, options.analogStyle,
            options.digitalLayout));
      case 5:
        ScreensaverClockSettings calendarOptions = settings.clockOptions;
        return settings.withClockOptions(new ScreensaverClockSettings(
            calendarOptions.showAnalogClock, !calendarOptions.showCalendar,
            calendarOptions.showSeconds, calendarOptions.showLunarDate,
            calendarOptions.analogStyle, calendarOptions.digitalLayout));
      case 6:
        ScreensaverClockSettings lunarOptions = settings.clockOptions;
        return settings.withClockOptions(new ScreensaverClockSettings(
            lunarOptions.showAnalogClock, lunarOptions.showCalendar,
            lunarOptions.showSeconds, !lunarOptions.showLunarDate,
            lunarOptions.analogStyle, lunarOptions.digitalLayout));
      default:
        ScreensaverClockSettings secondsOptions = settings.clockOptions;
        return settings.withClockOptions(new ScreensaverClockSettings(
            secondsOptions.showAnalogClock, secondsOptions.showCalendar,
            !secondsOptions.showSeconds, secondsOptions.showLunarDate,
            secondsOptions.analogStyle, secondsOptions.digitalLayout));
    }
  }
}
