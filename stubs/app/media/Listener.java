package app.media;

/** Stand-in for media3's DrmSessionEventListener as the app's merged event code calls it. */
public interface Listener {
    default void onSessionEvent(Object windowIndex, Object mediaPeriodId, Object data) {}
}
