package app.misc;

import app.dispatch.EventContext;

/**
 * One analytics event (media3 listener lambda) under the app's name: kind 26 an audio sink error,
 * 28 an audio codec error, 8 an audio decoder initialized (label, init time, duration). The
 * app's analytics listeners have no callback for these, so delivering one only checks the
 * listener is there.
 */
public final class ReportTask implements app.core.ListenerEvent {
    public final int kind;
    public final EventContext context;
    public final Object value;
    public final long first;
    public final long second;

    public ReportTask(EventContext context, Object value, int kind) {
        this.kind = kind;
        this.context = context;
        this.value = value;
        this.first = 0;
        this.second = 0;
    }

    public ReportTask(EventContext context, String label, long first, long second) {
        this.kind = 8;
        this.context = context;
        this.value = label;
        this.first = first;
        this.second = second;
    }

    @Override public void accept2(Object listener) {
        listener.getClass();
    }
}
