package app.source;

/** Stand-in for a media3 analytics value under the app's name Context2: the state passed with an event. */
public class Context2 {
    public final Object value;

    public Context2(Object value) {
        this.value = value;
    }
}
