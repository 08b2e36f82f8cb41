package O;

import android.util.SparseBooleanArray;

/** Stand-in for media3's DefaultTrackSelector.Parameters.Builder (minified O.k_2). */
public final class k_2 {
    public final SparseBooleanArray disabledTrackTypes;

    public k_2(l_2 parameters) {
        this.disabledTrackTypes = parameters == null ? new SparseBooleanArray() : parameters.disabledTrackTypes.clone();
    }

    /** setTrackTypeDisabled */
    public final k_2 b(int trackType, boolean disabled) {
        disabledTrackTypes.put(trackType, disabled);
        return this;
    }
}
