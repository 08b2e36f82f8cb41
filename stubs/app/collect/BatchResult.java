package app.collect;

import java.util.Arrays;

/** Stand-in for Guava's RegularImmutableList, under the app's name: EMPTY (also DEFAULT) has no items. */
public final class BatchResult<E> extends Logs<E> {
    public static final BatchResult EMPTY = new BatchResult<>(new Object[0]);
    public static final BatchResult DEFAULT = EMPTY;
    private final Object[] items;

    BatchResult(Object[] items) {
        this.items = items;
    }

    static <E> BatchResult<E> wrap(Object[] items) {
        return items.length == 0 ? EMPTY : new BatchResult<>(Arrays.copyOf(items, items.length, Object[].class));
    }

    @SuppressWarnings("unchecked")
    @Override public E get(int index) {
        return (E) items[index];
    }

    @Override public int size() {
        return items.length;
    }
}
