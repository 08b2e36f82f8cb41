/*
 * Controls the avatar upload session for the app management screen. startUpload resolves the
 * device's local address and hands the server start to a single-thread executor; cancelUpload and
 * hideOverlay shut the session down. generation is the shared cancellation counter. Each cancel
 * increments it, and startUpload passes the value read after its own cancel to the background
 * task.
 */
package app.ui;

import android.os.Handler;
import android.os.Looper;

import home.quiet.tv.AppManagementActivity;
import home.quiet.tv.R;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import app.core.TaskRunnable;

public final class UploadController {
    public final AppManagementActivity activity;
    public final AvatarStore model;
    public final AvatarReceiver presenter;
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Single thread, so start and close tasks run one at a time in submission order.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public final AtomicBoolean started = new AtomicBoolean();
    public final PollingTask timeoutTask = new PollingTask(11, this);
    public AvatarUploadPanel overlay;
    public UploadServer task;
    public volatile int generation;
    public boolean pendingCancel;
    public String uploadAddress;

    public UploadController(AppManagementActivity activity, AvatarStore model, AvatarReceiver presenter) {
        this.activity = activity;
        this.model = model;
        this.presenter = presenter;
    }

    public final void hideOverlay() {
        AvatarUploadPanel dialog = overlay;
        overlay = null;
        if (dialog != null) {
            // overlay is cleared first, so a repeated call only cancels. The stored pendingCancel
            // flag decides the cancel's notifyPhone argument.
            cancelUpload(pendingCancel);
            dialog.avatarView.setImageDrawable(null);
            dialog.container.removeView(dialog.contentLayout);
            dialog.host.run();
            return;
        }
        cancelUpload(false);
    }

    public final void startUpload() {
        cancelUpload(false);
        int token = generation;
        pendingCancel = false;
        started.set(false);
        // The previous session is cancelled even when no overlay is shown.
        if (overlay == null) {
            return;
        }
        overlay.hintText.setVisibility(8);
        overlay.reconnectButton.setVisibility(8);
        overlay.showUploadingState();
        String address = DeviceInfo.findLocalIpAddress(activity);
        uploadAddress = address;
        // With no local address, the no-network message and reconnect button are shown and no
        // server is started.
        if (address == null) {
            overlay.statusText.setText(R.string.error_no_network);
            overlay.reconnectButton.setVisibility(0);
            return;
        }
        overlay.statusText.setText(localize("正在开启上传…", "Starting upload…"));
        executor.execute(new TaskRunnable(this, address, token, 21));
    }

    public final void cancelUpload(boolean notifyPhone) {
        generation++;
        handler.removeCallbacks(timeoutTask);
        UploadServer server = task;
        task = null;
        if (server == null) {
            return;
        }
        // The server is detached and marked closed here, while its shutdown runs on the executor
        // with the notifyPhone flag.
        server.closed = true;
        executor.execute(new app.dialog.ToggleTask(notifyPhone, server, 2));
    }

    public final String localize(String zh, String en) {
        return activity.useChineseText ? zh : en;
    }
}
