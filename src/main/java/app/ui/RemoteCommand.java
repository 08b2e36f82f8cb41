/*
 * Serves two roles chosen by mode and flag. As a Transformer, mode 0 sets the time position (flag
 * true) or the weather position (flag false) to value; other modes rebuild the clock options,
 * replacing the analog style (flag true) or the digital layout (flag false) and copying the other
 * four fields. The StatusReporter constructor sets mode 2 for execute2, which runs a string
 * command through TvClient with flag, runs the reporter's settings callback and returns the
 * message with state "waitingTelevision".
 */
package app.ui;

import android.content.Context;

import app.dispatch.StatusReporter;

import java.io.InterruptedIOException;

import org.json.JSONObject;

public final class RemoteCommand implements Transformer, AdbCommand {
  public final int mode;
  public final boolean flag;
  public final Object value;

  public RemoteCommand(StatusReporter owner, boolean flag) {
    this.mode = 2;
    this.value = owner;
    this.flag = flag;
  }

  public RemoteCommand(int mode, String value, boolean flag) {
    this.mode = mode;
    this.flag = flag;
    this.value = value;
  }

  @Override
  public ScreensaverSettings transform(ScreensaverSettings input) { switch (mode) {
    case 0:
      return flag ? input.withTimePosition((String) value)
          : input.withWeatherPosition((String) value);
    default:
      ScreensaverClockSettings old = input.clockOptions;
      // ScreensaverClockSettings is rebuilt in full because only one of its six fields changes.
      return flag
          ? input.withClockOptions(new ScreensaverClockSettings(old.showAnalogClock,
          old.showCalendar, old.showSeconds, old.showLunarDate,
          (String) value, old.digitalLayout))
          : input.withClockOptions(new ScreensaverClockSettings(old.showAnalogClock,
          old.showCalendar, old.showSeconds, old.showLunarDate,
          old.analogStyle, (String) value));
  } }

  @Override
  public JSONObject execute2(PhoneTask task) throws RetryableIOException, InterruptedIOException {
    StatusReporter owner = (StatusReporter) value;
    // The interrupt check comes before cancellable is cleared, so a task that is already cancelled
    // never starts the command; its InterruptedIOException propagates unchanged, because it is
    // thrown outside the try.
    task.checkNotInterrupted();
    task.cancellable = false;
    try {
      String message = TvClient.getInstance((Context) owner.context).runString(flag, new CallableTask2(7, task));
      ((ActionRunnable9) owner.settings).run();
      return new JSONObject().put("message", message).put("state", "waitingTelevision");
    } catch (Exception e) {
      // Any failure, including a JSONException from put, becomes a RetryableIOException with
      // TvClient's message for that error and a true flag.
      throw new RetryableIOException(TvClient.errorMessage(e), true);
    }
  }
}
