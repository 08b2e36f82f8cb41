package app.dispatch;

import android.content.Context;
import android.media.metrics.LogSessionId;
import android.media.metrics.MediaMetricsManager;
import android.media.metrics.PlaybackSession;
import android.os.Build;

/**
 * Stand-in for media3's MediaMetricsListener, under the app's name: one platform playback
 * metrics session (API 31+), whose id the player's components are tagged with.
 */
public final class MetricsService {
    public final Context context;
    public final PlaybackSession session;

    private MetricsService(Context context, PlaybackSession session) {
        this.context = context;
        this.session = session;
    }

    /** Null below API 31 or when the device has no metrics service. */
    public static MetricsService getInstance(Context context) {
        if (Build.VERSION.SDK_INT < 31) return null;
        MediaMetricsManager manager = (MediaMetricsManager) context.getSystemService(Context.MEDIA_METRICS_SERVICE);
        return manager == null ? null : new MetricsService(context, manager.createPlaybackSession());
    }

    public LogSessionId getSessionId() {
        return session.getSessionId();
    }

    /** The platform events the app's components report into this session (API 31+). */
    public static void onTrackChange(MetricsService service, android.media.metrics.TrackChangeEvent event) {
        service.session.reportTrackChangeEvent(event);
    }

    public static void onNetworkEvent(MetricsService service, android.media.metrics.NetworkEvent event) {
        service.session.reportNetworkEvent(event);
    }

    public static void onPlaybackError(MetricsService service, android.media.metrics.PlaybackErrorEvent event) {
        service.session.reportPlaybackErrorEvent(event);
    }

    public static void onPlaybackMetrics(MetricsService service, android.media.metrics.PlaybackMetrics metrics) {
        service.session.reportPlaybackMetrics(metrics);
    }

    public static void onPlaybackState(MetricsService service, android.media.metrics.PlaybackStateEvent event) {
        service.session.reportPlaybackStateEvent(event);
    }
}
