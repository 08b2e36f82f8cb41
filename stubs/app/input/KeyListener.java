package app.input;

/**
 * Stand-in for a media3 renderer's sink listener, under the app's name: host is the renderer it
 * belongs to (DispatchRunnable kind 10 reaches the renderer's event dispatcher through it).
 */
public class KeyListener {
    public final Object host;

    public KeyListener(Object host) {
        this.host = host;
    }
}
