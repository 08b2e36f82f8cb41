package y;

/** Stand-in for media3's TrackGroup (minified y.P_2): a the track count, d the formats. */
public final class P_2 {
    public final int a;
    public final String b;
    public final o_2[] d;

    public P_2(String id, o_2... formats) {
        this.b = id;
        this.d = formats;
        this.a = formats.length;
    }
}
