package app.collect;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Guava's Lists.transform and Hashing.smear, under the app's name. */
public final class Flow {
    private Flow() {}

    /** A copy of the list with fn applied to each element. */
    public static List<Object> transform(List<?> items, app.function.Mapper fn) {
        ArrayList<Object> out = new ArrayList<>(items.size());
        for (Object item : items) out.add(fn.apply(item));
        return out;
    }

    /** Spreads a hash code's bits, as hash tables do before masking. */
    public static int spread(int hashCode) {
        return (int) (0x1b873593 * Integer.rotateLeft((int) (hashCode * 0xcc9e2d51L), 15));
    }
}
