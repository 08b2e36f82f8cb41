package y;

/** Stand-in for media3's DeviceInfo (minified y.T_2), passed to Player.Listener callbacks. */
public final class T_2 {
}
