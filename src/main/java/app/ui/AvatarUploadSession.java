/*
 * Holds the state of one avatar upload session: the server address and ids, a cover name read from
 * CoverStore at construction, a dialog with its views and preview bitmap, and a single-thread
 * executor. cancel marks the session cancelled and takes any pending UploadServer under the
 * object's lock. It then removes the timeout task, tears down the dialog and closes the server on
 * the executor. Worker code calls throwIfEnded to stop with an IOException once the session is
 * cancelled or its stop condition reports it is no longer available.
 */
package app.ui;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.widget.TextView;

import app.core.TaskRunner;

import home.quiet.tv.AppManagementActivity;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class AvatarUploadSession {
    public final AppManagementActivity activity;
    public final String serverUrl;
    public final String sessionId;
    public final String platform;
    public final DispatchRunnable callback;
    public final CoverStore repository;
    public final String uploadToken;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final PollingTask timeoutTask = new PollingTask(17, this);
    public String sessionToken;
    public SheetDialog dialog;
    public TextView statusText;
    public TextView detailText;
    public RoundedImageView avatarView;
    public Bitmap preview;
    public boolean uploading;
    public volatile boolean cancelled;
    public volatile UploadServer pendingUpload;

    public AvatarUploadSession(AppManagementActivity activity,
                                String serverUrl,
                                String sessionId,
                                String platform,
                                DispatchRunnable callback) {
        this.activity = activity;
        this.serverUrl = serverUrl;
        this.sessionId = sessionId;
        this.platform = platform;
        this.callback = callback;
        this.repository = CoverStore.getInstance(activity);
        uploadToken = repository.getCoverName(serverUrl);
    }

    public final void cancel() {
        UploadServer server;
        // Reading pendingUpload and setting it to null in one locked step means only one cancel
        // call gets the server to close.
        synchronized (this) {
            cancelled = true;
            server = pendingUpload;
            pendingUpload = null;
        }
        mainHandler.removeCallbacks(timeoutTask);
        dismissDialog();
        if (server != null) {
            server.closed = true;
            executor.execute(new TaskRunner(13, server));
        }
    }

    /**
     * Every step checks for null first, so calling this again after the dialog is gone does
     * nothing more.
     */
    public final void dismissDialog() {
        if (dialog != null) {
            final Dialog local = dialog.dialog;
            dialog = null;
            // The listener is cleared before dismiss so that closing the dialog from here does not
            // call back into session code.
            local.setOnDismissListener(null);
            local.dismiss();
        }
        if (avatarView != null) {
            avatarView.setImageDrawable(null);
        }
        // The bitmap is recycled only after avatarView has dropped it, so the view never tries to
        // draw a recycled bitmap.
        if (preview != null) {
            preview.recycle();
            preview = null;
        }
    }

    public final void throwIfEnded(TimedStopCondition session) throws IOException {
        if (cancelled || !session.isAvailable()) {
            throw new IOException("上传会话已结束，请重新扫码 / Upload session ended");
        }
    }

    public final String pickLocalized(String zh, String en) {
        return activity.useChineseText ? zh : en;
    }

}
