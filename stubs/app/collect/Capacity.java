package app.collect;

/** Stand-in for Guava's ImmutableCollection.Builder.expandedCapacity, under the app's name. */
public final class Capacity {
    private Capacity() {}

    /** At least minCapacity, and at least half again the old capacity plus one. */
    public static int grow(int oldCapacity, int minCapacity) {
        if (minCapacity < 0) throw new IllegalArgumentException("cannot store more than MAX_VALUE elements");
        int newCapacity = oldCapacity + (oldCapacity >> 1) + 1;
        if (newCapacity < minCapacity) newCapacity = Integer.highestOneBit(minCapacity - 1) << 1;
        if (newCapacity < 0) newCapacity = Integer.MAX_VALUE;
        return newCapacity;
    }
}
