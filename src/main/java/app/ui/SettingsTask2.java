/*
 * Runs one of several settings tasks on a Context, selected by the mode number: it repairs the
 * wallpaper selection, builds one-line diagnostic strings, checks a backup's software tag during
 * restore, and resolves a paired input source. Each method reads mode or context alone and keeps
 * no state between calls. describeState and get switch on mode; repairSelection and load ignore
 * it.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import app.io.AtomicFile2;

import home.quiet.tv.ChildUsageService;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public final class SettingsTask2 implements ContentLoader, ThrowingSupplier {
    public final int mode;
    public final Context context;

    public SettingsTask2(Context context, int i) {
        this.mode = i;
        this.context = context;
    }

    /**
     * Under the store's lock, and only when catalog.weather is set, it checks the current
     * wallpaper choice, saves a fixed copy of the catalog, increments the revision and schedules a
     * refresh. PairingManager observers are notified after the lock is released, whether or not
     * anything changed.
     */
    public void repairSelection() throws IOException {
        Context context = this.context;
        WallpaperStore store = WallpaperStore.getInstance(context);
        synchronized (store) {
            boolean enabled = store.catalog.weather;
            if (enabled) {
                String currentId = store.catalog.current;
                ThemeInfo entry = store.catalog.findEntry(currentId);
                // Falls back to "default" when the current entry can no longer be shown.
                String selectedId = (entry == null || entry.isVideo() || "daily".equals(currentId)) ? "default" : (!entry.isUserTheme() || (store.getWallpaperFile(currentId).isFile() && store.getWallpaperFile(currentId).length() > 0 && store.getWallpaperFile(currentId).canRead())) ? currentId : "default";
                // The catalog is copied, changed and then saved as a whole rather than edited in
                // place.
                WallpaperCatalog updated = store.catalog.copy();
                updated.selectAndFix(selectedId);
                store.saveCatalog(updated);
                store.revision++;
                BackupExecutor.scheduleRefresh();
            }
        }
        PairingManager.getInstance(context).notifyObservers();
    }

    public String describeState() throws JSONException, IOException {
        switch (this.mode) {
        case 1: {
            Context context = this.context;
            QuizSettingsStore settingsStore2 = new QuizSettingsStore(context, 0);
            return "layout=" + AppUtils.display(settingsStore2.getHomeLayout()) + " shape=" + AppUtils.display(settingsStore2.getIconShape()) + " size=" + AppUtils.display(settingsStore2.getIconSize()) + " seconds=" + settingsStore2.isShowSeconds() + " lunar=" + settingsStore2.isShowLunarDate();
        }
        case 2: {
            Context context = this.context;
            HomePrefs weatherCache = new HomePrefs(context, 3);
            WeatherReport report = weatherCache.getCachedWeather(true);
            // cacheAgeMs is -1 with no cached report and never negative: a fetch time in the
            // future gives 0.
            return "enabled=" + weatherCache.isWeatherEnabled() + " automatic=" + weatherCache.isLocationUnset() + " provider=" + AppUtils.display(weatherCache.getProvider()) + " cachePresent=" + (report != null) + " cacheAgeMs=" + (report == null ? -1L : Math.max(0, System.currentTimeMillis() - report.fetchedAt));
        }
        case 3: {
            Context context = this.context;
            SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences("child-mode", 0);
            return "enabled=" + sharedPreferences.getBoolean("enabled", true) + " configured=" + !sharedPreferences.getString("credential", "").isEmpty() + " connected=" + (ChildUsageService.instance != null) + " faultRecorded=" + !sharedPreferences.getString("timerFault", "").isEmpty();
        }
        case 4: {
            Context context = this.context;
            IconPackManifest request = IconLibrary.getInstance(context).pendingRequest;
            // A revision of -1 means there is no pending icon-pack request.
            return "catalogRevision=" + (request == null ? -1 : request.revision) + " coverRevision=" + CoverStore.getInstance(context).getRevision();
        }
        // Any mode not listed reports on the restore journal.
        default: {
            Context context = this.context;
            File journal = new File(context.getFilesDir(), "desktop-backups/restore.json");
            if (!journal.isFile()) {
                return "journalPresent=false";
            }
            // Size is checked before reading and again on the bytes read, since the file may
            // change in between; a journal over 65536 bytes is reported as unavailable and not
            // parsed.
            if (journal.length() <= 65536L) {
                byte[] bytes = new AtomicFile2(journal).readFully();
                if (bytes.length <= 65536) {
                    return "journalPresent=true phase=" + AppUtils.display(new JSONObject(new String(bytes, TextEncoding.UTF_8)).optString("phase"));
                }
            }
            return "journalPresent=true state=unavailable";
        }
        }
    }

    @Override
    public Object load(BackupStore op) throws IOException {
        Context context = this.context;
        String str;
        synchronized (op) {
            Object obj = op.indexJson.optString("software");
            str = (String) obj;
        }
        if (!"2.0.6/10103".equals(str)) {
            File file = new File(context.getFilesDir().getParentFile(), "shared_prefs/" + "desktop-settings" + ".xml");
            if (op.isAutomatic() && (file.isFile() || new File(context.getFilesDir(), "wallpapers/catalog.json").isFile())) {
                op.resolveRestoreSource("upgrade");
            }
            op.markSoftwareUpgraded();
        }
        return null;
    }

    @Override
    public Object get() throws PackageManager.NameNotFoundException {
        switch (this.mode) {
        case 6:
            return new ConfigTask(this.context, 1).loadMergedInputs();
        default:
            Context context = this.context;
            SharedPreferences sharedPreferences = context.getSharedPreferences("boot-app", 0);
            JSONObject json;
            // Malformed saved JSON is treated as an empty object, so the lookup below gets null
            // rather than failing.
            try {
                json = new JSONObject(sharedPreferences.getString("source-pairing", "{}"));
            } catch (JSONException e) {
                json = new JSONObject();
            }
            JSONObject entry = json.optJSONObject("entry");
            // The entry is passed on only when it has an "id"; otherwise resolveRequest receives
            // null. With no source, the result is null.
            SourceEntry source = InputPairingManager.resolveRequest(context, (entry != null && entry.has("id")) ? entry : null);
            if (source != null) {
                return source.openSource(context, null);
            }
            return null;
        }
    }
}
