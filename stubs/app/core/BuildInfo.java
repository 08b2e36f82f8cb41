package app.core;

import android.os.Build;

/** Stand-in for media3's Util.DEVICE_DEBUG_INFO, under the app's name: the device in one line. */
public final class BuildInfo {
    public static final String summary = Build.DEVICE + ", " + Build.MODEL + ", " + Build.MANUFACTURER + ", " + Build.VERSION.SDK_INT;

    private BuildInfo() {}
}
