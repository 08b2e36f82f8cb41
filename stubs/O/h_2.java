package O;

import com.google.common.base.Predicate;

/** Stand-in for media3's DefaultTrackSelector.AudioTrackInfo (minified O.h_2). */
public final class h_2 extends TrackInfo {
    public final l_2 parameters;
    public final boolean isWithinConstraints;

    public h_2(int rendererIndex, y.P_2 group, int trackIndex, l_2 parameters, int support,
            boolean hasMappedVideoTracks, Predicate withinAudioChannelCountConstraints, int mixedMimeTypeSupports) {
        super(rendererIndex, group, trackIndex, support);
        this.parameters = parameters;
        this.isWithinConstraints = withinAudioChannelCountConstraints.apply(format);
    }
}
