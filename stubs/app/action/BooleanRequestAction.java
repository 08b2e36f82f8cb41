package app.action;

/** A Player.Listener event lambda (media3) under the app's name: skip-silence changed to value. */
public final class BooleanRequestAction implements app.core.ListenerEvent {
    public final boolean value;

    public BooleanRequestAction(boolean value) {
        this.value = value;
    }

    @Override public void accept2(Object listener) {
        listener.getClass();
    }
}
