/*
 * Runnable that runs one PairingManager operation, chosen by an action code fixed at construction,
 * so one class can be posted as several different tasks. Codes 0 to 5 each map to their own call,
 * and any other code falls back to the same call as code 2.
 */
package app.ui;

import java.util.ArrayList;

public final class ActionRunnable9 implements Runnable {
    public final int action;
    public final PairingManager owner;

    public ActionRunnable9(PairingManager owner, int action) {
        this.action = action;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                owner.resumeConnection();
                break;
            case 1:
                owner.resetConnection();
                break;
            case 2:
                owner.runPendingCallbacks();
                break;
            case 3:
                // Iterates over a copy of the queue, so callbacks that add to or remove from
                // owner.queued while running don't disturb this loop. Only the callbacks present
                // at this moment run.
                for (Runnable runnable : new ArrayList<>(owner.queued)) {
                    runnable.run();
                }
                break;
            case 4:
                owner.postStateChange();
                break;
            case 5:
                owner.notifyObservers();
                break;
            // Codes outside 0 to 5 land here and behave exactly like code 2.
            default:
                owner.runPendingCallbacks();
                break;
        }
    }
}
