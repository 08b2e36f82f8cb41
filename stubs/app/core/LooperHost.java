package app.core;

import android.os.Handler;

/** The looper a ReleaseTarget publishes its value on (handler is bound to it). */
public class LooperHost {
    public final Handler handler;

    public LooperHost(Handler handler) {
        this.handler = handler;
    }

    /** Runs a step on the looper. */
    public final boolean post(Runnable step) {
        return handler.post(step);
    }
}
