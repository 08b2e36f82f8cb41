package app.collect;

/** Stand-in for Guava's ImmutableMap.Builder.DuplicateKey, under the app's name: a key given twice. */
public final class DuplicateEntry {
    public final Object key;
    public final Object value1;
    public final Object value2;

    public DuplicateEntry(Object key, Object value1, Object value2) {
        this.key = key;
        this.value1 = value1;
        this.value2 = value2;
    }

    public IllegalArgumentException newException() {
        return new IllegalArgumentException("Multiple entries with same key: " + key + "=" + value1 + " and " + key + "=" + value2);
    }
}
