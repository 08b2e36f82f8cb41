package y;

/** Stand-in for media3's Metadata (minified y.H_2), passed to Player.Listener callbacks. */
public final class H_2 {
}
