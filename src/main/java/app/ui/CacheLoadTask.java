/*
 * Loads one wallpaper file through the owner's store, from cache or network, and hands the result
 * or the failure back to the owner's main handler. Each task carries every parameter so that the
 * follow-up task or the error path receives the same values.
 */
package app.ui;

import android.os.Handler;

import java.io.IOException;

public final class CacheLoadTask implements Runnable {
  public final DailyWallpaperController owner;
  public final OperationTrace tracker;
  public final int position;
  public final long startTime;
  public final boolean allowCache;
  public final boolean forceNetwork;
  public final String key;
  public final String cacheName;
  public final long maxAge;
  public final ResultCallback2 callback;

  public CacheLoadTask(DailyWallpaperController owner, OperationTrace tracker, int position, long startTime, boolean allowCache, boolean forceNetwork, String key, String cacheName, long maxAge, ResultCallback2 callback) {
    this.owner = owner;
    this.tracker = tracker;
    this.position = position;
    this.startTime = startTime;
    this.allowCache = allowCache;
    this.forceNetwork = forceNetwork;
    this.key = key;
    this.cacheName = cacheName;
    this.maxAge = maxAge;
    this.callback = callback;
  }

  @Override
  public final void run() {
    DailyWallpaperController owner = this.owner;
    Handler handler = owner.mainHandler;
    try {
      tracker.setStage("LOAD_CACHE_OR_NETWORK");
      ProgressCallback progress = new ProgressCallback(position, startTime, owner);
      TempFileHolder result;
      // The cache is read only when allowCache is true and forceNetwork is false. For example,
      // allowCache true with forceNetwork true becomes load(key, true, false, ...).
      if (allowCache && !forceNetwork) {
        result = owner.store.load(key, false, true, progress, cacheName);
      } else {
        result = owner.store.load(key, forceNetwork, false, progress, cacheName);
      }
      // The loaded result and all original parameters go to a WallpaperUpdateTask, which runs on
      // the owner's handler rather than here.
      handler.post(new WallpaperUpdateTask(owner, position, startTime, key, cacheName, maxAge, tracker, allowCache, forceNetwork, callback, result));
    } catch (IOException | OutOfMemoryError e) {
      // Failures are reported back on the owner's handler
      handler.post(() -> owner.onError(position, startTime, key, e, callback));
    }
  }
}
