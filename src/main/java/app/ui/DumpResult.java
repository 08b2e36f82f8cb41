/*
 * Parses a package manager dump into one user's install flag, enabled value and version code. Each
 * check that fails throws IOException: a field missing, repeated or out of range, or the package
 * hidden or suspended for that user. The result is built only after every check passes.
 */
package app.ui;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** 核对包管理器输出中指定用户的安装、启用状态与版本号，多用户分段不能误匹配。 */
public final class DumpResult {
    public final boolean installed;
    public final int enabled;
    public final long versionCode;

    public DumpResult(int enabled, long versionCode, boolean installed) {
        this.installed = installed;
        this.enabled = enabled;
        this.versionCode = versionCode;
    }

    public static DumpResult parse(String output, int userId) throws IOException {
        // Drops everything after the hidden system packages heading, so entries listed there
        // cannot count as a second user line or a second versionCode.
        final int marker = output.indexOf("\nHidden system packages:");
        if (marker >= 0) output = output.substring(0, marker);
        // The colon right after the id keeps user 1 from matching a "User 10:" line. A line counts
        // only if it also contains installed=.
        final Matcher users = Pattern.compile("(?m)^\\s*User " + userId
                + ":([^\\r\\n]*\\binstalled=[^\\r\\n]*)$").matcher(output);
        if (!users.find()) throw new IOException("无法核对当前用户的包状态");
        final String state = users.group(1);
        // A second matching line for the same user is treated as ambiguous and rejected.
        if (users.find()) throw new IOException("包状态不唯一");
        final Matcher installed = Pattern.compile(
                "\\binstalled=(true|false)\\b").matcher(state);
        // Accepts a single digit from 0 to 4 only, so enabled=5 or a missing value fails the check
        // below.
        final Matcher enabled = Pattern.compile("\\benabled=([0-4])\\b").matcher(state);
        if (!installed.find() || !enabled.find()
                || state.matches(".*\\b(?:hidden|suspended)=true\\b.*")) {
            throw new IOException("包状态不完整、隐藏或挂起");
        }
        final Matcher versions = Pattern.compile(
                "(?m)^\\s*versionCode=([0-9]+)\\b").matcher(output);
        if (!versions.find()) throw new IOException("应用版本未确认");
        final long version;
        try {
            version = Long.parseLong(versions.group(1));
        } catch (NumberFormatException e) {
            throw new IOException("应用版本无效", e);
        }
        // versionCode must occur exactly once in the kept part of the output. A value too large
        // for a long has already failed the parse above.
        if (versions.find()) throw new IOException("应用版本不唯一");
        return new DumpResult(Integer.parseInt(enabled.group(1)),
                version, Boolean.parseBoolean(installed.group(1)));
    }
}
