package app.ui;

import android.content.pm.ResolveInfo;

/**
 * One entry that the launcher can show and open, as LauncherResolver lists them: its key (a
 * package name, or a "quiet:" entry such as quiet:watch-tv) in {@code label}, the title shown for
 * it (the custom name when one is set) in {@code packageName}, and the launcher activity that
 * opens it (null for the quiet: entries). The field names are the ones the callers use.
 */
public final class LaunchTarget {
    /** The key: the package name, or the quiet: entry id. */
    public final String label;
    /** The display title. */
    public final String packageName;
    /** The launcher activity, or null when the entry has none. */
    public final ResolveInfo resolveInfo;

    public LaunchTarget(String key, String title, ResolveInfo resolveInfo) {
        this.label = key;
        this.packageName = title;
        this.resolveInfo = resolveInfo;
    }
}
