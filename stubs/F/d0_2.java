package F;

/** Stand-in for media3's MediaSourceList.MediaSourceHolder (minified F.d0_2): a source, b its uid. */
public final class d0_2 {
    public final M.a_2 a;
    public final Object b = new Object();
    public final boolean c;

    public d0_2(M.a_2 mediaSource, boolean useLazyPreparation) {
        this.a = mediaSource;
        this.c = useLazyPreparation;
    }
}
