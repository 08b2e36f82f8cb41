/*
 * Runnable for the actions of the wallpaper and display settings page, chosen by a fixed code. The
 * actions are: refresh, sound toggle, jump to the weather component, media backdrop toggle, day
 * mode toggle, details dialog, debounced weather click, and the movie-info toggle. Toggles change
 * state first, then call refreshView and updatePreview so the row and the preview agree. Storage
 * failures arrive as IOException and are shown through setError instead of being thrown.
 */
package app.ui;

import android.content.SharedPreferences;
import android.view.View;

import home.quiet.tv.AppManagementActivity;

import java.io.IOException;

public final class PageActionRunnable implements Runnable {
    public final WallpaperSettings page;
    public final int action;

    public PageActionRunnable(WallpaperSettings page, int action) {
        this.action = action;
        this.page = page;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                WallpaperSettings update = page;
                // A locked page skips the refresh, so a pending update cannot redraw it.
                if (!update.locked) {
                    update.refreshView();
                }
                break;
            case 1:
                WallpaperSettings settings = page;
                settings.getClass();
                try {
                    // The new enabled value is the inverse of the catalog's current sound flag. If
                    // the write throws, the refresh and preview are skipped and only the error
                    // message is shown.
                    settings.store.setEnabled(!settings.store.copyCatalog().sound);
                    settings.refreshView();
                    settings.updatePreview();
                } catch (IOException error) {
                    settings.setError(error.getMessage());
                }
                break;
            case 2:
                AppManagementActivity activity = page.activity;
                activity.getClass();
                // Switches to page 7 only when it is not already showing, so the panel is not
                // rebuilt needlessly. The cast below assumes page 7's active panel is a
                // DesktopSettings and throws ClassCastException otherwise.
                if (activity.currentPage != 7) {
                    activity.showPage(7);
                }
                DesktopSettings desktop = (DesktopSettings) activity.activePanel;
                // Focus moves to the weather row before the dialog opens, so focus returns there
                // when the dialog closes.
                desktop.wallpaperSettings.weatherRow.requestFocusFromTouch();
                QuietTvUtils.showComponentDialog(desktop.activity, "weather");
                break;
            case 3:
                WallpaperSettings backdrop = page;
                boolean wasOn = backdrop.mediaApplied;
                backdrop.mediaApplied = !wasOn;
                // The background view is rebuilt only when media is being turned on; turning it
                // off just refreshes.
                if (!wasOn) {
                    backdrop.backgroundView.rebuild();
                }
                backdrop.refreshView();
                backdrop.updatePreview();
                break;
            case 4:
                WallpaperSettings mode = page;
                mode.dayMode = !mode.dayMode;
                // Order matters here: the flag flips and the page counts as initialized, the UI
                // and preview redraw, and apply writes the new mode last.
                mode.initialized = true;
                mode.refreshView();
                mode.updatePreview();
                mode.apply();
                break;
            case 5:
                page.showDetailsDialog();
                break;
            case 6:
                WallpaperSettings callback = page;
                View container = callback.container;
                PageActionRunnable onWeatherClick = callback.onWeatherClick;
                // Removing any pending copy before posting keeps at most one weather click queued.
                // For example, three quick taps lead to a single run.
                container.removeCallbacks(onWeatherClick);
                container.post(onWeatherClick);
                break;
            default:
                WallpaperSettings movies = page;
                try {
                    QuizSettingsStore store = new QuizSettingsStore(movies.activity, 0);
                    // A missing "show-movie-info" value counts as true, so the first toggle stores
                    // false. A successful write clears any earlier error message.
                    boolean shown =
                            ((SharedPreferences) store.primary).getBoolean("show-movie-info", true);
                    store.setSetting(!shown, "show-movie-info");
                    movies.errorMessage = "";
                    movies.refreshView();
                    movies.updatePreview();
                } catch (IOException error2) {
                    movies.setError(error2.getMessage());
                }
                break;
        }
    }
}
