/*
 * Caches the installed app list loaded by TakeoverRestorer and decides when it must be reloaded. A
 * receiver for package add, remove and change broadcasts is registered at construction, and
 * bumpVersion increments version; refresh compares that version and the session's connection and
 * generation with the values recorded at the last load. Loading runs outside the lock on a
 * snapshot, and results are stored as copies, so callers never share entry objects with the cache.
 */
package app.ui;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import app.core.ScreenOffReceiver;
import app.core.TaskRunner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

public final class PackageChangeMonitor {
    public static PackageChangeMonitor instance;
    public final TakeoverRestorer loader;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final CopyOnWriteArrayList listeners = new CopyOnWriteArrayList();
    public ArrayList items;
    public long version;
    public long lastVersion = -1L;
    public int lastRevision = -1;
    public boolean hasPending;
    public long updateCount;
    public Bundle pendingExtras;

    public PackageChangeMonitor(Context context) {
        this.loader = new TakeoverRestorer(context, 0);
        final ScreenOffReceiver receiver = new ScreenOffReceiver(2, this);

        IntentFilter packageFilter = new IntentFilter("android.intent.action.PACKAGE_ADDED");
        packageFilter.addAction("android.intent.action.PACKAGE_REMOVED");
        packageFilter.addAction("android.intent.action.PACKAGE_CHANGED");
        // The "package" data scheme is needed for package broadcasts to match this filter.
        packageFilter.addDataScheme("package");

        // On API 33 and above the receiver is registered through
        // ViewHelper.registerExportedReceiver; older versions use the plain call.
        if (Build.VERSION.SDK_INT >= 33) {
            ViewHelper.registerExportedReceiver(context, receiver, packageFilter);
        } else {
            context.registerReceiver(receiver, packageFilter);
        }

    }

    public final synchronized boolean isReady() {
        return items != null;
    }

    public final void bumpVersion() {
        synchronized (this) {
            ++this.version;
        }

        // The notification is posted to the main looper after the lock is released.
        this.mainHandler.post(new TaskRunner(14, this));
    }

    public final void refresh(AdbSession session) throws IOException {
        long loadingVersion;
        boolean loadingConnected;
        int loadingRevision;
        ArrayList current;
        synchronized(this){
            if(!isStale(session)){
                return;
            }
            // Version, connection and generation are captured before loading; if bumpVersion runs
            // during the load, lastVersion ends up behind version and the next isStale returns
            // true.
            loadingVersion = this.version;
            loadingConnected = session.isConnected();
            // -1 stands for the generation while disconnected.
            loadingRevision = loadingConnected ? session.generation.get() : -1;
            current = copyItems();
        }

        final ArrayList items = this.loader.listApps(session, current);
        synchronized(this){
            ArrayList itemsCopy = new ArrayList();

            for(Object item : items){
                itemsCopy.add(((AppEntry2)item).copy());
            }

            this.items = itemsCopy;
            this.lastVersion = loadingVersion;
            this.hasPending = loadingConnected;
            this.lastRevision = loadingRevision;
            ++this.updateCount;
        }
    }

    /**
     * Returns an empty list, not null, before the first load.
     */
    public final synchronized ArrayList copyItems() {
        ArrayList items = this.items;
        ArrayList itemsCopy = new ArrayList();

        if(items != null){
            for(Object item:items){
                itemsCopy.add(((AppEntry2)item).copy());
            }
        }
        return itemsCopy;
    }

    /**
     * Stale when nothing is loaded, when the version moved, when the connection state changed, or,
     * while connected, when the session generation differs from the one loaded.
     */
    public final synchronized boolean isStale(AdbSession session) {
        boolean stale;

        if (this.items == null) {
            stale = true;
        } else if (this.lastVersion != this.version) {
            stale = true;
        } else if (this.hasPending != session.isConnected()) {
            stale = true;
        } else {
            stale = this.hasPending && this.lastRevision != session.generation.get();
        }

        return stale;
    }

    public final synchronized long getUpdateCount() {
        return this.updateCount;
    }
}
