/*
 * Deferred action on a SettingsCapture: id 0 calls finish with "time_limit", and any other id
 * takes a snapshot.
 */
package app.ui;

public final class TimeLimitRunnable
implements Runnable {
    public final int actionId;
    public final SettingsCapture owner;

    public TimeLimitRunnable(SettingsCapture whoOwns, int actionId) {
        this.actionId = actionId;
        this.owner = whoOwns;
    }

    @Override
    public final void run() {
        switch (this.actionId) {
            case 0: {
                this.owner.finish("time_limit");
                return;
            }
        }
        this.owner.snapshot();
    }
}
