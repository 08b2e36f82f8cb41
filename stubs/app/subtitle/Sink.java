package app.subtitle;

/** Stand-in for media3's SubtitleParser.OutputOptions, under the app's name: which cues to output. */
public final class Sink {
    public static final Sink ALL = new Sink(-9223372036854775807L, false);
    public final long startTimeUs;
    public final boolean outputAllCues;

    public Sink(long startTimeUs, boolean outputAllCues) {
        this.startTimeUs = startTimeUs;
        this.outputAllCues = outputAllCues;
    }
}
