/*
 * Holds the mutable display state of one application row as public fields. It also builds a status
 * text from the install flags, makes a field-by-field copy, and compares two rows by value so
 * callers can tell whether a row changed.
 */
package app.ui;

import android.graphics.drawable.Drawable;

/** Mutable screen model for one application row. */
public final class AppEntry2 {
    public String packageName;
    public String activityName;
    public String label;
    /**
     * Starts as a placeholder label and stays that way until a real version name is assigned.
     */
    public String version = "\u672a\u77e5"; // "未知"
    /**
     * Times and sizes start at -1 until they are set.
     */
    public long installTime = -1L;
    public long updateTime = -1L;
    public Drawable icon;
    public boolean preinstalled;
    public boolean installed;
    public boolean enabled;
    public boolean recoverable;
    public boolean hidden;
    public boolean suspended;
    public boolean selected;
    public int sizeKb = -1;
    public long cacheSize = -1L;
    /**
     * Starts as PackageCommands.EMPTY, and isSameAs compares it by reference.
     */
    public PackageCommands status = PackageCommands.EMPTY;
    /** State read through the ADB session rather than the local PackageManager alone. */
    public boolean managed;
    /** Label, icon and sizes were loaded from PackageManager and may be reused. */
    public boolean cached;
    /** The app has no icon of its own and shows a placeholder. */
    public boolean defaultIcon;

    /**
     * Joins a preinstalled or user type label and a state label with two spaces. For rows that are
     * not installed, recoverable picks the state and enabled is ignored. For installed rows,
     * enabled picks it.
     */
    public String describeStatus() {
        String type = preinstalled ? "\u9884\u88c5\u5e94\u7528" : "\u7528\u6237\u5e94\u7528"; // "预装应用" / "用户应用"
        String state;
        if (!installed) {
            state = recoverable ? "\u53ef\u6062\u590d\u5b89\u88c5" : "\u672a\u5b89\u88c5"; // "可恢复安装" / "未安装"
        } else {
            state = enabled ? "\u5df2\u542f\u7528" : "\u5df2\u7981\u7528"; // "已启用" / "已禁用"
        }
        return type + "  " + state;
    }

    /**
     * The copy is shallow: the icon Drawable and status are shared with the source, so mutating
     * the shared icon affects both rows.
     */
    public AppEntry2 copy() {
        AppEntry2 copy = new AppEntry2();
        copy.packageName = packageName;
        copy.activityName = activityName;
        copy.label = label;
        copy.version = version;
        copy.installTime = installTime;
        copy.updateTime = updateTime;
        copy.icon = icon;
        copy.preinstalled = preinstalled;
        copy.installed = installed;
        copy.enabled = enabled;
        copy.recoverable = recoverable;
        copy.hidden = hidden;
        copy.suspended = suspended;
        copy.selected = selected;
        copy.sizeKb = sizeKb;
        copy.cacheSize = cacheSize;
        copy.status = status;
        copy.managed = managed;
        copy.cached = cached;
        copy.defaultIcon = defaultIcon;
        return copy;
    }

    /**
     * Strings are compared with equals, icon and status by reference, and the rest by value.
     * managed, cached and defaultIcon are not compared. A null other gives false, but this entry's
     * packageName, activityName, label and version must be non-null or equals throws.
     */
    public boolean isSameAs(AppEntry2 other) {
        return other != null
                && packageName.equals(other.packageName)
                && activityName.equals(other.activityName)
                && label.equals(other.label)
                && version.equals(other.version)
                && installTime == other.installTime
                && updateTime == other.updateTime
                && icon == other.icon
                && preinstalled == other.preinstalled
                && installed == other.installed
                && enabled == other.enabled
                && recoverable == other.recoverable
                && hidden == other.hidden
                && suspended == other.suspended
                && selected == other.selected
                && sizeKb == other.sizeKb
                && cacheSize == other.cacheSize
                && status == other.status;
    }
}
