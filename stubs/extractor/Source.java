package extractor;

import app.extractor.ExtractorInput2;

import java.io.IOException;
import java.util.List;

/**
 * Stand-in for media3's Extractor (in the app's top-level extractor package): sniff tells whether
 * the input is in this format, read moves data to the output (0 continue, -1 end of input).
 */
public interface Source {
    void init(Channel output);

    boolean sniff(ExtractorInput2 input);

    int read(ExtractorInput2 input, PositionHolder seekPosition);

    void seek(long position, long timeUs);

    void release();

    Source unwrap();

    List getFailureDetails();
}
