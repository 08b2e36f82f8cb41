package app.stream;

/** Stand-in for a media3 header with a track count, under the app's name: count is the number of tracks. */
public final class FrameHeader {
    public final int count;

    public FrameHeader(int count) {
        this.count = count;
    }
}
