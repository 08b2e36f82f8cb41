package app.audio;

/** Stand-in for media3's AudioProcessor.UnhandledAudioFormatException, under the app's name. */
public final class TrackConfigError extends Exception {
    public TrackConfigError(String message) {
        super(message);
    }
}
