package y;

/** Stand-in for media3's MediaItem.LiveConfiguration.Builder (minified y.t_2); all values unset. */
public final class t_2 {
    public long a = -9223372036854775807L;
    public float b = -3.4028235E38f;
}
