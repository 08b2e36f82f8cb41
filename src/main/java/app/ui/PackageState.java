package app.ui;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One package's state for one user as read from "dumpsys package <name>": the version code of the
 * package and, from its "User N:" line, whether it is installed for that user and its enabled
 * setting (0 default, 1 enabled, 2 disabled, 3 disabled by user, 4 disabled until used). A package
 * that dumpsys does not know reads as not installed with version -1.
 */
public final class PackageState {
    public final boolean installed;
    public final long versionCode;
    public final int enabled;

    public PackageState(boolean installed, long versionCode, int enabled) {
        this.installed = installed;
        this.versionCode = versionCode;
        this.enabled = enabled;
    }

    public static PackageState parse(String output, int userId) {
        int start = output.indexOf("Package [");
        if (start < 0) return new PackageState(false, -1L, 0);
        String block = output.substring(start);
        Matcher version = Pattern.compile("\\bversionCode=(\\d+)").matcher(block);
        long versionCode = version.find() ? Long.parseLong(version.group(1)) : -1L;
        Matcher user = Pattern.compile("(?m)^\\s*User " + userId + ":([^\\r\\n]*)").matcher(block);
        if (!user.find()) return new PackageState(false, versionCode, 0);
        String line = user.group(1);
        Matcher installed = Pattern.compile("\\binstalled=(true|false)\\b").matcher(line);
        Matcher enabled = Pattern.compile("\\benabled=(\\d+)\\b").matcher(line);
        return new PackageState(installed.find() && "true".equals(installed.group(1)), versionCode,
                enabled.find() ? Integer.parseInt(enabled.group(1)) : 0);
    }
}
