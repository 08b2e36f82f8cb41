package y;

/** Stand-in for media3's IllegalSeekPositionException (minified y.p_2). */
public final class p_2 extends IllegalStateException {
}
