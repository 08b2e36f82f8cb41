package y;

/** Stand-in for media3's VideoSize (minified y.Z_2): a width, b height, c pixel ratio. */
public final class Z_2 {
    public final int a;
    public final int b;
    public final float c;

    public Z_2(int width, int height, float pixelWidthHeightRatio) {
        this.a = width;
        this.b = height;
        this.c = pixelWidthHeightRatio;
    }
}
