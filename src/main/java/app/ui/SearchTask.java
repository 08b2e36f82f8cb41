/*
 * Runs either a timeout check or an input search for an InputPairingManager, tagged with the
 * search id it belongs to. Each state change takes the manager's lock and first checks that this
 * id is still the manager's current one. A superseded search or timeout therefore changes nothing.
 */
package app.ui;

public final class SearchTask implements Runnable {

    public final int kind;
    public final InputPairingManager owner;
    public final String searchId;

    public SearchTask(InputPairingManager manager, String searchId, int kind) {
        this.kind = kind;
        owner = manager;
        this.searchId = searchId;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (kind) {
            case 0:
                handleTimeout();
                return;
            default: {
                InputPairingManager manager = owner;
                String id = searchId;
                try {
                    try {
                        // The search itself runs outside the lock, and only the state updates
                        // after it are synchronized.
                        AppHelpers.searchInputs(manager.context, new MultiCallback(manager, id, 0));
                        synchronized (manager) {
                            if (id.equals(manager.searchId) && "SEARCHING".equals(manager.searchState)) {
                                manager.searchState = "COMPLETE";
                                manager.statusText = "\u641c\u7d22\u5b8c\u6210";
                            }
                        }
                    } catch (Exception e) {
                        synchronized (manager) {
                            if (id.equals(manager.searchId) && "SEARCHING".equals(manager.searchState)) {
                                manager.searchState = "FAILED";
                                // The failure message falls back to classifyError when the
                                // exception carries no message of its own.
                                manager.error = e.getMessage() == null ? AppHelpers.classifyError(e) : e.getMessage();
                            }
                        }
                    }
                } finally {
                    // Only the still-current search cancels the timeout and publishes its state
                    synchronized (manager) {
                        // Whatever the outcome, the still-current search cancels any pending posts
                        // of the manager's timeout task and publishes state. That search can then
                        // not be marked TIMEOUT by that task later.
                        if (id.equals(manager.searchId)) {
                            manager.handler.removeCallbacks(manager.timeoutTask);
                            manager.publishState();
                        }
                    }
                }
                return;
            }
        }
    }

    private final void handleTimeout() {
        InputPairingManager inputPairingManager = owner;
        String str = searchId;
        synchronized (inputPairingManager) {
            if (str.equals(inputPairingManager.searchId)) {
                inputPairingManager.finishSearch("TIMEOUT");
            }
        }
    }
}
