/*
 * Regex that finds "result=" plus one of eight status words as a whole token, bounded by line
 * start or end or by spaces; group 1 captures the status.
 */
package app.ui;

import java.util.regex.Pattern;

public abstract class ResultLinePattern {
    public static final Pattern RESULT_PATTERN = Pattern.compile("(?:^| )result=(COMPLETED|ACCEPTED|SAVED|FAILED|UNKNOWN|REJECTED|CANCELLED|ROLLED_BACK)(?: |$)");
}
