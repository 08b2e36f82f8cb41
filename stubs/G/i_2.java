package G;

import android.os.Looper;

/**
 * Stand-in for media3's DefaultAnalyticsCollector (minified G.i_2): the app's MetricsReporter
 * under its minified name; f is the listener set (analytics listeners such as
 * app.dispatch.SessionListener).
 */
public class i_2 extends app.dispatch.MetricsReporter {
    public final B.q_2 f;

    public i_2(Looper looper) {
        super(looper);
        this.f = events;
    }

    /** onLoadError: reported to the analytics listeners as event 1003. */
    public final void g(int windowIndex, M.B_2 mediaPeriodId, M.s_2 loadEventInfo, M.x_2 mediaLoadData, java.io.IOException error, boolean wasCanceled) {
        report(snapshotFor(mediaPeriodId), 1003, (app.core.ListenerEvent) listener -> listener.getClass());
    }

    /** onLoadCompleted: reported to the analytics listeners as event 1001. */
    public final void s(int windowIndex, M.B_2 mediaPeriodId, M.s_2 loadEventInfo, M.x_2 mediaLoadData) {
        report(snapshotFor(mediaPeriodId), 1001, (app.core.ListenerEvent) listener -> listener.getClass());
    }

    /** onLoadCanceled: reported to the analytics listeners as event 1002. */
    public final void z(int windowIndex, M.B_2 mediaPeriodId, M.s_2 loadEventInfo, M.x_2 mediaLoadData) {
        report(snapshotFor(mediaPeriodId), 1002, (app.core.ListenerEvent) listener -> listener.getClass());
    }

    /** onLoadStarted: reported to the analytics listeners as event 1000. */
    public final void k(int windowIndex, M.B_2 mediaPeriodId, M.s_2 loadEventInfo, M.x_2 mediaLoadData, int retryCount) {
        report(snapshotFor(mediaPeriodId), 1000, (app.core.ListenerEvent) listener -> listener.getClass());
    }
}
