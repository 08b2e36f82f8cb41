package app.layout;

/**
 * Receives updates about ranges of adapter positions.
 */
public interface PositionUpdateListener {
    void onChanged(int start, int count);

    /**
     * Unlike the other methods, this takes a source and a destination position rather than a
     * count.
     */
    void onMoved(int from, int to);

    void onRemoved(int start, int count);

    void onInserted(int start, int count);
}
