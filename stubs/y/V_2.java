package y;

/** Stand-in for media3's Tracks (minified y.V_2), passed to Player.Listener callbacks. */
public final class V_2 {
}
