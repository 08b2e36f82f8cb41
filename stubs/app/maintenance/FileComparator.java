package app.maintenance;

import java.util.Comparator;

import app.paging.ShellSession;

/**
 * The two sample orders of SlidingPercentileTracker: kind 8 by arrival (index), kind 9 by value.
 */
public final class FileComparator implements Comparator<Object> {
    public final int kind;

    public FileComparator(int kind) {
        this.kind = kind;
    }

    @Override public int compare(Object a, Object b) {
        ShellSession first = (ShellSession) a, second = (ShellSession) b;
        switch (kind) {
            case 8:
                return first.index - second.index;
            default:
                return Float.compare(first.value, second.value);
        }
    }
}
