package app.layout;

/**
 * Receives updates about ranges of adapter positions.
 */
public interface PositionUpdateListener {
    void onItemRangeChanged(int start, int count);

    /**
     * Unlike the other methods, this takes a source and a destination position rather than a
     * count.
     */
    void onItemRangeMoved(int from, int to);

    void onItemRangeRemoved(int start, int count);

    void onItemRangeInserted(int start, int count);
}
