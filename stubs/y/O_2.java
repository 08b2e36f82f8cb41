package y;

import android.util.Pair;

/**
 * Stand-in for media3's Timeline (minified y.O_2). Subclasses give the window and period counts
 * and fill windows and periods; the rest is worked out here.
 */
public abstract class O_2 {
    /** d is the window count, kept as a field as the player code reads it directly. */
    public int d;

    public abstract int o();

    public abstract N_2 m(int windowIndex, N_2 window, long defaultPositionProjectionUs);

    public abstract int h();

    public abstract M_2 f(int periodIndex, M_2 period, boolean setIds);

    public abstract int b(Object uid);

    public final boolean p() {
        return o() == 0;
    }

    public final int a(boolean shuffleModeEnabled) {
        return p() ? -1 : 0;
    }

    public final M_2 g(Object periodUid, M_2 period) {
        return f(b(periodUid), period, true);
    }

    /** Returns the period uid and period position for a window position, or null if unset. */
    public final Pair i(N_2 window, M_2 period, int windowIndex, long windowPositionUs) {
        m(windowIndex, window, 0L);
        if (windowPositionUs == -9223372036854775807L) {
            windowPositionUs = window.k;
            if (windowPositionUs == -9223372036854775807L) return null;
        }
        int periodIndex = window.m;
        f(periodIndex, period, true);
        return Pair.create(period.b, windowPositionUs + period.e);
    }
}
