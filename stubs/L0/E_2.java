package L0;

import java.util.AbstractList;
import java.util.RandomAccess;

/**
 * Stand-in for Guava's ImmutableList (minified L0.E_2): h() starts a builder, m(e) makes a
 * one-element list.
 */
public abstract class E_2 extends AbstractList implements RandomAccess {
    public static final C_2 g = new C_2(V_2.j, 0);

    /** builder */
    public static B_2 h() {
        return new B_2();
    }

    /** of(element) */
    public static V_2 m(Object element) {
        if (element == null) throw new NullPointerException();
        return new V_2(new Object[] {element}, 1);
    }

    @Override public final Object set(int index, Object element) {
        throw new UnsupportedOperationException();
    }

    @Override public final void add(int index, Object element) {
        throw new UnsupportedOperationException();
    }

    @Override public final Object remove(int index) {
        throw new UnsupportedOperationException();
    }
}
