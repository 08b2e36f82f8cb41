/*
 * Process-wide store for the wallpaper catalog, kept as JSON in files/wallpapers/catalog.json
 * through AtomicFile, plus the user wallpaper files, video posters and daily images stored in two
 * alternating slots. Mutators copy the in-memory catalog, change the copy and hand it to
 * saveCatalog, which writes, syncs and reads the file back before swapping the copy in, so a
 * failed save leaves memory unchanged. revision counts selection changes, while fetchSeq and
 * pendingSource allow one daily-image fetch at a time. saveDailyIfCurrent commits a fetched image
 * only if neither changed since the fetch began. Most methods synchronize on the instance, and
 * fetch listeners run while that lock is held.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.Log;

import app.components.ComponentManager;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class WallpaperStore {
    public static WallpaperStore instance;
    public final Context appContext;
    public final AtomicFile catalogFile;
    public final CatalogStore catalogStore;
    public final File storageDir;
    /**
     * Run on each beginFetch and on each finishFetch that clears a fetch, while the instance lock
     * is held.
     */
    public final HashSet<Runnable> fetchListeners = new HashSet<>();
    /**
     * In memory only; a missing id reads as 0, and storing 0 removes the entry.
     */
    public final HashMap<String, Long> timestamps = new HashMap<>();
    public CatalogStore movieCache;
    public WallpaperCatalog catalog;
    public long fetchSeq;
    /**
     * Empty means no fetch is in progress; otherwise it names the source being fetched.
     */
    public String pendingSource = "";
    /**
     * Bumped by changes to the selected wallpaper or mode. A fetch records it first, so its result
     * is dropped if the user changed the selection meanwhile.
     */
    public long revision;

    public WallpaperStore(Context context) {
        appContext = context.getApplicationContext();
        catalogStore = CatalogStore.getInstance(context);
        storageDir = new File(context.getFilesDir(), "wallpapers");
        if (storageDir.isDirectory() || storageDir.mkdirs()) {
            File catalogPath = new File(storageDir, "catalog.json");
            catalogFile = new AtomicFile(catalogPath);
            // A leftover catalog.json.bak counts as existing data, so only a true first launch
            // writes the defaults. If that save fails, the file is still missing and the next
            // launch tries again.
            if (!catalogPath.exists() && !new File(storageDir, "catalog.json.bak").exists()) {
                catalog = new WallpaperCatalog();
                catalog.selectAndFix("yosemite-valley");
                catalog.selectWallpaper("daily");
                try {
                    saveCatalog(catalog);
                } catch (IOException e) {
                    Log.w("QuietTV", "Wallpaper migration will retry on next launch");
                }
            } else {
                try {
                    // An unreadable or malformed file is replaced in memory by an empty
                    // WallpaperCatalog. Nothing is written here, so the file is left untouched until
                    // the next save.
                    catalog = WallpaperCatalog.fromJson(new JSONObject(new String(catalogFile.readFully(), TextEncoding.CHARSET)));
                } catch (IOException | JSONException e) {
                    Log.w("QuietTV", "Wallpaper catalog could not be read");
                    DiagnosticLog2.logFailure("wallpaper.catalog.failed", e);
                    catalog = new WallpaperCatalog();
                }
            }
            // Drop user wallpapers whose files are gone
            Iterator iterator = catalog.customEntries.iterator();
            while (iterator.hasNext()) {
                if (!getWallpaperFile(((ThemeInfo) iterator.next()).themeId).isFile()) {
                    iterator.remove();
                }
            }
            catalog.normalize();
            try {
                catalogStore.ensureSettings(catalog);
            } catch (IOException e2) {
                DiagnosticLog2.logFailure("screensaver.load.failed", e2);
            }
        } else {
            throw new IllegalStateException("Wallpaper storage unavailable");
        }
    }

    public static synchronized WallpaperStore getInstance(Context context) {
        if (instance == null) {
            // The application context is stored, so the singleton never holds an Activity.
            instance = new WallpaperStore(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Only slots 0 and 1 exist. For example, source "bing-cn" with slot 1 maps to
     * wallpapers/daily/bing-cn-1.jpg.
     */
    public File dailyFile(String source, int slot) {
        if (!WallpaperCatalog.isKnownSource(source) || slot != 0 && slot != 1) {
            throw new IllegalArgumentException("Invalid daily wallpaper slot");
        }
        return new File(new File(storageDir, "daily"), source + "-" + slot + ".jpg");
    }

    public File getDailyDir() throws IOException {
        File dir = new File(storageDir, "daily");
        if (dir.isDirectory() || dir.mkdirs()) {
            return dir;
        }
        throw new IOException("Daily wallpaper storage unavailable");
    }

    public File wallpaperFile(String id, boolean video) {
        // The id must be "user-" followed by 36 lowercase hex digits or hyphens, which also keeps
        // path separators out of the file name.
        if (!id.matches("user-[a-f0-9-]{36}")) {
            throw new IllegalArgumentException("Invalid wallpaper ID");
        }
        return new File(storageDir, id + (video ? ".mp4" : ".jpg"));
    }

    public File posterFile(String id) {
        // Called only for its id check; the result is discarded.
        wallpaperFile(id, true);
        return new File(storageDir, id + "-poster.jpg");
    }

    public File newUploadFile() {
        // Created in the same directory as the final files, so renameTo does not cross file
        // systems.
        return new File(storageDir, "upload-" + UUID.randomUUID() + ".tmp");
    }

    /**
     * Usable space minus a 32 MiB reserve, floored at 0. For example, 100 MiB usable gives 68 MiB.
     */
    public long videoAdmissionSpace() {
        long usable = storageDir.getUsableSpace();
        long available = Math.max(0L, usable
                - 33554432L);
        ComponentChecker.logStorageCheck("internal_wallpaper", "video_admission",
                -1L, usable, 33554432L,
                -1L, -1L, available);
        return available;
    }

    public synchronized ThemeInfo getWallpaper(String id) {
        return catalog.findEntry(id);
    }

    public synchronized File getWallpaperFile(String id) {
        ThemeInfo entry = catalog.findEntry(id);
        // An unknown id is treated as an image. Ids outside the user pattern throw.
        return wallpaperFile(id, entry != null && entry.isVideo());
    }

    /**
     * The key is used only when the cache is first created; later keys are ignored.
     */
    public synchronized CatalogStore getMovieCache(byte[] key) {
        if (movieCache == null) {
            movieCache = new CatalogStore(new File(storageDir, "movie-cache"), key);
        }
        return movieCache;
    }

    public synchronized void setMovieChecked(String day, long checkedAt) {
        appContext.getSharedPreferences("daily-wallpaper-updates", 0).edit()
                .putString("movie-day", day)
                .putLong("movie-checked", checkedAt).apply();
    }

    /**
     * For the same day, returns the last check time plus 15 minutes (a check at 1,000,000 gives
     * 1,900,000); for any other day it returns 0, meaning a check is due now.
     */
    public synchronized long getMovieNextCheck(String day) {
        SharedPreferences p = appContext.getSharedPreferences("daily-wallpaper-updates", 0);
        return day.equals(p.getString("movie-day", ""))
                ? p.getLong("movie-checked", 0L)
                + 900_000L : 0L;
    }

    public synchronized boolean isMoviePrefetched(String day) {
        return day.equals(appContext.getSharedPreferences("daily-wallpaper-updates", 0)
                .getString("movie-prefetched-day", ""));
    }

    /**
     * Unlike setRotation and setEnabled, this bumps revision, which invalidates any fetch already
     * in progress.
     */
    public synchronized void setFixed(String id) throws IOException {
        WallpaperCatalog updated = catalog.copy();
        updated.selectAndFix(id);
        saveCatalog(updated);
        ++revision;
        BackupExecutor.scheduleRefresh();
    }

    public synchronized void setRotation(int minutes, String order, boolean shuffle)
            throws IOException {
        WallpaperCatalog updated = catalog.copy();
        updated.startRotation(minutes, order, shuffle);
        saveCatalog(updated);
        BackupExecutor.scheduleRefresh();
    }

    public synchronized void setEnabled(boolean enabled) throws IOException {
        WallpaperCatalog updated = catalog.copy();
        updated.sound = enabled;
        saveCatalog(updated);
        BackupExecutor.scheduleRefresh();
    }

    /**
     * Every rejection surfaces as IOException. An IllegalArgumentException from WallpaperCatalog is
     * wrapped below, and nothing is saved before all checks pass.
     */
    public synchronized void applyMode(int minutes, String order, String wallpaperId,
                                boolean shuffle) throws IOException {
        // Checked before any copy is made, so an unready weather component fails fast without
        // touching the catalog.
        if ("weather".equals(order) && !ComponentManager.getInstance(appContext).isReady("weather")) {
            throw new IOException("需要先下载天气资源才能使用");
        }
        WallpaperCatalog updated = catalog.copy();
        ThemeInfo entry = updated.findEntry(wallpaperId);
        if (entry == null) {
            throw new IOException("背景素材已不可用，请重新选择");
        }
        // User wallpapers must still exist on disk as a non-empty, readable file; built-in entries
        // skip this check.
        if (entry.isUserTheme()) {
            File file = getWallpaperFile(wallpaperId);
            if (!file.isFile() || file.length() == 0L
                    || !file.canRead()) {
                throw new IOException("背景素材无法读取，请重新选择");
            }
        }
        try {
            if ("rotation".equals(order)) {
                updated.startRotation(minutes, wallpaperId, entry.isVideo());
            } else if ("daily".equals(order)) {
                updated.selectWallpaper("daily");
            } else if ("weather".equals(order)) {
                // The weather mode needs a still image. A video selection falls back to
                // staticBeforeVideo, and "daily" is resolved to a concrete local daily image;
                // shuffle is reused here as the day/night flag.
                String staticId = entry.isVideo()
                        ? updated.staticBeforeVideo : wallpaperId;
                updated.selectWallpaper("daily".equals(staticId)
                        ? updated.getDailyLocalOrDefault() : staticId);
                updated.weather = true;
                updated.weatherDayNight = shuffle;
                updated.sound = false;
            } else if ("fixed".equals(order)) {
                // Fixed mode needs a concrete wallpaper, so the daily pseudo-entry is refused.
                if ("daily".equals(wallpaperId)) {
                    throw new IOException("请选择固定壁纸");
                }
                updated.selectAndFix(wallpaperId);
            } else {
                throw new IOException("背景方式无效");
            }
        } catch (IllegalArgumentException e) {
            throw new IOException(e.getMessage(), e);
        }
        saveCatalog(updated);
        ++revision;
        BackupExecutor.scheduleRefresh();
    }

    public synchronized boolean isWeatherActive() {
        return catalog.weather;
    }

    /**
     * Gives a key that changes whenever the displayed content changes. A user video includes the
     * poster's length and modification time, and "daily" becomes, for example,
     * "daily:bing-cn:<key>:1", or "daily:missing" when its file is absent.
     */
    public synchronized String getCacheKey(String wallpaperId) {
        if (!"daily".equals(wallpaperId)) {
            ThemeInfo entry = catalog.findEntry(wallpaperId);
            if (entry == null || !entry.isVideo() || !entry.isUserTheme()) {
                return wallpaperId;
            }
            File poster = posterFile(wallpaperId);
            return wallpaperId + ":" + poster.length() + ":" + poster.lastModified();
        }
        WallpaperEntry image = catalog.dailyImages.get(catalog.dailySource);
        return isDailyCached(image) ? wallpaperId + ":" + image.source + ":" + image.key + ":" + image.slot : wallpaperId + ":missing";
    }

    public synchronized void checkStorageSpace() throws IOException {
        long available = storageDir.getUsableSpace();
        ComponentChecker.logStorageCheck("internal_wallpaper", "image_admission",
                -1L, available,
                31457280L,
                -1L, -1L, -1L);
        // Image admission needs at least 30 MiB free.
        if (available < 31_457_280L) {
            throw new IOException("电视存储空间不足 / Not enough TV storage");
        }
    }

    /**
     * A movie-daily image must carry metadata whose hash equals its key. Its revision must not go
     * below the stored one, and an equal revision must have the same content.
     */
    public synchronized void saveDaily(WallpaperEntry image, File tempFile,
                                       boolean makeCurrent) throws IOException {
        if (!WallpaperCatalog.isDailySource(image.source)) {
            throw new IOException("Unknown wallpaper source");
        }
        WallpaperCatalog updated = catalog.copy();
        WallpaperEntry old = catalog.dailyImages.get(image.source);
        if ("movie-daily".equals(image.source)) {
            if (image.movie == null || !image.key.equals(image.movie.imageSha256)
                    || (old != null && old.movie != null
                    && (image.movie.revision < old.movie.revision
                    || (image.movie.revision == old.movie.revision && !image.movie.sameContent(old.movie))))) {
                throw new IOException("Cinema cache revision changed");
            }
        }
        if (tempFile != null) {
            // Accepts 1 byte to 8 MiB.
            if (tempFile.length() == 0L
                    || tempFile.length() > 8_388_608L) {
                throw new IOException("Invalid daily wallpaper size");
            }
            // Write into the slot the current image does not use
            WallpaperEntry old1 = catalog.dailyImages.get(image.source);
            // Alternates slots: if the stored image uses slot 0, the new file goes to slot 1. The
            // shown file stays intact until the catalog save succeeds; if the save fails, the new
            // file sits in the unused slot.
            image.slot = old1 == null ? 0 : 1 - old1.slot;
            if (!tempFile.renameTo(dailyFile(image.source, image.slot))) {
                throw new IOException("Unable to save daily wallpaper");
            }
        } else {
            WallpaperEntry old2 = catalog.dailyImages.get(image.source);
            // Without a temp file, the image must already be cached under the same key and slot as
            // the stored entry.
            if (!isDailyCached(image) || old2 == null
                    || !old2.key.equals(image.key)
                    || old2.slot != image.slot) {
                throw new IOException("Daily wallpaper cache changed");
            }
        }
        updated.dailyImages.put(image.source, image);
        if (makeCurrent) {
            updated.selectWallpaper("daily");
            updated.dailySource = image.source;
        } else if ("bt-landscape".equals(updated.dailySource)
                && "bing-cn".equals(image.source)) {
            updated.dailySource = "bing-cn";
        }
        saveCatalog(updated);
        if (makeCurrent) {
            ++revision;
            BackupExecutor.scheduleRefresh();
        }
    }

    /**
     * Callers pass the revision read before the fetch and the sequence from beginFetch. The method
     * returns false, saving nothing, if the selection changed or the fetch finished or restarted.
     */
    public synchronized boolean saveDailyIfCurrent(WallpaperEntry image,
                                                   File tempFile, boolean makeCurrent,
                                                   long expectedRevision, long expectedSeq)
            throws IOException {
        if (revision != expectedRevision || !isFetchCurrent(expectedSeq)) {
            return false;
        }
        saveDaily(image, tempFile, makeCurrent);
        return true;
    }

    public synchronized void setTimestamp(String wallpaperId, long value) {
        if (value == 0L) {
            timestamps.remove(wallpaperId);
        } else {
            timestamps.put(wallpaperId, value);
        }
    }

    public synchronized long getTimestamp(String wallpaperId) {
        Long value = timestamps.get(wallpaperId);
        return value == null ? 0L : value;
    }

    public synchronized boolean isFetchCurrent(long sequence) {
        // finishFetch clears pendingSource, so a finished sequence is never current.
        return sequence == fetchSeq && !pendingSource.isEmpty();
    }

    public boolean isDailyCached(WallpaperEntry image) {
        return image != null
                && dailyFile(image.source, image.slot).isFile()
                && dailyFile(image.source, image.slot).length() > 0L;
    }

    public synchronized String getCurrentWallpaper() {
        return catalog.current;
    }

    public synchronized String getPendingSource() {
        return pendingSource;
    }

    public synchronized long getRevision() {
        return revision;
    }

    /**
     * Not synchronized itself; every caller except the constructor holds the lock. The order is
     * write, sync, finishWrite, then read back. out is cleared after finishWrite so the catch
     * block never calls failWrite on a committed stream. catalog is replaced only after the
     * read-back matches.
     */
    public void saveCatalog(WallpaperCatalog updated) throws IOException {
        FileOutputStream out = null;
        try {
            byte[] data = updated.toJson().toString()
                    .getBytes(TextEncoding.CHARSET);
            out = catalogFile.startWrite();
            out.write(data);
            out.getFD().sync();
            catalogFile.finishWrite(out);
            out = null;
            // Read back to confirm the write landed
            if (!Arrays.equals(data, catalogFile.readFully())) {
                throw new IOException("Wallpaper write was not confirmed");
            }
            catalog = updated;
            DiagnosticLog2.logInfo("wallpaper.saved",
                    "current=" + updated.current
                            + " rotating=" + updated.rotating);
        } catch (JSONException | IOException e) {
            if (out != null) {
                catalogFile.failWrite(out);
            }
            DiagnosticLog2.logFailure("wallpaper.save.failed", e);
            throw new IOException("Unable to save wallpaper settings", e);
        }
    }

    public synchronized WallpaperCatalog copyCatalog() {
        return catalog.copy();
    }

    /**
     * Reads the file on disk, not the in-memory copy. Read errors propagate as they are, and bad
     * JSON becomes IOException.
     */
    public synchronized WallpaperCatalog readCatalog() throws IOException {
        try {
            return WallpaperCatalog.fromJson(new JSONObject(
                    new String(catalogFile.readFully(), TextEncoding.CHARSET)));
        } catch (JSONException e) {
            throw new IOException("壁纸清单无法读取，自动备份已暂停", e);
        }
    }

    public synchronized void restoreCatalog(JSONObject settings)
            throws IOException {
        try {
            WallpaperCatalog restored = WallpaperCatalog.fromJson(settings);
            // Daily images on this device win over those in the backup, because the restored
            // entries for the same source are overwritten.
            restored.dailyImages.putAll(catalog.dailyImages);
            saveCatalog(restored);
            ++revision;
            BackupExecutor.scheduleRefresh();
        } catch (JSONException e) {
            throw new IOException("壁纸清单无法恢复", e);
        }
    }

    /**
     * The JPEG is encoded outside the lock. The entry is checked before and again after encoding,
     * so a deleted video or a poster written meanwhile gives false instead of overwriting.
     */
    public boolean savePoster(String videoId, Bitmap frame)
            throws IOException {
        File destination = posterFile(videoId);
        synchronized (this) {
            ThemeInfo entry = catalog.findEntry(videoId);
            if (entry == null || !entry.isVideo()
                    || destination.isFile()) {
                return false;
            }
        }
        File temporary = newUploadFile();
        try {
            try (FileOutputStream output = new FileOutputStream(temporary)) {
                if (!frame.compress(Bitmap.CompressFormat.JPEG, 85, output)) {
                    throw new IOException("Poster encoding failed");
                }
                output.getFD().sync();
            }
            synchronized (this) {
                ThemeInfo entry = catalog.findEntry(videoId);
                if (entry == null || !entry.isVideo()
                        || destination.isFile()) {
                    return false;
                }
                if (!temporary.renameTo(destination)) {
                    throw new IOException("Unable to save video poster");
                }
            }
        } finally {
            // Runs on every path; after a successful rename the temp file no longer exists, so
            // only a failed or skipped save is deleted.
            if (temporary.isFile() && !temporary.delete()) {
                Log.w("QuietTV", "Video poster temporary file retained");
            }
        }
        return true;
    }

    public synchronized void deleteWallpaper(String wallpaperId) throws IOException {
        ThemeInfo target = catalog.findEntry(wallpaperId);
        if (target == null || !target.isUserTheme()) {
            return;
        }
        // Two copies are taken: remaining is changed and saved, while backup and the screensaver
        // settings snapshot allow a rollback.
        WallpaperCatalog remaining = catalog.copy();
        WallpaperCatalog backup = catalog.copy();
        remaining.removeEntry(wallpaperId);
        ScreensaverSettings referenced = catalogStore.getSettingsFor(backup);
        catalogStore.refreshSettings(remaining);
        try {
            saveCatalog(remaining);
            if (target.isUserTheme()) {
                File file = wallpaperFile(wallpaperId, target.isVideo());
                if (file.exists() && !BackupExecutor.isPathAllowed(file)
                        && !file.delete()) {
                    throw new IOException("Unable to delete wallpaper file");
                }
            }
        } catch (IOException e) {
            // Roll back the catalog and screensaver settings
            try {
                saveCatalog(backup);
                catalogStore.saveSettings(referenced);
            } catch (IOException rollback) {
                e.addSuppressed(rollback);
            }
            throw e;
        }
        if (target.isUserTheme()) {
            // A poster left behind is only logged, because the catalog no longer refers to it.
            if (target.isVideo() && posterFile(wallpaperId).exists()
                    && !BackupExecutor.isPathAllowed(posterFile(wallpaperId))
                    && !posterFile(wallpaperId).delete()) {
                Log.w("QuietTV", "Removed video poster retained");
            }
            BackupExecutor.scheduleRefresh();
        }
    }

    /**
     * Only one fetch may run at a time, and the source must be a daily source. The returned
     * sequence is what isFetchCurrent, saveDailyIfCurrent and finishFetch expect.
     */
    public synchronized long beginFetch(String source) throws IOException {
        if (!WallpaperCatalog.isDailySource(source)) {
            throw new IOException("壁纸来源无效");
        }
        if (!pendingSource.isEmpty()) {
            throw new IOException("正在获取壁纸，请稍候");
        }
        pendingSource = source;
        ++fetchSeq;
        for (Runnable runnable : fetchListeners) {
            runnable.run();
        }
        return fetchSeq;
    }

    public synchronized void finishFetch(long sequence) {
        // A stale sequence is ignored, so an old fetch finishing late cannot clear a newer one.
        if (sequence == fetchSeq && !pendingSource.isEmpty()) {
            pendingSource = "";
            for (Runnable listener : fetchListeners) {
                listener.run();
            }
        }
    }
}
