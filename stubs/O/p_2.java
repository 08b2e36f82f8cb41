package O;

import com.google.common.collect.ImmutableList;

/** Stand-in for media3's DefaultTrackSelector.TrackInfo.Factory (minified O.p_2): one info per track of a group. */
public interface p_2 {
    ImmutableList g(int rendererIndex, y.P_2 trackGroup, int[] formatSupports);
}
