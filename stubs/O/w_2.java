package O;

/** Stand-in for media3's TrackSelectorResult (minified O.w_2): the renderer track choices. */
public final class w_2 {
    public final Object[] b;

    public w_2(Object[] selections) {
        this.b = selections;
    }
}
