package app.core;

import android.os.Build;

/**
 * Stand-in for media3's Util, under the app's name: the device strings the player logs, value
 * clamping and ms-to-us conversion.
 */
public final class TimeScaler {
    /** Util.DEVICE_DEBUG_INFO */
    public static final String value = Build.DEVICE + ", " + Build.MODEL + ", " + Build.MANUFACTURER + ", " + Build.VERSION.SDK_INT;
    public static final String NAME = value;
    public static final String DEVICE_INFO = value;
    /** Util.EMPTY_BYTE_ARRAY */
    public static final byte[] FILL = new byte[0];
    public static final String DEFAULT_STRING = "";

    private TimeScaler() {}

    /** constrainValue */
    public static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(value, max));
    }

    /** msToUs: the unset time stays unset. */
    public static long convert(long timeMs) {
        return timeMs == -9223372036854775807L || timeMs == Long.MIN_VALUE ? timeMs : timeMs * 1000;
    }
}
