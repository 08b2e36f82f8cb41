package app.ui;

/**
 * Small text joins used for focus tags, preference keys and log lines. concat returns the joined
 * String; join and labeled return a StringBuilder for callers that keep appending. Each part is
 * added with its String.valueOf form, so a null part reads "null".
 */
public final class TagKeys {
    private TagKeys() {
    }

    public static String concat(Object first, Object second) {
        return String.valueOf(first) + second;
    }

    public static String concat(Object first, Object second, Object third) {
        return String.valueOf(first) + second + third;
    }

    public static StringBuilder join(Object first, Object second) {
        return new StringBuilder().append(first).append(second);
    }

    public static StringBuilder join(Object first, Object second, Object third) {
        return new StringBuilder().append(first).append(second).append(third);
    }

    /** The value between its label and the text that follows it: prefix + value + suffix. */
    public static StringBuilder labeled(Object value, String prefix, String suffix) {
        return new StringBuilder(prefix).append(value).append(suffix);
    }
}
