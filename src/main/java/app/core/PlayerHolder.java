/*
 * Bundles a NetworkTypeMonitor, an executor and a weakly held BitrateListener; the weak reference
 * lets the listener be collected, and the kind-0 TaskRunner then skips its work.
 */
package app.core;

import app.paging.BitrateListener;

import java.lang.ref.WeakReference;
import java.util.concurrent.Executor;

public final class PlayerHolder {
    public final NetworkTypeMonitor owner;
    public final WeakReference playerRef;
    public final Executor executor;

    public PlayerHolder(NetworkTypeMonitor owner, BitrateListener listener, Executor executor) {
        this.owner = owner;
        this.playerRef = new WeakReference(listener);
        this.executor = executor;
    }
}
