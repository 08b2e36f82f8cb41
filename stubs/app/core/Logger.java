package app.core;

import android.util.Log;

/**
 * Stand-in for media3's Assertions and Log, under the app's name: argument and state checks, and
 * log lines written to the platform log.
 */
public final class Logger {
    private Logger() {}

    /** checkState */
    public static void verify(boolean expression) {
        if (!expression) throw new IllegalStateException();
    }

    public static void checkState(boolean expression) {
        if (!expression) throw new IllegalStateException();
    }

    /** checkArgument */
    public static void require(boolean expression) {
        if (!expression) throw new IllegalArgumentException();
    }

    public static <T> T checkNotNull(T reference) {
        if (reference == null) throw new NullPointerException();
        return reference;
    }

    public static void warn(String tag, String message) {
        Log.w(tag, message);
    }

    /** A warning with the exception that caused it. */
    public static void warn(String tag, String message, Throwable throwable) {
        Log.w(tag, message, throwable);
    }

    public static void error(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }
}
