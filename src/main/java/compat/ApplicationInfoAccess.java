package compat;

import android.content.pm.ApplicationInfo;

/**
 * Reads the ApplicationInfo field that only exists from API 24 on (the minimum SDK the app was
 * built for); callers check the SDK level before they call it.
 */
public final class ApplicationInfoAccess {
    private ApplicationInfoAccess() {
    }

    public static int read(ApplicationInfo info) {
        return info.minSdkVersion;
    }
}
