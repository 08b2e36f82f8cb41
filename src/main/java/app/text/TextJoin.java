package app.text;

/**
 * Starts log and label lines in a builder the caller goes on appending to: concat joins two parts,
 * around puts a value between a prefix and a suffix.
 */
public final class TextJoin {
    private TextJoin() {
    }

    public static StringBuilder concat(Object first, Object second) {
        return new StringBuilder().append(first).append(second);
    }

    public static StringBuilder around(Object value, String prefix, String suffix) {
        return new StringBuilder(prefix).append(value).append(suffix);
    }
}
