package y;

/** Stand-in for media3's MediaItem.RequestMetadata (minified y.w_2); a is the empty instance. */
public final class w_2 {
    public static final w_2 a = new w_2();
}
