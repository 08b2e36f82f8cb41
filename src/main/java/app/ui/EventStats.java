/*
 * Keeps per-category counters and timestamps for log events, plus a queue of pending LogEntry
 * objects that flush counts as dropped. record is not synchronized; here it is called only from
 * flush and recordAll while their lock is held.
 */
package app.ui;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;

/** 事件统计，按类别累计计数。 */
public final class EventStats {
    public int droppedTotal;
    public int droppedRecent;
    public int failedCount;
    public int sentCount;
    public final ArrayDeque pending = new ArrayDeque();
    public final LinkedHashMap recent = new LinkedHashMap();
    public final LinkedHashMap categoryStats = new LinkedHashMap();

    /** 判断事件是否需要上报。 */
    public static boolean isReportable(String str, String str2) {
        // Example: (ERROR, net.begin) fails on the suffix, and (INFO, home.action.focus) passes
        // through the exact-name list.
        return !str2.startsWith("process.uncaught")
                && !str2.endsWith(".begin")
                && !str2.endsWith(".result")
                && ("ERROR".equals(str) || "home.action.focus".equals(str2)
                        || "home_guard.status".equals(str2) || "home_guard.settle".equals(str2));
    }

    public final synchronized void flush() {
        Iterator<LogEntry> i = this.pending.iterator();
        while (i.hasNext())
            this.record(3, System.currentTimeMillis(), i.next().event);
        // Each pending entry has just been recorded with kind 3; their count is then added to both
        // dropped totals before the queue is cleared.
        this.droppedTotal += this.pending.size();
        this.droppedRecent += this.pending.size();
        this.pending.clear();
    }

    public final synchronized boolean hasPending() {
        return !this.pending.isEmpty();
    }

    /** 按类别（首个点之前的部分）累计计数，类别超过 24 个时归入 other。 */
    public final void record(int i, long j, String str) {
        String str2 = str.contains(".") ? str.substring(0, str.indexOf(46)) : str;
        // Once 24 categories exist, any new one goes into the other bucket, which can itself
        // become a 25th key.
        if (!this.categoryStats.containsKey(str2) && this.categoryStats.size() >= 24)
            str2 = "other";
        long[] jArr = (long[]) this.categoryStats.get(str2);
        if (jArr == null) {
            // Slots 0..5 count events by kind. Slot 6 holds the latest time for kinds 0..2, and
            // slots 7 and 8 hold the first and latest time for kinds 2, 3 and 5.
            jArr = new long[9];
            this.categoryStats.put(str2, jArr);
        }
        jArr[i]++;
        if (i <= 2)
            jArr[6] = j;
        if (i == 2 || i == 3 || i == 5) {
            if (jArr[7] == 0L)
                jArr[7] = j;
            jArr[8] = j;
        }
    }

    public final synchronized int getFailedCount() {
        return this.failedCount;
    }

    public final synchronized void recordAll(ArrayList entries, boolean bl) {
        Iterator iterator = entries.iterator();
        while (iterator.hasNext()) {
            LogEntry e = (LogEntry) iterator.next();
            String tag = e.event;
            // Each entry counts as kind 4 when bl is true and as kind 5 otherwise, stamped with
            // its own wallMs.
            this.record(bl ? 4 : 5, e.wallMs, tag);
        }
    }

}
