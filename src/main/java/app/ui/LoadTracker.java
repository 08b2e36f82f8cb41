package app.ui;

/**
 * Tracks one kind of background load on the home screen: the request still pending (its
 * signature), the one last applied, and the task running it. A result is applied only while its
 * signature is the pending one.
 */
public final class LoadTracker {
    public Object pending;
    public Object applied;
    public Runnable activeTask;
}
