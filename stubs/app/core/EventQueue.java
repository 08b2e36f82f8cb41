package app.core;

import android.os.Looper;

/**
 * A ReleaseTarget for a player value its listeners follow (the audio session id), under the
 * app's name EventQueue: handler is the looper's wrapper, enqueue runs one mutation, update sets
 * the value directly.
 */
public final class EventQueue extends ReleaseTarget {
    public final Object handler;

    public EventQueue(Looper looper, Object initialValue) {
        super(null, initialValue);
        LooperHandler wrapper = new LooperHandler(new android.os.Handler(looper));
        this.handler = wrapper;
        this.host = new LooperHost(wrapper.handler);
    }

    public void enqueue(Runnable mutation) {
        mutation.run();
    }

    public void update(Object newValue) {
        this.value = newValue;
    }
}
