package app.dialog;

/**
 * Stand-in for a media3 audio renderer, under the app's name: the event dispatcher its
 * sink listener reports through (DispatchRunnable kind 10).
 */
public final class DialogHost {
    public final EventDispatcher eventDispatcher;

    public DialogHost(EventDispatcher eventDispatcher) {
        this.eventDispatcher = eventDispatcher;
    }
}
