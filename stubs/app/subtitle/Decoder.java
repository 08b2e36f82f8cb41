package app.subtitle;

/** Stand-in for media3's SubtitleParser, under the app's name. */
public interface Decoder {
    ParsedSubtitle parseToSubtitle(byte[] data, int offset, int length);

    void parse(byte[] data, int offset, int length, Sink sink, app.core.Consumer consumer);

    /** Clears state kept between parse calls; parsers without such state do nothing. */
    default void reset() {
    }
}
