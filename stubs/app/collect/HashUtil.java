package app.collect;

/** Stand-in for Guava's ImmutableSet.chooseTableSize, under the app's name. */
public final class HashUtil {
    private HashUtil() {}

    /** A power of two with room for size entries at a load factor of at most 0.7. */
    public static int tableSize(int size) {
        size = Math.max(size, 2);
        if (size < 751619276) {
            int tableSize = Integer.highestOneBit(size - 1) << 1;
            while (tableSize * 0.7 < size) tableSize <<= 1;
            return tableSize;
        }
        if (size >= 1 << 30) throw new IllegalArgumentException("collection too large");
        return 1 << 30;
    }
}
