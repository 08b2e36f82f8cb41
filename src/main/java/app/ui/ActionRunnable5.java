/*
 * Runs one of five deferred actions, chosen by action, on a target whose type depends on that
 * action; first and second are two ints that each branch reads differently. Action 0 reopens a
 * section of the management activity if its transition sequence still matches. Action 1 maps a
 * desktop slider key to a stored setting and posts the outcome on the setter's handler. Action 2
 * builds the backdrop bitmap and hands it to the UI thread, action 3 reports a video wallpaper
 * failure, and any other value resizes the wallpaper renderer's surface and requests a frame.
 */
package app.ui;

import android.graphics.Bitmap;

import app.action.ThemeHolder;

import home.quiet.tv.AppManagementActivity;

import java.io.IOException;

/**
 * Runnable that carries out one of several deferred actions, chosen by {@code action}.
 */
public final class ActionRunnable5 implements Runnable {
    public final int action;
    public final Object target;
    public final int first;
    public final int second;

    /**
     * The constructor takes the two ints first and the action code third, unlike the field order.
     * Target must have the type the chosen branch casts it to, or run throws ClassCastException.
     */
    public ActionRunnable5(int first, int second, int action, Object target) {
        this.action = action;
        this.target = target;
        this.first = first;
        this.second = second;
    }

    @Override
    public void run() {
        switch (action) {
        case 0: {
        final AppManagementActivity activity = (AppManagementActivity) target;
        final int generation = first;
        final int page = second;
        // Drops requests queued before transitionSeq changed, and any request that arrives while
        // the activity is finishing or destroyed.
        if (generation != activity.transitionSeq || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        // Page that hosts the requested section.
        final int restoredPage = page == 6
                ? 13
                : page == 9
                ? 11
                : 4;
        // Example: page 9 maps to page 11. showPage runs only when that page is not already
        // showing, and then the device sheet opens on top of it.
        if (activity.currentPage != restoredPage) {
            activity.showPage(restoredPage);
        }
        if (page == 6) {
            activity.fileOptionsController.open();
        } else if (page == 9) {
            activity.deviceController.showSheet();
        } else {
            // Any page other than 6 and 9 ends here: 12 opens the about entry, and every other
            // value opens the logs entry.
            activity.showHelpEntry(page == 12 ? "about" : "logs");
        }
            return;
        }

        case 1: {
        final SettingSeekBar request = (SettingSeekBar) target;
        final int value = first;
        final int displayId = second;
        final QuickPanelView setter = request.owner;
        final QuizSettingsStore store = setter.prefs;
        // An empty string means success. On IOException it holds the exception message, which
        // DispatchRunnable receives along with code 19.
        String failure = "";
        try {
            final String key;
            // Maps the UI key to the stored key, for example dockScale to dock-scale. An unknown
            // key throws IllegalArgumentException, which is not caught here, so run exits before
            // anything is posted.
            switch (request.key) {
            case "dockMagnification":
                key = "dock-magnification";
                break;
            case "homeBlur":
                key = "blur";
                break;
            case "dockScale":
                key = "dock-scale";
                break;
            case "brightness":
                key = "brightness";
                break;
            default:
                throw new IllegalArgumentException("Unknown desktop adjustment");
            }
            // brightness and homeBlur are stored as wallpaper effects for displayId. The two dock
            // keys go through setAppearance without a display.
            if (!"brightness".equals(request.key) && !"homeBlur".equals(request.key)) {
                store.setAppearance(value, key);
            } else {
                store.setWallpaperEffect(false, key, value, displayId);
            }
        } catch (IOException e) {
            failure = e.getMessage();
        }
        setter.handler.post(new DispatchRunnable(request, failure, 19));
            return;
        }

        case 2: {
        final HostActivity activity = (HostActivity) target;
        final int type = first;
        final int resID = second;
        // first is the load token and second the generation id. A stale token, or a generation
        // that backdropManager no longer reports as active, drops the work.
        if (type != activity.loadToken || !activity.backdropManager.isGenerationActive(resID)) {
            return;
        }
        String key = null;
        Bitmap source = null;
        boolean dark = false;
        try {
            final WallpaperStore store = WallpaperStore.getInstance(activity);
            final WallpaperCatalog data = store.copyCatalog();
            final ThemeInfo theme = data.findEntry(data.current);

            // For the daily wallpaper the daily source is appended to the cache key, so a new
            // daily source gives a new key even while current stays daily. If the key equals the
            // one already shown, the method returns without posting.
            key = store.getCacheKey(data.current)
                    + ("daily".equals(data.current) ? ":" + data.dailySource : "");
            if (key.equals(activity.backdropKey)) {
                return;
            }
            // dark is true when there is no theme or it is the default theme; in both cases source
            // stays null.
            dark = theme == null || "default".equals(theme.themeId);
            if (theme != null && !"default".equals(theme.themeId)) {
                final Bitmap loaded = AppHelpers.loadWallpaperBitmap(
                        activity, store, theme, 480, 270);
                try {
                    // The backdrop height keeps the screen aspect ratio at a width of 480, with a
                    // minimum of 1. Example: a 1920 by 1080 screen gives round(1080 * 480 / 1920)
                    // = 270.
                    source = activity.supportsBackdrop()
                            ? HostActivity.prepareBackdrop(Math.max(1, Math.round(
                                    activity.getResources().getDisplayMetrics().heightPixels * 480.0F
                                    / activity.getResources().getDisplayMetrics().widthPixels)),
                                    resID, activity.backdropManager, loaded)
                            : loaded;
                } finally {
                    // When a backdrop was prepared, loaded is only an intermediate and is
                    // recycled, even if prepareBackdrop throws. Otherwise loaded is itself the
                    // result and stays alive.
                    if (activity.supportsBackdrop()) {
                        loaded.recycle();
                    }
                }
            }
        } catch (IOException | RuntimeException | OutOfMemoryError e) {
            // After a failure the result is still posted, with whatever key and dark were set
            // before the error and a null source.
            DiagnosticLog2.logInfo("management.backdrop.unavailable",
                    "keep themed background");
        }
        activity.runOnUiThread(new BitmapUpdateTask(
                activity, type, resID, source, key, dark));
            return;
        }

        case 3: {
        // first and second go to reportFailure unchanged.
        final ThemeHolder holder = (ThemeHolder) target;
        ((VideoWallpaper) holder.value).reportFailure(first, second);
            return;
        }

        default: {
        final QuietWallpaperRenderer renderer = (QuietWallpaperRenderer) target;
        // first and second are the new surface width and height. An existing blitter is marked
        // dirty so the requested frame redraws it.
        renderer.surfaceWidth = first;
        renderer.surfaceHeight = second;
        renderer.updateSurfaceSize();
        OverlayController blitter = renderer.blitter;
        if (blitter != null) {
            blitter.dirty = true;
        }
        renderer.requestFrame();
            return;
        }
        }
    }
}
