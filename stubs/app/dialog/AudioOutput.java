package app.dialog;

/**
 * Stand-in for media3's DefaultAudioSink, under the app's name, built from the sink settings
 * (PlayerState). The stand-in player leaves audio output to the platform MediaPlayer.
 */
public final class AudioOutput {
    public final PlayerState settings;

    public AudioOutput(PlayerState settings) {
        this.settings = settings;
    }
}
