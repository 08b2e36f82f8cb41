package M;

/** Stand-in for media3's MediaLoadData (minified M.x_2): data type, track type and format of a load. */
public final class x_2 {
    public final int a;
    public final int b;
    public final y.o_2 c;

    public x_2(int dataType, int trackType, y.o_2 trackFormat) {
        this.a = dataType;
        this.b = trackType;
        this.c = trackFormat;
    }
}
