/*
 * Adjusts an integer level up or down from a stream of samples, each a nanosecond delta plus a
 * pool flag. adjustCount ignores nonpositive deltas and the first three samples after a reset. It
 * records whether each delta was high in a 30-slot ring and tracks runs of very large and of low
 * deltas. Outside a cooldown it raises a level below 4 or lowers one above 0. Each level change
 * resets the window and starts a two-second cooldown, and a timestamp that moves backwards also
 * resets it.
 */
package app.ui;

import java.util.Arrays;

public final class EventWindow {
    /**
     * A run of low deltas must have lasted at least this long (30 s), as well as 900 samples,
     * before the level drops.
     */
    private static final long BUFFER_RELEASE_NANOS = 30_000_000_000L;
    private static final int LEVEL_UP_SLOW_COUNT = 12;
    private static final int LEVEL_UP_HIGH_COUNT = 4;
    /**
     * Deltas at or below 35 ms extend the low streak, while deltas above 40 ms mark a sample as
     * high in the ring.
     */
    private static final long LOW_TIME_THRESHOLD = 35_000_000L;
    private static final long LEVEL_UP_THRESHOLD = 40_000_000L;

    /**
     * Two samples in a row above 100 ms raise the level at once, without waiting for the ring to
     * fill.
     */
    private static final long LEVEL_UP_BUFFER_SWITCH_THRESHOLD = 100_000_000L;
    private static final int LEVEL_UP_CONSECUTIVE_SWITCHES = 2;
    private static final long STATE_CHANGE_COOLDOWN_NANOS = 2_000_000_000L;

    private static final int PATTERN_WINDOW_SIZE = 30;
    private static final int STARTUP_FREE_PASSES = 3;

    /**
     * Bit 0 of each byte marks a high delta and bit 1 marks pool use; only bit 0 is read back,
     * through highCount.
     */
    public final byte[] history = new byte[PATTERN_WINDOW_SIZE];

    public int ringHead;
    public int ringCount;
    public int highCount;
    public int lowStreak;
    public int consecutiveBig;

    public int remainingFree = STARTUP_FREE_PASSES;

    public long cooldownUntil;
    public long lowStartTime;
    public long lastTime;

    public final int adjustCount(int count, long delta, boolean usedPool, long now) {
        if (now < lastTime) {
            reset();
        }
        lastTime = now;

        if (delta <= 0) return count;

        if (remainingFree > 0) {
            remainingFree--;
            return count;
        }

        // Once the ring is full, the evicted sample's high bit is subtracted, so highCount always
        // equals the number of high samples now in the ring.
        int slot = ringHead;
        byte old = history[slot];
        if (ringCount == history.length) {
            if ((old & 0x01) != 0) highCount--;
        } else {
            ringCount++;
        }
        byte sample = (byte) ((delta > LEVEL_UP_THRESHOLD ? 1 : 0) | (usedPool ? 2 : 0));
        history[slot] = sample;
        ringHead = (slot + 1) % history.length;
        if ((sample & 0x01) != 0) highCount++;

        consecutiveBig = delta > LEVEL_UP_BUFFER_SWITCH_THRESHOLD ? consecutiveBig + 1 : 0;
        if (delta <= LOW_TIME_THRESHOLD) {
            if (lowStreak++ == 0) lowStartTime = now;
        } else {
            lowStreak = 0;
            lowStartTime = 0L;
        }

        if (now < cooldownUntil) return count;

        // The ring test needs at least 12 samples, at least 4 of them high, with a high share of
        // at least one fifth. Example: 12 samples with 3 high fail; 20 samples with 4 high pass,
        // because 4*5=20>=20.
        if (count < 4
                && (consecutiveBig >= LEVEL_UP_CONSECUTIVE_SWITCHES
                || (ringCount >= LEVEL_UP_SLOW_COUNT
                && highCount >= LEVEL_UP_HIGH_COUNT
                && highCount * 5 >= ringCount))) {
            // reset zeroes lastTime, so it is restored afterwards and the next call's
            // backwards-time check still compares against this sample.
            reset();
            lastTime = now;
            cooldownUntil = now + STATE_CHANGE_COOLDOWN_NANOS;
            return count + 1;
        }
        // Lowering needs at least 900 consecutive low samples whose run began at least 30 s before
        // now.
        if (count > 0 && lowStreak >= 900 && (now - lowStartTime) >= BUFFER_RELEASE_NANOS) {
            reset();
            lastTime = now;
            cooldownUntil = now + STATE_CHANGE_COOLDOWN_NANOS;
            return count - 1;
        }
        return count;
    }

    /**
     * Also restores the three free samples, so the first samples after any reset never change the
     * level.
     */
    public final void reset() {
        Arrays.fill(history, (byte) 0);
        lowStreak = 0;
        consecutiveBig = 0;
        highCount = 0;
        ringCount = 0;
        ringHead = 0;
        lowStartTime = 0L;
        remainingFree = STARTUP_FREE_PASSES;
        lastTime = 0L;
        cooldownUntil = 0L;
    }
}
