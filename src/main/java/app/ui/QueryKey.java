/*
 * A value object identifying a query by its item list, key, time range, offset, enabled flag and
 * tag. equals and hashCode both cover all seven fields, so equal keys always hash alike.
 */
package app.ui;

import java.util.Collections;
import java.util.Objects;

import java.util.ArrayList;
import java.util.List;

public final class QueryKey {
    public final List items;
    public final String key;
    public final long start;
    public final long end;
    public final long offset;
    public final boolean enabled;
    public final String tag;

    public QueryKey(ArrayList list, String key, long start, long end, long offset, boolean enabled, String tag) {
        super();
        // The list is copied and wrapped read-only, so later changes to the caller's list cannot
        // change this key's equality or hash.
        this.items = Collections.unmodifiableList(new ArrayList(list));
        this.key = key;
        this.start = start;
        this.end = end;
        this.offset = offset;
        this.enabled = enabled;
        this.tag = tag;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj instanceof QueryKey) {
            QueryKey other = (QueryKey) obj;
            // Lists compare element by element in order. key and tag are compared with equals, so
            // a null key or tag on this instance throws NullPointerException.
            return this.items.equals(other.items) && this.key.equals(other.key) && this.start == other.start && this.end == other.end && this.offset == other.offset && this.enabled == other.enabled && this.tag.equals(other.tag);
        } else {
            return false;
        }
    }

    @Override
    public final int hashCode() {
        Long startValue = this.start;
        Long endValue = this.end;
        Long offsetValue = this.offset;
        Boolean enabledValue = this.enabled;
        // Objects.hash accepts null elements, so hashing does not fail on a null key or tag.
        return Objects.hash(this.items, this.key, startValue, endValue, offsetValue, enabledValue, this.tag);
    }
}
