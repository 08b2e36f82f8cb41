package app.ui;

import java.io.File;

/**
 * What one daily-wallpaper load produced, for WallpaperUpdateTask to commit: the image record,
 * the downloaded file (null when the cached image is kept), whether the cached image stands in
 * because the network failed, and whether the source offered nothing newer than the cache.
 */
public final class FetchResult {
    public final WallpaperEntry entry;
    public final File file;
    public final boolean fromCache;
    public final boolean unchanged;

    public FetchResult(WallpaperEntry entry, File file, boolean fromCache, boolean unchanged) {
        this.entry = entry;
        this.file = file;
        this.fromCache = fromCache;
        this.unchanged = unchanged;
    }
}
