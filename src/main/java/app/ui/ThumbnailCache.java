package app.ui;

import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;

import java.util.HashSet;

import compat.IconLoader;
import app.core.ScreenOffReceiver;

/**
 * Process-wide cache of one prepared entry and bitmap, dropped on configuration
 * changes and memory pressure.
 */
public final class ThumbnailCache implements ComponentCallbacks2 {
    /**
     * Created lazily by getInstance and never cleared afterwards.
     */
    public static ThumbnailCache sInstance;
    public final HashSet innerSet = new HashSet();
    public Bitmap refreshSamplingBitmap;
    public DiagnosticSnapshot cachedEntry;
    public long size;
    public long version;
    public long startup;

    /**
     * The receiver and component callbacks stay registered on the given context. getInstance
     * passes the application context, so they last as long as the process.
     */
    public ThumbnailCache(Context context) {
        IntentFilter packageChanges = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        packageChanges.addAction(Intent.ACTION_PACKAGE_REMOVED);
        packageChanges.addAction(Intent.ACTION_PACKAGE_CHANGED);
        packageChanges.addDataScheme("package");
        IconLoader.registerReceiver(context, new ScreenOffReceiver(14, this),
                packageChanges, Context.RECEIVER_NOT_EXPORTED);
        context.registerComponentCallbacks(this);
    }

    /**
     * Class-level synchronization makes concurrent first calls create only one instance.
     */
    public static synchronized ThumbnailCache getInstance(ContextWrapper activityContext) {
        if (sInstance == null) {
            sInstance = new ThumbnailCache(activityContext.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * Drops the cached entry and bumps the generation so that a load started
     * before this call is not stored afterwards (see {@link #storeEntry}).
     */
    public final synchronized void invalidate() {
        cachedEntry = null;
        refreshSamplingBitmap = null;
        // The order stamp moves too, so an entry keyed to the stamp before this call no longer
        // matches in storeEntry, and readers of getOrderStamp see the change.
        startup++;
        version++;
    }

    public final synchronized long getGeneration() {
        return version;
    }

    public final synchronized long getOrderStamp() {
        return startup;
    }

    /** Keeps the entry only if no invalidation happened since its load began. */
    public final synchronized void storeEntry(DiagnosticSnapshot entry, long loadVersion) {
        // Both the generation and the origin stamp must match. Otherwise the entry is dropped
        // silently.
        if (version == loadVersion && entry.source.snapshot.offset == startup) {
            cachedEntry = entry;
        }
    }

    @Override
    public final void onConfigurationChanged(Configuration configuration) {
        invalidate();
    }

    @Override
    public final void onLowMemory() {
        invalidate();
    }

    @Override
    public final void onTrimMemory(int level) {
        // 10 is TRIM_MEMORY_RUNNING_LOW; milder levels keep the cache.
        if (level >= 10) {
            invalidate();
        }
    }
}
