package y;

/** Stand-in for media3's MediaMetadata (minified y.B_2); B is the empty instance. */
public final class B_2 {
    public static final B_2 B = new B_2();
}
