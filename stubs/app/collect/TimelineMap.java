package app.collect;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/** Stand-in for Guava's ImmutableMap as the period-to-timeline map, under the app's name; EMPTY has no entries. */
public final class TimelineMap {
    public static final TimelineMap EMPTY = new TimelineMap(Collections.emptyMap());
    private final Map<Object, Object> entries;

    public TimelineMap(Map<Object, Object> entries) {
        this.entries = Collections.unmodifiableMap(new HashMap<>(entries));
    }

    public Object get(Object key) {
        return entries.get(key);
    }
}
