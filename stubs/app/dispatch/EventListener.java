package app.dispatch;

/** Stand-in for media3's MediaSourceEventListener as the app's merged event code calls it. */
public interface EventListener {
    default void onContextEvent(EventContext time, app.source.Context2 data) {}

    default void onLoad(app.load.LoadInfo info, app.io.DisplayInfo data) {}
}
