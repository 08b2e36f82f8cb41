package app.dialog;

import java.util.concurrent.ExecutorService;

/**
 * Stand-in for media3's DefaultAudioSink release executor, under the app's name: one shared
 * thread ("ExoPlayer:AudioTrackReleaseThread") counted by its users; lock guards both fields.
 */
public final class ExecutorPool {
    public static final Object lock = new Object();
    public static ExecutorService executor;
    public static int users;

    private ExecutorPool() {}
}
