package app.ui;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * Small app-wide helpers. versionSuffix closes a diagnostic report with the installed package's
 * version, build and install times as the package manager reports them.
 */
public final class AppUtils {
    private AppUtils() {}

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
}
