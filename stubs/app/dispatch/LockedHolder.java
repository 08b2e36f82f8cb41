package app.dispatch;

import android.media.metrics.LogSessionId;

import java.util.HashMap;

/**
 * Stand-in for media3's PlayerId holder, under the app's name: the session-id listener, and a
 * registry of entries that closes once (guard with the holder's monitor).
 */
public final class LockedHolder {
    public final Listener listener;
    public final HashMap<Object, Object> entries = new HashMap<>();
    public boolean closed;

    public LockedHolder(Listener listener) {
        this.listener = listener;
    }

    /** Receives the platform log session id once the metrics service has one. */
    public interface Listener {
        void onSession(LogSessionId sessionId);
    }
}
