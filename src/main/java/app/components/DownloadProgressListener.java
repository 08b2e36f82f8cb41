/*
 * Turns downloader callbacks into log lines. When a ComponentState is attached, it also turns them
 * into progress fields, status messages and throttled change notifications on the manager; without
 * a state it only logs.
 */
package app.components;

import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

public final class DownloadProgressListener {
    public final Object INSTANCE;
    public final String VALUE;
    public final Object key;
    public long checkpoint;

    public DownloadProgressListener(InputStream stream, long position, String name, String label) {
        this.key = stream;
        this.checkpoint = position;
        this.VALUE = name;
        this.INSTANCE = label;
    }

    /**
     * checkpoint starts at 0 here, so the first progress report is sent out at once.
     */
    public DownloadProgressListener(ComponentManager componentManager, String id, ComponentState componentState) {
        this.INSTANCE = componentManager;
        this.VALUE = id;
        this.key = componentState;
    }

    public void onRetry(int attempt, String stage, String sourceUrl, boolean sourceChanged) {
        char kind;
        Log.i("QuietTVComponents", "id=" + this.VALUE + " stage=" + stage + " source=" + sourceUrl + " attempt=" + (attempt + 1));
        ComponentState componentState = (ComponentState) this.key;
        if (componentState == null) {
            return;
        }
        ComponentInstaller.buildMirrorUrls();
        // The first matching case wins: four or more retries, then a changed source, then the
        // manifest stage, then progress already made. For example, attempt 2 on a file stage with
        // 500 bytes already fetched gives kind 4, the resume message.
        if (attempt >= 4) {
            kind = 1;
        } else if (sourceChanged) {
            kind = 2;
        } else if (stage.equals("manifest")) {
            kind = 3;
        } else if (componentState.downloadedBytes > 0) {
            kind = 4;
        } else {
            kind = 5;
        }
        componentState.message = kind != 1 ? kind != 2 ? kind != 3 ? kind != 4 ? "正在下载" : "正在继续下载" : "正在读取组件信息" : "正在切换下载源" : "正在重试下载源";
        ((ComponentManager) this.INSTANCE).notifyChanged();
    }

    public void onProgress(long downloadedBytes, long totalBytes) {
        ComponentState componentState = (ComponentState) this.key;
        if (componentState != null) {
            if (downloadedBytes > componentState.downloadedBytes) {
                componentState.message = "正在下载";
            }
            componentState.downloadedBytes = downloadedBytes;
            componentState.totalBytes = totalBytes;
            long elapsedRealtime = SystemClock.elapsedRealtime();
            // Sends a notification at most once per 150 ms of elapsed realtime, but the byte
            // counts above are updated on every call.
            if (elapsedRealtime - this.checkpoint > 150) {
                this.checkpoint = elapsedRealtime;
                ((ComponentManager) this.INSTANCE).notifyChanged();
            }
        }
    }

    public void logFailure(String stage, String sourceUrl, IOException e) {
        String message;
        // HTTP status failures log their message; any other IOException logs only its class name.
        if (e instanceof app.components.HttpStatusException) {
            message = e.getMessage();
        } else {
            message = e.getClass().getSimpleName();
        }
        Log.w("QuietTVComponents", "id=" + this.VALUE + " stage=" + stage + " source=" + sourceUrl + " failure=" + message);
    }
}
