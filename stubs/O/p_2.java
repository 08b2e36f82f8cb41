package O;

/** Stand-in for media3's DefaultTrackSelector.TrackInfo.Factory (minified O.p_2): one info per track of a group. */
public interface p_2 {
    L0.V_2 g(int rendererIndex, y.P_2 trackGroup, int[] formatSupports);
}
