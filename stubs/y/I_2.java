package y;

/** Stand-in for media3's Player.Commands (minified y.I_2), passed to Player.Listener callbacks. */
public final class I_2 {
}
