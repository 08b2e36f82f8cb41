package app.extractor;

/**
 * Stand-in for media3's FlacStreamMetadata, under the app's name, as the FLAC seeker reads it:
 * skipSize is the minimum frame size, endPosition the total sample count, plus the fields a frame
 * header is checked against.
 */
public final class TsInfo {
    public final int skipSize;
    public final long endPosition;
    public final int sampleRate;
    public final int channels;
    public final int bitsPerSample;
    public final int maxBlockSize;

    public TsInfo(int skipSize, long endPosition, int sampleRate, int channels, int bitsPerSample, int maxBlockSize) {
        this.skipSize = skipSize;
        this.endPosition = endPosition;
        this.sampleRate = sampleRate;
        this.channels = channels;
        this.bitsPerSample = bitsPerSample;
        this.maxBlockSize = maxBlockSize;
    }
}
