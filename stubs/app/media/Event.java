package app.media;

/** Stand-in for a media3 analytics event payload, under the app's name: the session it belongs to. */
public class Event {
    public final Object session;

    public Event(Object session) {
        this.session = session;
    }
}
