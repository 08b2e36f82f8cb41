/*
 * Immutable value that pairs an app's display label and package name with its ResolveInfo from
 * package resolution.
 */
package app.ui;

import android.content.pm.ResolveInfo;

public final class AppEntry3 {
  public final String label;
  public final String packageName;
  public final ResolveInfo resolveInfo;

  public AppEntry3(String label, String packageName, ResolveInfo resolveInfo) {
    this.label = label;
    this.packageName = packageName;
    this.resolveInfo = resolveInfo;
  }
}
