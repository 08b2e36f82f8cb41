/*
 * Keeps one icon library per app files directory, shared through getInstance, with a single-thread
 * executor that runs initialization and then refresh loads one at a time. resolveIcon returns a
 * disk-cached icon file, or downloads the icon through the throttled bridge, verifies it and
 * stores it while holding the disk cache's lock. refresh uses the refreshing, pendingRefresh and
 * lastRefreshTime fields under the instance lock so that refreshes don't overlap or repeat too
 * often.
 */
package app.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import app.dispatch.SwitchDispatcher;
import app.io.CachedAvatarInfo;
import app.io.AtomicFile2;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public final class IconLibrary {
    /**
     * Keyed by the absolute path of the files directory, and read and filled by getInstance while
     * it holds the class lock.
     */
    public static final HashMap instances = new HashMap();
    public final Context context;
    public final ExecutorService executor;
    public final Future initTask;
    public final AvatarStore diskCache;
    public final BitmapLruCache memoryCache;
    public final AtomicFile2 indexFile;
    public final QuietTvBridge throttle;
    public final CopyOnWriteArraySet listeners;
    public final Handler handler;
    public byte[] lastPayload;
    public byte[] cachedBytes;
    public volatile IconPackManifest pendingRequest;
    public IconPackManifest lastRequest;
    public volatile UpdateRecord loader;
    public boolean refreshing;
    public boolean pendingRefresh;
    public long lastRefreshTime;

    public IconLibrary(Context context) {
        this.executor = Executors.newSingleThreadExecutor();
        this.listeners = new CopyOnWriteArraySet();
        this.handler = new Handler(Looper.getMainLooper());
        this.memoryCache = new BitmapLruCache(4194304, 1);
        this.context = context;
        this.diskCache = new AvatarStore(new File(context.getCacheDir(), "icon-library-v1"));
        this.indexFile = new AtomicFile2(new File(context.getFilesDir(), "icon-library-index.json"));
        this.throttle = new QuietTvBridge(10, new SwitchDispatcher(this, context, 18));
        // Initialization is submitted first, so any refresh load queued later on this
        // single-thread executor runs after it.
        this.initTask = this.executor.submit(new CallableTask2(3, this));
    }

    public static synchronized IconLibrary getInstance(Context context) {
        // If there is no application context, the given context is used, so the map key and the
        // library's context come from the same object.
        Context appContext = context.getApplicationContext();
        if (appContext != null) {
            context = appContext;
        }

        String dir = context.getFilesDir().getAbsolutePath();
        IconLibrary lib = (IconLibrary) instances.get(dir);
        if (lib == null) {
            lib = new IconLibrary(context);
            instances.put(dir, lib);
        }

        return lib;
    }

    /**
     * Buffers the whole stream in memory and throws as soon as the running total would pass limit.
     * For example, with limit 10000 a first read of 8192 bytes passes, and a second read of 8192
     * fails because 16384 > 10000. The stream is left open.
     */
    public static byte[] readLimited(InputStream stream, int limit) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];

        while (true) {
            int read = stream.read(buffer);
            if (read == -1) {
                return output.toByteArray();
            }

            if (output.size() + read > limit) {
                throw new IOException("图标资源过大");
            }

            output.write(buffer, 0, read);
        }
    }

    public final File resolveIcon(CachedAvatarInfo info, DownloadHandle handle) throws IOException {
        // Cancellation is checked before the cache lookup and again after the download, so a
        // canceled handle stops the work before any file is written.
        handle.throwIfCanceled();
        File cached = this.diskCache.findCached(info);
        if (cached != null) {
            if (ProbeDiagnostics.tryAcquireProbe("icons.cache", 30000L)) {
                DiagnosticLog2.logInfo("icons.cache", "hit=true");
            }

            return cached;
        }

        byte[] data = this.throttle.downloadIcon(info.url, info.size, new TaskRouter(4, info), handle, false);
        handle.throwIfCanceled();
        AvatarStore store = this.diskCache;
        // Holding the store's lock makes the recheck and the write one step: if a concurrent
        // caller stored the same icon first, its file is returned instead of being written again.
        synchronized (store) {
            info.verify(data);
            File stored = store.findCached(info);
            if (stored != null) {
                return stored;
            }

            if (!store.directory.isDirectory() && !store.directory.mkdirs()) {
                throw new IOException("无法保存图标缓存");
            }

            File target = new File(store.directory, info.key + ".png");
            // Written to a temp file first so a partial write never takes the cached icon's place.
            File temp = File.createTempFile("incoming-", ".tmp", store.directory);
            try {
                try (FileOutputStream stream = new FileOutputStream(temp)) {
                    stream.write(data);
                    stream.getFD().sync();
                }
                // A failed rename throws. The finally block then removes the leftover temp file,
                // and after a successful rename the temp path no longer exists, so nothing is
                // deleted.
                if (!temp.renameTo(target)) {
                    throw new IOException("无法保存已验证图标");
                }
            } finally {
                if (temp.exists()) {
                    temp.delete();
                }
            }

            store.trimCache(target);
            return target;
        }
    }

    /**
     * A forced call is queued unless another forced refresh is pending, in which case a
     * StatusMessageTask for the listener is posted to the main thread instead. A normal call is
     * skipped while any refresh is running or pending, or within 900000 ms (15 minutes) of the
     * last normal start, where 0 means there hasn't been one. For example, a call at 1000000 ms
     * after a start at 200000 ms is skipped because 800000 < 900000. Forced calls don't update
     * lastRefreshTime.
     */
    public final synchronized void refresh(boolean force, ValueListener listener) {
        if (force) {
            if (this.pendingRefresh) {
                this.handler.post(new StatusMessageTask(listener, 0));
                return;
            }

            this.pendingRefresh = true;
        } else {
            if (this.refreshing || this.pendingRefresh) {
                return;
            }

            if (this.lastRefreshTime != 0L && SystemClock.elapsedRealtime() - this.lastRefreshTime < 900000L) {
                return;
            }

            this.refreshing = true;
            this.lastRefreshTime = SystemClock.elapsedRealtime();
        }

        this.executor.execute(new LoadTask2(this, force, listener, 9));
    }
}
