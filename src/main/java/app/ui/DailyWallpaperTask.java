/*
 * Carries one of two follow-up steps for the daily video wallpaper, chosen by which constructor
 * built it. Mode 0 completes a movie prefetch on a DailyWallpaperController: it clears the
 * prefetch state, may record the prefetched day in shared preferences, then refreshes the
 * controller. Mode 1 reacts to a video failure on a WallpaperScreen. It either rewrites a copy of
 * the catalog to move to another video or back to the pre-video static wallpaper, or it only shows
 * an error status. The captured generation is checked against the store revision before anything
 * is written.
 */
package app.ui;

import app.core.StatusCodes;

import java.io.IOException;
import java.util.HashSet;

public final class DailyWallpaperTask implements Runnable {

    public final int mode;
    /**
     * Holds a DailyWallpaperController in mode 0 or a WallpaperScreen in mode 1; run casts it
     * according to mode.
     */
    public final Object target;
    /**
     * In mode 0 it is compared with the controller's generation; in mode 1 it is the code handed
     * to StatusCodes.buildErrorMessage.
     */
    public final int token;
    public final boolean force;
    public final String day;
    /**
     * Store revision captured at creation; writes happen only while the store still reports this
     * value.
     */
    public final long generation;

    public DailyWallpaperTask(DailyWallpaperController target, int token, boolean force, String day, long generation) {
        this.mode = 0;
        this.target = target;
        this.token = token;
        this.force = force;
        this.day = day;
        this.generation = generation;
    }

    public DailyWallpaperTask(WallpaperScreen target, boolean force, long generation, String day, int token) {
        this.mode = 1;
        this.target = target;
        this.force = force;
        this.generation = generation;
        this.day = day;
        this.token = token;
    }

    private void applyPrefetchResult() {
        DailyWallpaperController controller = (DailyWallpaperController) target;
        // When the controller's generation has moved on, this result is dropped without touching
        // the prefetch fields or refreshing.
        if (token != controller.generation) {
            return;
        }
        controller.prefetchActive = false;
        controller.prefetchFuture = null;
        // The day is written only when forced, still active, still equal to today's movie-daily
        // day and the revision is unchanged; a task made for yesterday that runs after midnight
        // writes nothing but still refreshes.
        if (force && controller.active && day.equals(DailyWallpaperController.today("movie-daily"))
                && controller.prefs.getRevision() == generation) {
            WallpaperStore store = controller.prefs;
            synchronized (store) {
                store.appContext.getSharedPreferences("daily-wallpaper-updates", 0).edit()
                        .putString("movie-prefetched-day", day)
                        .apply();
            }
        }
        controller.refresh();
    }

    @Override
    public void run() {
        switch (mode) {
            case 0:
                applyPrefetchResult();
                return;
            default: {
                WallpaperScreen host = (WallpaperScreen) target;
                // This first check is made without the lock, so it is repeated below once the
                // store monitor is held.
                if (force && host.active && !host.released && generation == host.settings.getRevision()) {
                    try {
                        WallpaperStore store = host.settings;
                        HashSet failed = host.failedKeys;
                        boolean skipped;
                        synchronized (store) {
                            // The revision can change between the first test and taking the
                            // monitor, so a mismatch here abandons the work with no status shown.
                            if (generation != store.getRevision()) {
                                return;
                            }
                            // Edits go to a copy, so the stored catalog changes only through
                            // saveCatalog.
                            WallpaperCatalog config = store.catalog.copy();
                            // Move on to another playable video, or restore the previous wallpaper.
                            String next;
                            if (config.rotating) {
                                next = config.nextExcluding(day, failed);
                            } else {
                                next = null;
                            }
                            if (next == null) {
                                // The old static wallpaper is restored only if its entry still
                                // exists; otherwise the unchanged copy is saved.
                                if (config.findEntry(config.staticBeforeVideo) != null) {
                                    config.current = config.staticBeforeVideo;
                                    config.rotating = config.rotationBeforeVideo;
                                    config.normalize();
                                }
                            } else {
                                config.current = next;
                                config.lastVideo = next;
                            }
                            store.saveCatalog(config);
                            // A found replacement selects the skipped message; no replacement
                            // selects the restored-static message.
                            skipped = next != null;
                        }
                        host.reloadWallpaper();
                        host.restartPlayback();
                        String message;
                        if (skipped) {
                            message = host.chinese ? "已跳过无法播放的壁纸" : "Skipped an unplayable wallpaper";
                        } else {
                            message = host.chinese
                                    ? "动态壁纸暂不可用，已恢复静态壁纸"
                                    : "Video wallpaper unavailable; static wallpaper restored";
                        }
                        host.showStatus(message, 2);
                    } catch (IOException e) {
                        host.showStatus(!host.chinese ? "Unable to save background. Current settings kept."
                                : "背景保存失败，已保留原设置", 2);
                    }
                } else if (host.active) {
                    // Recovery is not attempted here: an active screen hides the blur layer and
                    // shows the error text for token.
                    if (host.blurLayer.isShowing()) {
                        host.blurLayer.disable();
                    }
                    host.showStatus(StatusCodes.buildErrorMessage(token, host.chinese), 2);
                }
                return;
            }
        }
    }
}
