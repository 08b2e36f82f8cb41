/*
 * Publishes a JSON snapshot of an UpdateManager's check, download, verify and install status for
 * reads from other threads. refreshState copies the manager's fields into a new object and stores
 * it in the volatile state field in one assignment, so readers see either the previous snapshot or
 * a complete new one.
 */
package app.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.core.StatusCodes;

public final class UpdateStateBridge {
    public final Context context;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public UpdateManager updater;
    public volatile boolean ready;
    public volatile JSONObject state = new JSONObject();
    public final UpdateCheckTask refreshTask = new UpdateCheckTask(2, this);

    public UpdateStateBridge(Context context) {
        this.context = context;
        // The setup task runs later on the main thread, not during construction.
        mainHandler.post(new TaskRunnable2(this, context, 7));
    }

    /**
     * Requires updater to be set, since a null manager makes the first field read throw
     * NullPointerException. A JSONException is rethrown unchecked as IllegalStateException.
     */
    public final void refreshState() {
        try {
            UpdateManager manager = updater;
            JSONObject value = new JSONObject()
                    .put("updateLoaded", true)
                    .put("updateChecking", manager.checking)
                    .put("updateDownloading", manager.downloading)
                    .put("updateVerifying", manager.verifying)
                    .put("updateReady", manager.readyToInstall)
                    .put("updateReceived", manager.downloadedBytes)
                    .put("updateTotal", manager.totalBytes)
                    .put("updateCheckError", manager.statusMessage)
                    .put("updateDownloadError", manager.downloadError)
                    .put("updateUnavailable", manager.manifestError)
                    .put("updateInstallState", StatusCodes.getUpdateStepName(manager.snapshotState().level))
                    .put("updateInstallError", manager.lastError)
                    .put("updateInstallBusy", manager.installing);
            ApkMetadata available = manager.availableUpdate;
            // The updateAvailable key appears only while the manager holds an available update;
            // otherwise it is absent, not null.
            if (available != null) {
                value.put("updateAvailable", new JSONObject()
                        .put("version", available.owner.versionName)
                        .put("build", available.versionCode)
                        .put("bytes", available.bytes)
                        .put("sha256", available.sha256)
                        .put("features", new JSONArray(available.owner.features))
                        .put("fixes", new JSONArray(available.owner.fixes)));
            }
            state = value;
        } catch (JSONException failure) {
            throw new IllegalStateException(failure);
        }
    }
}
