package app.source;

/** Stand-in for media3's MediaSource, under the app's name: content() is what it plays. */
public class Source {
    public final Object content;

    public Source(Object content) {
        this.content = content;
    }

    public Object content() {
        return content;
    }
}
