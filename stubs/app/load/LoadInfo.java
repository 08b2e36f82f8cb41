package app.load;

/** Stand-in for media3's LoadEventInfo, under the app's name: one load's uri, bytes and times. */
public class LoadInfo {
    public final long loadTaskId;
    public final android.net.Uri uri;
    public final long elapsedRealtimeMs;
    public final long loadDurationMs;
    public final long bytesLoaded;

    protected LoadInfo() {
        this(0L, null, 0L, 0L, 0L);
    }

    public LoadInfo(long loadTaskId, android.net.Uri uri, long elapsedRealtimeMs, long loadDurationMs, long bytesLoaded) {
        this.loadTaskId = loadTaskId;
        this.uri = uri;
        this.elapsedRealtimeMs = elapsedRealtimeMs;
        this.loadDurationMs = loadDurationMs;
        this.bytesLoaded = bytesLoaded;
    }
}
