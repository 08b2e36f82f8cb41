package app.collect;

import java.util.AbstractList;
import java.util.Arrays;
import java.util.Collection;

/** Stand-in for Guava's ImmutableList, under the app's name: a list that cannot change. */
public final class FrozenList<E> extends AbstractList<E> {
    private static final FrozenList<Object> EMPTY = new FrozenList<>(new Object[0]);
    private final Object[] items;

    private FrozenList(Object[] items) {
        this.items = items;
    }

    @SuppressWarnings("unchecked")
    public static <E> FrozenList<E> of() {
        return (FrozenList<E>) EMPTY;
    }

    public static <E> FrozenList<E> copyOf(Collection<? extends E> items) {
        return new FrozenList<>(items.toArray());
    }

    @SafeVarargs
    public static <E> FrozenList<E> of(E... items) {
        return new FrozenList<>(Arrays.copyOf(items, items.length, Object[].class));
    }

    @SuppressWarnings("unchecked")
    @Override public E get(int index) {
        return (E) items[index];
    }

    @Override public int size() {
        return items.length;
    }
}
