package app.ui;

import android.content.pm.ResolveInfo;

/**
 * One entry that the launcher can show and open, as LauncherResolver lists them: its key (a
 * package name, or a "quiet:" entry such as quiet:watch-tv), the title shown for it (the custom
 * name when one is set), and the launcher activity that opens it (null for the quiet: entries).
 */
public final class LaunchTarget {
    /** The key: the package name, or the quiet: entry id. */
    public final String key;
    /** The display title. */
    public final String title;
    /** The launcher activity, or null when the entry has none. */
    public final ResolveInfo resolveInfo;

    public LaunchTarget(String key, String title, ResolveInfo resolveInfo) {
        this.key = key;
        this.title = title;
        this.resolveInfo = resolveInfo;
    }
}
