package A;

/** Stand-in for media3's CueGroup (minified A.d_2), passed to Player.Listener.y. */
public final class d_2 {
}
