package app.dialog;

import android.media.AudioDeviceInfo;

/** Stand-in for the audio sink's routed-device listener, under the app's name. */
public interface VersionIndicator {
    void onDeviceChanged(AudioDeviceInfo device);
}
