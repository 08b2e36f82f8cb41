package app.core;

/**
 * A value that is changed by queued mutations and published once none is pending (the app's name
 * ReleaseTarget): value is the latest, pendingCount the mutations still running, host the looper
 * the published value is read on.
 */
public class ReleaseTarget {
    public Object value;
    public int pendingCount;
    public Object host;
    public volatile Object published;

    public ReleaseTarget(Object host, Object initialValue) {
        this.host = host;
        this.value = initialValue;
        this.published = initialValue;
    }

    public void release(Object payload) {
        published = payload;
    }
}
