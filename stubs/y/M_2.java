package y;

/**
 * Stand-in for media3's Timeline.Period (minified y.M_2): b uid, c window index, d duration in
 * us, e position in the window in us.
 */
public final class M_2 {
    public Object a;
    public Object b;
    public int c;
    public long d = -9223372036854775807L;
    public long e;

    /** Ad durations: the stand-in timeline has no ads, so the duration is unknown. */
    public final long a(int adGroupIndex, int adIndexInAdGroup) {
        return -9223372036854775807L;
    }
}
