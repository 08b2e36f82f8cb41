package O;

/** Stand-in for media3's DefaultTrackSelector.VideoTrackInfo (minified O.r_2). */
public final class r_2 extends TrackInfo {
    public final l_2 parameters;
    public final boolean isWithinMaxConstraints;

    public r_2(int rendererIndex, y.P_2 group, int trackIndex, l_2 parameters, int support,
            String selectedAudioLanguage, int mixedMimeTypeSupport, boolean isSuitableForViewport) {
        super(rendererIndex, group, trackIndex, support);
        this.parameters = parameters;
        this.isWithinMaxConstraints = isSuitableForViewport;
    }
}
