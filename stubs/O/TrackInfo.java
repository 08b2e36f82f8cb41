package O;

/** Stand-in for media3's DefaultTrackSelector.TrackInfo: one track of a group, its format and support. */
public abstract class TrackInfo {
    public final int rendererIndex;
    public final y.P_2 trackGroup;
    public final int trackIndex;
    public final y.o_2 format;
    public final int support;

    protected TrackInfo(int rendererIndex, y.P_2 trackGroup, int trackIndex, int support) {
        this.rendererIndex = rendererIndex;
        this.trackGroup = trackGroup;
        this.trackIndex = trackIndex;
        this.format = trackGroup.d[trackIndex];
        this.support = support;
    }
}
