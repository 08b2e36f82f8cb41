/*
 * Drives the LAN wallpaper upload dialog, with start and shutdown work queued on one background
 * thread. restart closes any session, shows the LAN status and queues the server start.
 * performUpload imports a stream, posts the new theme to the main thread and returns its metadata
 * as JSON. closeSession detaches and shuts down the server. Every start and close advances
 * attemptCount.
 */
package app.ui;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import callbacks.UploadProgressCallback;

import app.core.TaskRunner;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/** Runs the LAN wallpaper upload flow: status text, upload attempts and session shutdown. */
public final class WallpaperUploadController {
    public final Activity activity;
    public final boolean chineseUi;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * One thread runs tasks in submission order, so a close queued after a start runs after it.
     */
    public final ExecutorService uploadExecutor = Executors.newSingleThreadExecutor();
    public final PollingTask timeoutTask = new PollingTask(23, this);
    public UploadServer session;
    public WallpaperCommand overlay;
    public String lanUrl;
    public String uploadUrl;
    public volatile int attemptCount;
    public UploadDialog server;
    public TvDialog dialog;
    public RoundedImageView qrView;
    public TextView statusText;
    public PressTextView watchLabel;
    public TextView watchStartLink;

    public WallpaperUploadController(Activity activity, boolean chineseUi) {
        this.activity = activity;
        this.chineseUi = chineseUi;
    }

    public final void closeDialog() {
        // When a dialog is shown, dismissing it is the only step; closeSession runs directly only
        // when there is no dialog.
        if (dialog != null) dialog.dismiss();
        else closeSession("close");
    }

    public final String performUpload(int attempt, long deadline, InputStream raw, long bytes,
                                      String requestedName, boolean allowVideo, TimedStopCondition stop)
            throws IOException {
        String prefix = "attempt=" + attempt + " upload=" + deadline;
        long startedAt = SystemClock.elapsedRealtime();
        DiagnosticLog2.logInfo("wallpaper.upload.begin", prefix + " kind="
                + (allowVideo ? "video" : "image") + " bytes=" + bytes);
        try {
            UploadProgressCallback progress = new UploadProgressCallback(this, attempt, stop, 6);
            MediaDraft draft = MediaImporter.importStream(activity,
                    raw, bytes, requestedName, allowVideo, progress, prefix);
            ThemeInfo entity;
            try {
                entity = draft.commitImport(requestedName, progress);
            } finally {
                // The draft is discarded both when the commit succeeds and when it throws.
                draft.discard();
            }
            String posterEvidence = "import_only";
            DiagnosticLog2.logInfo("wallpaper.upload.saved", prefix
                    + " kind=" + (allowVideo ? "video" : "image")
                    + " elapsedMs=" + (SystemClock.elapsedRealtime() - startedAt)
                    + " evidence=" + posterEvidence);
            // The post happens before the response JSON is built, so a JSONException below does
            // not undo it.
            mainHandler.post(new TaskRunnable4(this, attempt, entity, 11));
            return new JSONObject().put("id", entity.themeId)
                    .put("kind", entity.type).put("width", entity.width)
                    .put("height", entity.height)
                    .put("durationMs", entity.length).toString();
        } catch (JSONException e) {
            // JSONException is checked and is not an IOException, so it is wrapped to fit the
            // signature and skips the failure log.
            throw new IOException(e);
        } catch (IOException | RuntimeException e) {
            DiagnosticLog2.logError("wallpaper.upload.failed",
                    prefix + " " + Diagnostics.describeFailure(e), e);
            throw e;
        } catch (OutOfMemoryError e) {
            // Out-of-memory becomes an IOException with a bilingual message and no failure log
            // entry.
            throw new IOException("电视无法处理此文件，请降低规格 / File too large for this TV");
        }
    }

    public final void restart() {
        closeSession("restart");
        // closeSession has already advanced the counter: from 4, a live session logs as attempt 4
        // and this attempt becomes 6.
        int attempt = ++attemptCount;
        watchStartLink.setVisibility(View.GONE);
        watchLabel.setVisibility(View.GONE);
        qrView.setImageDrawable(null);
        String address = DeviceInfo.findLocalIpAddress(activity);
        lanUrl = address;
        // With no LAN address the flow stops here: the watch label is shown and no server is
        // queued.
        if (address == null) {
            statusText.setText(chineseUi ? "未找到局域网地址，请先连接 Wi-Fi 或网线" : "No LAN address. Connect Wi-Fi or Ethernet first.");
            watchLabel.setVisibility(View.VISIBLE);
            return;
        }
        statusText.setText(chineseUi ? "正在开启上传…" : "Starting upload…");
        uploadExecutor.execute(new TaskRunnable4(this, address, attempt, 12));
    }


    public final void closeSession(String reason) {
        int attempt = attemptCount;
        attemptCount++;
        // Removing the pending timeout first stops it from running after the session is gone.
        mainHandler.removeCallbacks(timeoutTask);
        UploadServer current = session;
        session = null;
        if (current != null) {
            DiagnosticLog2.logInfo("wallpaper.upload.closed", "attempt=" + attempt + " reason=" + reason);
            // The session is marked closed before its shutdown is queued behind any earlier task
            // on the upload thread.
            current.closed = true;
            uploadExecutor.execute(new TaskRunner(13, current));
        }
    }
}
