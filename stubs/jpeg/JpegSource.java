package jpeg;

import app.extractor.ExtractorInput2;

import extractor.Channel;
import extractor.ChoiceAction;
import extractor.PositionHolder;
import extractor.Source;

import java.util.List;

/**
 * Stand-in for media3's JpegExtractor: a JPEG (SOI marker 0xFFD8) read as one still image. The
 * motion-photo part of the library's extractor is not rebuilt.
 */
public final class JpegSource implements Source {
    private final ChoiceAction still = new ChoiceAction(0xFFD8, 2, "image/jpeg");

    @Override public void init(Channel output) { still.init(output); }
    @Override public boolean sniff(ExtractorInput2 input) { return still.sniff(input); }
    @Override public int read(ExtractorInput2 input, PositionHolder seekPosition) { return still.read(input, seekPosition); }
    @Override public void seek(long position, long timeUs) { still.seek(position, timeUs); }
    @Override public void release() { still.release(); }
    @Override public Source unwrap() { return this; }
    @Override public List getFailureDetails() { return still.getFailureDetails(); }
}
