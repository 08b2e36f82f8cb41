package O;

import android.util.SparseBooleanArray;

/**
 * Stand-in for media3's DefaultTrackSelector.Parameters (minified O.l_2): the set of disabled
 * track types (1 audio, 2 video, 3 text), the viewport and the audio channel constraint.
 */
public final class l_2 {
    public final SparseBooleanArray disabledTrackTypes;
    /** The viewport size tracks are fitted to (Integer.MAX_VALUE: no limit), and its orientation. */
    public final int e;
    public final int f;
    public final boolean h;
    /** Keep audio channel counts to what the device can output. */
    public final boolean x;

    public l_2(k_2 builder) {
        this.disabledTrackTypes = builder.disabledTrackTypes.clone();
        this.e = builder.viewportWidth;
        this.f = builder.viewportHeight;
        this.h = builder.viewportOrientationMayChange;
        this.x = builder.constrainAudioChannelCount;
    }

    public final boolean isTrackTypeDisabled(int trackType) {
        return disabledTrackTypes.get(trackType);
    }
}
