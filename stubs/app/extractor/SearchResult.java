package app.extractor;

/** Stand-in for media3's FlacFrameReader.SampleNumberHolder, under the app's name: position is the sample number found. */
public final class SearchResult {
    public long position;

    public SearchResult(long position) {
        this.position = position;
    }
}
