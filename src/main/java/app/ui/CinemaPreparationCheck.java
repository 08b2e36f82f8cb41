/*
 * Cancellation check for a daily movie wallpaper step. run returns normally only while all of
 * these still match: the controller's generation, the key returned by today("movie-daily"), the
 * prefs revision captured at construction, the catalog's current mode of "daily" and its wallpaper
 * source of "movie-daily". Otherwise it throws InterruptedIOException.
 */
package app.ui;

import java.io.InterruptedIOException;

public final class CinemaPreparationCheck
implements IoTask {
    public final DailyWallpaperController owner;
    public final int generation;
    public final String cacheKey;
    public final long startTime;

    public CinemaPreparationCheck(DailyWallpaperController controller, int generation, String key, long startTime) {
        this.owner = controller;
        this.generation = generation;
        this.cacheKey = key;
        this.startTime = startTime;
    }

    @Override
    public final void run() throws InterruptedIOException {
        DailyWallpaperController controller = this.owner;
        int gen = this.generation;
        String key = this.cacheKey;
        long time = this.startTime;
        WallpaperCatalog catalog = controller.prefs.copyCatalog();
        check: {
            // Any failing test breaks out of the labelled block to the throw, and an interrupted
            // thread also counts as cancelled. Only passing every test reaches the return.
            if (gen != controller.generation || Thread.currentThread().isInterrupted()) break check;
            String today = DailyWallpaperController.today("movie-daily");
            if (!key.equals(today) || controller.prefs.getRevision() != time || !"daily".equals(catalog.current) || !"movie-daily".equals(DesktopBackupManager.wallpaperSource(catalog))) break check;
            return;
        }
        throw new InterruptedIOException("Cinema preparation cancelled");
    }
}
