package F;

/** Stand-in for media3's ExoPlayerImpl.MediaSourceHolderSnapshot (minified F.D_2): a uid, b source. */
public final class D_2 {
    public final Object a;
    public final M.a_2 b;

    public D_2(Object uid, M.a_2 mediaSource) {
        this.a = uid;
        this.b = mediaSource;
    }
}
