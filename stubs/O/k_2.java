package O;

import android.util.SparseBooleanArray;

/** Stand-in for media3's DefaultTrackSelector.Parameters.Builder (minified O.k_2). */
public final class k_2 {
    public final SparseBooleanArray disabledTrackTypes;
    public int viewportWidth = Integer.MAX_VALUE;
    public int viewportHeight = Integer.MAX_VALUE;
    public boolean viewportOrientationMayChange = true;
    public boolean constrainAudioChannelCount = true;

    public k_2(l_2 parameters) {
        this.disabledTrackTypes = parameters == null ? new SparseBooleanArray() : parameters.disabledTrackTypes.clone();
        if (parameters != null) {
            viewportWidth = parameters.e;
            viewportHeight = parameters.f;
            viewportOrientationMayChange = parameters.h;
            constrainAudioChannelCount = parameters.x;
        }
    }

    /** setTrackTypeDisabled */
    public final k_2 b(int trackType, boolean disabled) {
        disabledTrackTypes.put(trackType, disabled);
        return this;
    }
}
