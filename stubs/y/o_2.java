package y;

/**
 * Stand-in for media3's Format (minified y.o_2): n sample mime type, u width, v height,
 * F channel count. Unknown values are -1.
 */
public final class o_2 {
    public String a;
    public String j;
    public String n;
    public int u = -1;
    public int v = -1;
    public float w = -1f;
    public int F = -1;
    public int G = -1;

    public o_2() {
    }

    public o_2(String sampleMimeType, int width, int height) {
        this.n = sampleMimeType;
        this.u = width;
        this.v = height;
    }
}
