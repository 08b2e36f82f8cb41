package M;

/**
 * Stand-in for media3's MediaPeriodId (minified M.B_2): a period uid, b ad group index, c ad
 * index (both -1 when not an ad), d window sequence number.
 */
public final class B_2 {
    public final Object a;
    public final int b;
    public final int c;
    public final long d;
    public final int e;

    public B_2(Object periodUid) {
        this(periodUid, -1L);
    }

    public B_2(Object periodUid, long windowSequenceNumber) {
        this.a = periodUid;
        this.b = -1;
        this.c = -1;
        this.d = windowSequenceNumber;
        this.e = -1;
    }

    private B_2(Object periodUid, int adGroupIndex, int adIndexInAdGroup, long windowSequenceNumber, int nextAdGroupIndex) {
        this.a = periodUid;
        this.b = adGroupIndex;
        this.c = adIndexInAdGroup;
        this.d = windowSequenceNumber;
        this.e = nextAdGroupIndex;
    }

    /** copyWithPeriodUid */
    public final B_2 a(Object newPeriodUid) {
        return a.equals(newPeriodUid) ? this : new B_2(newPeriodUid, b, c, d, e);
    }

    /** isAd */
    public final boolean b() {
        return b != -1;
    }

    @Override public boolean equals(Object o) {
        if (!(o instanceof B_2)) return false;
        B_2 other = (B_2) o;
        return a.equals(other.a) && b == other.b && c == other.c && d == other.d && e == other.e;
    }

    @Override public int hashCode() {
        return ((a.hashCode() * 31 + b) * 31 + c) * 31 + (int) d;
    }
}
