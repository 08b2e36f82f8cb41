package app.core;

import android.os.Looper;

/**
 * A value the player reports to its analytics listeners (the audio session id), under the app's
 * name EventQueue: value is the current one, enqueue runs one listener event on the handler's
 * looper, pendingCount counts the events queued.
 */
public final class EventQueue {
    public final Object handler;
    public Object value;
    public int pendingCount;

    public EventQueue(Looper looper, Object initialValue) {
        this.handler = new LooperHandler(new android.os.Handler(looper));
        this.value = initialValue;
    }

    public void enqueue(Runnable event) {
        LooperHandler looper = (LooperHandler) handler;
        if (Looper.myLooper() == looper.handler.getLooper()) {
            event.run();
        } else {
            looper.handler.post(event);
        }
        pendingCount = Math.max(0, pendingCount - 1);
    }

    public void update(Object newValue) {
        this.value = newValue;
    }
}
