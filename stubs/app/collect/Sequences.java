package app.collect;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/** Stand-in for Guava's Iterables, under the app's name. */
public final class Sequences {
    private Sequences() {}

    /** The last element; NoSuchElementException when there is none. */
    public static <T> T last(Iterable<T> items) {
        if (items instanceof List) {
            List<T> list = (List<T>) items;
            if (list.isEmpty()) throw new NoSuchElementException();
            return list.get(list.size() - 1);
        }
        Iterator<T> it = items.iterator();
        T last = it.next();
        while (it.hasNext()) last = it.next();
        return last;
    }
}
