package app.layout;

/**
 * A full-span item's saved layout record as {@link SavedStateCreator} kind 1 reads it back:
 * position, gap offset, whether a gap is unwanted after it, and the gap of each span.
 */
public final class SavedGridState {
    public int position;
    public int offset;
    public boolean reverse;
    public int[] spanIndexes;
}
