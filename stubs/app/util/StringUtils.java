package app.util;

import java.util.ArrayList;

import app.subtitle.DecodeResult;
import app.subtitle.Decoder;
import app.subtitle.ParsedSubtitle;
import app.subtitle.Sink;

/**
 * Stand-in for media3's SubtitleParser.parseToLegacySubtitle, under the name the app's code calls
 * it by: parses the whole sample and keeps every result in a Subtitle.
 */
public final class StringUtils {
    private StringUtils() {}

    public static ParsedSubtitle decodeWith(Decoder parser, byte[] data, int length) {
        ArrayList<DecodeResult> results = new ArrayList<>();
        parser.parse(data, 0, length, Sink.ALL, value -> results.add((DecodeResult) value));
        return new ParsedSubtitle(results);
    }
}
