package app.maintenance;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

import app.paging.ShellSession;
import app.ui.AppEntry2;
import app.ui.FileEntry;

/**
 * The sort orders of three callers, by kind. Kind 8 and 9 are SlidingPercentileTracker's sample
 * orders (by arrival index, by value). Kind 10 orders AppsPanel's apps by their shown name
 * (activityName) in Chinese collation, ties by package name. Kind 12 orders StorageFiles' entries:
 * folders first, then names in Chinese collation.
 */
public final class FileComparator implements Comparator<Object> {
    public final int kind;
    public final Collator collator = Collator.getInstance(Locale.CHINA);

    public FileComparator(int kind) {
        this.kind = kind;
    }

    @Override public int compare(Object a, Object b) {
        switch (kind) {
            case 8:
                return ((ShellSession) a).index - ((ShellSession) b).index;
            case 9:
                return Float.compare(((ShellSession) a).value, ((ShellSession) b).value);
            case 10: {
                AppEntry2 first = (AppEntry2) a, second = (AppEntry2) b;
                int order = collator.compare(first.activityName, second.activityName);
                return order != 0 ? order : first.packageName.compareTo(second.packageName);
            }
            case 12:
            default: {
                FileEntry first = (FileEntry) a, second = (FileEntry) b;
                if (first.isDirectory != second.isDirectory) return first.isDirectory ? -1 : 1;
                return collator.compare(first.name, second.name);
            }
        }
    }
}
