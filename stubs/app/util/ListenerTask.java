package app.util;

import app.audio.AudioEventListener;

/** A media3 audio-sink callback under the app's name; kind 10 tells the listener a track was released. */
public final class ListenerTask implements Runnable {
    public final AudioEventListener listener;
    public final Object config;
    public final int kind;

    public ListenerTask(AudioEventListener listener, Object config, int kind) {
        this.listener = listener;
        this.config = config;
        this.kind = kind;
    }

    @Override public void run() {
        listener.onAudioTrackReleased(config);
    }
}
