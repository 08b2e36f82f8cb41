package app.ui;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Small helpers for diagnostic log lines: a failure summary, wallpaper ids that do not leak the
 * user's media names (built-in ids stay readable, imported ones become the same salted
 * "media-..." key the catalog records), a bounded media type, a one-off record, and a process-wide
 * sequence for numbering uploads.
 */
public final class Diagnostics {
    public static final AtomicLong sequence = new AtomicLong();

    private Diagnostics() {
    }

    public static String describeFailure(Throwable failure) {
        return ComponentChecker.summarize(failure);
    }

    public static String sanitizeProfileId(String id) {
        if (id == null || id.isEmpty()) return "none";
        if ("default".equals(id) || "yosemite-valley".equals(id) || "daily".equals(id)) return id;
        return DiagnosticLog2.hashedKey("media", id);
    }

    public static String sanitizeAgent(String value) {
        if (value == null || value.isEmpty()) return "unknown";
        String clean = value.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9/.+-]", "_");
        return clean.length() > 64 ? clean.substring(0, 64) : clean;
    }

    public static void record(String event, String detail) {
        DiagnosticLog2.logInfo(event, detail);
    }
}
