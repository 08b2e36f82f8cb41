package app.common;

import java.util.ArrayList;
import java.util.List;

/**
 * The kept lines of one parsed log or dump, with counts of what was left out: omittedLines for
 * lines that gave no token, truncated for lines dropped over the line cap.
 */
public final class ParseResult {
    public final int kind;
    public final List<String> lines = new ArrayList<>();
    public int omittedLines;
    public int truncated;

    public ParseResult(int kind) {
        this.kind = kind;
    }
}
