/*
 * Maps sample timestamps in microseconds to output timestamps by adding one offset, fixed by the
 * first timestamp synced after reset. The 90 kHz entry points first unwrap 33-bit values against
 * the last synced time, convert them to microseconds via KeyListener.scaleLargeTimestamp, then
 * call syncToTimestamp. Every method locks the instance.
 */
package app.core;

import java.math.RoundingMode;

public final class TimestampAdjuster {
    /**
     * Read only when the base is 9223372036854775806; it must hold a value on the syncing thread,
     * or unboxing fails.
     */
    public final ThreadLocal<Long> threadLocalFirstSampleTimestampUs = new ThreadLocal<>();
    public long firstSampleTimestampUs;
    public long lastTimestampUs;
    /**
     * Added to every synced timestamp; -9223372036854775807 marks it as not yet set.
     */
    public long timestampOffsetUs;

    public TimestampAdjuster(long firstSampleTimestampUs) {
        this.reset(firstSampleTimestampUs);
    }

    public final synchronized long syncToTimestamp(long timestampUs) {
        // This marker passes through unchanged and leaves the offset and last timestamp untouched.
        if(timestampUs == -9223372036854775807L) {
            return -9223372036854775807L;
        }

        if(!this.hasOffset()) {
            long baseUs = this.firstSampleTimestampUs;
            if(baseUs == 9223372036854775806L) {
                baseUs = ((long)(((Long)this.threadLocalFirstSampleTimestampUs.get())));
            }

            // Example: base 0 and first timestamp 5,000,000 give offset -5,000,000, so that sample
            // maps to 0 and later ones keep their spacing.
            this.timestampOffsetUs = baseUs - timestampUs;
            this.notifyAll();
        }

        // The unadjusted value is kept so the 90 kHz methods can choose a wrap.
        this.lastTimestampUs = timestampUs;
        return this.timestampOffsetUs + timestampUs;
    }

    public final synchronized long adjustAbsolute(long pts90Khz) {
        long closestPts;
        if(pts90Khz == -9223372036854775807L) {
            return -9223372036854775807L;
        }

        long lastUs = this.lastTimestampUs;
        if(lastUs != -9223372036854775807L) {
            // 90 kHz timestamps wrap every 2^33 ticks; pick the wrap closest to the last timestamp.
            long lastPts = KeyListener.scaleLargeTimestamp(lastUs, 90000L, 1000000L, RoundingMode.DOWN);
            long shiftedLastPts = lastPts + 0x100000000L;
            // Adding half a wrap before dividing picks the nearer wrap: lastPts 2^33-10 and pts 5
            // give candidates 5 and 2^33+5, and the latter wins, being 15 ticks away.
            long ptsPreviousWrap = pts90Khz + 0x200000000L * ((shiftedLastPts / 0x200000000L - 1L));
            pts90Khz += 0x200000000L * (shiftedLastPts / 0x200000000L);
            // Ties go to the later candidate.
            closestPts = Math.abs(ptsPreviousWrap - lastPts) >= Math.abs(pts90Khz - lastPts) ? pts90Khz : ptsPreviousWrap;
        }
        else {
            closestPts = pts90Khz;
        }

        // Ticks become microseconds rounding down, e.g. 90,000 ticks give 1,000,000.
        return this.syncToTimestamp(KeyListener.scaleLargeTimestamp(closestPts, 1000000L, 90000L, RoundingMode.DOWN));
    }

    public final long adjustForward(long pts90Khz) {
        synchronized(this) {
            if(pts90Khz == -9223372036854775807L) {
                return -9223372036854775807L;
            }

            long lastPts = this.lastTimestampUs;
            if(lastPts != -9223372036854775807L) {
                lastPts = KeyListener.scaleLargeTimestamp(lastPts, 90000L, 1000000L, RoundingMode.DOWN);
                // Never move backwards: use the current 2^33 wrap if it is not before the last timestamp, else the next one.
                long wrapCount = lastPts / 0x200000000L;
                long ptsSameWrap = pts90Khz + 0x200000000L * wrapCount;
                long ptsNextWrap = 0x200000000L * (wrapCount + 1L) + pts90Khz;
                // Example: lastPts 2^33+100 and pts 50 give 2^33+50, which is earlier, so 2^34+50
                // is used.
                if(ptsSameWrap >= lastPts) {
                    pts90Khz = ptsSameWrap;
                }
                else {
                    pts90Khz = ptsNextWrap;
                }
            }

            return this.syncToTimestamp(KeyListener.scaleLargeTimestamp(pts90Khz, 1000000L, 90000L, RoundingMode.DOWN));
        }
    }

    public final synchronized long getBase() {
        long baseUs = this.firstSampleTimestampUs;
        // Both special bases report the unset marker instead of themselves.
        if(baseUs != 9223372036854775807L && baseUs != 9223372036854775806L) {
            return baseUs;
        }

        return -9223372036854775807L;
    }

    public final synchronized long getOffset() {
        return this.timestampOffsetUs;
    }

    public final synchronized boolean hasOffset() {
        return this.timestampOffsetUs != -9223372036854775807L;
    }

    public final synchronized void reset(long firstSampleTimestampUs) {
        this.firstSampleTimestampUs = firstSampleTimestampUs;
        long offsetUs = -9223372036854775807L;
        // This base fixes the offset at 0 at once, so timestamps pass through unchanged; other
        // bases wait for the first sync.
        if(firstSampleTimestampUs == 9223372036854775807L) {
            offsetUs = 0L;
        }

        this.timestampOffsetUs = offsetUs;
        // The next 90 kHz input is then used without unwrapping.
        this.lastTimestampUs = -9223372036854775807L;
    }
}
