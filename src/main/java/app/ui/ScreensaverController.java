/*
 * Runs the home screen's screensaver: it arms an idle timer, shows the clock and screensaver
 * media, and exits on user input. `state` starts at 1 and returns to 1 in stopScreensaver.
 * showScreensaver sets it to 2 and exitScreensaver to 4, and tick only acts while it is 3.
 * canStart gates every start and rearm, and refresh reacts only to changes in its result. Each
 * show, exit or stop increments `generation`, and the transition tasks created by show and exit
 * capture the new value. The shared main-thread handler carries the idle and tick runnables, which
 * are removed whenever the state changes.
 */
package app.ui;

import android.animation.ValueAnimator;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.widget.FrameLayout;

import app.action.FlipSoundPlayer;
import app.core.ScreenOffReceiver;

import home.quiet.tv.HomeActivity;

import java.io.IOException;
import java.util.HashMap;

public final class ScreensaverController {
    public final HomeActivity activity;
    public final WallpaperScreen home;
    public final DeviceRules mainController;
    public final WallpaperStore prefs;
    public final CatalogStore store;
    public final ClockView2 view;
    /**
     * Picks which of the two texts the settings-failure toast shows.
     */
    public final boolean interactive;
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Maps a key code to the down time of a press that reached the screensaver, so the rest of
     * that press is consumed.
     */
    public final HashMap keyDownTimes = new HashMap();
    /**
     * 1 is the initial and stopped value; 2 is set when showing and 4 when exiting.
     */
    public int state = 1;
    public WeatherReport weatherReport;
    public ScreensaverSettings settings;
    public String currentKey = "";
    /**
     * Incremented on every show, exit and stop.
     */
    public int generation;
    /**
     * The last canStart result seen by refresh.
     */
    public boolean active;

    public boolean suppressed;
    public boolean paused;
    public boolean keyLocked;

    public final ScreensaverTask idleRunnable = new ScreensaverTask(this, 0);

    /**
     * Minute index (epoch milliseconds divided by 60000) of the last clock update; -1 until the
     * first one.
     */
    public long lastMinute = -1L;
    public final ScreensaverTask tickRunnable = new ScreensaverTask(this, 1);
    public FlipSoundPlayer flipSound;
    /**
     * Registered in the constructor for the screen-off and screen-on broadcasts.
     */
    public final ScreenOffReceiver screenReceiver = new ScreenOffReceiver(21, this);

    /**
     * True for system keys (home, power, TV/STB/AVR power, sleep, wakeup, volume and mute).
     * These never exit the screensaver; they only reset the idle timer (see {@link #onKey}).
     */
    public static boolean isNavigationKey(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_HOME
                || keyCode == KeyEvent.KEYCODE_POWER
                || keyCode == KeyEvent.KEYCODE_TV_POWER
                || keyCode == KeyEvent.KEYCODE_STB_POWER
                || keyCode == KeyEvent.KEYCODE_AVR_POWER
                || keyCode == KeyEvent.KEYCODE_SLEEP
                || keyCode == KeyEvent.KEYCODE_WAKEUP
                || keyCode == KeyEvent.KEYCODE_VOLUME_UP
                || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
                || keyCode == KeyEvent.KEYCODE_VOLUME_MUTE
                || keyCode == KeyEvent.KEYCODE_MUTE;
    }

    public ScreensaverController(HomeActivity activity, HomeRootLayout container, WallpaperScreen home,
                                 float dpScale, boolean interactive, DeviceRules mainController) {
        this.activity = activity;
        this.home = home;
        this.mainController = mainController;
        this.interactive = interactive;
        this.prefs = WallpaperStore.getInstance(activity);
        this.store = CatalogStore.getInstance(activity);
        // Clock sizes scale with dpScale; at a scale of 2 they are 192 and 38.4.
        this.view = new ClockView2(activity, dpScale * 96.0f, dpScale * 19.2f);
        // 8 is View.GONE; the clock stays hidden until the screensaver is shown.
        view.setVisibility(8);
        FlipClockView digitView = view.digitView;
        ScreensaverTask finishedTask = new ScreensaverTask(this, 2);
        // The digit view reports that it finished through task kind 2 of this controller.
        digitView.onFinished = finishedTask;
        // -1 is MATCH_PARENT, so the clock covers the whole container.
        container.addView(view, new FrameLayout.LayoutParams(-1, -1));
        IntentFilter receiverFilter = new IntentFilter("android.intent.action.SCREEN_OFF");
        receiverFilter.addAction("android.intent.action.SCREEN_ON");
        activity.registerReceiver(screenReceiver, receiverFilter);
    }

    public boolean canStart() {
        PowerManager powerManager = (PowerManager) activity.getSystemService("power");
        // Key lock, pause or a host that blocks key actions all prevent starting; after that the
        // screen must be interactive, and a missing PowerManager also counts as no.
        if (this.keyLocked || this.paused || !((HomeActivity) this.mainController.host).isKeyActionAllowed())
            return false;
        return powerManager != null && powerManager.isInteractive();
    }

    public void refresh() {
        boolean canStart = canStart();
        // Acts only when the result changes. Going from false to true arms the idle timer, and
        // going from true to false while the screensaver is up starts the exit.
        if (canStart != this.active) {
            this.active = canStart;
            this.handler.removeCallbacks(this.idleRunnable);
            if (canStart)
                restartIdleTimer();
            else if (this.state != 1)
                exitScreensaver();
        }
    }

    public void startScreensaver() {
        this.handler.removeCallbacks(this.idleRunnable);
        // A start is accepted only from the idle state and only while starting is still allowed.
        if (this.state != 1 || !canStart())
            return;
        ScreensaverSettings settings;
        try {
            // A read failure is logged and handled like missing settings.
            settings = store.getSettingsFor(prefs.copyCatalog());
        } catch (IOException e) {
            DiagnosticLog2.logFailure("screensaver.load.failed", e);
            settings = null;
        }

        this.settings = settings;
        // Settings could not be read: report it and do not start.
        if (this.settings == null) {
            Toaster toaster = Toaster.forActivity(activity);
            toaster.enqueue(this.interactive ? "屏保配置无法读取" : "Unable to read screensaver settings", 2);
            return;
        }
        HomeActivity homeActivity = (HomeActivity) this.mainController.host;
        // Pending keys, the focus pass, the running animation and grid scrolling are stopped
        // before the home's five open states are saved.
        homeActivity.clearPendingKeys();
        homeActivity.cancelFocusPass("screensaver");
        ValueAnimator valueAnimator = homeActivity.screensaverAnimator;
        if (valueAnimator != null)
            valueAnimator.cancel();
        homeActivity.tileGrid.stopScroll();
        homeActivity.savedDockOpenState = homeActivity.dockOpenState;
        homeActivity.savedGridOpenState = homeActivity.gridOpenState;
        homeActivity.savedHeaderOpenState = homeActivity.headerOpenState;
        homeActivity.savedTabOpenState = homeActivity.tabOpenState;
        homeActivity.savedFooterOpenState = homeActivity.footerOpenState;
        showScreensaver();
    }

    public void exitScreensaver() {
        int state = this.state;
        // Nothing to do when already idle or already exiting, so repeated presses do not restart
        // the exit.
        if (state == 1 || state == 4)
            return;
        DiagnosticLog2.logInfo("screensaver.transition", "state=exiting");
        this.view.setDigitsActive(false);
        FlipSoundPlayer flipSoundPlayer = this.flipSound;
        if (flipSoundPlayer != null)
            flipSoundPlayer.release();
        this.state = 4;
        // Removing the tick and ending standby happen under a new generation that the completion
        // task carries.
        int generation = ++this.generation;
        this.handler.removeCallbacks(this.tickRunnable);
        this.mainController.setStandbyMode(false);
        ScreensaverTransitionTask screensaverTransitionTask = new ScreensaverTransitionTask(this, generation, 0);
        WallpaperScreen wallpaperScreen = this.home;
        wallpaperScreen.clearTemporaryMedia();
        WallpaperStore wallpaperStore = wallpaperScreen.settings;
        wallpaperScreen.reloadOnFocus = false;
        // The catalog's current wallpaper is restored, through playVideo for a video entry and
        // showWallpaper otherwise.
        String wallpaperKey = wallpaperStore.copyCatalog().current;
        TaskRunnable2 taskRunnable2 = new TaskRunnable2(wallpaperScreen, screensaverTransitionTask, 28);
        ThemeInfo item = wallpaperStore.copyCatalog().findEntry(wallpaperKey);
        if (item != null && item.isVideo()) {
            wallpaperScreen.playVideo(wallpaperKey, false, 0, taskRunnable2);
        } else {
            wallpaperScreen.showWallpaper(taskRunnable2, wallpaperKey, false);
        }
    }

    public void restartIdleTimer() {
        this.handler.removeCallbacks(this.idleRunnable);
        if (this.state != 1 || !canStart())
            return;
        ScreensaverSettings currentSettings = this.store.currentSettings();
        // An idle time of zero or below disables the timer.
        if (currentSettings == null || currentSettings.idleMinutes <= 0)
            return;
        // Example: idleMinutes 5 gives a delay of 300000 ms.
        this.handler.postDelayed(this.idleRunnable, ((long) currentSettings.idleMinutes) * 60000L);
    }

    public boolean onKey(KeyEvent keyEvent) {
        int keyCode = keyEvent.getKeyCode();
        // System keys never leave the screensaver and are not consumed.
        if (isNavigationKey(keyCode)) {
            restartIdleTimer();
            return false;
        }
        Long downTime = (Long) this.keyDownTimes.get(Integer.valueOf(keyCode));
        // A fresh down event (action 0, repeat 0) whose down time differs from the stored one
        // begins a new press, so the stale entry is dropped.
        if (downTime != null && keyEvent.getAction() == 0 && keyEvent.getRepeatCount() == 0
                && keyEvent.getDownTime() != downTime.longValue()) {
            this.keyDownTimes.remove(Integer.valueOf(keyCode));
            downTime = null;
        }
        // While idle, only the rest of a press that began on the screensaver is consumed.
        if (this.state == 1 && downTime == null)
            return false;
        // A down event is recorded and starts the exit, and the event is consumed.
        if (keyEvent.getAction() == 0) {
            this.keyDownTimes.put(keyCode, keyEvent.getDownTime());
            exitScreensaver();
            return true;
        }
        // The up event ends tracking for that key, and every other action of the press is consumed
        // as well.
        if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
            this.keyDownTimes.remove(Integer.valueOf(keyCode));
        }
        return true;
    }

    public String buildKey(ScreensaverSettings settings, WallpaperCatalog catalog) {
        // Combines mode, the media cache key and both weather flags, so a change in any of them
        // gives a different key.
        return settings.mode + ":" + this.prefs.getCacheKey(settings.resolveMediaId(catalog)) + ":" + catalog.weather
                + ":" + catalog.weatherDayNight;
    }

    public void stopScreensaver() {
        this.view.setDigitsActive(false);
        FlipSoundPlayer flipSoundPlayer = this.flipSound;
        if (flipSoundPlayer != null)
            flipSoundPlayer.release();
        // Unlike exitScreensaver, this always cancels both timers and clears `active`, so the next
        // refresh that can start rearms the timer.
        this.active = false;
        this.handler.removeCallbacks(this.idleRunnable);
        this.handler.removeCallbacks(this.tickRunnable);
        ++this.generation;
        // The visible state is torn down only if the screensaver was not already idle.
        if (this.state != 1) {
            this.state = 1;
            this.view.setVisibility(8);
            DeviceRules mainController = this.mainController;
            ((HomeActivity) mainController.host).tileGrid.setVisibility(0);
            mainController.setStandbyMode(false);
            this.home.clearTemporaryMedia();
            mainController.updateHomeState();
        }
    }

    public void showScreensaver() {
        this.view.setDigitsActive(false);
        this.state = 2;
        int generation = ++this.generation;
        this.handler.removeCallbacks(this.tickRunnable);
        // Standby mode follows the showWeather setting while the screensaver is up.
        boolean showWeather = this.settings.showWeather;
        this.mainController.setStandbyMode(showWeather);
        FlipSoundPlayer flipSoundPlayer = this.flipSound;
        if (flipSoundPlayer != null)
            flipSoundPlayer.release();
        // The old player is dropped, and updateFlipSound, now running in state 2, recreates one
        // only if the settings ask for flip sound.
        this.flipSound = null;
        updateFlipSound();
        WallpaperCatalog copyCatalog = this.prefs.copyCatalog();
        this.currentKey = buildKey(this.settings, copyCatalog);
        String resolveMediaId = this.settings.resolveMediaId(copyCatalog);
        boolean soundOn = false;
        // Weather following needs mode "follow", weather enabled in the catalog, and OpenGL ES 3
        // support.
        boolean follow = "follow".equals(this.settings.mode) && copyCatalog.weather
                && QuietTvUtils.supportsOpenGlEs3(activity);
        boolean weatherDayNight = copyCatalog.weatherDayNight;
        // Sound plays only if it is enabled and the settings can be displayed with this catalog.
        if (this.settings.sound && this.settings.isDisplayable(copyCatalog))
            soundOn = true;
        ScreensaverTransitionTask screensaverTransitionTask = new ScreensaverTransitionTask(this, generation, 1);
        WallpaperScreen wallpaperScreen = this.home;
        DailyWallpaperController dailyWallpaperController = wallpaperScreen.playbackController;
        WallpaperStore wallpaperStore = wallpaperScreen.settings;
        wallpaperScreen.screensaverWeather = follow;
        wallpaperScreen.screensaverCelsius = weatherDayNight;
        wallpaperScreen.screensaverWallpaper = resolveMediaId;
        // The screensaver media is muted unless sound was turned on above.
        wallpaperScreen.screensaverMuted = !soundOn;
        wallpaperScreen.applyBlurConfig();
        wallpaperScreen.handler.removeCallbacks(wallpaperScreen.rotationTask);
        // The daily wallpaper keeps refreshing only when the current wallpaper is "daily";
        // otherwise its controller is stopped.
        if ("daily".equals(wallpaperStore.getCurrentWallpaper())) {
            dailyWallpaperController.active = true;
            dailyWallpaperController.refresh();
            dailyWallpaperController.scheduleRefresh();
        } else {
            dailyWallpaperController.stop();
        }
        wallpaperScreen.blurRenderer.setSuspended(true);
        wallpaperScreen.shadeView.setBackgroundColor(0);
        TaskRunnable2 taskRunnable2 = new TaskRunnable2(wallpaperScreen, screensaverTransitionTask, 26);
        ThemeInfo item = wallpaperStore.copyCatalog().findEntry(resolveMediaId);
        if (item != null && item.isVideo()) {
            wallpaperScreen.playVideo(resolveMediaId, false, 0, taskRunnable2);
        } else {
            wallpaperScreen.showWallpaper(taskRunnable2, resolveMediaId, false);
        }
    }

    public void tick() {
        if (this.state != 3)
            return;
        long now = System.currentTimeMillis();
        updateClock(now);
        this.handler.removeCallbacks(this.tickRunnable);
        long refreshIntervalMillis = this.settings.refreshIntervalMillis();
        // Aligns the next tick to an interval boundary: with a 60000 ms interval and now % 60000 =
        // 12345, the delay is 47655 ms.
        this.handler.postDelayed(this.tickRunnable, refreshIntervalMillis - (now % refreshIntervalMillis));
    }

    public void updateClock(long time) {
        ScreensaverSettings screensaverSettings = this.settings;
        if (screensaverSettings == null)
            return;
        // Stored as a minute index, so updates within the same minute share one value.
        this.lastMinute = time / 60000L;

        // -16777216 is opaque black (0xFF000000) for a clock face; otherwise the background is
        // transparent.
        int background = screensaverSettings.usesClockFace() ? -16777216 : 0;
        this.view.setBackgroundColor(background);
        WeatherReport weatherReport = this.weatherReport;
        // A missing or stale report gives an empty weather line.
        boolean weatherFresh = weatherReport != null && weatherReport.isFresh(time);

        String weatherLine;
        if (weatherFresh) {
            weatherLine = this.weatherReport.city + "  " + this.weatherReport.formatTemperature() + "  "
                    + this.weatherReport.weather;
        } else {
            weatherLine = "";
        }
        this.view.bind(this.settings, time, weatherLine);
    }

    public void updateFlipSound() {
        ScreensaverSettings screensaverSettings = this.settings;
        // The player is released whenever the settings are missing, are not in flip-clock mode,
        // have flip sound off, or the state is neither 2 nor 3.
        if (screensaverSettings == null || !screensaverSettings.isFlipClockMode() || !screensaverSettings.flipSound
                || (this.state != 2 && this.state != 3)) {
            FlipSoundPlayer player = this.flipSound;
            if (player != null) {
                player.release();
                return;
            }
            return;
        }
        // The player is created only when absent; a construction failure is logged and leaves it
        // null.
        if (this.flipSound == null) {
            try {
                this.flipSound = new FlipSoundPlayer(this.activity);
            } catch (RuntimeException e) {
                DiagnosticLog2.logFailure("screensaver.flip_sound.unavailable", e);
            }
        }
    }

}
