package F;

import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * Stand-in for media3's PlaybackInfo (minified F.f0_2). a timeline, b playing period, c requested
 * content position, d discontinuity start, e playback state (1 idle, 2 buffering, 3 ready,
 * 4 ended), f error, g loading, h/i tracks, j metadata, k loading period, l play when ready,
 * m its change reason, n suppression reason, q buffered position, r buffered duration,
 * s position (all positions in us). The copy methods return changed copies.
 */
public final class f0_2 {
    /** Placeholder period id of an empty timeline. */
    public static final M.B_2 u = new M.B_2(new Object());

    public y.O_2 a;
    public M.B_2 b;
    public long c;
    public long d;
    public int e;
    public y.G_2 f;
    public boolean g;
    public M.i0_2 h;
    public O.w_2 i;
    public List j;
    public M.B_2 k;
    public boolean l;
    public int m;
    public int n;
    public long q;
    public long r;
    public long s;

    /** The state of a new player: empty timeline, idle. */
    public static f0_2 h(O.w_2 emptyTrackSelectorResult) {
        f0_2 info = new f0_2();
        info.a = EmptyTimeline.INSTANCE;
        info.b = u;
        info.c = -9223372036854775807L;
        info.d = 0L;
        info.e = 1;
        info.h = M.i0_2.d;
        info.i = emptyTrackSelectorResult;
        info.j = ImmutableList.of();
        info.k = u;
        return info;
    }

    private f0_2 copy() {
        f0_2 c = new f0_2();
        c.a = a; c.b = b; c.c = this.c; c.d = d; c.e = e; c.f = f; c.g = g; c.h = h; c.i = i;
        c.j = j; c.k = k; c.l = l; c.m = m; c.n = n; c.q = q; c.r = r; c.s = s;
        return c;
    }

    /** copyWithTimeline */
    public final f0_2 i(y.O_2 timeline) {
        f0_2 c = copy(); c.a = timeline; return c;
    }

    /** copyWithNewPosition */
    public final f0_2 d(M.B_2 periodId, long positionUs, long requestedContentPositionUs,
            long discontinuityStartPositionUs, long totalBufferedDurationUs, M.i0_2 trackGroups,
            O.w_2 trackSelectorResult, List staticMetadata) {
        f0_2 c = copy();
        c.b = periodId; c.s = positionUs; c.c = requestedContentPositionUs;
        c.d = discontinuityStartPositionUs; c.r = totalBufferedDurationUs; c.h = trackGroups;
        c.i = trackSelectorResult; c.j = staticMetadata;
        return c;
    }

    /** copyWithLoadingMediaPeriodId */
    public final f0_2 c(M.B_2 loadingMediaPeriodId) {
        f0_2 c = copy(); c.k = loadingMediaPeriodId; return c;
    }

    /** copyWithPlaybackError */
    public final f0_2 f(y.G_2 error) {
        f0_2 c = copy(); c.f = error; return c;
    }

    /** copyWithPlaybackState */
    public final f0_2 g(int playbackState) {
        f0_2 c = copy(); c.e = playbackState; return c;
    }

    /** copyWithIsLoading */
    public final f0_2 b(boolean isLoading) {
        f0_2 c = copy(); c.g = isLoading; return c;
    }

    /** copyWithPlayWhenReady */
    public final f0_2 e(boolean playWhenReady, int reason, int suppressionReason) {
        f0_2 c = copy(); c.l = playWhenReady; c.m = reason; c.n = suppressionReason; return c;
    }

    /** A timeline without windows. */
    public static final class EmptyTimeline extends y.O_2 {
        public static final EmptyTimeline INSTANCE = new EmptyTimeline();
        @Override public int o() { return 0; }
        @Override public int h() { return 0; }
        @Override public y.N_2 m(int windowIndex, y.N_2 window, long p) { throw new IndexOutOfBoundsException(); }
        @Override public y.M_2 f(int periodIndex, y.M_2 period, boolean setIds) { throw new IndexOutOfBoundsException(); }
        @Override public int b(Object uid) { return -1; }
    }
}
