package M;

import android.net.Uri;

/** Stand-in for media3's LoadEventInfo (minified M.s_2): one load's uri, duration and bytes. */
public final class s_2 {
    public final long a;
    public final Uri c;
    public final long e;
    public final long f;
    public final long g;

    public s_2(long loadTaskId, Uri uri, long elapsedRealtimeMs, long loadDurationMs, long bytesLoaded) {
        this.a = loadTaskId;
        this.c = uri;
        this.e = elapsedRealtimeMs;
        this.f = loadDurationMs;
        this.g = bytesLoaded;
    }
}
