package app.work;

/** The number of posted steps still to run; TaskRunner kind 9 counts one down when it runs. */
public final class PendingCounter {
    public int pending;
}
