package app.dispatch;

/**
 * Stand-in for media3's AnalyticsListener.EventTime, under the app's name: the moment an
 * analytics event refers to. Snapshot is the app's value class for it.
 */
public interface EventContext {
}
