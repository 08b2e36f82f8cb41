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

    /** getAudioManager: the shared AudioManager, fetched from the context on first use. */
    public static AudioManager getAudioManager(android.content.Context context) {
        AudioManager manager = audioManager;
        if (manager == null) {
            manager = (AudioManager) context.getApplicationContext().getSystemService(android.content.Context.AUDIO_SERVICE);
            audioManager = manager;
        }
        return manager;
    }
}
