package app.collect;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * Stand-in for Guava's RegularImmutableMap, under the app's name: keys and values alternate in
 * entries; table is the open-addressing index (byte[], short[] or int[] by size, null for one
 * entry) that ShaderProgramTask.build fills.
 */
public final class ImmutableMap extends AbstractMap<Object, Object> {
    public static final ImmutableMap EMPTY = new ImmutableMap(null, new Object[0], 0);
    public final Object table;
    public final Object[] entries;
    public final int size;

    public ImmutableMap(Object table, Object[] entries, int size) {
        this.table = table;
        this.entries = entries;
        this.size = size;
    }

    @Override public Object get(Object key) {
        if (key == null) return null;
        if (size == 1) return entries[0].equals(key) ? entries[1] : null;
        if (table == null) return null;
        int mask;
        if (table instanceof byte[]) mask = ((byte[]) table).length - 1;
        else if (table instanceof short[]) mask = ((short[]) table).length - 1;
        else mask = ((int[]) table).length - 1;
        for (int h = Flow.spread(key.hashCode()); ; h++) {
            h &= mask;
            int index;
            if (table instanceof byte[]) index = ((byte[]) table)[h] & 0xFF;
            else if (table instanceof short[]) index = ((short[]) table)[h] & 0xFFFF;
            else index = ((int[]) table)[h];
            if ((table instanceof byte[] && index == 0xFF) || (table instanceof short[] && index == 0xFFFF) || index == -1) return null;
            if (key.equals(entries[index])) return entries[index ^ 1];
        }
    }

    @Override public int size() {
        return size;
    }

    @Override public Set<Entry<Object, Object>> entrySet() {
        return new AbstractSet<Entry<Object, Object>>() {
            @Override public Iterator<Entry<Object, Object>> iterator() {
                return new Iterator<Entry<Object, Object>>() {
                    int i;

                    @Override public boolean hasNext() {
                        return i < size;
                    }

                    @Override public Entry<Object, Object> next() {
                        if (i >= size) throw new NoSuchElementException();
                        Entry<Object, Object> e = new SimpleImmutableEntry<>(entries[2 * i], entries[2 * i + 1]);
                        i++;
                        return e;
                    }
                };
            }

            @Override public int size() {
                return size;
            }
        };
    }
}
