/*
 * Finishes one daily wallpaper fetch for a DailyWallpaperController. It checks that the request
 * still stands and, for a movie source whose day has rolled over, cancels and requests a fresh
 * load. Otherwise it commits the fetched file to the store, records the outcome in the trace and
 * log, and reports a status text chosen from the result. Any IOException goes to the controller's
 * onError. The finally block closes the temporary file holder and finishes the fetch on every
 * path.
 */
package app.ui;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;

public final class WallpaperUpdateTask implements Runnable {
    public final DailyWallpaperController controller;
    public final int category;
    public final long requestId;
    public final String source;
    public final String day;
    public final long revision;
    public final OperationTrace trace;
    public final boolean success;
    public final boolean manual;
    public final ResultCallback2 error;
    public final TempFileHolder message;

    public WallpaperUpdateTask(DailyWallpaperController controller, int category, long requestId, String source, String day, long revision, OperationTrace trace, boolean success, boolean manual, ResultCallback2 error, TempFileHolder message) {
        this.controller = controller;
        this.category = category;
        this.requestId = requestId;
        this.source = source;
        this.day = day;
        this.revision = revision;
        this.trace = trace;
        this.success = success;
        this.manual = manual;
        this.error = error;
        this.message = message;
    }

    @Override
    public final void run() {
        int category = this.category;
        long requestId = this.requestId;
        String source = this.source;
        String day = this.day;
        ResultCallback2 error = this.error;
        TempFileHolder message = this.message;
        DailyWallpaperController controller = this.controller;
        // Picks between the Chinese and English status strings below.
        boolean chinese = controller.useChinese;
        WallpaperStore prefs = controller.prefs;

        try {
            // Any IOException thrown here skips the whole commit and goes to onError.
            controller.throwIfCancelled(category, requestId);
            long now = System.currentTimeMillis();
            boolean movieDaily = "movie-daily".equals(source);
            long revision = this.revision;
            OperationTrace trace = this.trace;
            boolean success = this.success;
            boolean manual = this.manual;

            // A movie wallpaper fetched for a day that is already over is dropped and loaded again
            if (movieDaily && !day.equals(DailyWallpaperController.formatDay(source, now))) {
                // A reload for the new day happens only while the store's revision matches the one
                // this fetch carries. Otherwise the task aborts with InterruptedIOException.
                if (prefs.getRevision() != revision) {
                    throw new InterruptedIOException("\u80cc\u666f\u5df2\u53d8\u5316\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9");
                }

                trace.finish("CANCELLED", "crossed_day");
                // The current load is cancelled before a new one is requested with the same source
                // and flags. The finally block still closes the holder and finishes this request
                // id.
                controller.cancel();
                controller.requestLoad(source, success, manual, error);
                return;
            }

            trace.setStage("COMMIT");
            WallpaperStore store = controller.prefs;
            WallpaperEntry entry = message.source;
            boolean fromCache = message.shared;
            File file = message.tempFile;
            // The commit counts only when the store accepts it for this revision and request id. A
            // false result is treated as an interruption and handled by onError.
            if (!store.saveDailyIfCurrent(entry, file, success, revision, requestId)) {
                throw new InterruptedIOException("\u80cc\u666f\u5df2\u53d8\u5316\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9");
            }

            String displayDate = entry.getDisplayDate();
            String contentDay;
            // Only a value of eight to ten digits and hyphens is logged as the content day.
            // Anything else, such as a title, is logged as unknown.
            if (displayDate.matches("[0-9-]{8,10}")) {
                contentDay = displayDate;
            } else {
                contentDay = "unknown";
            }

            DiagnosticLog2.logInfo("wallpaper.daily.context", "attempt=" + trace.attemptId + " contentDay=" + contentDay);
            trace.finish("COMPLETED", fromCache ? "offline_cache" : "committed");
            // On success the source's timestamp is reset to 0 and the fetch is finished.
            // finishFetch is called again in the finally block.
            prefs.setTimestamp(source, 0L);
            prefs.finishFetch(requestId);
            // Clearing loading and loadFuture marks the controller idle before the status is
            // reported.
            controller.loading = false;
            controller.loadFuture = null;

            String status;
            // Status precedence: a cached result first, then an unsuccessful movie fetch whose
            // entry does not match today's slot, then a manual fetch whose file is owned, and
            // otherwise the saved-offline message.
            if (fromCache) {
                status = chinese ? "\u7535\u89c6\u79bb\u7ebf\uff0c\u6b63\u5728\u4f7f\u7528\u7f13\u5b58" : "TV offline. Using cached wallpaper";
            } else if (!success && "movie-daily".equals(source) && !DesktopBackupManager.matchesSlot(source, DailyWallpaperController.today(source), entry)) {
                status = chinese ? "\u6682\u672a\u83b7\u53d6\u5230\u4eca\u65e5\u7535\u5f71\uff0c\u6cbf\u7528\u4e0a\u4e00\u5f20" : "Today's movie is not available yet. Keeping the previous image";
            } else if (manual && message.owned) {
                status = chinese ? "\u6682\u65e0\u65b0\u56fe\u7247\uff0c\u4fdd\u7559\u5f53\u524d\u80cc\u666f" : "No new image. Current background kept";
            } else {
                status = chinese ? "\u58c1\u7eb8\u5df2\u4fdd\u5b58\u5230\u672c\u5730  \u65ad\u7f51\u53ef\u7528" : "Wallpaper cached  Available offline";
            }

            controller.finish(source, status, true, error);
            if ("movie-daily".equals(source)) {
                // After a movie wallpaper is committed, the controller prefetches for today.
                controller.prefetch(DailyWallpaperController.today(source));
            }

            // Only successful automatic fetches trigger a refresh.
            if (success && !manual) {
                controller.refresh();
            }
        } catch (IOException e) {
            controller.onError(category, requestId, source, e, error);
        } finally {
            // Runs on every path, including the day-rollover return and any error, so the holder
            // is closed and the request id is finished.
            message.close();
            prefs.finishFetch(requestId);
        }
    }
}
