package L0;

import java.util.Arrays;

/** Stand-in for Guava's ImmutableList.Builder (minified L0.B_2): a adds, f builds. */
public final class B_2 {
    private Object[] contents = new Object[4];
    private int size;

    public final B_2 a(Object element) {
        if (element == null) throw new NullPointerException();
        if (size == contents.length) contents = Arrays.copyOf(contents, size * 2);
        contents[size++] = element;
        return this;
    }

    public final V_2 f() {
        return size == 0 ? V_2.j : new V_2(Arrays.copyOf(contents, size), size);
    }
}
