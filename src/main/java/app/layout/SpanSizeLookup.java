package app.layout;

import android.util.SparseIntArray;

/**
 * Works out, from the span size of each item, the span group (row) an item
 * falls in and its span offset within that group.
 */
public abstract class SpanSizeLookup {
	public Object spanIndexCache;
	public Object spanGroupCache;

	public SpanSizeLookup() {
		spanIndexCache = new SparseIntArray();
		spanGroupCache = new SparseIntArray();
	}

	/**
	 * Returns the index of the span group that holds the item at an adapter position.
	 *
	 * @param adapterPosition The position in the adapter
	 * @param spanCount       The number of spans in the grid
	 * @return The index of the span group of the item
	 */
	public int getSpanGroupIndex(int adapterPosition, int spanCount) {
		int span = getSpanSize(adapterPosition);
		int groupIndex = 0;
		int spanCountSoFar = 0;
		// Every call re-walks all earlier items, so its cost grows with adapterPosition.
		for (int i = 0; i < adapterPosition; i++) {
			int size = getSpanSize(i);
			spanCountSoFar += size;
			if (spanCountSoFar == spanCount) {
				groupIndex++;
				spanCountSoFar = 0;
			} else if (spanCountSoFar > spanCount) {
				// did not fit, moving to next row / column
				groupIndex++;
				// An item that overflows starts the next group, so the running count restarts at
				// its own size.
				spanCountSoFar = size;
			}
		}
		// Example with spanCount 3 and sizes 2,2: item 1 sees 2 already used, and 2+2>3, so it
		// goes to group 1.
		if (spanCountSoFar + span > spanCount) {
			return groupIndex + 1;
		}
		return groupIndex;
	}

	/**
	 * Returns the starting position of the span in the span group.
	 */
	public int getSpanStartOffset(int adapterPosition, int spanCount) {
		int span = getSpanSize(adapterPosition);
		// An item spanning the full width always starts at offset 0.
		if (span == spanCount) {
			return 0;
		}
		int spanOffset = 0;
		for (int i = 0; i < adapterPosition; i++) {
			int size = getSpanSize(i);
			spanOffset += size;
			if (spanOffset == spanCount) {
				spanOffset = 0;
			} else if (spanOffset > spanCount) {
				spanOffset = size;
			}
		}
		// Example with spanCount 3 and sizes 1,1,2: item 2 sees offset 2, and 2+2>3, so it starts
		// a new row at 0.
		if (spanOffset + span <= spanCount) {
			return spanOffset;
		}
		return 0;
	}

	/**
	 * Clears the cached span indices.
	 */
	public void invalidateSpanIndexCache() {
		((SparseIntArray) spanIndexCache).clear();
	}

	public abstract int getSpanSize(int position);

	public void reset() {
		((SparseIntArray) spanGroupCache).clear();
	}

	// Leaves both caches unset.
	public SpanSizeLookup(int unused) {}
}
