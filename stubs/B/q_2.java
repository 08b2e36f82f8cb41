package B;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayDeque;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Stand-in for media3's ListenerSet (minified B.q_2): a adds a listener, c queues an event for
 * every listener, b delivers the queued events on the set's looper.
 */
public final class q_2 {
    public final Handler handler;
    public final CopyOnWriteArraySet<Object> listeners;
    private final ArrayDeque<Runnable> queued = new ArrayDeque<>();

    public q_2(Looper looper) {
        this(looper, new CopyOnWriteArraySet<>());
    }

    /** A set that shares its listeners with another view of them (MetricsReporter.listeners). */
    public q_2(Looper looper, CopyOnWriteArraySet<Object> listeners) {
        this.handler = new Handler(looper);
        this.listeners = listeners;
    }

    public final void a(Object listener) {
        if (listener != null) listeners.add(listener);
    }

    public final void d(Object listener) {
        listeners.remove(listener);
    }

    public final void c(int eventFlag, p_2 event) {
        Object[] targets = listeners.toArray();
        synchronized (queued) {
            queued.add(() -> {
                for (Object l : targets) {
                    if (listeners.contains(l)) event.a(l);
                }
            });
        }
    }

    /** sendEvent: queues one app event (an app.core.ListenerEvent or ResultCallback) and delivers it. */
    public final void send(int eventFlag, Object event) {
        c(eventFlag, listener -> {
            if (event instanceof app.core.ResultCallback) ((app.core.ResultCallback) event).accept2(listener);
            else if (event instanceof app.core.ListenerEvent) ((app.core.ListenerEvent) event).accept2(listener);
        });
        b();
    }

    /** The same as send, under the second name the app's code uses. */
    public final void send2(int eventFlag, Object event) {
        send(eventFlag, event);
    }

    public final void b() {
        if (Looper.myLooper() == handler.getLooper()) {
            drain();
        } else {
            handler.post(this::drain);
        }
    }

    private void drain() {
        while (true) {
            Runnable next;
            synchronized (queued) { next = queued.poll(); }
            if (next == null) return;
            next.run();
        }
    }
}
