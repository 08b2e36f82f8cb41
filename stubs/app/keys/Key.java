package app.keys;

/** Stand-in for a media3 cache key, under the app's name: equal when the key strings are equal. */
public final class Key {
    public final String value;

    public Key(String value) {
        this.value = value;
    }

    @Override public boolean equals(Object o) {
        return o instanceof Key && ((Key) o).value.equals(value);
    }

    @Override public int hashCode() {
        return value.hashCode();
    }
}
