package app.dialog;

/** Stand-in for media3's AudioSink.AudioTrackConfig as the release callback carries it. */
public final class TrackConfig {
    public final StatusInfo info;

    public TrackConfig(StatusInfo info) {
        this.info = info;
    }
}
