package app.core;

/** Stand-in for media3's ListenerSet.Event, under the app's name: runs one event on one listener. */
public interface ListenerEvent {
    void accept2(Object listener);

    /** A second entry some merged events also answer; by default it does nothing. */
    default void accept(Object event) {
    }
}
