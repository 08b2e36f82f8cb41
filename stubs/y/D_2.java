package y;

/** Stand-in for media3's PlaybackParameters (minified y.D_2), passed to Player.Listener callbacks. */
public final class D_2 {
}
