package app.media;

/** Stand-in for a media3 media-source holder, under the app's name: the source and its uid. */
public class SourceNode {
    public final Object source;
    public final Object uid = new Object();

    public SourceNode(Object source) {
        this.source = source;
    }
}
