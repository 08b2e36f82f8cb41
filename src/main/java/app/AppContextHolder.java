package app;

import android.content.Context;
import android.os.Handler;

/**
 * Process-wide holders set once by the Application at start: the application context and a
 * handler on the main looper.
 */
public final class AppContextHolder {
    public static volatile Context appContext;
    public static volatile Handler mainHandler;

    private AppContextHolder() {}
}
