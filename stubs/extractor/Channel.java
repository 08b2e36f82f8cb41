package extractor;

/** Stand-in for media3's ExtractorOutput: receives the samples an extractor reads. */
public interface Channel {
    /** One whole sample of the given mime type at time 0 (a still image). */
    void sample(String mimeType, byte[] data, int length);

    void endTracks();
}
