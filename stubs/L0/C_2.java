package L0;

import java.util.ListIterator;
import java.util.NoSuchElementException;

/** Stand-in for Guava's ImmutableList iterator (minified L0.C_2): read-only, over a list from a start index. */
public final class C_2 implements ListIterator {
    public final E_2 list;
    public int position;

    public C_2(E_2 list, int position) {
        this.list = list;
        this.position = position;
    }

    @Override public boolean hasNext() { return position < list.size(); }
    @Override public Object next() { if (!hasNext()) throw new NoSuchElementException(); return list.get(position++); }
    @Override public boolean hasPrevious() { return position > 0; }
    @Override public Object previous() { if (!hasPrevious()) throw new NoSuchElementException(); return list.get(--position); }
    @Override public int nextIndex() { return position; }
    @Override public int previousIndex() { return position - 1; }
    @Override public void remove() { throw new UnsupportedOperationException(); }
    @Override public void set(Object o) { throw new UnsupportedOperationException(); }
    @Override public void add(Object o) { throw new UnsupportedOperationException(); }
}
