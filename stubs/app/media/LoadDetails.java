package app.media;

/** Stand-in for media3's LoadEventInfo as analytics events carry it, under the app's name. */
public class LoadDetails {
    public final long bytesLoaded;

    public LoadDetails(long bytesLoaded) {
        this.bytesLoaded = bytesLoaded;
    }
}
