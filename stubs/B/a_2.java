package B;

/** Stand-in for media3's Assertions (minified B.a_2). */
public final class a_2 {
    private a_2() {}

    /** checkArgument */
    public static void c(boolean expression) {
        if (!expression) throw new IllegalArgumentException();
    }

    /** checkState */
    public static void i(boolean expression) {
        if (!expression) throw new IllegalStateException();
    }
}
