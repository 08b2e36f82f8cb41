package app.ui;

/**
 * The wallpaper backdrop kept in memory between screens: the full picture (first), its blurred
 * or effect copy (second, null when not made yet), and whether the pair is final (ready) or only
 * a stand-in until the real picture is decoded.
 */
public final class CachedPair {
    public final Object first;
    public final Object second;
    public final boolean ready;

    public CachedPair(Object first, Object second, boolean ready) {
        this.first = first;
        this.second = second;
        this.ready = ready;
    }
}
