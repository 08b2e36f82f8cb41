package R;

/** Stand-in for the holder a video output keeps its playback listener in (the app's name ListenerHolder). */
public final class ListenerHolder {
    public final PlaybackListener listener;

    public ListenerHolder(PlaybackListener listener) {
        this.listener = listener;
    }
}
