package app.core;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

/**
 * Stand-in for media3's NetworkTypeObserver, under the app's name: the current network type
 * (0 unknown, 1 offline, 2 wifi, 5 4G, 9 ethernet, 10 5G ...) and the listeners told of changes
 * on executor.
 */
public final class NetworkTypeMonitor {
    public final Executor executor;
    public final CopyOnWriteArrayList<PlayerHolder> listeners = new CopyOnWriteArrayList<>();
    private int networkType;

    public NetworkTypeMonitor(Executor executor) {
        this.executor = executor;
    }

    public synchronized int getNetworkType() {
        return networkType;
    }

    public void updateNetworkType(int type) {
        synchronized (this) {
            if (networkType == type) return;
            networkType = type;
        }
        for (PlayerHolder holder : listeners) {
            app.paging.BitrateListener listener = (app.paging.BitrateListener) holder.playerRef.get();
            if (listener == null) listeners.remove(holder);
            else holder.executor.execute(() -> listener.onNetworkTypeChanged(type));
        }
    }
}
