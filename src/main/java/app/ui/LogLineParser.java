/*
 * Regex helpers for log lines that carry a number, a level and a name, plus key=value fields.
 */
package app.ui;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class LogLineParser {
    public static final Pattern LINE_PATTERN = Pattern.compile("^(\\d{1,16}) (INFO|WARN|ERROR) ([A-Za-z0-9_.-]+) ?(.*)$");

    public static String extractValue(final String line, final String key, final String valuePattern) {
        // key and valuePattern are inserted as raw regex text. The field must start the line or
        // follow a space, and must end at a space or the line end. When no field matches, an empty
        // string is returned.
        final Matcher matcher = Pattern.compile("(?:^| )" + key + "=(" + valuePattern + ")(?: |$)").matcher(line);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return "";
    }
}
