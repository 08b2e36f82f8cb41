package session;

import android.util.SparseBooleanArray;

/** Stand-in for media3's FlagSet, under the app's name: a set of int flags (listener event kinds). */
public final class SessionResult {
    public final SparseBooleanArray flags;

    public SessionResult(SparseBooleanArray flags) {
        this.flags = flags;
    }

    public boolean contains(int flag) {
        return flags.get(flag);
    }

    public int size() {
        return flags.size();
    }

    public int get(int index) {
        return flags.keyAt(index);
    }
}
