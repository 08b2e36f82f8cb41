package B;

/** Stand-in for media3's ListenerSet.Event (minified B.p_2): runs one event on one listener. */
public interface p_2 {
    void a(Object listener);
}
