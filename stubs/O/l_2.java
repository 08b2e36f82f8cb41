package O;

import android.util.SparseBooleanArray;

/**
 * Stand-in for media3's DefaultTrackSelector.Parameters (minified O.l_2): the set of disabled
 * track types (1 audio, 2 video, 3 text).
 */
public final class l_2 {
    public final SparseBooleanArray disabledTrackTypes;

    public l_2(k_2 builder) {
        this.disabledTrackTypes = builder.disabledTrackTypes.clone();
    }

    public final boolean isTrackTypeDisabled(int trackType) {
        return disabledTrackTypes.get(trackType);
    }
}
