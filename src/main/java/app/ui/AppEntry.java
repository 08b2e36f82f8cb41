/*
 * Immutable holder for an app's package name, label and ResolveInfo, each set once in the
 * constructor and never reassigned.
 */
package app.ui;

import android.content.pm.ResolveInfo;

public final class AppEntry {
    public final String packageName;
    public final String label;
    public final ResolveInfo resolveInfo;

    public AppEntry(String packageName, String label, ResolveInfo resolveInfo) {
        this.packageName = packageName;
        this.label = label;
        this.resolveInfo = resolveInfo;
    }
}
