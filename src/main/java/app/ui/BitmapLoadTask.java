/*
 * Renders one icon for an AppListAdapter whose panel is a BatchModePanel, then hands the bitmap to
 * the panel's runOnMain as an ImageTask of mode 6. The render is skipped if the handle is
 * canceled, the panel's refreshToken no longer equals generation, or the panel is destroyed.
 */
package app.ui;

import android.graphics.Bitmap;

import java.io.IOException;

public final class BitmapLoadTask implements Runnable {

    public final AppListAdapter host;
    public final DownloadHandle handle;
    public final int generation;
    public final IconSet iconSet;
    public final String path;
    public final String cacheKey;
    public final int size;
    public final String label;
    public final FocusTile tile;

    public BitmapLoadTask(AppListAdapter host, DownloadHandle handle,
            int generation, IconSet iconSet, String path, String cacheKey,
            int size, String label, FocusTile tile) {
        this.host = host;
        this.handle = handle;
        this.generation = generation;
        this.iconSet = iconSet;
        this.path = path;
        this.cacheKey = cacheKey;
        this.size = size;
        this.label = label;
        this.tile = tile;
    }

    @Override
    public void run() {
        // The handle leaves pendingTasks on every exit, including the early return and swallowed
        // failures.
        try {
            handle.throwIfCanceled();
            // Checked before rendering so outdated or destroyed work costs no render.
            if (generation != ((BatchModePanel) host.panel).refreshToken || ((BatchModePanel) host.panel).destroyed) {
                return;
            }
            Bitmap bitmap = QuietTvUtils.renderIcon(((BatchModePanel) host.panel).activity3, iconSet,
                    path, cacheKey, size,
                    ((BatchModePanel) host.panel).activity3.useChineseText, true, handle);
            ((BatchModePanel) host.panel).runOnMain(new ImageTask(host, generation, bitmap, label,
                    tile, 6));
        } catch (IOException | RuntimeException e) {
            // Cancelled or failed renders are dropped.
        } finally {
            ((BatchModePanel) host.panel).pendingTasks.remove(handle);
        }
    }
}
