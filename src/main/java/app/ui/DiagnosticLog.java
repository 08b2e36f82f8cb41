/*
 * Stores diagnostic entries in two segment files that alternate. Entries are appended to the
 * active file until the next one would push it past 1 MiB; then the other file is truncated,
 * stamped with a higher segment number and becomes active, so at most two segments of history
 * remain. Each segment starts with a header line carrying its number, and the constructor reads
 * both headers to pick the newer file and resume the counter. readTail merges the older file and
 * then the newer one into a tail bounded by bytes and lines, while redact is a standalone text
 * scrubber.
 */
package app.ui;

import app.logging.LogBuffer;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Keeps a bounded, redacted diagnostic log in two alternating segment files. */
public final class DiagnosticLog {
    public static final Pattern CONTROL_CHARS;
    public static final Pattern EMAIL_PATTERN;
    public static final Pattern IPV4_PATTERN;
    public static final Pattern SECRET_PATTERN;
    public static final Pattern URL_PATTERN;
    /**
     * Exactly two segments; appends go to index active, and the other index holds the older
     * segment.
     */
    public final File[] files;
    public int active;
    /**
     * Highest header number handed out so far; readTail also reports it as the sequence.
     */
    public long segmentCounter;
    
    static {
        CONTROL_CHARS = Pattern.compile("[\\p{Cntrl}]");
        URL_PATTERN = Pattern.compile("(?i)(?:https?://|www\\.)\\S+");
        IPV4_PATTERN = Pattern.compile("\\b(?:[0-9]{1,3}\\.){3}[0-9]{1,3}\\b");
        EMAIL_PATTERN = Pattern.compile("[\\w.+-]+@[\\w.-]+\\.[A-Za-z]{2,}");
        SECRET_PATTERN = Pattern.compile("(?i)((?:password|passwd|token|secret|pairing[_-]?code|连接码|配对码)\\s*[=:]\\s*)\\S+");
    }
    
    public DiagnosticLog(final File file) throws IOException {
        if (!file.isDirectory() && !file.mkdirs()) {
            throw new IOException("Diagnostic storage unavailable");
        }
        this.files = new File[] { new File(file, "events-0.log"), new File(file, "events-1.log") };
        final long v = readSegmentNumber(this.files[0]);
        final long v2 = readSegmentNumber(this.files[1]);
        // Ties pick index 0, including two files with no valid header (both -1). Example: headers
        // 3 and 4 make file 1 active and resume the counter at 4.
        this.active = ((v2 > v) ? 1 : 0);
        this.segmentCounter = Math.max(0L, Math.max(v, v2));
        // With neither header readable, the counter starts at 0, and index 0 is truncated and
        // stamped as segment 1. An oversized segment already made readSegmentNumber throw, which
        // aborts construction.
        if (Math.max(v, v2) < 0L) {
            this.startSegment(this.active);
        }
    }
    
    /**
     * Truncates to 1000 characters, then filters in order: control characters, including newlines,
     * become spaces; URLs become [url]; IPv4-shaped numbers become [ip]; e-mail addresses become
     * [email]; and the value after a password-, token-, secret- or pairing-code-style key becomes
     * [redacted]. The key and its separator survive through group 1. Null yields an empty string.
     */
    public static String redact(final String s) {
        if (s == null) {
            return "";
        }
        final String substring = s.substring(0, Math.min(s.length(), 1000));
        final String replaceAll = DiagnosticLog.CONTROL_CHARS.matcher(substring).replaceAll(" ");
        // URLs are replaced first, so addresses inside them disappear into [url] and leave no
        // fragments for the IP filter.
        final String replaceAll2 = DiagnosticLog.URL_PATTERN.matcher(replaceAll).replaceAll("[url]");
        final StringBuffer sb = new StringBuffer();
        final Matcher matcher = DiagnosticLog.IPV4_PATTERN.matcher(replaceAll2);
        while (matcher.find()) {
            final String substring2 = replaceAll2.substring(Math.max(0, matcher.start() - 32), matcher.start());
            String quoteReplacement;
            // Addresses directly after a version key are version numbers, not IPs.
            if (substring2.matches("(?s).*(?:version|versionName|targetVersion|observedVersion|currentVersion)=\\s*$")) {
                quoteReplacement = matcher.group();
            }
            else {
                quoteReplacement = "[ip]";
            }
            // quoteReplacement makes the chosen text go in literally instead of being parsed for
            // group references.
            matcher.appendReplacement(sb, Matcher.quoteReplacement(quoteReplacement));
        }
        matcher.appendTail(sb);
        // For example, 'token: abc' becomes 'token: [redacted]'.
        return DiagnosticLog.SECRET_PATTERN.matcher(DiagnosticLog.EMAIL_PATTERN.matcher(sb.toString()).replaceAll("[email]")).replaceAll("$1[redacted]");
    }

    /**
     * Returns -1 for a missing file, a first line without the header prefix, or an unparsable
     * number. It reads at most 64 bytes and stops at the first newline (10). It throws for files
     * over 1 MiB.
     */
    public static long readSegmentNumber(final File file) throws IOException {
        if (!file.exists()) {
            return -1L;
        }
        if (file.length() > 1048576L) {
            throw new IOException("Diagnostic segment exceeds limit");
        }
        try (final InputStream inputStream = new FileInputStream(file)) {
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            while (byteArrayOutputStream.size() < 64) {
                final int read = inputStream.read();
                if (read < 0 || read == 10) {
                    break;
                }
                byteArrayOutputStream.write(read);
            }
            final String s = byteArrayOutputStream.toString("UTF-8");
            if (s.startsWith("# QuietTV segment=")) {
                try {
                    // 18 is the length of the header prefix, so only the text after it is parsed.
                    return Long.parseLong(s.substring(18));
                }
                catch (final NumberFormatException ex) {
                    return -1L;
                }
            }
            return -1L;
        }
    }

    /**
     * Streams a segment in 8 KiB chunks and writes a newline after it; a missing file writes
     * nothing, not even the newline. The 1 MiB limit is checked against the bytes read so far, so
     * on overflow the earlier chunks are already in the output.
     */
    public static void copySegment(final File file, final OutputStream outputStream) throws IOException {
        if (!file.exists()) {
            return;
        }
        try (final InputStream inputStream = new FileInputStream(file)) {
            final byte[] array = new byte[8192];
            int n = 0;
            while (true) {
                final int read = inputStream.read(array);
                if (read == -1) {
                    break;
                }
                n += read;
                if (n > 1048576) {
                    throw new IOException("Diagnostic segment exceeds limit");
                }
                outputStream.write(array, 0, read);
            }
        }
        outputStream.write(10);
    }

    public final void appendEntries(final ArrayList entries) throws IOException {
        // Checks every entry for 1 to 4096 bytes before any write, so one bad entry leaves both
        // files untouched.
        for (final Object entry : entries) {
            final byte[] array = (byte[])entry;
            if (array.length == 0 || array.length > 4096) {
                throw new IOException("Diagnostic entry exceeds limit");
            }
        }
        // Tracks the active file's size in memory instead of querying the file after each write.
        long n2 = this.files[this.active].length();
        OutputStream outputStream = null;
        try {
            for (final Object entry : entries) {
                final byte[] array2 = (byte[])entry;
                // Switch to the other segment once the active one would exceed its limit.
                if (n2 + array2.length > 1048576L) {
                    if (outputStream != null) {
                        outputStream.close();
                        outputStream = null;
                    }
                    // The stream is closed first, then startSegment truncates the other file and
                    // drops its older entries. Example: at 1,048,000 bytes, a 1,000-byte entry
                    // gives 1,049,000 > 1,048,576 and rolls over, and the new size starts at the
                    // header's length.
                    this.startSegment(1 - this.active);
                    n2 = this.files[this.active].length();
                }
                if (outputStream == null) {
                    // Opened in append mode and reused for consecutive entries; the finally block
                    // closes it even when a write fails.
                    outputStream = new BufferedOutputStream(new FileOutputStream(this.files[this.active], true));
                }
                outputStream.write(array2);
                n2 += array2.length;
            }
        }
        finally {
            if (outputStream != null) {
                outputStream.close();
            }
        }
    }

    /**
     * Opens without append, so the file is truncated. The counter is bumped before the header is
     * written, and active changes only after the header write succeeds.
     */
    public final void startSegment(final int active) throws IOException {
        try (final OutputStream outputStream = new FileOutputStream(this.files[active])) {
            this.segmentCounter += 1L;
            outputStream.write(("# QuietTV segment=" + this.segmentCounter + "\n").getBytes(Charsets.UTF_8));
        }
        this.active = active;
    }

    /**
     * n is the byte budget and n2 the line budget; each line costs its UTF-8 length plus one for
     * the newline. The inactive file is read first because it holds the older segment, so the
     * deque ends with the newest lines.
     */
    public final LogBuffer readTail(final int n, final int n2) throws IOException {
        final ArrayDeque arrayDeque = new ArrayDeque();
        final File obj = this.files[1 - this.active];
        final File obj2 = this.files[this.active];
        int n3 = 0;
        int n4;
        int n5;
        for (n4 = 0, n5 = 0; n5 < 2; ++n5) {
            final File file = new File[] { obj, obj2 }[n5];
            if (file.exists()) {
                if (file.length() > 1048576L) {
                    throw new IOException("Diagnostic segment exceeds limit");
                }
                try (final BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(new FileInputStream(file), Charsets.UTF_8))) {
                    String trailString;
                    while (true) {
                        trailString = bufferedReader.readLine();
                        if (trailString == null) {
                            break;
                        }
                        if (trailString.startsWith("# QuietTV segment=")) {
                            continue;
                        }
                        // Counts every non-header line seen, so omitted can be computed as lines
                        // seen minus lines kept.
                        ++n3;
                        final int n6 = trailString.getBytes(Charsets.UTF_8).length + 1;
                        arrayDeque.addLast(trailString);
                        n4 += n6;
                        // Drop the oldest lines until both the byte and line budgets hold.
                        while (!arrayDeque.isEmpty() && (n4 > n || arrayDeque.size() > n2)) {
                            // Example: with budgets of 100 bytes and 2 lines, the lines 'a', 'bb',
                            // 'ccc' leave 'bb' and 'ccc' (7 bytes) and omitted 1. A single line
                            // longer than the byte budget empties the deque.
                            n4 -= ((String)arrayDeque.removeFirst()).getBytes(Charsets.UTF_8).length + 1;
                        }
                    }
                }
            }
        }
        final ArrayList list = new ArrayList(arrayDeque);
        final long segmentCounter = this.segmentCounter;
        final LogBuffer logBuffer = new LogBuffer();
        logBuffer.entries = list;
        logBuffer.omitted = n3 - list.size();
        // sequence is the newest segment number, not a count of lines.
        logBuffer.sequence = segmentCounter;
        return logBuffer;
    }
}
