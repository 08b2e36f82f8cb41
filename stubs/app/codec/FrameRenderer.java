package app.codec;

/** Stand-in for media3's ImageRenderer, under the app's name (track type 4). */
public final class FrameRenderer implements app.action.PlaybackRenderer {
    public final CodecProvider provider;

    public FrameRenderer(CodecProvider provider) {
        this.provider = provider;
    }

    @Override public int getTrackType() {
        return 4;
    }
}
