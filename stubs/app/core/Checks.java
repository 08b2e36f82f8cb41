package app.core;

/** Stand-in for media3's Assertions.checkState, under the app's name Checks. */
public final class Checks {
    private Checks() {}

    public static void checkState(boolean expression) {
        if (!expression) throw new IllegalStateException();
    }
}
