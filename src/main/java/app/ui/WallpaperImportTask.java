/*
 * One class serving two interfaces, with its three fields read differently by each entry point.
 * run treats them as a PhoneTask and a WallpaperStore, and throws InterruptedIOException once the
 * store reports the session is no longer current. execute2 treats them as an AdbLink, a preference
 * key and a captured store revision, and brings in a transferred file as wallpaper. A file already
 * linked to a known theme is re-applied. Otherwise the file is streamed into a draft, committed as
 * a theme, linked in preferences, and applied only if the store revision has not changed.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;

import org.json.JSONException;
import org.json.JSONObject;
import app.components.DownloadProgressListener;


public final class WallpaperImportTask implements AdbCommand, IoTask {
    public final Object importer;
    public final Object fileKey;
    public final long sessionId;

    public WallpaperImportTask(Object importer, Object fileKey, long sessionId) {
        this.importer = importer;
        this.fileKey = fileKey;
        this.sessionId = sessionId;
    }

    @Override
    public void run() throws InterruptedIOException {
        PhoneTask completion = (PhoneTask) importer;
        WallpaperStore store = (WallpaperStore) fileKey;
        completion.checkNotInterrupted();
        if (!store.isFetchCurrent(sessionId)) throw new InterruptedIOException();
    }

    @Override
    public JSONObject execute2(PhoneTask completion) throws IOException, JSONException {
        AdbLink adbLink = (AdbLink) importer;
        String idColumn = (String) fileKey;
        long capturedRevision = sessionId;
        completion.checkNotInterrupted();
        MediaDraft draft = null;
        boolean success = false;
        boolean commitAttempted = false;
        try {
            SharedPreferences prefs = adbLink.context.getSharedPreferences("file-transfer-wallpapers", 0);
            // This preference file maps a transferred file key to the theme id saved by an earlier
            // import.
            String mediaId = prefs.getString(idColumn, "");
            // reimport
            ThemeInfo existingTheme = WallpaperStore.getInstance(adbLink.context).copyCatalog().findEntry(mediaId);
            if (existingTheme != null) {
                // The revision check and setFixed run under the store's lock, so they act as one
                // step with respect to other code that locks the same instance. On a mismatch
                // nothing is applied and a RetryableIOException flagged false is thrown.
                synchronized (WallpaperStore.getInstance(adbLink.context)) {
                    if (!completion.canContinue()
                            || WallpaperStore.getInstance(adbLink.context).getRevision() != capturedRevision)
                        throw new RetryableIOException("电视背景已变化，请从素材库重新选择使用", false);
                    WallpaperStore.getInstance(adbLink.context).setFixed(existingTheme.themeId);
                }
                ((ActionRunnable9) adbLink.completion).run();
                completion.updateProgress("文件对应的壁纸已应用", 100);
                return new JSONObject()
                        .put("mediaId", existingTheme.themeId).put("applied", true);
            }
            DownloadProgressListener response = ((FileTransferBridge) adbLink.bridge).openFile(idColumn);
            // try-with-resources closes the stream as soon as the draft is built, before the
            // commit.
            try (InputStream input = (InputStream) response.key) {
                Context context = adbLink.context;
                // new-theme
                long expectedSize = response.checkpoint;
                String fileName = response.VALUE;
                draft = MediaImporter.importStream(
                        context, input, expectedSize, fileName,
                        ComponentChecker.isVideoType(fileName, ComponentChecker.resolveMime(fileName, null)),
                        new ExportCallback(completion, 7), "phone_file");
            }
            completion.checkNotInterrupted();
            // from here on the draft is kept even on failure; the result must be checked on the TV
            commitAttempted = true;
            ThemeInfo newTheme = draft.commitImport((String) draft.draftName, new ExportCallback(completion, 7));
            SharedPreferences.Editor editor = adbLink.context.getSharedPreferences("file-transfer-wallpapers", 0).edit();
            editor.putString(idColumn, newTheme.themeId);
            // If commit() returns false, the IOException is thrown after commitAttempted is set,
            // so the catch below turns it into the retryable error flagged true.
            if (!editor.commit()) {
                throw new IOException("素材关联记录保存未确认");
            }
            WallpaperStore store = WallpaperStore.getInstance(adbLink.context);
            synchronized (store) {
                // If the task can no longer continue or the revision moved, the new theme stays
                // saved but is not applied. The result then reports applied false and
                // requiresReview true.
                if (completion.canContinue()
                        && store.getRevision() == capturedRevision) {
                    store.setFixed(newTheme.themeId);
                    success = true;
                }
            }
            ((ActionRunnable9) adbLink.completion).run();
            String line = success
                    ? "文件已导入并应用为壁纸" : "素材已保存，电视背景已变化，请从素材库选择使用";
            completion.updateProgress(line, 100);
            return new JSONObject()
                    .put("mediaId", newTheme.themeId).put("saved", true)
                    .put("applied", success).put("requiresReview", !success);
        } catch (IOException e) {
            // Before the commit, the original IOException is rethrown as is and the finally block
            // discards the draft. From the commit on, the draft is kept and a retryable error
            // flagged true is thrown instead.
            if (commitAttempted) {
                throw new RetryableIOException("素材保存或应用结果待核对，请从电视素材库重新读取", true);
            }
            throw e;
        } finally {
            // The draft is discarded only when importStream produced one and the commit was never
            // reached.
            if (draft != null && !commitAttempted) draft.discard();
        }
    }

}
