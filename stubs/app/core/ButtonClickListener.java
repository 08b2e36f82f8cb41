package app.core;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/**
 * Stand-in for media3's SystemClock, under the app's name: the platform clocks, and handlers
 * made on a looper. DEFAULT is the shared instance.
 */
public class ButtonClickListener implements app.time.Clock {
    public static final ButtonClickListener DEFAULT = new ButtonClickListener();

    @Override public long elapsedRealtime() {
        return SystemClock.elapsedRealtime();
    }

    @Override public long uptimeMillis() {
        return SystemClock.uptimeMillis();
    }

    @Override public long nanoTime() {
        return System.nanoTime();
    }

    public long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    /** createHandler */
    public HandlerWrapper createHandler(Looper looper, Handler.Callback callback) {
        // The wrapper is the minified SystemHandlerWrapper, which extends HandlerWrapper.
        return new B.E_2(new Handler(looper, callback));
    }

    /** onThreadBlocked: nothing to note for the platform clock. */
    public void onThreadBlocked() {
    }
}
