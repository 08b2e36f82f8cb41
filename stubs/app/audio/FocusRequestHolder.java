package app.audio;

import android.media.AudioManager;

/** Stand-in for media3's AudioFocusRequestCompat, under the app's name: the focus listener to call. */
public final class FocusRequestHolder {
    public final int focusGain;
    public final AudioManager.OnAudioFocusChangeListener listener;

    public FocusRequestHolder(int focusGain, AudioManager.OnAudioFocusChangeListener listener) {
        this.focusGain = focusGain;
        this.listener = listener;
    }
}
