package app.collect;

import java.util.ArrayList;

/** Stand-in for Guava's ImmutableList.Builder, under the app's name: add, then build. */
public final class ResultBuilder {
    private final ArrayList<Object> items = new ArrayList<>();

    public ResultBuilder add(Object item) {
        if (item == null) throw new NullPointerException();
        items.add(item);
        return this;
    }

    public BatchResult build() {
        return BatchResult.wrap(items.toArray());
    }
}
