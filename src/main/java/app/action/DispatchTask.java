/*
 * Runs one of 30 deferred UI, media, install and backup actions from a single Runnable, choosing
 * the branch by an integer kind fixed at construction. Each action unpacks its three Object slots
 * by casting them to types specific to that kind, so whoever builds a task must pass objects in
 * the order its branch reads them. Several branches post another DispatchTask (kinds 15 and 19) to
 * a main-thread handler, so work done off the main thread hands its result back on it. The
 * component download and weather removal branches update shared ComponentManager maps and
 * ComponentState fields while holding the manager's lock, and always call notifyChanged when they
 * finish.
 */
package app.action;

import app.core.TimeScaler;
import app.components.ComponentArtifact;
import app.components.ComponentDownloader;
import app.components.ComponentInstaller;
import app.components.ComponentManager;
import app.components.ComponentManifest;
import app.components.ComponentState;
import app.components.DownloadProgressListener;
import app.components.StateReleaser;
import app.dialog.EventDispatcher;
import app.dispatch.MetricsReporter;
import app.dispatch.NoOpCallback;
import app.dispatch.Snapshot;
import app.dispatch.StatusReporter;
import app.dispatch.TargetMatcher;
import app.ui.ActionRunnable3;
import app.ui.AlphaFadeView;
import app.ui.ApkInfo;
import app.ui.ApkInstallTask;
import app.ui.AppAction;
import app.ui.AppHelpers;
import app.ui.AppEntry2;
import app.ui.OperationExecutor;
import app.ui.AppsPanel;
import app.ui.BackupStore;
import app.ui.Charsets;
import app.ui.ChildModeStore;
import app.ui.ComponentChecker;
import app.ui.CoverImageTask;
import app.ui.CoverSheetController;
import app.ui.DesktopBackup;
import app.ui.DesktopBackupManager;
import app.ui.BackupExecutor;
import app.ui.DesktopBackupSheet;
import app.ui.DialogDismissTask2;
import app.ui.DiagnosticArchive;
import app.ui.FileEntry;
import app.ui.FileSaveTask;
import app.ui.FileTask;
import app.ui.FileToolsController;
import app.ui.FocusAwareDialog;
import app.ui.JsonEntry;
import app.ui.ListResultCallback;
import app.ui.MediaImportDialog;
import app.ui.MediaLibraryPanel;
import app.ui.QuizPanelView;
import app.ui.QuietTvUtils;
import app.ui.ResultListener;
import app.ui.SettingsTask2;
import app.ui.SheetDialog;
import app.ui.StorageFiles;
import app.ui.ThemeInfo;
import app.ui.ValueBinding;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.io.AtomicFile2;

import app.ui.TagKeys;

import home.quiet.tv.ApkInstallActivity;
import home.quiet.tv.AppManagementActivity;
import home.quiet.tv.DeviceMaintenanceReceiver;

import java.util.Objects;

import com.google.common.collect.ImmutableList;

import app.source.Context2;
import app.source.PeriodId;

import app.media.MediaFormat2;
import app.media.PeriodInfo;

import app.load.LoadInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/** Runs one of several small deferred actions; {@code kind} selects which one and how the three values are read. */
public final class DispatchTask implements Runnable {
    /**
     * Branch selector read by run(). Values 0 to 28 have their own case, and any other value falls
     * to the default delete-confirm branch.
     */
    public final int kind;
    /**
     * The three slots below carry whatever that kind needs, such as a host, a payload and a
     * listener. Their types are known only through the casts in run().
     */
    public final Object first;
    public final Object second;
    public final Object third;

    /**
     * Broadcast form that always builds kind 24. The receiver argument is not stored; only the
     * context, intent and pending result are kept for the maintenance branch.
     */
    public DispatchTask(DeviceMaintenanceReceiver receiver, Context context, Intent event, BroadcastReceiver.PendingResult pendingResult) { this.kind = 24; this.first = context; this.second = event; this.third = pendingResult; }

    /**
     * General form: the caller must match the argument order to the casts in the branch for kind,
     * or run() fails with a ClassCastException.
     */
    public DispatchTask(Object first, Object second, Object third, int kind) { this.kind = kind; this.first = first; this.second = second; this.third = third; }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                ClickHandler host = (ClickHandler) first;
                ImmutableList.Builder loaded = (ImmutableList.Builder) second;
                PeriodId catalog = (PeriodId) third;

                // The getClass() calls below throw if owner or selection is null, so a missing
                // reporter part fails here before any field is written.
                MetricsReporter band = host.metrics;
                ImmutableList items = loaded.build();
                StatusReporter selection = (StatusReporter) band.statusReporter;
                LoadInfo owner = band.loadInfo;
                owner.getClass();
                selection.getClass();

                // The built list becomes the new summary. handler and memoryStats change only when
                // the list has items, so an empty load keeps the previous pair.
                selection.summary = ImmutableList.copyOf(items);
                if (!items.isEmpty()) {
                    selection.handler = (PeriodId) items.get(0);
                    if (catalog == null) {
                        throw new NullPointerException();
                    }
                    selection.memoryStats = catalog;
                }
                // settings is resolved from the new summary only when unset, so a match found
                // earlier survives later loads.
                if ((PeriodId) selection.settings == null) {
                    selection.settings = StatusReporter.findMatchingItem(owner, (ImmutableList) selection.summary, (PeriodId) selection.handler, (PeriodInfo) selection.context);
                }
                // Assumes owner is a PlaybackEngine; the selection is refreshed from that engine's
                // current state after the fields above are set.
                selection.updateSelection(((PlaybackEngine) owner).getCurrentState());
                return;
            }
            case 1: {
                MediaEventForwarder self = (MediaEventForwarder) first;
                Pair<Integer, PeriodId> entry = (Pair<Integer, PeriodId>) second;
                Context2 context = (Context2) third;

                // The pair carries the event id and its period, which are forwarded unchanged to
                // the reporter that owns the listener.
                Integer eventId = entry.first;
                PeriodId eventHandler = entry.second;
                Context2 eventContext = context;
                ((MetricsReporter) self.listener.target).dispatchEvent(eventId, eventHandler, eventContext);
                return;
            }
            case 2: {
                EventDispatcher muxer = (EventDispatcher) first;
                MediaFormat2 metadata = (MediaFormat2) second;
                FrameContainer writer = (FrameContainer) third;

                Looper2 engine = muxer.callback;
                String ownerLabel = TimeScaler.NAME;
                MetricsReporter host = engine.player.metrics;
                // Cases 2 and 3 differ only in event code and callback type. Each sends the format
                // and frame container with a fresh snapshot taken just before sending.
                Snapshot snapshot = host.takeSnapshot();
                host.sendEvent(snapshot, 1009, new NoOpCallback(snapshot, metadata, writer, 14));
                return;
            }
            case 3: {
                EventDispatcher muxer = (EventDispatcher) first;
                MediaFormat2 metadata = (MediaFormat2) second;
                FrameContainer writer = (FrameContainer) third;

                Looper2 engine = muxer.callback;
                String ownerLabel = TimeScaler.NAME;
                MetricsReporter host = engine.player.metrics;
                Snapshot snapshot = host.takeSnapshot();
                host.sendEvent(snapshot, 1017, new TargetMatcher(snapshot, metadata, writer));
                return;
            }
            case 4: {
                ComponentManager manager = (ComponentManager) first;
                String id = (String) second;
                ComponentState state = (ComponentState) third;

                // The downloader is stored on the state so other code can reach the running task.
                // The finally block clears it on every exit, including early returns.
                ComponentDownloader downloader = new ComponentDownloader(new StateReleaser(manager, state, 1), new DownloadProgressListener(manager, id, state));
                state.task = downloader;
                try {
                    // Cancellation is checked before the network fetch, after the download and
                    // after unpacking, so a paused state stops between stages rather than
                    // mid-step.
                    ComponentManager.checkNotCancelled(state);
                    byte[] envelope = manager.fetchManifest(id, downloader);
                    // The fetched envelope is verified against the bundled public key and the
                    // stored revision before any artifact is chosen from it.
                    ComponentManifest manifest = ComponentManifest.verify(envelope, manager.loadPublicKey(), manager.getRevision(id));
                    ComponentArtifact artifact = manifest.findArtifact(manager.deviceTarget, id);
                    if (artifact == null) {
                        throw new IOException("\u5f53\u524d\u7ec4\u4ef6\u5c1a\u672a\u53d1\u5e03");
                    }
                    if (Build.VERSION.SDK_INT < artifact.minSdk) {
                        throw new IOException("\u5f53\u524d\u7cfb\u7edf\u4e0d\u652f\u6301\u6b64\u7ec4\u4ef6");
                    }
                    synchronized (manager) {
                        manager.verifiers.put(id, manifest);
                        state.totalBytes = artifact.bytes;
                        // If this component is already installed with the same SHA-256, it is
                        // marked ready, only the revision is saved, and nothing is downloaded. The
                        // finally block still runs.
                        if (manager.manifests.containsKey(id) && manager.installedFiles.containsKey(id)
                                && ((ComponentArtifact) manager.manifests.get(id)).sha256.equals(artifact.sha256)) {
                            state.status = "ready";
                            state.message = "\u7ec4\u4ef6\u5df2\u662f\u5f53\u524d\u7248\u672c";
                            state.downloadedBytes = artifact.bytes;
                            manager.prefs.edit().putLong(id + ".revision", manifest.revision).apply();
                            return;
                        }
                        state.status = "downloading";
                        state.message = "\u6b63\u5728\u4e0b\u8f7d";
                    }
                    manager.notifyChanged();
                    if (!manager.componentsDir.isDirectory() && !manager.componentsDir.mkdirs()) {
                        throw new IOException("\u65e0\u6cd5\u521b\u5efa\u7ec4\u4ef6\u76ee\u5f55");
                    }
                    File cache = new File(manager.componentsDir, "download-" + id + "-" + artifact.sha256 + ".zip");
                    // A leftover partial file named by id and hash lets the download resume. Its
                    // length is capped at the expected size, so an oversized cache counts as
                    // complete rather than above 100 percent.
                    state.downloadedBytes = cache.isFile() ? Math.min(cache.length(), artifact.bytes) : 0L;
                    // Example: artifact 100 MB with 40 MB cached gives extra 60 MB, so 60 MB plus
                    // the unpacked size plus 4 MiB must be free.
                    long extra = artifact.bytes - state.downloadedBytes;
                    // Remaining download, unpacked size and a 4 MiB margin must fit
                    if (manager.componentsDir.getUsableSpace() < extra + artifact.expandedBytes + 4194304L) {
                        throw new IOException("\u8bbe\u5907\u7a7a\u95f4\u4e0d\u8db3\uff0c\u8bf7\u91ca\u653e\u7a7a\u95f4\u540e\u91cd\u8bd5");
                    }
                    downloader.download(artifact.url, artifact.bytes, artifact.sha256, cache);
                    ComponentManager.checkNotCancelled(state);
                    state.status = "verifying";
                    state.message = "\u6b63\u5728\u6821\u9a8c";
                    manager.notifyChanged();
                    // Unpacking works from the verified cache file and reports progress through a
                    // second releaser of type 0. It returns the directory that becomes the
                    // installed copy.
                    File installed = ComponentInstaller.unpackVerifiedComponent(manager.componentsDir, cache, artifact, new StateReleaser(manager, state, 0));
                    ComponentManager.checkNotCancelled(state);
                    // The record keeps the installed directory name and the raw envelope text, so
                    // the manifest can be re-read from disk later.
                    JSONObject payload = new JSONObject().put("directory", installed.getName())
                            .put("envelope", new String(envelope, "UTF-8"));
                    AtomicFile2 atomicFile = new AtomicFile2(new File(manager.componentsDir, id + ".json"));
                    FileOutputStream output = atomicFile.startWrite();
                    try {
                        output.write(payload.toString().getBytes("UTF-8"));
                        // finishWrite commits the whole record at once. On any write error
                        // failWrite discards the partial file and the exception is rethrown into
                        // the outer catch, which marks the state failed.
                        atomicFile.finishWrite(output);
                    } catch (Exception e) {
                        atomicFile.failWrite(output);
                        throw e;
                    }
                    // In-memory maps are updated only after the record file is committed, and
                    // lastModified is read from that fresh file.
                    synchronized (manager) {
                        manager.installedFiles.put(id, installed);
                        manager.manifests.put(id, artifact);
                        manager.lastModified.put(id, new File(manager.componentsDir, id + ".json").lastModified());
                        state.status = "ready";
                        state.message = "";
                    }
                    manager.prefs.edit().putLong(id + ".revision", manifest.revision).apply();
                    return;
                } catch (Exception e) {
                    // A paused state ends as cancelled, not failed. IOException messages,
                    // including the ones thrown above, are shown as they are, and any other error
                    // gets one fixed message.
                    state.status = state.paused ? "cancelled" : "failed";
                    state.message = state.paused ? "\u4e0b\u8f7d\u5df2\u53d6\u6d88" : e instanceof IOException ? e.getMessage() : "\u7ec4\u4ef6\u672a\u80fd\u5b8c\u6210\u6821\u9a8c\uff0c\u8bf7\u91cd\u8bd5";
                    return;
                } finally {
                    state.task = null;
                    // Clearing the working flag and notifying in finally means listeners see the
                    // final status on success, early return and failure alike.
                    manager.prefs.edit().putBoolean(id + ".working", false).apply();
                    manager.notifyChanged();
                }
            }
            case 5: {
                ComponentManager manager = (ComponentManager) first;
                SettingsTask2 settings = (SettingsTask2) second;
                ComponentState state = (ComponentState) third;

                try {
                    // The selection is repaired before anything is removed, and the in-memory
                    // entries go next, so readers stop seeing the component before its files are
                    // touched.
                    settings.repairSelection();
                    synchronized (manager) {
                        manager.installedFiles.remove("weather");
                        manager.manifests.remove("weather");
                        manager.lastModified.remove("weather");
                    }
                    manager.notifyChanged();
                    // Deleting files waits until the component has been released, which avoids
                    // removing files that are still in use.
                    manager.awaitWeatherRelease();
                    ComponentInstaller.cleanupWeatherFiles(manager.componentsDir);
                    // commit() is used rather than apply() so a failed write is noticed. It is
                    // turned into an IOException, the state ends as remove_failed, and the pending
                    // flag stays set.
                    if (!manager.prefs.edit().remove("weather.uninstallPending").putBoolean("weather.working", false).commit()) {
                        throw new IOException("\u65e0\u6cd5\u4fdd\u5b58\u5378\u8f7d\u7ed3\u679c\uff0c\u8bf7\u91cd\u8bd5\u5378\u8f7d");
                    }
                    // The state is reset to missing only after the preferences were saved.
                    synchronized (manager) {
                        state.installed = false;
                        state.status = "missing";
                        state.message = "";
                        state.stage = "";
                        state.totalBytes = 0L;
                        state.downloadedBytes = 0L;
                    }
                } catch (Exception e) {
                    state.status = "remove_failed";
                    state.message = e instanceof IOException ? e.getMessage() : "\u5378\u8f7d\u672a\u5b8c\u6210\uff0c\u8bf7\u91cd\u8bd5\u5378\u8f7d";
                } finally {
                    manager.notifyChanged();
                }
                return;
            }
            case 6: {
                ApkInstallActivity host = (ApkInstallActivity) first;
                ApkInfo prepared = (ApkInfo) second;
                Bundle savedState = (Bundle) third;

                // The branch does nothing once the activity is destroyed, since it may arrive
                // after preparation finished in the background.
                if (host.destroyed2) {
                    return;
                }
                host.session = prepared;
                // While an install is running the baseline update time is kept, so the earlier
                // value stays in use for comparing against the installed app.
                if (!host.busy) {
                    host.baseline = prepared.installedUpdateTime;
                }
                String changelog = prepared.installed ? "\u8986\u76d6\u5b89\u88c5\uff0c\u4fdd\u7559\u5e94\u7528\u6570\u636e" : "\u65b0\u5b89\u88c5";
                host.progressText.setText(prepared.label + "\n" + prepared.packageName + "\n"
                        + prepared.versionName + "  " + StorageFiles.formatSize(prepared.fileSize) + "\n"
                        + changelog);
                // A pending install is resumed only if the platform supports the check, the file
                // has a pending session, and the APK digest equals the stored hash. Saved
                // diagnostics and baseline then replace the current ones.
                if (ComponentChecker.supportsInstallCheck(Build.VERSION.SDK_INT)
                        && QuietTvUtils.hasPendingInstall(host, host.fileId)
                        && prepared.digest.equals(host.getSharedPreferences("received-apk-install", Context.MODE_PRIVATE).getString("hash", ""))) {
                    host.diagnosticAttempt = host.getSharedPreferences("received-apk-install", Context.MODE_PRIVATE).getString("diagnosticAttempt", "unknown");
                    host.diagnosticStarted = host.getSharedPreferences("received-apk-install", Context.MODE_PRIVATE).getLong("diagnosticStarted", -1L);
                    host.baseline = host.getSharedPreferences("received-apk-install", Context.MODE_PRIVATE).getLong("baseline", host.baseline);
                    host.resolveInstallState(false);
                } else if (host.busy) {
                    host.showResultMessage("\u5b89\u88c5\u7ed3\u679c\u5f85\u6838\u5bf9\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\u6587\u4ef6\u68c0\u67e5");
                } else {
                    host.showInstallAction();
                    // Auto-start is requested only on a fresh launch, not on recreation with saved
                    // state. It begins only if the activity is resumed, still has a session and is
                    // not busy; otherwise the flag waits.
                    if (savedState == null && host.getIntent().getBooleanExtra("begin-install", false)) {
                        host.autoBeginPending = true;
                    }
                    if (host.resumed && host.autoBeginPending && host.session != null && !host.busy) {
                        host.autoBeginPending = false;
                        host.beginInstall();
                    }
                }
                return;
            }
            case 7: {
                ApkInstallActivity host = (ApkInstallActivity) first;
                ApkInfo prepared = (ApkInfo) second;
                File updatePackage = (File) third;

                if (host.destroyed2) {
                    return;
                }
                host.baseline = prepared.installedUpdateTime;
                host.preparedFile = updatePackage;
                // A resumed activity installs at once. Otherwise busy is cleared and a continue
                // button, running ApkInstallTask kind 7, lets the user resume later.
                if (host.resumed) {
                    host.dispatchInstall();
                } else {
                    host.busy = false;
                    host.statusText.setText("\u5b89\u88c5\u6587\u4ef6\u5df2\u51c6\u5907\u597d");
                    host.setActionButton("\u7ee7\u7eed\u5b89\u88c5", new ApkInstallTask(host, 7));
                }
                return;
            }
            case 8: {
                CoverSheetController host = (CoverSheetController) first;
                String itemId = (String) second;
                File summary = (File) third;

                String error;
                // Any IOException from the id check or cover write becomes the error text. A null
                // error means success, and the result always goes back through the main handler.
                try {
                    ComponentChecker.checkItemId(host.context, itemId);
                    host.cache.setCover(summary, itemId);
                    error = null;
                } catch (IOException e) {
                    error = e.getMessage();
                }
                host.mainHandler.post(new CoverImageTask(host, error, 1));
                return;
            }
            case 9: {
                AppsPanel panel = (AppsPanel) first;
                AppEntry2 item = (AppEntry2) second;
                AppAction action = (AppAction) third;

                // Builds the confirm sheet for one app action. action == UNINSTALL switches both
                // the row and the button styling to their uninstall form.
                DesktopBackupManager dialog = panel.openSheet(action.label + "应用？");
                SheetDialog sheet = (SheetDialog) dialog.owner;
                AppManagementActivity host = panel.activity;
                String appLabel = item.packageName;
                String appPackage = item.activityName;
                panel.operationExecutor.getClass();
                String description = OperationExecutor.getActionDescription(item, action);
                AppAction action2 = AppAction.UNINSTALL;
                AppHelpers.buildAppRow(host, sheet, appLabel, appPackage, description, action == action2);
                FocusAwareDialog popup = (FocusAwareDialog) dialog.store;
                Objects.requireNonNull(popup);
                // Cancel only dismisses the popup. Confirm runs ActionRunnable3 with the panel,
                // action, item, dialog and cancel button.
                AlphaFadeView cancel = sheet.addButtonToBar("取消", new DialogDismissTask2(popup, 0));
                AlphaFadeView confirm = sheet.addButtonToBar("确认" + action.label, new ActionRunnable3(panel, action, item, dialog, cancel, 0));
                AppHelpers.styleConfirmButtons(host, sheet, cancel, confirm, action == action2);
                dialog.attachView(cancel);
                return;
            }
            case 10: {
                AppsPanel panel = (AppsPanel) first;
                ChildModeStore settings = (ChildModeStore) second;
                DesktopBackupManager dialog = (DesktopBackupManager) third;

                try {
                    // Empty package and activity strings clear the boot app. On IOException the
                    // error is shown in the sheet, which stays open because dismiss was not
                    // reached.
                    settings.setBootApp("", "");
                    panel.requestRefresh();
                    panel.renderDetail();
                    ((FocusAwareDialog) dialog.store).dismiss();
                    panel.showInfo("\u5f00\u673a\u81ea\u542f\u8bbe\u7f6e\u5df2\u4fdd\u5b58");
                } catch (IOException e) {
                    panel.showSheetError(dialog, e);
                }
                return;
            }
            case 11: {
                QuizPanelView view = (QuizPanelView) first;
                EditText input = (EditText) second;
                String key = (String) third;

                String code = input.getText().toString();
                String next;
                // The first literal key submits the typed code as the parent PIN, and the second
                // removes the last character, doing nothing on an empty code.
                if (key.equals("确定")) {
                    view.host.submitParentPin(code);
                    return;
                }
                if (key.equals("删除")) {
                    next = code.isEmpty() ? "" : code.substring(0, code.length() - 1);
                } else {
                    String updated = TagKeys.concat(code, key);
                    // The result is at most six characters and at most one longer than before.
                    // With a six-character code, min(6, 7) = 6, so the code does not grow.
                    next = updated.substring(0, Math.min(6, code.length() + 1));
                }
                input.setText(next);
                return;
            }
            case 12: {
                DesktopBackupSheet sheetHost = (DesktopBackupSheet) first;
                SheetDialog target = (SheetDialog) second;
                String focusTag = (String) third;

                // Focus is restored only while the sheet can be shown, is not hidden, and is still
                // the same sheet the task was built for.
                if (!sheetHost.canShowSheet() || sheetHost.sheetHidden) {
                    return;
                }
                SheetDialog root = sheetHost.sheet;
                if (root == target) {
                    View item = root.root.findViewWithTag(focusTag);
                    // If the tagged view is missing, disabled or not shown, focus falls back to
                    // the sheet's close control. requestRectangleOnScreen then scrolls the focused
                    // view into sight.
                    if (item == null || !item.isEnabled() || !item.isShown()) {
                        item = sheetHost.sheet.root.findViewWithTag("sheet-close");
                    }
                    if (item != null && item.isEnabled()) {
                        item.requestFocusFromTouch();
                        Rect focusArea = new Rect();
                        item.getDrawingRect(focusArea);
                        item.requestRectangleOnScreen(focusArea, false);
                    }
                }
                return;
            }
            case 13: {
                DesktopBackupSheet sheetHost = (DesktopBackupSheet) first;
                JsonEntry record = (JsonEntry) second;
                String id = (String) third;

                // Selecting a record switches the sheet to its actions screen, puts focus on that
                // record's export control and clears old error and notice text before redrawing.
                sheetHost.selectedRecord = record;
                sheetHost.selectedId = id;
                sheetHost.screenName = "actions";
                sheetHost.focusTag = TagKeys.concat("backup-export-", id);
                sheetHost.errorText = "";
                sheetHost.noticeText = "";
                sheetHost.showBackupActions();
                return;
            }
            case 14: {
                BackupExecutor host = (BackupExecutor) first;
                String localId = (String) second;
                ListResultCallback listener = (ListResultCallback) third;

                String message = "";
                JsonEntry loaded = null;
                try {
                    // The id must be a UUID before it is used in the cache file name, so only
                    // desktop-backup-<uuid>.json drafts are read.
                    DesktopBackup.require("导出草稿标识无效", AppHelpers.isUuid(localId));
                    File draft = new File(host.context.getCacheDir(), "desktop-backup-" + localId + ".json");
                    AtomicFile2 atomicFile2 = new AtomicFile2(draft);
                    // The draft holds a record object and a sources object. Both are needed to
                    // rebuild the JsonEntry.
                    JSONObject payload = new JSONObject(new String(atomicFile2.readFully(), Charsets.DEFAULT));
                    DesktopBackup request = new DesktopBackup(payload.getJSONObject("record"));
                    loaded = new JsonEntry(request, payload.getJSONObject("sources"));
                    // A draft whose id does not match is still passed on, together with the error
                    DesktopBackup.require("导出草稿不匹配", request.backupId.equals(localId));
                } catch (IOException | JSONException e) {
                    message = e.getMessage();
                }
                // Posts kind 15 to the main thread with the entry, which may be null, and an empty
                // message on success.
                host.mainHandler.post(new DispatchTask(listener, loaded, message, 15));
                return;
            }
            case 15: {
                ListResultCallback receiver = (ListResultCallback) first;
                JsonEntry loaded = (JsonEntry) second;
                String message = (String) third;

                // Cases 15, 16 and 18 only forward an entry and message to a callback on the
                // thread that runs them.
                receiver.onResult(loaded, message);
                return;
            }
            case 16: {
                ResultListener listener = (ResultListener) first;
                Object loaded = second;
                String message = (String) third;

                listener.onResult(loaded, message);
                return;
            }
            case 17: {
                BackupExecutor host = (BackupExecutor) first;
                JsonEntry loaded = (JsonEntry) second;
                ValueBinding listener = (ValueBinding) third;

                host.getClass();
                String message;
                try {
                    // The draft is stored in the cache directory under its backup id, with the
                    // same record and sources layout that case 14 reads back.
                    File draft = new File(host.context.getCacheDir(), "desktop-backup-" + loaded.request.backupId + ".json");
                    BackupStore.writeJsonAtomically(new AtomicFile2(draft), new JSONObject().put("record", loaded.request.manifest).put("sources", loaded.payload));
                    message = "";
                } catch (IOException | JSONException e) {
                    message = e.getMessage();
                }
                // Posts kind 19, whose slot order is listener, message, entry, unlike the
                // entry-then-message order of case 18.
                host.mainHandler.post(new DispatchTask(listener, message, loaded, 19));
                return;
            }
            case 18: {
                ValueBinding listener = (ValueBinding) first;
                JsonEntry loaded = (JsonEntry) second;
                String message = (String) third;

                listener.onResult(loaded, message);
                return;
            }
            case 19: {
                ValueBinding listener = (ValueBinding) first;
                String message = (String) second;
                JsonEntry loaded = (JsonEntry) third;

                // The backup id is reported only when the message is empty, so a failed save
                // yields null and the error text.
                listener.onResult(message.isEmpty() ? loaded.request.backupId : null, message);
                return;
            }
            case 20: {
                FileSaveTask host = (FileSaveTask) first;
                String message = (String) second;
                File summary = (File) third;

                // The saved file is handed on only when there is no error message, otherwise null
                // with the message.
                host.onResult(message.isEmpty() ? summary : null, message);
                return;
            }
            case 21: {
                MediaImportDialog host = (MediaImportDialog) first;
                String selectedId = (String) second;
                ThemeInfo selectedMedia = (ThemeInfo) third;

                // Picking media is ignored while a receive or save is in progress. The pending
                // selectedMedia is cleared before the views are rebuilt.
                if (host.receiving.get() || host.saving) {
                    return;
                }
                host.selectedId = selectedId;
                host.fileName = selectedMedia.getDisplayName(host.activity.isPrimaryPage());
                host.mediaType = selectedMedia.isVideo() ? "video" : "image";
                host.selectedMedia = null;
                host.rebuildViews();
                return;
            }
            case 22: {
                MediaImportDialog host = (MediaImportDialog) first;
                String currentTag = (String) second;
                Bundle savedState = (Bundle) third;

                if (host.dialog == null) {
                    return;
                }
                View current = host.dialog.root.findViewWithTag(currentTag);
                if (current != null && current.isEnabled()) {
                    current.requestFocusFromTouch();
                }
                // The saved scroll is in unscaled units and is multiplied by the UI scale. For
                // example, 100 at scale 1.5 scrolls to 150. savedState must hold that float and
                // not be null.
                host.dialog.scrollView.scrollTo(0, Math.round(savedState.getFloat("scroll") * host.activity.uiScale));
                return;
            }
            case 23: {
                MediaLibraryPanel panel = (MediaLibraryPanel) first;
                View view = (View) second;
                String targetType = (String) third;

                // The library type changes only if the view still has focus when this runs, so a
                // focus that has already moved on does not switch the type.
                if (view.hasFocus()) {
                    panel.selectLibraryType(targetType);
                }
                return;
            }
            case 24: {
                Context context = (Context) first;
                Intent event = (Intent) second;
                BroadcastReceiver.PendingResult pendingResult = (BroadcastReceiver.PendingResult) third;

                try {
                    core.DialogState2 state = DeviceMaintenanceReceiver.handleMaintenance(context, event);
                    // The maintenance result's size and data become the broadcast result code and
                    // data.
                    pendingResult.setResultCode(state.size);
                    pendingResult.setResultData((String) state.data);
                    return;
                } finally {
                    // finish() is in finally so the broadcast completes even if handling throws.
                    pendingResult.finish();
                }
            }
            case 25: {
                FileToolsController controller = (FileToolsController) first;
                SheetDialog expectedDialog = (SheetDialog) second;
                String preferredTag = (String) third;

                // Does nothing if the controller is gone, a different panel is open, or a delete
                // dialog covers it.
                if (!controller.isAlive() || controller.panel != expectedDialog || controller.deleteDialog != null) {
                    return;
                }
                View view = controller.findFocusable(preferredTag);
                // In the list phase during a reload with no preferred view, it returns and leaves
                // focus alone until the list is rebuilt.
                if (view != null || !controller.phase.equals("list") || !controller.reloading) {
                    if (view == null) {
                        FileToolsController currentState = controller;
                        String state = currentState.phase;
                        String fallback;
                        // Each phase has a default control. For example, preview goes to file-back
                        // when there is no preview info, and unknown phases use the primary
                        // action's tag.
                        switch (state) {
                            case "list" -> fallback = "file-source-" + currentState.sourceIndex;
                            case "preview" -> fallback = currentState.previewInfo == null ? "file-back" : "file-preview";
                            case "expired" -> fallback = "file-restart";
                            case "receiving" -> fallback = "file-cancel-receive";
                            case "install" -> fallback = "file-return-detail";
                            case "directory" -> fallback = "file-system-pick";
                            default -> fallback = currentState.primaryActionTag();
                        }
                        view = controller.findFocusable(fallback);
                    }
                    // Tries the chosen view, then the close control. If neither takes focus it
                    // gives up without scrolling.
                    if ((view == null || !view.requestFocusFromTouch()) && ((view = controller.findFocusable("sheet-close")) == null || !view.requestFocusFromTouch())) {
                        return;
                    }
                    Rect focusArea = new Rect();
                    view.getDrawingRect(focusArea);
                    view.requestRectangleOnScreen(focusArea, false);
                    return;
                }
                return;
            }
            case 26: {
                FileToolsController controller = (FileToolsController) first;
                String currentTag = (String) second;
                Runnable action = (Runnable) third;

                // While busy, only the cancel-receive control may still run its action, so other
                // controls cannot start work at the same time.
                if (controller.busy && !currentTag.equals("file-cancel-receive")) {
                    return;
                }
                action.run();
                return;
            }
            case 27: {
                FileToolsController controller = (FileToolsController) first;
                SheetDialog expectedDialog = (SheetDialog) second;
                TextView warningText = (TextView) third;

                // Deletion runs only for the delete dialog this task was built for, with a receipt
                // present and no operation running.
                if (controller.deleteDialog != expectedDialog) {
                    return;
                }
                if (controller.receipt == null || controller.busy) {
                    return;
                }
                // Focus moves to the next entry after deletion, or the previous one at the end of the list
                String returnFocus = "file-source-" + controller.sourceIndex;
                for (int i = 0; i < controller.entries.size(); i++) {
                    if (controller.entries.get(i) instanceof DiagnosticArchive entry
                            && controller.receipt.id.equals(entry.id)) {
                        // Example: with three entries, deleting index 2 picks index 1. A lone
                        // entry gives -1, so focus falls back to the source tag.
                        int next = i + 1 < controller.entries.size() ? i + 1 : i - 1;
                        if (next >= 0) {
                            returnFocus = "file-" + ((DiagnosticArchive) controller.entries.get(next)).id;
                        }
                        break;
                    }
                }
                // Before the background delete, the dialog is locked: its root and both buttons
                // are disabled and it cannot be cancelled.
                controller.busy = true;
                expectedDialog.root.setEnabled(false);
                expectedDialog.dialog.setCancelable(false);
                View deleteView = expectedDialog.root.findViewWithTag("file-delete-confirm");
                View cancelView = expectedDialog.root.findViewWithTag("file-delete-cancel");
                deleteView.setEnabled(false);
                cancelView.setEnabled(false);
                // A fresh request token is given to FileTask along with the focus target, warning
                // text and views it needs.
                final int token = ++controller.requestToken;
                controller.worker.execute(new FileTask(controller, controller.receipt, token, returnFocus, warningText, expectedDialog, cancelView, deleteView));
                return;
            }
            case 28: {
                FileToolsController controller = (FileToolsController) first;
                DiagnosticArchive selected = (DiagnosticArchive) second;
                FileEntry pending = (FileEntry) third;

                // Records the selected archive and pending file, and resets installerOpened.
                controller.receipt = selected;
                controller.pending = pending;
                controller.installerOpened = false;
                return;
            }
            default: {
                FileToolsController host = (FileToolsController) first;
                DispatchTask showSheet = (DispatchTask) second;
                DiagnosticArchive selected = (DiagnosticArchive) third;

                // The given task runs first. The delete confirmation opens only if no delete
                // dialog is already up, an archive is selected and nothing is busy.
                showSheet.run();
                String focusTag = "file-delete-" + selected.id;
                if (host.deleteDialog != null || host.receipt == null || host.busy) {
                    return;
                }
                // Both the general focus key and the confirm focus point at this archive's delete
                // control, and the old warning is cleared.
                host.focusKey = focusTag;
                host.deleteConfirmFocus = focusTag;
                host.deleteWarning = "";
                host.showDeleteConfirm();
                return;
            }
        }
    }
}
