package app.events;

/**
 * Hands a token and a value on to its delegate; TaskRunnable kind 1 runs it on the thread that
 * the notifier was posted to.
 */
public final class Notifier {
    /** Takes what the notifier forwards. */
    public interface Delegate {
        void deliver(int token, Object value);
    }

    public final Delegate delegate;

    public Notifier(Delegate delegate) {
        this.delegate = delegate;
    }
}
