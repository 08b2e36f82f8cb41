package F;

import java.util.List;

/**
 * Stand-in for media3's PlaylistTimeline (minified F.l0_2): one window and one period per media
 * source holder, with unknown duration until the platform player has prepared it.
 */
public final class l0_2 extends y.O_2 {
    public final Object[] uids;

    public l0_2(List holders, M.d0_2 shuffleOrder) {
        uids = new Object[holders.size()];
        for (int i = 0; i < uids.length; i++) uids[i] = ((D_2) holders.get(i)).a;
        this.d = uids.length;
    }

    @Override public int o() {
        return uids.length;
    }

    @Override public int h() {
        return uids.length;
    }

    @Override public y.N_2 m(int windowIndex, y.N_2 window, long defaultPositionProjectionUs) {
        window.a = uids[windowIndex];
        window.k = 0L;
        window.m = windowIndex;
        window.n = windowIndex;
        return window;
    }

    @Override public y.M_2 f(int periodIndex, y.M_2 period, boolean setIds) {
        period.a = setIds ? uids[periodIndex] : null;
        period.b = setIds ? uids[periodIndex] : null;
        period.c = periodIndex;
        period.d = -9223372036854775807L;
        period.e = 0L;
        return period;
    }

    @Override public int b(Object uid) {
        for (int i = 0; i < uids.length; i++) if (uids[i].equals(uid)) return i;
        return -1;
    }
}
