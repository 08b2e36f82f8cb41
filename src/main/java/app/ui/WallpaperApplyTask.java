/*
 * Fetches a wallpaper for one source, saves it only if its fetch generation is still current,
 * reports progress and returns a JSON summary. The completion callback runs after the fetch
 * begins, after it is saved and again on every exit, so listeners see each change of fetch state.
 * Failures other than retryable and interrupt errors become a RetryableIOException with a user
 * message. The finally block always closes the download, ends the fetch and cancels the loader's
 * pending connections.
 */
package app.ui;

import java.io.IOException;
import java.io.InterruptedIOException;

import org.json.JSONException;
import org.json.JSONObject;

public final class WallpaperApplyTask implements AdbCommand {
    public final AdbLink config;
    public final WallpaperStore provider;
    public final String sourceId;
    public final boolean force;
    public final boolean keepCurrent;
    public final long maxAgeMs;
    public final boolean fallback;

    public WallpaperApplyTask(AdbLink callback, WallpaperStore imageProvider, String source, boolean forceApply, boolean keepExisting, long expiry, boolean sourceFallback) {
        config = callback;
        provider = imageProvider;
        sourceId = source;
        force = forceApply;
        keepCurrent = keepExisting;
        maxAgeMs = expiry;
        fallback = sourceFallback;
    }

    @Override
    public final JSONObject execute2(PhoneTask task) throws RetryableIOException, InterruptedIOException, JSONException {
        WallpaperLoader loader = new WallpaperLoader(config.context);
        TempFileHolder download = null;
        // Stays 0 if beginFetch is never reached, and the finally block still passes that value to
        // finishFetch.
        long generation = 0;
        try {
            task.checkNotInterrupted();
            generation = provider.beginFetch(sourceId);
            ((ActionRunnable9) config.completion).run();
            task.updateProgress("正在获取壁纸", -1);
            DesktopBackupManager utils = new DesktopBackupManager(config.context, provider, loader);
            // Keeping the current background overrides forcing: force true with keepCurrent true
            // passes false here.
            download = loader.load(sourceId, force && !keepCurrent, keepCurrent,
                new WallpaperImportTask(task, provider, generation),
                DailyWallpaperController.today(sourceId));
            // The interrupt check and the save happen together under the provider lock; a false
            // result means the choice changed and nothing is overwritten.
            synchronized (provider) {
                task.checkNotInterrupted();
                if (!provider.saveDailyIfCurrent(download.source, download.tempFile, force, maxAgeMs, generation))
                    throw new RetryableIOException("电视背景已变化，未覆盖新的选择，请重新核对", false);
            }
            provider.setTimestamp(sourceId, 0);
            provider.finishFetch(generation);
            ((ActionRunnable9) config.completion).run();
            boolean current = keepCurrent && download.owned;
            boolean offline = download.shared;
            // Messages are chosen in order: offline wins over unchanged, then fallback, then
            // force, otherwise the plain refresh text.
            task.updateProgress(
                offline ? "电视离线，正在使用缓存"
                    : current ? "暂无新图片，保留当前背景"
                        : fallback ? "图片来源已切换"
                                    : force ? "每日壁纸已应用"
                    : "壁纸已刷新", 100);
            // "applied" reports the force flag, not whether the picture changed.
            return new JSONObject().put("applied", force)
                    .put("cached", true).put("source", sourceId)
                    .put("unchanged", current).put("offline", offline)
                    .put("requiresReview", false);
        } catch (RateLimitException ignored) {
            throw new RetryableIOException("壁纸来源请求过于频繁，已保留当前背景，请稍后重试", false);
        } catch (RetryableIOException | InterruptedIOException error) {
            // Rethrown unchanged so their own messages and interrupts reach the caller.
            throw error;
        } catch (IOException | OutOfMemoryError ignored) {
            // OutOfMemoryError is also caught, so a failed image load becomes a retryable error
            // too.
            throw new RetryableIOException("壁纸获取失败，已保留当前背景，请检查电视网络或稍后重试", false);
        } finally {
            if (download != null) download.close();
            provider.finishFetch(generation);
            // Runs on every exit, so no request from this load continues after the task returns.
            loader.cancelGeneration++;
            loader.connectionSlot.cancelPending();
            ((ActionRunnable9) config.completion).run();
        }
    }
}
