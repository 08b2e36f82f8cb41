/*
 * Coordinates fetching the daily wallpaper on one background thread and reports state to the UI
 * through onChanged. refresh reads a copy of the catalog and the stored check times to decide
 * whether to start a full load through requestLoad or, for the movie-daily source, a prefetch.
 * scheduleRefresh then re-posts refreshTask for the next day boundary or for an earlier movie
 * check. Each load or prefetch captures the generation counter, and requestLoad and cancel
 * increment it, so throwIfCancelled and onError can discard work that was superseded. Fetch stamps
 * from prefs.beginFetch are handed back through prefs.finishFetch on cancel and on error.
 */
package app.ui;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.activity.ComponentActivity;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import app.ui.TagKeys;

public final class DailyWallpaperController {
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final ExecutorService executor;
    public final WallpaperStore prefs;
    public final WallpaperLoader store;
    public final DesktopBackupManager resolver;
    public final boolean useChinese;
    public final Runnable onChanged;
    /**
     * Posted only by scheduleRefresh, which removes any earlier post first, and removed by stop,
     * so at most one refresh is pending.
     */
    public final PollingTask refreshTask = new PollingTask(5, this);
    public boolean active;
    public boolean loading;
    public boolean prefetchActive;
    public String prefetchDay = "";
    public String requestedDay = "";
    public Future loadFuture;
    public Future prefetchFuture;
    /**
     * Volatile so throwIfCancelled sees the increments made by requestLoad and cancel when it runs
     * on another thread; a task whose captured value differs is treated as cancelled.
     */
    public volatile int generation;
    /**
     * Stamp of the latest requestLoad; cancel releases it with finishFetch.
     */
    public long requestStamp;
    public boolean succeeded = true;
    public String statusMessage = "";
    /**
     * Holds the source key last passed to finish or requestLoad; statusText shows statusMessage
     * only for that source.
     */
    public String statusDay = "";
    public OperationTrace trace;

    public DailyWallpaperController(ComponentActivity activity, WallpaperStore prefs, boolean useChinese, Runnable onChanged) {
        // A single thread runs loads and prefetches one after another, so they never overlap.
        this.executor = Executors.newSingleThreadExecutor();
        this.prefs = prefs;
        this.useChinese = useChinese;
        this.onChanged = onChanged;
        this.store = new WallpaperLoader(activity.getApplicationContext());
        this.resolver = new DesktopBackupManager(activity.getApplicationContext(), prefs, store);
    }

    public void stop() {
        // Cleared before cancelling so the active guards in onError and scheduleRefresh stop any
        // later status report or repost.
        active = false;
        mainHandler.removeCallbacks(refreshTask);
        cancel();
    }

    public void refresh() {
        WallpaperCatalog catalog = prefs.copyCatalog();
        String source = DesktopBackupManager.wallpaperSource(catalog);
        boolean fixed = "movie-daily".equals(source);
        String day = DailyWallpaperController.today(source);
        // A movie-daily load started for a day that has since rolled over in Asia/Shanghai is
        // cancelled, which clears loading so the new day can load below.
        if (active && loading && fixed && !day.equals(requestedDay)) {
            cancel();
        }
        // Bails out while inactive, while a load or another pending source is running, when the
        // catalog is not on daily, or, for sources other than movie-daily, before elapsedRealtime
        // reaches the stored timestamp for that source.
        if (!active || loading || !prefs.getPendingSource().isEmpty() || !"daily".equals(catalog.current)
                || !fixed && SystemClock.elapsedRealtime() < prefs.getTimestamp(source)) return;

        if (prefetchActive) {
            // A prefetch already running for today's movie day is kept; any other prefetch is
            // cancelled so new work can start.
            if (fixed && day.equals(prefetchDay)) return;
            cancel();
        }

        WallpaperEntry entry = catalog.dailyImages.get(source);
        // A missing cache or an entry for another day triggers a load; movie-daily waits for its
        // next-check wall-clock time, other sources wait until the resolver is ready.
        if (!prefs.isDailyCached(entry) || !DesktopBackupManager.matchesSlot(source, day, entry)) {
            if (fixed ? System.currentTimeMillis() >= prefs.getMovieNextCheck(day) : resolver.isReady()) {
                requestLoad(source, false, false, null);
            }
        } else if (fixed && !prefs.isMoviePrefetched(day) && resolver.isReady()
                && System.currentTimeMillis() >= prefs.getMovieNextCheck(day)) {
            // The cached movie image is current but not prefetched, so the check time is recorded
            // before prefetching and scheduleRefresh re-arms the timer.
            prefs.setMovieChecked(day, System.currentTimeMillis());
            prefetch(day);
            scheduleRefresh();
        }
    }

    public void prefetch(String day) {
        WallpaperCatalog catalog = prefs.copyCatalog();
        // Runs only when active, idle, not yet prefetched for this day, the resolver is ready, the
        // movie-daily timestamp has passed and the catalog still shows the daily movie source.
        if (!active || prefetchActive || prefs.isMoviePrefetched(day)
                || !resolver.isReady()
                || SystemClock.elapsedRealtime() < prefs.getTimestamp("movie-daily")
                || !"daily".equals(catalog.current)
                || !"movie-daily".equals(DesktopBackupManager.wallpaperSource(catalog))) {
            return;
        }
        prefetchActive = true;
        prefetchDay = day;
        // Unlike requestLoad, the generation is not incremented, so the prefetch is tied to the
        // current value and any later cancel or requestLoad invalidates it.
        final int capturedGeneration = generation;
        final long capturedRevision = prefs.getRevision();
        prefetchFuture = executor.submit(new BackgroundTask(this, day, capturedGeneration, capturedRevision, 0));
    }

    public void requestLoad(String source, boolean announce, boolean prefetch,
            ResultCallback2 completion) {
        // An inactive controller still answers through finish, so completion is called with a
        // failure instead of being dropped.
        if (!active) {
            finish(source, useChinese ? "页面已关闭，请重新打开" : "Reopen this page to continue", false, completion);
            return;
        }
        // cancel also bumps the generation and releases the previous stamp.
        if (prefetchActive) cancel();
        final long stamp;
        final long revision;
        try {
            // Locking prefs keeps the revision read and beginFetch together; an IOException from
            // beginFetch is reported through finish with its own message and nothing is submitted.
            synchronized (prefs) {
                revision = prefs.getRevision();
                stamp = prefs.beginFetch(source);
                // Only a plain automatic movie-daily load, with no announce, prefetch or
                // completion, records a check time for today.
                if (!announce && !prefetch && completion == null && "movie-daily".equals(source)) {
                    prefs.setMovieChecked(DailyWallpaperController.today(source), System.currentTimeMillis());
                }
            }
        } catch (IOException e) {
            finish(source, e.getMessage(), false, completion);
            return;
        }
        // Any earlier trace is closed as cancelled before the new one replaces it.
        if (trace != null) trace.finish("CANCELLED", "superseded");
        final OperationTrace currentTrace = new OperationTrace("wallpaper.daily.operation",
                "source=" + ("movie-daily".equals(source) ? "movie" : "bing-cn".equals(source) ? "bing" : "other")
                        + " apply=" + announce + " force=" + prefetch);
        trace = currentTrace;
        final String day = DailyWallpaperController.today(source);
        requestedDay = day;
        DiagnosticLog2.logInfo("wallpaper.daily.context", "attempt=" + currentTrace.attemptId
                + " requestedDay=" + day);
        // Pre-increment: if generation was 4, the task captures 5, and every older task holding 4
        // now fails throwIfCancelled.
        final int capturedGeneration = ++generation;
        requestStamp = stamp;
        loading = true;
        statusMessage = "";
        statusDay = source;
        // onChanged runs before submitting so the UI sees loading set and the status cleared.
        onChanged.run();
        loadFuture = executor.submit(new CacheLoadTask(this, currentTrace,
                capturedGeneration, stamp, announce, prefetch, source, day, revision, completion));
    }

    public void throwIfCancelled(int capturedGeneration, long stamp) throws InterruptedIOException {
        // Any of three signals cancels: a newer generation, an interrupt from Future.cancel(true),
        // or prefs no longer treating the stamp as current.
        if (capturedGeneration != generation || Thread.currentThread().isInterrupted()
                || !prefs.isFetchCurrent(stamp)) {
            throw new InterruptedIOException("壁纸操作已取消");
        }
    }
    public void cancel() {
        if (trace != null) trace.finish("CANCELLED", "inactive_or_superseded");
        // Bumping both counters invalidates the captured generation of running tasks and the
        // loader's own work, and cancel(true) interrupts their threads.
        generation++;
        store.cancelGeneration++;
        store.connectionSlot.cancelPending();
        if (loadFuture != null) loadFuture.cancel(true);
        if (prefetchFuture != null) prefetchFuture.cancel(true);
        loadFuture = null;
        prefetchFuture = null;
        prefetchActive = false;
        // finishFetch is called with requestStamp whether or not a load is running.
        prefs.finishFetch(requestStamp);
        loading = false;
    }

    public void onError(int capturedGeneration, long stamp, String entryKey,
            Throwable error, ResultCallback2 completion) {
        // The trace is closed only for the current generation, since a stale task's trace was
        // already finished by the requestLoad or cancel that superseded it.
        if (capturedGeneration == generation && trace != null) {
            trace.finish(error instanceof InterruptedIOException ? "CANCELLED" : "FAILED",
                    error.getClass().getSimpleName());
        }
        // The stamp is released even for stale or inactive tasks, so no fetch stays open; only the
        // UI update below is skipped for them.
        prefs.finishFetch(stamp);
        if (capturedGeneration != generation || !active) return;
        loading = false;
        loadFuture = null;
        String message;
        // InterruptedIOException covers throwIfCancelled; error types not listed fall back to the
        // generic network message.
        if (error instanceof InterruptedIOException) {
            message = useChinese ? "背景已变化，请重新选择" : "Background changed. Select again";
        } else if (error instanceof OutOfMemoryError) {
            message = useChinese ? "内存不足，无法处理壁纸" : "Not enough memory to process wallpaper";
        } else if (error instanceof ServerIoException2) {
            message = useChinese ? "近期必应图片均未开放壁纸下载" : "Recent Bing images are unavailable for wallpaper download";
        } else if (error instanceof RateLimitException) {
            message = useChinese ? "壁纸来源请求过于频繁，请稍后重试" : "Wallpaper source rate limited. Try later";
        } else {
            message = useChinese ? "壁纸获取失败，请检查电视网络或稍后重试"
                    : "Unable to get wallpaper. Check the TV network or try later";
        }
        DiagnosticLog2.logInfo("wallpaper.daily.failed", "source=" + entryKey
                + " error=" + error.getClass().getSimpleName());
        String fullMessage = message + "  " + (useChinese ? "已保留当前背景" : "Current background kept");
        finish(entryKey, fullMessage, false, completion);
    }

    public void finish(String entryKey, String message, boolean ok, ResultCallback2 completion) {
        // Scheduling first means every outcome, success or failure, re-arms the refresh timer
        // while active.
        scheduleRefresh();
        statusDay = entryKey;
        statusMessage = message;
        succeeded = ok;
        onChanged.run();
        // completion receives the same message shown in the status.
        if (completion != null) completion.onResult(message, ok);
    }
    public void scheduleRefresh() {
        mainHandler.removeCallbacks(refreshTask);
        WallpaperCatalog catalog = prefs.copyCatalog();
        String source = DesktopBackupManager.wallpaperSource(catalog);
        long now = System.currentTimeMillis();
        // One second past the next midnight in the source's time zone.
        Calendar next = Calendar.getInstance("movie-daily".equals(source)
                ? TimeZone.getTimeZone("Asia/Shanghai") : TimeZone.getDefault());
        next.add(Calendar.DAY_OF_YEAR, 1);
        next.set(Calendar.HOUR_OF_DAY, 0);
        next.set(Calendar.MINUTE, 0);
        next.set(Calendar.SECOND, 1);
        next.set(Calendar.MILLISECOND, 0);
        // At 23:30 the calendar moves to tomorrow 00:00:01, so delay is 30 minutes and 1 second.
        long delay = next.getTimeInMillis() - now;
        if ("movie-daily".equals(source)) {
            String day = DailyWallpaperController.today(source);
            boolean ready = DesktopBackupManager.matchesSlot(source, day, catalog.dailyImages.get(source));
            // When today's movie image is not matched or not prefetched, an earlier wake-up is
            // picked: the stored next check if it lies ahead, 1 second if the image is missing and
            // nextCheck is 0, otherwise 15 minutes; the smaller of that and the midnight delay
            // wins.
            if (!ready || !prefs.isMoviePrefetched(day)) {
                long nextCheck = prefs.getMovieNextCheck(day);
                long wait = nextCheck > now
                        ? nextCheck - now
                        : (!ready && nextCheck == 0 ? 1000 : 15 * 60 * 1000);
                delay = Math.min(delay, wait);
            }
        }
        // Delays under one second, such as a nextCheck 200 ms away, are raised to 1000 ms.
        if (active) mainHandler.postDelayed(refreshTask, Math.max(1000, delay));
    }

    public String statusText(String source, boolean movie) {
        // Precedence: a pending fetch for this source, then a stored status for it, then the
        // not-cached hint, then the cached line.
        boolean message = source.equals(prefs.getPendingSource());
        if (message) return useChinese ? "正在获取壁纸…" : "Getting wallpaper…";
        if (source.equals(statusDay) && !statusMessage.isEmpty()) return statusMessage;
        WallpaperCatalog catalog = prefs.copyCatalog();
        WallpaperEntry entry = catalog.dailyImages.get(source);
        if (!prefs.isDailyCached(entry)) {
            String active = "daily".equals(catalog.current)
                    && source.equals(DesktopBackupManager.wallpaperSource(catalog))
                    ? (useChinese ? "暂用本地壁纸，获取成功后自动切换" : "Using a local wallpaper until the daily image is ready")
                    : (useChinese ? "启用后每天自动更新，断网保留上一张" : "Updates daily; keeps the previous image offline");
            return active;
        }
        // Only the movie source shows an image date; other sources, or an empty date, get the
        // generic cached text.
        String date = movie ? entry.getDisplayDate() : "";
        if (date.isEmpty()) return useChinese ? "壁纸已保存到本地  断网可用" : "Wallpaper cached  Available offline";
        String chineseText = TagKeys.concat("图片日期 ", date, "  断网可用");
        String englishText = TagKeys.concat("Image date ", date, "  Available offline");
        String finalText = useChinese ? chineseText : englishText;
        return finalText;
    }

    public static String today(String source) { return DailyWallpaperController.formatDay(source, System.currentTimeMillis()); }

    public static String formatDay(String source, long value) {
        // A new formatter per call, since SimpleDateFormat instances are not safe to share between
        // threads.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        // An instant at 17:00 UTC is already the next calendar day in Asia/Shanghai (UTC+8) but
        // can still be the current day in the device zone, so movie-daily and other day keys may
        // differ.
        if ("movie-daily".equals(source)) {
            sdf.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
        }
        return sdf.format(new Date(value));
    }

}
