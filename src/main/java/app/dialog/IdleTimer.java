package app.dialog;

/**
 * Counts how long its host has gone without input (idleMillis). TaskRunner kind 6 checks it: from
 * five minutes on it marks the host's DialogState as idle-expired and starts counting again.
 */
public final class IdleTimer {
    /** The side the timer watches; state holds its DialogState. */
    public static final class Host {
        public Object state;
    }

    public final Host host;
    public long idleMillis;

    public IdleTimer(Host host) {
        this.host = host;
    }
}
