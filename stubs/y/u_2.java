package y;

/** Stand-in for media3's MediaItem.LiveConfiguration (minified y.u_2). */
public final class u_2 {
    public final long a;
    public final float b;

    public u_2(t_2 builder) {
        this.a = builder.a;
        this.b = builder.b;
    }
}
