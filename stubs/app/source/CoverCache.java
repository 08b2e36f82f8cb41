package app.source;

import java.util.Objects;

/**
 * Stand-in for media3's MediaPeriodId, under the app's name: uid the period uid; window and
 * period the ad group and ad indexes (-1 for content); position the next ad group index.
 */
public class CoverCache {
    public final Object uid;
    public final int window;
    public final int period;
    public final int position;
    public final long sequence;

    public CoverCache(Object uid) {
        this(uid, -1, -1, -1, -1L);
    }

    public CoverCache(Object uid, int window, int period, int position, long sequence) {
        this.uid = uid;
        this.window = window;
        this.period = period;
        this.position = position;
        this.sequence = sequence;
    }

    /** isAd: the period is an ad when it has an ad group index. */
    public boolean isAd() {
        return window != -1;
    }

    @Override public boolean equals(Object o) {
        if (!(o instanceof CoverCache)) return false;
        CoverCache other = (CoverCache) o;
        return uid.equals(other.uid) && window == other.window && period == other.period
                && position == other.position && sequence == other.sequence;
    }

    @Override public int hashCode() {
        return Objects.hash(uid, window, period, position, sequence);
    }
}
