package app.audio;

/** Stand-in for media3's AudioSink.Listener, under the app's name: told when an audio track is released. */
public interface AudioEventListener {
    default void onAudioTrackReleased(Object trackConfig) {}
}
