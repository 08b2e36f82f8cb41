/*
 * Runs deferred HomeActivity work as one Runnable, with the action number picking the step. Many
 * actions just call a HomeActivity method or start DesktopSettingsActivity. Others first check the
 * activity's resumed, started, window-focus or stopping flags, so a task that arrives late does
 * nothing. The larger branches cover a delayed launch of the focused item, Back handling across
 * layers, and a re-sync of settings, weather, wallpaper and screensaver after configuration
 * changes. Action 7 posts the activity's foregroundTask once the first draw is seen.
 */
package app.ui;

import android.content.Context;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.widget.PopupWindow;
import android.widget.TextView;

import home.quiet.tv.BootHomeActivity;
import home.quiet.tv.DesktopSettingsActivity;
import home.quiet.tv.HomeActivity;

import java.io.File;
import java.io.IOException;

public final class HomeActivityTask implements Runnable {
    public final int action;
    public final HomeActivity activity;

    public HomeActivityTask(HomeActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.action) {
            case 0: {
                this.activity.runStartupWork();
                return;
            }
            case 1: {
                HomeActivity homeActivity = this.activity;
                // A button launch needs: launching allowed, a negative pageOffset, a pending key
                // that still names the focused button, and no launch already started. For example,
                // pending key "button:search" matches a focused button whose id is "search".
                if (homeActivity.canLaunch() && homeActivity.pageOffset < 0 && homeActivity.pendingLaunchKey.equals("button:" + homeActivity.focusedButtonId()) && !homeActivity.launchStarted) {
                    // Setting launchStarted before launching makes a second posted copy of this
                    // task fail both checks.
                    homeActivity.launchStarted = true;
                    String buttonId = homeActivity.focusedButtonId();
                    homeActivity.cancelLongPress();
                    ((TextView) homeActivity.homeLayout.buttonViews.get(homeActivity.focusedButtonIndex)).setPressed(false);
                    // The settings button is marked started and un-pressed but is not opened here.
                    if (!"settings".equals(buttonId)) {
                        homeActivity.openButton(buttonId, true);
                    }
                } else {
                    AppEntry entry = homeActivity.focusedEntry();
                    // Otherwise the focused entry is launched only if its package name still
                    // equals the pending key, so a focus change before this task runs cancels the
                    // launch.
                    if (homeActivity.canLaunch() && entry != null && entry.packageName.equals(homeActivity.pendingLaunchKey) && !homeActivity.launchStarted) {
                        homeActivity.launchStarted = true;
                        homeActivity.cancelLongPress();
                        homeActivity.setEntryPressed(false);
                        homeActivity.launchEntry(entry);
                    }
                }
                return;
            }
            case 2: {
                HomeActivity homeActivity2 = this.activity;
                if (homeActivity2.resumed && homeActivity2.hasWindowFocus()) {
                    // The restore offer, guard and default-home check run only while resumed with
                    // window focus. The guard and the check are skipped if the activity is
                    // finishing after the offer.
                    new DesktopBackupManager(homeActivity2, 1).offerRestore(homeActivity2);
                    if (!homeActivity2.isFinishing()) {
                        HomeGuardCoordinator.ensureGuard(homeActivity2);
                        homeActivity2.checkDefaultHome();
                    }
                }
                return;
            }
            case 3: {
                Context context = this.activity;
                try {
                    // The store is read early as a preload; a failure is only logged.
                    new ShortcutStore(new File(context.getFilesDir(), "quick-controls")).reload();
                } catch (IOException e) {
                    DiagnosticLog2.logInfo("quick.controls.preload_failed", "use checked read on open");
                }
                return;
            }
            case 4: {
                Context context2 = this.activity;
                BootHomeActivity.ensureDefault(context2.getApplicationContext());
                return;
            }
            case 5: {
                HomeActivity homeActivity3 = this.activity;
                // Back handling: menus and the long press are cleared first, then the first
                // matching layer below takes the key. KeyTracker.flushPending follows each step
                // that changes something.
                homeActivity3.closeMenus(false);
                homeActivity3.cancelLongPress();
                QuickControlsPresenter quickControlsPresenter = homeActivity3.inlineControls;
                boolean screensaverActive = false;
                // When inline quick controls exist they take Back. If cancelAdjustments returns
                // false they are hidden; otherwise they consumed it and nothing else runs.
                if (quickControlsPresenter != null) {
                    HomeActivity homeActivity4 = quickControlsPresenter.activity;
                    if (!quickControlsPresenter.controls.cancelAdjustments()) {
                        homeActivity4.setQuickControlsVisible(false);
                        KeyTracker.flushPending();
                        return;
                    }
                    return;
                }
                ScreensaverController screensaverController = homeActivity3.remoteKeys;
                // Any screensaver state other than 1 counts as active, and a Back key-down event
                // is handed to it.
                if (!(screensaverController == null || screensaverController.state == 1)) {
                    screensaverActive = true;
                }
                if (screensaverActive) {
                    screensaverController.onKey(new KeyEvent(0, 4));
                    return;
                } else if (!homeActivity3.locked) {
                    if (!homeActivity3.moveSelection.isEmpty()) {
                        homeActivity3.clearSelection();
                        KeyTracker.flushPending();
                        return;
                    }
                    PopupWindow popupWindow = homeActivity3.popup;
                    if (popupWindow == null || !popupWindow.isShowing()) {
                        int pageOffset = homeActivity3.pageOffset;
                        if (pageOffset > 0) {
                            homeActivity3.pageOffset = 0;
                            // Example: maxVisible 12 and countForPage(0) 8 give visibleCount 8.
                            homeActivity3.visibleCount = Math.min(homeActivity3.maxVisible, homeActivity3.countForPage(0));
                            homeActivity3.filterText = "";
                            homeActivity3.rebuildPage(true);
                            KeyTracker.flushPending();
                            return;
                        }
                        return;
                    }
                    homeActivity3.popup.dismiss();
                    KeyTracker.flushPending();
                    return;
                } else {
                    return;
                }
            }
            case 6: {
                this.activity.reloadApps();
                return;
            }
            case 7: {
                HomeActivity homeActivity5 = this.activity;
                if (homeActivity5.resumed) {
                    // Clearing the flag means the first-draw trace is logged once.
                    if (homeActivity5.firstDrawPending) {
                        homeActivity5.firstDrawPending = false;
                        homeActivity5.trace("home.first_draw", "evidence=on_draw_callback_only");
                    }
                    boolean started = homeActivity5.started;
                    if (started && !homeActivity5.foregroundReady) {
                        homeActivity5.foregroundReady = true;
                        HomeActivityTask foregroundTask = homeActivity5.foregroundTask;
                        // Removing callbacks before posting keeps at most one queued
                        // foregroundTask on contentRoot.
                        if (homeActivity5.resumed && started) {
                            homeActivity5.contentRoot.removeCallbacks(foregroundTask);
                            homeActivity5.contentRoot.post(foregroundTask);
                        }
                    }
                }
                return;
            }
            case 8: {
                HomeActivity homeActivity6 = this.activity;
                HomeClockView homeView = homeActivity6.homeLayout;
                if (homeView != null) {
                    // Refreshes the daily movie art on the home layout and, if inline controls are
                    // live, their background.
                    homeView.setMovie(homeActivity6.launcherView.findMovieDailyArt());
                }
                QuickControlsPresenter quickControlsPresenter2 = homeActivity6.inlineControls;
                if (!(quickControlsPresenter2 == null || quickControlsPresenter2.dismissed || quickControlsPresenter2.controls.released)) {
                    quickControlsPresenter2.controls.backgroundDrawable.refresh(null, true);
                    return;
                }
                return;
            }
            case 9: {
                this.activity.checkDefaultHome();
                return;
            }
            case 10: {
                // Actions 10, 11 and 12 all open DesktopSettingsActivity; action 17 also passes
                // "management-page" 9.
                this.activity.startActivity(this.activity.settingsIntent(DesktopSettingsActivity.class));
                return;
            }
            case 11: {
                this.activity.startActivity(this.activity.settingsIntent(DesktopSettingsActivity.class));
                return;
            }
            case 12: {
                this.activity.startActivity(this.activity.settingsIntent(DesktopSettingsActivity.class));
                return;
            }
            case 13:
                HomeActivity.runDeferredCheck(this.activity);
                return;
            case 14: {
                Context context3 = this.activity;
                BootHomeActivity.ensureDefault(context3.getApplicationContext());
                return;
            }
            case 15: {
                HomeActivity homeActivity7 = this.activity;
                if (homeActivity7.resumed && homeActivity7.hasWindowFocus()) {
                    new DesktopBackupManager(homeActivity7, 1).offerRestore(homeActivity7);
                    return;
                }
                return;
            }
            case 16: {
                this.activity.showAppDrawer();
                return;
            }
            case 17: {
                this.activity.startActivity(this.activity.settingsIntent(DesktopSettingsActivity.class).putExtra("management-page", 9));
                return;
            }
            case 18: {
                this.activity.showQuickMenu();
                return;
            }
            case 19: {
                HomeActivity homeActivity8 = this.activity;
                if (!(homeActivity8.stopping || homeActivity8.launcherView == null || homeActivity8.isDestroyed())) {
                    // Settings are reloaded only when the stored "desktop-settings" map differs
                    // from the one last applied.
                    if (!homeActivity8.appliedSettings.equals(homeActivity8.getSharedPreferences("desktop-settings", 0).getAll())) {
                        homeActivity8.loadSettings(false);
                        homeActivity8.applySettings();
                        homeActivity8.refreshLayout();
                    }
                    HomePrefs homePrefs = new HomePrefs(homeActivity8, 3);
                    WeatherReport report = homePrefs.getCachedWeather(homeActivity8.chineseUi);
                    // The signature joins the weather cache key with the report's fetch time, or 0
                    // with no report. The layout refreshes only on a new key or newer report, e.g.
                    // "key:0" changing to "key:12345".
                    String weatherSignature = homePrefs.buildCacheKey(homeActivity8.chineseUi) + ":" + (report == null ? 0L : report.fetchedAt);
                    if (!weatherSignature.equals(homeActivity8.weatherSignature)) {
                        homeActivity8.weatherSignature = weatherSignature;
                        homeActivity8.homeLayout.refresh();
                    }
                    // The phone settings tile refreshes only when started and either resumed or
                    // the content window is visible.
                    if (homeActivity8.started && (homeActivity8.resumed || homeActivity8.contentRoot.getWindowVisibility() == 0)) {
                        homeActivity8.refreshTile("phone_settings");
                    }
                    WallpaperStore store = WallpaperStore.getInstance(homeActivity8);
                    WallpaperCatalog current = store.copyCatalog();
                    // Any change in the catalog fields, daily source, current wallpaper's cache
                    // key or store revision changes this string and reloads the wallpaper.
                    String wallpaperSignature = current.current + current.rotating + current.weather + current.weatherDayNight + current.sound + ":" + current.dailySource + ":" + store.getCacheKey(current.current) + ":" + store.getRevision();
                    if (!wallpaperSignature.equals(homeActivity8.wallpaperSignature)) {
                        homeActivity8.wallpaperSignature = wallpaperSignature;
                        homeActivity8.launcherView.reloadWallpaper();
                    }
                    ScreensaverController screensaverController2 = homeActivity8.remoteKeys;
                    if (screensaverController2 != null) {
                        WallpaperStore wallpaperStore = screensaverController2.prefs;
                        ScreensaverSettings screensaverSettings = null;
                        // A failed load is logged and leaves the screensaver as it was.
                        try {
                            screensaverSettings = screensaverController2.store.getSettingsFor(wallpaperStore.copyCatalog());
                        } catch (IOException e) {
                            DiagnosticLog2.logFailure("screensaver.load.failed", e);
                        }
                        if (screensaverSettings != null) {
                            // This compares references, so any newly returned settings object
                            // counts as changed, even with equal contents.
                            boolean settingsChanged = screensaverController2.settings != screensaverSettings;
                            screensaverController2.settings = screensaverSettings;
                            screensaverController2.updateFlipSound();
                            int state = screensaverController2.state;
                            // In state 1 the idle timer restarts only on changed settings, and
                            // state 4 is left alone. In other states, a new key from settings and
                            // catalog shows the screensaver again; otherwise the clock updates and
                            // state 3 ticks.
                            if (state == 1) {
                                if (settingsChanged) {
                                    screensaverController2.restartIdleTimer();
                                }
                            } else if (state != 4) {
                                if (!screensaverController2.currentKey.equals(screensaverController2.buildKey(screensaverController2.settings, wallpaperStore.copyCatalog()))) {
                                    screensaverController2.showScreensaver();
                                } else {
                                    // The clock and weather overlay is bound to the new settings in place.
                                    screensaverController2.updateClock(System.currentTimeMillis());
                                    if (screensaverController2.state == 3) {
                                        if (settingsChanged) {
                                            screensaverController2.tick();
                                        } else {
                                            screensaverController2.tick();
                                        }
                                    }
                                }
                            }
                        }
                    }
                    DiagnosticLog2.logInfo("home.configuration.applied", "parent=" + OperationTrace.currentParent() + " evidence=configuration_callback_not_presentation");
                    return;
                }
                return;
            }
            case 20: {
                HomeActivity homeActivity9 = this.activity;
                // The automatic update check runs only when resumed, started and foreground-ready.
                // The time it took is logged in milliseconds measured with uptimeMillis.
                if (homeActivity9.resumed && homeActivity9.started && homeActivity9.foregroundReady) {
                    long uptimeMillis = SystemClock.uptimeMillis();
                    UpdateManager.getInstance(homeActivity9).maybeAutoCheck();
                    DiagnosticLog2.logInfo("home.update.foreground", "elapsedMs=" + (SystemClock.uptimeMillis() - uptimeMillis));
                    return;
                }
                return;
            }
            case 21: {
                this.activity.reloadApps();
                return;
            }
            case 22: {
                this.activity.refreshLayout();
                return;
            }
            case 23: {
                this.activity.refreshLayout();
                return;
            }
            // Any action value not listed above runs the deferred restore.
            default:
                HomeActivity.runDeferredRestore(this.activity);
                return;
        }
    }
}
