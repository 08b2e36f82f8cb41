/*
 * Shows a 16:9 preview built from a background image or video, an optional OpenGL ES 3 weather
 * overlay and a clock and info bar. refresh registers the current config inputs with frameState to
 * get a version. It then either hides media for a clock face, shows the weather overlay from
 * cached weather, or loads the selected theme media on a single background thread. generation and
 * pendingSource stop duplicate loads and give each new load a higher number, and detach tears this
 * state down. Ticks posted through uiHandler keep the info bar current while the window has focus.
 */
package app.ui;

import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.core.ScreenOffReceiver;

public final class WeatherView extends FrameLayout {
    public final VideoWallpaper videoView;
    public final ImageView background;
    public final ClockView2 infoBar;
    public final WallpaperStore settings;
    public final HostActivity host;
    public final SettingsRouter router;
    public final HomeTask options;
    public final Handler uiHandler = new Handler(Looper.getMainLooper());
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final DeviceSnapshot frameState = new DeviceSnapshot();
    public TaskRunnable2 pendingTask;
    public WallpaperTextureView weatherOverlay;
    public boolean weatherReady;
    public boolean attached;
    public boolean hidden;
    public boolean weatherShown;
    /**
     * Incremented when a load is issued, when a clock face is shown and on detach; each load gets
     * the value current when it was issued.
     */
    public int generation;
    public ScreensaverSettings config;
    public String label = "";
    public String customPath = "";
    public String lastSource = "";
    /**
     * Cache key of the media load now queued, or "" when none is; refresh returns early if asked
     * to load the same key again.
     */
    public String pendingSource = "";
    /**
     * Theme id whose missing poster is being captured from the video; "" when none is.
     */
    public String currentKey = "";
    /**
     * The frameState version a weather render was last posted for; the -1 set on detach forces a
     * new post.
     */
    public long lastKey = -1;
    public long lastMinute = -1;
    public final DeferredAction2 tickTask = new DeferredAction2(14, this);
    public final ScreenOffReceiver receiver = new ScreenOffReceiver(22, this);

    public WeatherView(HostActivity host, SettingsRouter router, HomeTask options) {
        super(host);
        this.host = host;
        this.router = router;
        this.options = options;
        settings = WallpaperStore.getInstance(host);
        setFocusable(false);
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        background = new ImageView(host);
        background.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(background, new LayoutParams(-1, -1));
        videoView = new VideoWallpaper(host, this);
        videoView.setSoundEnabled(false);
        if (QuietTvUtils.supportsOpenGlEs3(host)) {
            weatherOverlay = new WallpaperTextureView(host,
                    new DesktopBackupManager(this, router, host), null);
            View side = weatherOverlay.container;
            (side != null ? side : weatherOverlay).setVisibility(GONE);
            addView(side != null ? side : weatherOverlay, new LayoutParams(-1, -1));
        }
        infoBar = new ClockView2(host, 67.2f * host.uiScale, 10.56f * host.uiScale);
        addView(infoBar, new LayoutParams(-1, -1));
    }

    public void refresh() {
        if (!attached || config == null || hidden) return;
        WallpaperCatalog prepared = settings.copyCatalog();
        String effectiveId = "custom".equals(config.mode) && !customPath.isEmpty()
                ? customPath : config.resolveMediaId(prepared);
        long previous = frameState.version;
        // The returned version is compared with the previous one, and when it changed the pending
        // draw-listener handle is run and dropped. Flip-clock mode submits "center" in place of
        // the time position, so that position does not change the inputs.
        long version = frameState.beginLoad(2, Arrays.asList(config.mode, config.showTime,
                config.showWeather, config.flipShowSeconds,
                config.isFlipClockMode() ? "center" : config.timePosition,
                config.weatherPosition, config.clockOptions, effectiveId,
                settings.getCacheKey(effectiveId), prepared.weather,
                prepared.weatherDayNight));
        if (previous != version && pendingTask != null) {
            pendingTask.run();
            pendingTask = null;
        }
        boolean generated = config.usesClockFace();
        weatherShown = false;
        setBackgroundColor(Color.BLACK);
        background.setVisibility(generated ? GONE : VISIBLE);
        // A generated clock face needs no media, so the overlay and video stop. Bumping generation
        // and emptying pendingSource make a later media refresh issue a fresh load.
        if (generated) {
            if (weatherOverlay != null) {
                weatherOverlay.setWindowActive(false);
                (weatherOverlay.container != null ? weatherOverlay.container
                        : weatherOverlay).setVisibility(GONE);
            }
            generation++;
            pendingSource = "";
            videoView.disable();
            scheduleRefresh(version);
            return;
        }
        prepared = settings.copyCatalog();
        WeatherReport cachedWeather = new HomePrefs(host, 3)
                .getCachedWeather(host.isPrimaryPage());
        // The weather overlay shows only in follow mode with weather enabled, a GL overlay present
        // and a cached report fresh at this moment.
        boolean showWeather = "follow".equals(config.mode)
                && prepared.weather && weatherOverlay != null && cachedWeather != null
                && cachedWeather.isFresh(System.currentTimeMillis());
        if (weatherOverlay != null) {
            (weatherOverlay.container != null ? weatherOverlay.container : weatherOverlay)
                    .setVisibility(showWeather ? VISIBLE : GONE);
            weatherOverlay.setWindowActive(attached && showWeather);
            if (showWeather) {
                weatherOverlay.setOpacity(0);
                weatherOverlay.setSource(
                        ComponentChecker.resolveEffect(cachedWeather.weather,
                                cachedWeather.weatherIcon),
                        SunPosition.compute(System.currentTimeMillis(),
                                cachedWeather.latitude, cachedWeather.longitude,
                                prepared.weatherDayNight), cachedWeather.detail);
            }
        }
        weatherShown = showWeather;
        if (!showWeather) weatherReady = false;
        if (showWeather) {
            videoView.disable();
            // Posts the render callback once per version, so repeated refreshes with unchanged
            // inputs queue no extra renders.
            if (lastKey != version) {
                lastKey = version;
                weatherOverlay.postRender(new ScheduledAction(this, version, 0));
            }
        } else if ("follow".equals(config.mode) && prepared.weather) {
            frameState.failLoad(host.selectByMode("天气效果暂不可用，预览未同步", "Weather preview unavailable"),
                    version);
        }
        String mediaIdentifier = "custom".equals(config.mode) && !customPath.isEmpty()
                ? customPath : config.resolveMediaId(prepared);
        ThemeInfo selected = prepared.findEntry(mediaIdentifier);
        if (selected == null) {
            frameState.failLoad(host.selectByMode("背景素材不可用", "Background media unavailable"),
                    version);
            return;
        }
        String candidate = settings.getCacheKey(mediaIdentifier);
        // Same media as last shown: reuse it, starting it again if it is a video; a still image
        // without weather schedules a draw-based refresh for this version.
        if (candidate.equals(lastSource)) {
            showMedia(selected);
            if (!selected.isVideo() && !weatherShown) scheduleRefresh(version);
            return;
        }
        // A load for this key is already queued, so a second one is not issued.
        if (candidate.equals(pendingSource)) {
            return;
        }
        pendingSource = candidate;
        videoView.disable();
        int issued = ++generation;
        executor.execute(new ThreadTask(this, selected, issued, candidate, 26));
    }

    /**
     * Returns at once when already detached, so teardown runs once per attach. Besides
     * unregistering the receiver and stopping playback, it cancels frameState, runs the pending
     * draw listener, clears the overlay's render callback and resets lastKey, generation and
     * pendingSource so the next refresh starts over.
     */
    public void detach() {
        if (!attached) return;
        infoBar.setDigitsActive(false);
        attached = false;
        host.unregisterReceiver(receiver);
        weatherReady = false;
        frameState.cancel();
        lastKey = -1;
        if (pendingTask != null) {
            pendingTask.run();
            pendingTask = null;
        }
        if (weatherOverlay != null) weatherOverlay.postRender(null);
        generation++;
        pendingSource = "";
        uiHandler.removeCallbacks(tickTask);
        videoView.disable();
        if (weatherOverlay != null) weatherOverlay.setWindowActive(false);
    }

    public void showMedia(ThemeInfo selected) {
        // Only a video theme starts here, and never while the weather overlay covers the preview.
        if (!attached || !selected.isVideo() || weatherShown) return;
        long version = frameState.version;
        videoView.setSoundEnabled(false);
        videoView.start(selected, null, new RemoteStateCallback(this, version, selected));
        if (videoView.rendered) scheduleRefresh(version);
    }

    public void scheduleRefresh(long version) {
        // Skips when detached, when the version is stale, when the load has an error, or when no
        // parts are pending and a key is already set.
        if (!attached || version != frameState.version || !frameState.error.isEmpty()
                || (frameState.pendingParts == 0 && frameState.key != null)) return;
        if (pendingTask != null) {
            pendingTask.run();
            pendingTask = null;
        }
        // Only one draw listener is kept, and invalidate requests a draw.
        pendingTask = QuietTvUtils.addDrawListener(this, new ScheduledAction(this, version, 1));
        invalidate();
    }

    public void updateInfo(long now) {
        if (config == null) return;
        // Minute count since the epoch, so now = 125000 ms gives 2.
        lastMinute = now / 60000L;
        WeatherReport cachedWeather = new HomePrefs(host, 3)
                .getCachedWeather(host.isPrimaryPage());
        boolean fresh = cachedWeather != null && cachedWeather.isFresh(now);
        // Stale or missing weather binds empty text; otherwise the city, temperature and condition
        // are joined by two spaces.
        String text = fresh ? cachedWeather.city + "  "
                + cachedWeather.formatTemperature() + "  " + cachedWeather.weather : "";
        infoBar.bind(config, now, text);
    }

    public void scheduleTick(long now) {
        uiHandler.removeCallbacks(tickTask);
        if (!attached || !hasWindowFocus() || config == null) return;
        long interval = config.refreshIntervalMillis();
        // Aligns the tick to the next multiple of the interval: with interval 60000 and now 125000
        // the delay is 55000 ms, landing at 180000. The earlier callback is removed first, so at
        // most one tick is queued.
        uiHandler.postDelayed(tickTask, interval - (now % interval));
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Height is forced to 9/16 of the given width, so width 1280 gives 720, whatever the
        // parent offers.
        super.onMeasure(widthMeasureSpec,
                MeasureSpec.makeMeasureSpec(Math.round(width * 9f / 16f), MeasureSpec.EXACTLY));
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (infoBar != null) infoBar.setDigitsActive(attached && hasFocus);
        // Video pauses while the window lacks focus and resumes when focus returns; ticks are
        // scheduled only while focused.
        if (videoView != null && attached) videoView.setPaused(!hasFocus);
        long now = System.currentTimeMillis();
        if (attached && hasFocus) {
            updateInfo(now);
            scheduleTick(now);
        } else if (uiHandler != null) {
            uiHandler.removeCallbacks(tickTask);
        }
    }
}
