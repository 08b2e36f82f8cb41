package app.dispatch;

/**
 * Stand-in for media3's DefaultAnalyticsCollector.MediaPeriodQueueTracker, under the app's name:
 * the queued periods (items), the playing one (current) and the reading one (activeItem).
 */
public final class ItemTracker {
    public Object items = com.google.common.collect.ImmutableList.of();
    public Object current;
    public Object activeItem;
    public Object loading;
}
