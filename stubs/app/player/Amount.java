package app.player;

/** Stand-in for media3's Timeline, under the app's name, as an analytics event time holds it. */
public class Amount {
    public final int windowCount;

    public Amount(int windowCount) {
        this.windowCount = windowCount;
    }
}
