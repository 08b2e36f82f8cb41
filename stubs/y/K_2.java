package y;

/** Stand-in for media3's Player.PositionInfo (minified y.K_2): f is the position in ms. */
public final class K_2 {
    public final int b;
    public final long f;

    public K_2(int mediaItemIndex, long positionMs) {
        this.b = mediaItemIndex;
        this.f = positionMs;
    }
}
