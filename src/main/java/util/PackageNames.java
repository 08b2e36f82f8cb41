package util;

/**
 * Package names of the HOME proxy: the helper app that stands in as the system's home screen and
 * hands HOME on to Quiet TV. The usual helper is home.quiet.tv.proxy; on Xiaomi TVs it is installed
 * as com.ts.launcher. A stored proxy name is used only when it is one of these, such a package is
 * never taken for the original launcher, and app actions leave it alone.
 */
public final class PackageNames {
    private PackageNames() {
    }

    public static boolean isProxyPackage(String packageName) {
        return "home.quiet.tv.proxy".equals(packageName) || "com.ts.launcher".equals(packageName);
    }
}
