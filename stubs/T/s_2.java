package T;

/** Stand-in for media3's MediaItem.ClippingConfiguration.Builder (minified T.s_2): no clipping. */
public final class s_2 {
    public long a = 0L;
    public long b = Long.MIN_VALUE;
}
