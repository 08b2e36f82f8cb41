/*
 * Immutable timestamped list snapshot: the constructor copies items into a new unmodifiable list,
 * so later edits to the source list do not show through.
 */
package app.ui;

import java.util.Collections;

import java.util.ArrayList;
import java.util.List;

public final class TimedList {
    public final List items;
    public final long timestamp;

    public TimedList(List items, long timestamp) {
        this.items = Collections.unmodifiableList(new ArrayList<>(items));
        this.timestamp = timestamp;
    }
}
