package app.maintenance;

import java.util.Comparator;
import java.util.Locale;

import app.ui.AppEntry2;
import app.ui.DiagnosticArchive;

/**
 * A kind-switch Comparator. Kind 11 orders app entries by shown name, ignoring case, then by
 * package name, so equal names keep a stable order. Kind 13 lists received files newest first.
 * Kind 17 orders input panel components by their flattened names. Kind 18 lists a folder for the
 * wallpaper file browser: folders first, then files, each by name ignoring case.
 */
public final class Comparators implements Comparator<Object> {
    public final int kind;

    public Comparators(int kind) {
        this.kind = kind;
    }

    @Override
    public int compare(Object first, Object second) {
        switch (kind) {
            case 11: {
                AppEntry2 a = (AppEntry2) first;
                AppEntry2 b = (AppEntry2) second;
                String left = a.activityName == null ? "" : a.activityName.toLowerCase(Locale.ROOT);
                String right = b.activityName == null ? "" : b.activityName.toLowerCase(Locale.ROOT);
                int order = left.compareTo(right);
                return order != 0 ? order : a.packageName.compareTo(b.packageName);
            }
            case 13: {
                DiagnosticArchive a = (DiagnosticArchive) first;
                DiagnosticArchive b = (DiagnosticArchive) second;
                int order = Long.compare(b.created, a.created);
                return order != 0 ? order : a.id.compareTo(b.id);
            }
            case 15: {
                // Cached avatar files, least recently written first, so a cache trim
                // drops the oldest ones; equal times fall back to the name.
                java.io.File a = (java.io.File) first;
                java.io.File b = (java.io.File) second;
                int order = Long.compare(a.lastModified(), b.lastModified());
                return order != 0 ? order : a.getName().compareTo(b.getName());
            }
            case 17: {
                // Resolved input panels, in component-name order, so scans list them the same way
                // every time.
                return ((android.content.ComponentName) first).flattenToString()
                        .compareTo(((android.content.ComponentName) second).flattenToString());
            }
            case 18: {
                java.io.File a = (java.io.File) first;
                java.io.File b = (java.io.File) second;
                if (a.isDirectory() != b.isDirectory()) return a.isDirectory() ? -1 : 1;
                int order = a.getName().compareToIgnoreCase(b.getName());
                return order != 0 ? order : a.getName().compareTo(b.getName());
            }
            default:
                throw new IllegalStateException("Comparators kind " + kind);
        }
    }
}
