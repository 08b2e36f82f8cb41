package app.ui;

/**
 * One diagnostic log line waiting in the buffer: wall-clock and elapsed time, level, event name,
 * detail, and whether it is critical (kept when the buffer must evict). An elapsed time of -1
 * means none was taken; the writer then uses the clock at writing time.
 */
public final class LogEntry {
    public final long wallMs;
    public final long elapsedMs;
    public final String level;
    public final String event;
    public final String detail;
    public final boolean critical;

    public LogEntry(long wallMs, long elapsedMs, String level, String event, String detail, boolean critical) {
        this.wallMs = wallMs;
        this.elapsedMs = elapsedMs;
        this.level = level;
        this.event = event;
        this.detail = detail;
        this.critical = critical;
    }

    public LogEntry(long wallMs, String level, String event, String detail, boolean critical) {
        this(wallMs, -1L, level, event, detail, critical);
    }
}
