package app.logging;

import java.util.ArrayList;

/**
 * The tail of a segmented diagnostic log as read back: the kept lines in chronological order, how
 * many older lines the byte and line budgets left out, and the segment number the log had reached.
 */
public final class LogBuffer {
    public ArrayList entries;
    public int omitted;
    public long sequence;
}
