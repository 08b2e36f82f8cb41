package y;

/** Stand-in for media3's AudioAttributes (minified y.d_2); b is the default (usage media). */
public final class d_2 {
    public static final d_2 b = new d_2(1, 0);
    public final int usage;
    public final int contentType;

    public d_2(int usage, int contentType) {
        this.usage = usage;
        this.contentType = contentType;
    }

    @Override public boolean equals(Object o) {
        return o instanceof d_2 && ((d_2) o).usage == usage && ((d_2) o).contentType == contentType;
    }

    @Override public int hashCode() {
        return usage * 31 + contentType;
    }
}
