package y;

/** Stand-in for media3's MediaItem.ClippingProperties (minified y.s_2), built from T.s_2. */
public final class s_2 {
    public final long a;
    public final long b;

    public s_2(T.s_2 builder) {
        this.a = builder.a;
        this.b = builder.b;
    }
}
