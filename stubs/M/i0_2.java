package M;

/** Stand-in for media3's TrackGroupArray (minified M.i0_2); d is the empty array. */
public final class i0_2 {
    public static final i0_2 d = new i0_2(0);
    public final int a;

    public i0_2(int length) {
        this.a = length;
    }
}
