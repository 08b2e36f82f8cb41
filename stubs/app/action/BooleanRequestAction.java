package app.action;

/**
 * A Player.Listener event lambda (media3) under the app's name: skip-silence changed to value.
 * The desktop-backup sheet also uses it as a backup operation that turns automatic backups on or
 * off and returns the new value.
 */
public final class BooleanRequestAction implements app.core.ListenerEvent, app.ui.ContentLoader {
    public final boolean value;

    public BooleanRequestAction(boolean value) {
        this.value = value;
    }

    @Override public void accept2(Object listener) {
        listener.getClass();
    }

    @Override public Object load(app.ui.BackupStore store) throws java.io.IOException {
        store.setAutomatic(value);
        return value;
    }
}
