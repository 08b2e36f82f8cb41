package app.ui;

import app.action.ActionWrapper;

/**
 * The five-second limit on waiting for a fresh network fix. When it fires the weather fetch goes
 * ahead without a location, through the same path as a real fix, so the refresher falls back to
 * the saved place or the IP lookup. A fix that arrived first has already cancelled this task.
 */
public final class LocationTimeoutTask implements Runnable {
    public final LocationFinder finder;
    public final LocationUpdateListener listener;
    public final ActionWrapper callback;
    public final int kind;

    public LocationTimeoutTask(LocationFinder finder, LocationUpdateListener listener, ActionWrapper callback, int kind) {
        this.finder = finder;
        this.listener = listener;
        this.callback = callback;
        this.kind = kind;
    }

    @Override
    public void run() {
        finder.onLocationReceived(listener, callback, null);
    }
}
