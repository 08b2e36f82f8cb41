/*
 * Handles the failure callback after an HDMI input is prepared, but only while the activity is
 * interactive. It forwards the previous input profile and the error to onInputPrepared. When the
 * watch no longer applies, it instead drops the wait and resumes the launcher.
 */
package app.ui;

import android.content.SharedPreferences;

import home.quiet.tv.HomeActivity;

public final class HdmiBootCallback implements ErrorCallback {
  public final HomeActivity activity;
  public final String watchHdmi;
  public final boolean bootMode;
  public final int expectedSlot;

  public HdmiBootCallback(int expectedSlot, HomeActivity activity, String watchHdmi, boolean bootMode) {
    this.activity = activity;
    this.watchHdmi = watchHdmi;
    this.bootMode = bootMode;
    this.expectedSlot = expectedSlot;
  }

  @Override
  public void onFailure(Object result, Exception error) {
    DeviceProfile previousInput = (DeviceProfile) result;
    boolean trusted = activity.isInteractive();
    if (!trusted) return;
    SharedPreferences preferences = activity.getSharedPreferences("boot-app", 0);
    boolean watching = watchHdmi.equals(preferences.getString("watch-hdmi", ""));
    // In boot mode the watched input must still be current, enabled and tested.
    if (!watching || (bootMode
        && (expectedSlot != activity.bootSequence || !preferences.getBoolean("hdmi-boot", false)
            || preferences.getString("watch-hdmi", "").isEmpty()
            || !preferences.getString("watch-hdmi", "")
                .equals(preferences.getString("tested-hdmi", ""))))) {
      // For a stale or disabled watch, the wait is cleared and a failed dispatch is recorded
      // before the launcher resumes.
      activity.awaitingInput = false;
      activity.recordDispatch(false, bootMode);
      activity.launcherView.resume();
      return;
    }
    activity.onInputPrepared(previousInput, error, bootMode);
  }
}
