package app.collect;

/** Stand-in for Guava's Hashing.smear (package-private in Guava), under the app's name. */
public final class Flow {
    private Flow() {}

    /** Spreads a hash code's bits, as hash tables do before masking. */
    public static int spread(int hashCode) {
        return (int) (0x1b873593 * Integer.rotateLeft((int) (hashCode * 0xcc9e2d51L), 15));
    }
}
