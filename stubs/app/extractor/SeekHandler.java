package app.extractor;

import java.io.IOException;

/** Stand-in for media3's BinarySearchSeeker.TimestampSeeker, under the app's name. */
public interface SeekHandler {
    SeekResult seekToTime(ExtractorInput2 input, long targetTimestamp) throws IOException;

    default void resetBuffer() {
    }
}
