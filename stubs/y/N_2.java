package y;

/** Stand-in for media3's Timeline.Window (minified y.N_2): k is the default position in us. */
public final class N_2 {
    public Object a;
    public y_2 c;
    public long k;
    public long l = -9223372036854775807L;
    public int m;
    public int n;
}
