package app.action;

import java.util.ArrayList;

/**
 * Stand-in for one child of media3's CompositeMediaSource, under the app's name: key is the child
 * id, entries its active period ids (M.B_2), offset its first window index in the composite.
 */
public final class MediaMapping {
    public final Object key;
    public final ArrayList<Object> entries = new ArrayList<>();
    public int offset;

    public MediaMapping(Object key) {
        this.key = key;
    }
}
