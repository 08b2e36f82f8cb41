package app.extractor;

/**
 * Stand-in for media3's BinarySearchSeeker.TimestampSearchResult, under the app's name: type
 * (0 found, -1 position overestimated, -2 underestimated, -3 none), the timestamp and the byte
 * offset to continue from.
 */
public final class SeekResult {
    public static final SeekResult NONE = new SeekResult(-3, -9223372036854775807L, -1L);
    public final int type;
    public final long timestampToUpdate;
    public final long bytePositionToUpdate;

    public SeekResult(int type, long timestampToUpdate, long bytePositionToUpdate) {
        this.type = type;
        this.timestampToUpdate = timestampToUpdate;
        this.bytePositionToUpdate = bytePositionToUpdate;
    }
}
