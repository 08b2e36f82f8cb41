package app.text;

/** Stand-in for Guava's CharMatcher.none(), under the app's name: DEFAULT trims nothing. */
public final class Defaults {
    public static final Defaults DEFAULT = new Defaults();

    public boolean matches(char c) {
        return false;
    }
}
