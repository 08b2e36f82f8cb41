package L0;

/** Stand-in for Guava's RegularImmutableList (minified L0.V_2): an array and its size i; j is empty. */
public final class V_2 extends E_2 {
    public static final V_2 j = new V_2(new Object[0], 0);
    public final transient Object[] h;
    public final transient int i;

    public V_2(Object[] array, int size) {
        this.h = array;
        this.i = size;
    }

    @Override public Object get(int index) {
        if (index < 0 || index >= i) throw new IndexOutOfBoundsException("index " + index + " size " + i);
        return h[index];
    }

    @Override public int size() {
        return i;
    }
}
