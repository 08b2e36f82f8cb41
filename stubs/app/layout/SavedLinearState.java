package app.layout;

import java.util.List;

/**
 * A staggered layout's saved state as {@link SavedStateCreator} kind 2 reads it back: anchor
 * position and offset, span anchors and offsets, layout direction flags and the full-span items.
 */
public final class SavedLinearState {
    public int position;
    public int offset;
    public int anchorCount;
    public int[] anchors;
    public int offsetCount;
    public int[] offsets;
    public boolean reverseLayout;
    public boolean stackFromEnd;
    public boolean anchorValid;
    public List scrapItems;
}
