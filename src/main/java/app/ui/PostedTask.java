package app.ui;

/**
 * Small steps posted to the main thread, chosen by kind. Kind 12 closes the update view of a
 * phone settings session (an UpdateStateBridge, already marked closed): its refresh task stops
 * listening to the updater, so a closed session no longer rebuilds the update state.
 */
public final class PostedTask implements Runnable {
    public final int kind;
    public final Object target;

    public PostedTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        switch (kind) {
            case 12: {
                UpdateStateBridge updates = (UpdateStateBridge) target;
                // The updater is only set once the opening step ran; a session closed before that
                // never registered.
                if (updates.updater != null) updates.updater.listeners.remove(updates.refreshTask);
                return;
            }
            default:
                throw new IllegalArgumentException("kind " + kind);
        }
    }
}
