package F;

/**
 * Stand-in for media3's DefaultLoadControl (minified F.j_2): the buffer durations, checked the
 * way the library checks them. The platform player the stand-in hands on to does its own
 * buffering, so they are kept for reading only.
 */
public final class j_2 {
    public final P.e_2 a;
    public final long b;
    public final long c;
    public final long d;
    public final long e;
    public final int f;

    public j_2(P.e_2 allocator, int minBufferMs, int maxBufferMs, int bufferForPlaybackMs,
            int bufferForPlaybackAfterRebufferMs, int targetBufferBytes) {
        a(bufferForPlaybackMs, 0, "bufferForPlaybackMs", "0");
        a(bufferForPlaybackAfterRebufferMs, 0, "bufferForPlaybackAfterRebufferMs", "0");
        a(minBufferMs, bufferForPlaybackMs, "minBufferMs", "bufferForPlaybackMs");
        a(minBufferMs, bufferForPlaybackAfterRebufferMs, "minBufferMs", "bufferForPlaybackAfterRebufferMs");
        a(maxBufferMs, minBufferMs, "maxBufferMs", "minBufferMs");
        this.a = allocator;
        this.b = minBufferMs * 1000L;
        this.c = maxBufferMs * 1000L;
        this.d = bufferForPlaybackMs * 1000L;
        this.e = bufferForPlaybackAfterRebufferMs * 1000L;
        this.f = targetBufferBytes;
    }

    /** assertGreaterOrEqual */
    public static void a(int value1, int value2, String name1, String name2) {
        if (value1 < value2) {
            throw new IllegalArgumentException(name1 + " cannot be less than " + name2);
        }
    }
}
