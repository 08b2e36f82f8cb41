/*
 * Immutable pairing of a RegionPicker with an integer index.
 */
package app.ui;

public final class IndexedRef {
    public final RegionPicker owner;
    public final int index;
    public IndexedRef(RegionPicker owner, int index) {
        this.index = index;
        this.owner = owner;
    }
}
