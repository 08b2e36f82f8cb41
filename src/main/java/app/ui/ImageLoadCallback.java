/*
 * Carries a WallpaperScreen, a generation number and a media path into two asynchronous callbacks,
 * and drops any result whose generation no longer matches the screen. onResult compares against
 * pickerIndex and also needs the picker to be open. onBitmapReady compares against transitionId
 * and needs the screen not to be released.
 */
package app.ui;

import android.graphics.Bitmap;

public final class ImageLoadCallback implements ResultCallback2, BitmapCallback {
    public final WallpaperScreen owner;
    public final int generation;
    public final String path;

    public ImageLoadCallback(WallpaperScreen screen, int generation, String path) {
        this.owner = screen;
        this.generation = generation;
        this.path = path;
    }

    @Override
    public final void onResult(String path, boolean cached) {
        WallpaperScreen screen = owner;
        int currentGeneration = this.generation;
        if (currentGeneration != screen.pickerIndex || screen.picker == null) {
            return;
        }
        // A cached result saves the carried path as the screensaver's media id, and only if a
        // screensaver loads; a non-cached result just shows a status with code 2.
        if (cached) {
            ScreensaverSettings screensaver = screen.loadScreensaver();
            if (screensaver == null) {
                return;
            }
            screen.saveScreensaver(screensaver.withMediaId(this.path), true);
            return;
        }
        screen.showStatus(path, 2);
    }

    @Override
    public final void onBitmapReady(Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        WallpaperScreen screen = owner;
        int currentGeneration = screen.transitionId;
        if (this.generation == currentGeneration && !screen.released) {
            screen.worker.execute(new UiUpdateTask2(screen, path, bitmap, generation));
            return;
        }
        // A stale bitmap, or one that arrives after release, is recycled here because no task will
        // receive it.
        bitmap.recycle();
    }
}
