package app.ui;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * Small app-wide helpers. display shows a value in a diagnostic line; versionSuffix closes a diagnostic report with the installed package's
 * version, build and install times as the package manager reports them.
 */
public final class AppUtils {
    private AppUtils() {}

    /** A value for a "key=value" diagnostic line; an absent or empty value shows as "none". */
    public static String display(String value) {
        return value == null || value.isEmpty() ? "none" : value;
    }

    public static String versionSuffix(Context context) {
        StringBuilder text = new StringBuilder("\n[\u5b89\u88c5\u5305]\n");
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            text.append("\u7248\u672c\uff1a").append(info.versionName)
                    .append("  \u6784\u5efa\u53f7 ").append(info.versionCode).append('\n')
                    .append("\u9996\u6b21\u5b89\u88c5 Unix \u6beb\u79d2\uff1a").append(info.firstInstallTime).append('\n')
                    .append("\u6700\u8fd1\u66f4\u65b0 Unix \u6beb\u79d2\uff1a").append(info.lastUpdateTime).append('\n');
        } catch (PackageManager.NameNotFoundException e) {
            text.append("\u7248\u672c\uff1a\u65e0\u6cd5\u8bfb\u53d6\n");
        }
        return text.toString();
    }

    /**
     * h-phone: a cover may be stored only for an app that is still installed; throws with a
     * user-facing message otherwise.
     */
    public static void checkApp(Context context, String packageName) throws java.io.IOException {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException | IllegalArgumentException e) {
            throw new java.io.IOException("\u5e94\u7528\u5df2\u5378\u8f7d / App not installed");
        }
    }
}
