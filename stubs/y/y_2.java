package y;

/** Stand-in for media3's MediaItem (minified y.y_2): an id, its local configuration and metadata. */
public final class y_2 {
    public final String a;
    public final v_2 b;
    public final u_2 c;
    public final B_2 d;
    public final s_2 e;
    public final w_2 f;

    public y_2(String mediaId, s_2 clipping, v_2 localConfiguration, u_2 liveConfiguration,
            B_2 metadata, w_2 requestMetadata) {
        this.a = mediaId;
        this.b = localConfiguration;
        this.c = liveConfiguration;
        this.d = metadata;
        this.e = clipping;
        this.f = requestMetadata;
    }
}
