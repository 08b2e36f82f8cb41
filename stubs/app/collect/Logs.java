package app.collect;

import java.util.AbstractList;
import java.util.Collection;
import java.util.RandomAccess;

/**
 * Stand-in for Guava's ImmutableList, under the app's name Logs: the list type, and its of and
 * copyOf factories (which return the concrete BatchResult).
 */
public abstract class Logs<E> extends AbstractList<E> implements RandomAccess {
    /** The platform clock, as the app's renamed code reads it from here. */
    public static final app.core.ButtonClickListener listener = app.core.ButtonClickListener.DEFAULT;
    public static final app.core.ButtonClickListener DEFAULT_LISTENER = listener;

    /** The shared empty-list holder. */
    public static final LogSink defaultSink = new LogSink(BatchResult.EMPTY);

    Logs() {}

    public static <E> BatchResult<E> of(E element) {
        if (element == null) throw new NullPointerException();
        return BatchResult.wrap(new Object[] {element});
    }

    public static <E> BatchResult<E> copyOf(Collection<? extends E> items) {
        if (items instanceof BatchResult) return (BatchResult<E>) items;
        Object[] array = items.toArray();
        for (Object o : array) if (o == null) throw new NullPointerException();
        return BatchResult.wrap(array);
    }

    @Override public final E set(int index, E element) {
        throw new UnsupportedOperationException();
    }

    @Override public final void add(int index, E element) {
        throw new UnsupportedOperationException();
    }

    @Override public final E remove(int index) {
        throw new UnsupportedOperationException();
    }
}
