package C;

/** Stand-in for media3's MediaCodecVideoRenderer.CodecMaxValues (minified C.j_2). */
public final class j_2 {
    public final int a;
    public final int b;
    public final int c;

    public j_2(int width, int height, int inputSize) {
        this.a = width;
        this.b = height;
        this.c = inputSize;
    }
}
