package O;

/** Stand-in for media3's DefaultTrackSelector.TextTrackInfo (minified O.o_2). */
public final class o_2 extends TrackInfo {
    public final l_2 parameters;
    public final String selectedAudioLanguage;
    public final String preferredLanguage;

    public o_2(int rendererIndex, y.P_2 group, int trackIndex, l_2 parameters, int support,
            String selectedAudioLanguage, String preferredLanguage) {
        super(rendererIndex, group, trackIndex, support);
        this.parameters = parameters;
        this.selectedAudioLanguage = selectedAudioLanguage;
        this.preferredLanguage = preferredLanguage;
    }
}
