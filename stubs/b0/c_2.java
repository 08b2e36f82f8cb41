package b0;

/**
 * Stand-in for media3's StartOffsetExtractorOutput seek map (minified b0.c_2): the wrapped seek
 * map with every byte position moved by the input's start offset (PackageCatalog kind 5).
 */
public final class c_2 implements T.B_2 {
    public final app.ui.PackageCatalog owner;
    public final T.B_2 seekMap;

    public c_2(app.ui.PackageCatalog owner, T.B_2 seekMap, T.B_2 unused) {
        this.owner = owner;
        this.seekMap = seekMap;
    }

    @Override public boolean d() {
        return seekMap.d();
    }

    @Override public long k() {
        return seekMap.k();
    }

    @Override public long i(long timeUs) {
        return seekMap.i(timeUs) + owner.bits;
    }
}
