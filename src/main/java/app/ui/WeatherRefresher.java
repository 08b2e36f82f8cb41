/*
 * Keeps a cached weather report up to date and pushes it, with a status line, to a StatusListener.
 * start registers for connectivity changes, publishes the cached report and asks for an update,
 * while stop unregisters and cancels. refresh passes several gates (started and allowed, backoff,
 * cache age, connectivity, a ten-second spacing) before it either requests a location or submits a
 * fetch to the single-thread executor. Delayed retries and the periodic poll go through the
 * main-thread handler, and generation and cacheKey travel with each request.
 */
package app.ui;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import app.action.ActionWrapper;
import app.core.ScreenOffReceiver;

import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public final class WeatherRefresher {
    public final boolean chinese;
    public final Context context;
    public final StatusListener listener;
    /**
     * One worker thread, so fetches run one at a time off the main thread.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Delayed refreshes and the periodic poll are posted here and run on the main thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final HomePrefs settings;
    public final LocationFinder sourceFetcher;
    public final WeatherClient store;
    public final DeferredAction refreshRunnable = new DeferredAction(this, 1);
    public final PollingTask periodicRunnable = new PollingTask(25, this);
    public final ScreenOffReceiver connectivityReceiver = new ScreenOffReceiver(25, this);
    /**
     * Set when a fetch starts and cleared by cancelRefresh; refresh skips while it is set.
     */
    public boolean loading;
    public boolean pending;
    /**
     * When set, even a forced refresh waits out backoffUntilMs, and start and forceRefresh leave
     * the backoff in place.
     */
    public boolean rateLimited;
    // Bumped on every new or cancelled refresh so that stale results can be told apart.
    public int generation;
    /**
     * A SystemClock.elapsedRealtime deadline, so wall-clock changes do not shorten it.
     */
    public long backoffUntilMs;
    public Future refreshTask;
    public WeatherReport cachedWeather;
    /**
     * Compared in start against a key rebuilt from settings; a change clears backoff and status.
     */
    public String cacheKey = "";
    public String statusMessage = "";
    public boolean started;
    public boolean suspended;
    public OperationTrace refreshEvent;
    /**
     * Static, so the ten-second spacing in refresh holds across every instance in the process.
     */
    public static long lastRefreshMs;

    public WeatherRefresher(Context context, boolean chinese, StatusListener listener){
        try {
            this.context = context;
            this.chinese = chinese;
            this.listener = listener;
            this.settings = new HomePrefs(context, 3);
            this.sourceFetcher = new LocationFinder(context);
            this.store = new WeatherClient(context);
        } catch (Throwable th) {
            throw th;
        }
    }

    /**
     * Skip logs are gated by ProbeDiagnostics under a 60-second window.
     */
    public static void logRefreshSkipped(String reason){
        if (ProbeDiagnostics.tryAcquireProbe("weather.skipped", 60000L)) {
            DiagnosticLog2.logInfo("weather.refresh.skipped", "reason=".concat(reason));
        }
    }

    public final void cancelRefresh(){
        OperationTrace event = this.refreshEvent;
        if (event != null) {
            event.finish("CANCELLED", "inactive_or_settings_changed");
        }
        // The running task is cancelled with interruption and loading is cleared, so refresh is no
        // longer blocked.
        this.generation++;
        this.sourceFetcher.cancelUpdates();
        Future task = this.refreshTask;
        if (task != null) {
            task.cancel(true);
        }
        this.store.state.cancelPending();
        this.loading = false;
    }

    public final boolean isRefreshAllowed(){
        // A refresh is allowed when weather is enabled in settings, or when pending or suspended
        // is set.
        return this.settings.isWeatherEnabled() || this.pending || this.suspended;
    }

    public final void stop(){
        // The started flag pairs this unregister with the register in start; unregistering a
        // receiver that is not registered throws.
        if (this.started) {
            this.started = false;
            this.context.unregisterReceiver(this.connectivityReceiver);
            DeferredAction runnable = this.refreshRunnable;
            Handler mainHandler = this.handler;
            mainHandler.removeCallbacks(runnable);
            mainHandler.removeCallbacks(this.periodicRunnable);
            cancelRefresh();
        }
    }

    public final void refresh(boolean forced){
        this.handler.removeCallbacks(this.refreshRunnable);
        // Each call first drops any queued delayed refresh. It then publishes the current state
        // and returns when not started, not allowed, or already loading.
        if (!this.started || !isRefreshAllowed() || this.loading) {
            logRefreshSkipped(this.loading ? "already_loading" : "inactive_or_not_needed");
            publishState();
            return;
        }
        long elapsedRealtime = SystemClock.elapsedRealtime();
        long currentTimeMillis = System.currentTimeMillis();
        // A forced refresh skips a plain backoff but not a rate limit: with backoffUntilMs 5 s
        // away and rateLimited set, it reschedules itself 5 s later.
        if (elapsedRealtime < this.backoffUntilMs && (!forced || this.rateLimited)) {
            logRefreshSkipped(this.rateLimited ? "rate_limited" : "backoff");
            scheduleRefresh(this.backoffUntilMs - elapsedRealtime);
            publishState();
            return;
        }
        if (!forced) {
            WeatherReport weatherReport = this.cachedWeather;
            // Unforced calls keep a fresh cached report younger than 30 minutes and wake again at
            // its 30-minute mark; a report fetched 10 minutes ago gives a 20-minute delay. A
            // negative age, from a clock set back, falls through to a fetch.
            if (weatherReport != null && weatherReport.isFresh(currentTimeMillis)) {
                long cacheAge = currentTimeMillis - this.cachedWeather.fetchedAt;
                if (cacheAge >= 0L && cacheAge < 1800000L) {
                    if (ProbeDiagnostics.tryAcquireProbe("weather.cache", 60000L)) {
                        DiagnosticLog2.logInfo("weather.cache", "fresh=true ageMs=" + (currentTimeMillis - this.cachedWeather.fetchedAt));
                    }
                    scheduleRefresh(1800000L - (currentTimeMillis - this.cachedWeather.fetchedAt));
                    publishState();
                    return;
                }
            }
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) this.context.getSystemService("connectivity");
        NetworkInfo activeNetworkInfo = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
        // When offline, this sets the unavailable message and returns without scheduling a retry.
        if (activeNetworkInfo == null || !activeNetworkInfo.isConnected()) {
            DiagnosticLog2.logInfo("weather.refresh.skipped", "reason=offline");
            this.statusMessage = this.chinese ? "\u5929\u6c14\u6682\u4e0d\u53ef\u7528" : "Weather unavailable";
            publishState();
            return;
        }
        long lastRefresh = lastRefreshMs;
        // Starts are spaced at least 10 s apart: 4 s after the last start, this call reschedules
        // in 6 s and returns without publishing.
        if (lastRefresh > 0L) {
            long sinceLastRefresh = elapsedRealtime - lastRefresh;
            if (sinceLastRefresh < 10000L) {
                scheduleRefresh(10000L - sinceLastRefresh);
                return;
            }
        }
        String provider = this.settings.getProvider();
        // Unknown provider names are logged as other, so the trace label stays within a fixed set.
        this.refreshEvent = new OperationTrace("weather.refresh", "automatic=" + this.settings.isLocationUnset() + " provider=" + (!Arrays.asList("auto", "qweather", "uapi", "openweather", "openmeteo").contains(provider) ? "other" : provider));
        // The start time and the new generation i are claimed before dispatch, and i goes with the
        // request together with the current cacheKey.
        lastRefreshMs = elapsedRealtime;
        this.loading = true;
        this.statusMessage = "";
        publishState();
        int i = this.generation + 1;
        this.generation = i;
        String key = this.cacheKey;
        // With no location set, a location lookup runs first and its ActionWrapper callback
        // receives the same generation and key. Otherwise the stored adcode is fetched directly on
        // the executor.
        if (this.settings.isLocationUnset()) {
            ActionWrapper callback = new ActionWrapper(this, i, key, 7);
            this.sourceFetcher.requestLocation(callback);
            return;
        }
        String adcode = this.settings.prefs.getString("adcode", "");
        OperationTrace event = this.refreshEvent;
        if (event != null) {
            event.setStage("FETCH");
        }
        DispatchTask task = new DispatchTask(this, null, adcode, i, key, event);
        this.refreshTask = this.executor.submit(task);
    }

    public final void publishState(){
        StatusListener statusListener;
        // When refresh is not allowed, the listener gets an empty status with no report.
        if (!isRefreshAllowed()) {
            this.listener.onStatus(null, "", false);
            return;
        }
        WeatherReport weatherReport = this.cachedWeather;
        // Only a fresh report is published; a stale one is treated as absent.
        if (weatherReport != null && weatherReport.isFresh(System.currentTimeMillis())) {
            weatherReport = this.cachedWeather;
        } else {
            weatherReport = null;
        }
        String string = this.statusMessage;
        if (weatherReport != null) {
            // A shown report is labelled Not updated when an error message is pending or the
            // report is at least an hour old; otherwise the status is blank.
            if (!this.statusMessage.isEmpty() || weatherReport.ageMillis(System.currentTimeMillis()) >= 3600000L) {
                string = this.chinese ? "\u672a\u66f4\u65b0" : "Not updated";
            } else {
                string = "";
            }
        }
        statusListener = this.listener;
        // With nothing to show and no load running, the unavailable text is sent instead of an
        // empty status.
        if (weatherReport == null && string.isEmpty() && !this.loading) {
            if (this.chinese) {
                statusListener.onStatus(weatherReport, "\u5929\u6c14\u6682\u4e0d\u53ef\u7528", this.loading);
                return;
            } else {
                statusListener.onStatus(weatherReport, "Weather unavailable", this.loading);
                return;
            }
        }
        statusListener.onStatus(weatherReport, string, this.loading);
    }

    public final void start(){
        if (!this.started) {
            this.started = true;
            // A changed cache key clears the backoff, unless rate-limited, and clears the old
            // status.
            String key = this.settings.buildCacheKey(this.chinese);
            if (!key.equals(this.cacheKey)) {
                this.cacheKey = key;
                if (!this.rateLimited) {
                    this.backoffUntilMs = 0L;
                }
                this.statusMessage = "";
            }
            this.cachedWeather = this.settings.getCachedWeather(this.chinese);
            // Connectivity changes are watched only between start and stop.
            this.context.registerReceiver(this.connectivityReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
            publishState();
            refresh(false);
            // The periodic poll is first posted one minute after start.
            this.handler.postDelayed(this.periodicRunnable, 60000L);
        }
    }

    public final void scheduleRefresh(long delayMs){
        DeferredAction runnable = this.refreshRunnable;
        Handler mainHandler = this.handler;
        mainHandler.removeCallbacks(runnable);
        if (this.started && isRefreshAllowed()) {
            // Delays are clamped to at least one second, so a cache expiring in 200 ms is
            // rechecked after 1000 ms. Nothing is queued when stopped or not allowed.
            mainHandler.postDelayed(runnable, Math.max(1000L, delayMs));
        }
    }

    public final void forceRefresh(){
        // Drops any in-flight work, reloads the key and cache from settings, and clears backoff
        // and status before the forced refresh.
        cancelRefresh();
        this.cacheKey = this.settings.buildCacheKey(this.chinese);
        this.cachedWeather = this.settings.getCachedWeather(this.chinese);
        if (!this.rateLimited) {
            this.backoffUntilMs = 0L;
        }
        this.statusMessage = "";
        publishState();
        refresh(true);
    }

    public final void setSuspended(boolean z){
        // Since suspended counts toward isRefreshAllowed, a change may either start a refresh or
        // cancel the current one and remove queued refreshes.
        if (this.suspended != z) {
            this.suspended = z;
            if (isRefreshAllowed()) {
                publishState();
                refresh(false);
            } else {
                this.handler.removeCallbacks(this.refreshRunnable);
                cancelRefresh();
                publishState();
            }
        }
    }
}
