package app.dialog;

/**
 * Stand-in for media3's renderer EventDispatcher base, under the app's name: looper is the
 * player's component listener that renderer events are reported to. EventDispatcher extends it.
 */
public class TaskHost {
    public final app.action.Looper2 looper;

    public TaskHost(app.action.Looper2 looper) {
        this.looper = looper;
    }
}
