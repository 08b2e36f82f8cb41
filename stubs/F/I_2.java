package F;

import java.util.List;

/**
 * Stand-in for media3's MediaSourceListUpdateMessage (minified F.I_2): the holders, the shuffle
 * order, the start window and the start position in us.
 */
public final class I_2 {
    public final List a;
    public final M.d0_2 b;
    public final int c;
    public final long d;

    public I_2(List holders, M.d0_2 shuffleOrder, int windowIndex, long positionUs) {
        this.a = holders;
        this.b = shuffleOrder;
        this.c = windowIndex;
        this.d = positionUs;
    }
}
