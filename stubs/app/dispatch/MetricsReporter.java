package app.dispatch;

import android.os.Looper;
import android.os.SystemClock;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Stand-in for media3's DefaultAnalyticsCollector, under the app's name. It stamps each event
 * with a Snapshot (the event time) and hands it to every analytics listener on its looper: the
 * event's accept2 picks the listener callback. G.i_2 (the minified name) extends it.
 * currentSnapshot/takeSnapshot and report/sendEvent are the two names the app's code uses for
 * each call.
 */
public class MetricsReporter {
    public final CopyOnWriteArraySet<Object> listeners = new CopyOnWriteArraySet<>();
    public final ItemTracker tracker = new ItemTracker();
    /** The period queue as the app's StatusReporter tracks it, and the player it reads. */
    public Object statusReporter;
    public app.load.LoadInfo loadInfo;
    public final B.q_2 events;
    /** The position the stand-in player last reported, in ms, stamped into each Snapshot. */
    public volatile long positionMs;

    public MetricsReporter(Looper looper) {
        this.events = new B.q_2(looper, listeners);
    }

    public final Snapshot currentSnapshot() {
        return snapshotFor(tracker.current);
    }

    public final Snapshot takeSnapshot() {
        return currentSnapshot();
    }

    /** The event time for one period; null means no period. */
    public final Snapshot snapshotFor(Object period) {
        long now = SystemClock.elapsedRealtime();
        app.source.CoverCache periodId = period == null ? null : new app.source.CoverCache(period);
        return new Snapshot(now, null, 0, periodId, positionMs, null, 0, periodId, positionMs, 0L);
    }

    /** Sends one event (code is the analytics event flag) to every listener. */
    public final void report(Snapshot snapshot, int code, Object event) {
        events.c(code, listener -> deliver(event, listener));
        events.b();
    }

    public final void sendEvent(Snapshot snapshot, int code, Object event) {
        report(snapshot, code, event);
    }

    /** Passes an event from a media source to the listeners at the current time. */
    public final void dispatchEvent(Object eventId, Object periodId, Object context) {
        Snapshot snapshot = snapshotFor(periodId);
        report(snapshot, eventId instanceof Integer ? (Integer) eventId : 0, context);
    }

    static void deliver(Object event, Object listener) {
        if (event instanceof app.core.ResultCallback) ((app.core.ResultCallback) event).accept2(listener);
        else if (event instanceof app.core.ListenerEvent) ((app.core.ListenerEvent) event).accept2(listener);
    }
}
