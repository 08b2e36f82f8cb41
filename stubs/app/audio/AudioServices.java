package app.audio;

import android.media.AudioManager;

/**
 * Stand-in for media3's AudioManagerCompat, under the app's name: the process-wide AudioManager,
 * fetched once on a background thread (see UiUpdateTask's default kind) and read after its gate
 * opens.
 */
public final class AudioServices {
    public static volatile AudioManager audioManager;

    private AudioServices() {}
}
