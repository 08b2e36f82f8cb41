package app.subtitle;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for media3's Subtitle, under the app's name: the parsed results in time order. */
public final class ParsedSubtitle {
    public final List<DecodeResult> results;

    public ParsedSubtitle(List<DecodeResult> results) {
        this.results = new ArrayList<>(results);
    }
}
