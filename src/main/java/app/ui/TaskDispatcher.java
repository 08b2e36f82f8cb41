/*
 * Packs many unrelated jobs into one Runnable: kind picks the branch, and target and argument are
 * cast to what that branch needs. Branches that read files, preferences or stores return results
 * through a Handler post or runOnUiThread, often as another Runnable built here or in
 * DispatchRunnable2. K_PREVIEW_LOAD_RECORD_AFTER_READY chains into K_FILE_RECEIVED this way. Other
 * branches update views or state directly. Several branches first check that their host is alive,
 * active or not destroyed, dropping late results.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import app.action.AnswerRecord;
import app.ui.DeleteTask;
import app.ui.Listener;

import home.quiet.tv.AppManagementActivity;
import home.quiet.tv.ChildQuizActivity;
import home.quiet.tv.ChildUsageService;
import home.quiet.tv.FileTransferPreviewActivity;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public final class TaskDispatcher implements Runnable {

    /**
     * Set from the constructor's third parameter; any value without a case, including ones above
     * 28 or below 0, runs the default branch.
     */
    public final int kind;

    /**
     * Cast differently in each branch, so a target that does not match its kind fails with
     * ClassCastException when run.
     */
    public final Object target;

    public final Object argument;

    static final int K_FILE_TOOLS_LOAD_FINISHED = 23;

    static final int K_FILE_TOOLS_MOVE_FOCUS_TO_FILES = 24;

    static final int K_FILE_RECEIVED = 25;

    static final int K_PREVIEW_APPLY_WALLPAPER = 26;

    static final int K_PREVIEW_DELETE_RECORD = 27;

    static final int K_PREVIEW_LOAD_RECORD_AFTER_READY = 28;

    public TaskDispatcher(Object target, Object argument, int which) {
        this.kind = which;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public void run() {
        switch (kind) {
            case K_FILE_TOOLS_LOAD_FINISHED:
                FileToolsController ui = (FileToolsController) target;
                CatalogStore store = (CatalogStore) argument;
                // Results for a dead controller are dropped; a null store is still assigned, then
                // rendered with a notice that the receive directory is unavailable.
                if (ui.isAlive()) {
                    ui.catalog = store;
                    if (store == null) {
                        ui.errorMessage = "文件接收目录不可用，已有文件已保留";
                        ui.render();
                    } else {
                        ui.loadList();
                    }
                }
                break;
            case K_FILE_TOOLS_MOVE_FOCUS_TO_FILES:
                FileToolsController moveHost = (FileToolsController) target;
                TextView targetView = (TextView) argument;
                // A view with no parent has left the hierarchy, so scrolling to it is skipped;
                // false lets the scroll animate.
                if (moveHost.isAlive() && targetView.getParent() != null) {
                    Rect selectedRect = new Rect();
                    targetView.getDrawingRect(selectedRect);
                    targetView.requestRectangleOnScreen(selectedRect, false);
                }
                break;
            case K_FILE_RECEIVED:
                FileTransferPage host = (FileTransferPage) target;
                FileEntry entry = (FileEntry) argument;
                // Entries arriving after the page became inactive are ignored.
                if (host.active) {
                    host.readItem(entry, false, false, false);
                }
                break;
            case K_PREVIEW_APPLY_WALLPAPER:
                FileTransferPage wallpaperHost = (FileTransferPage) target;
                wallpaperHost.shareFile((String) argument);
                break;

            case K_PREVIEW_DELETE_RECORD:
                FileTransferPage deleteHost = (FileTransferPage) target;
                DiagnosticArchive item = (DiagnosticArchive) argument;
                Handler handler = deleteHost.mainHandler;
                // The wallpaper mapping is removed only after the delete succeeds, since an
                // IOException skips straight to the failure post (code 8, success is 6).
                try {
                    deleteHost.server.deleteReceivedFile(item.id);
                    deleteHost.activity.getSharedPreferences("file-transfer-wallpapers", Context.MODE_PRIVATE).edit().remove(item.id).apply();
                    handler.post(new DispatchRunnable2(deleteHost, 6));
                } catch (IOException error) {
                    handler.post(new DispatchRunnable2(deleteHost, 8));
                }
                break;
            case K_PREVIEW_LOAD_RECORD_AFTER_READY:
                FileTransferPage loadHost = (FileTransferPage) target;
                Uri receivedUri = (Uri) argument;
                Handler loadHandler = loadHost.mainHandler;
                // A resolved entry is sent back through K_FILE_RECEIVED, which still checks that
                // the page is active; an IOException or SecurityException posts code 1.
                try {
                    FileEntry savedEntry = StorageFiles.resolveFile(loadHost.activity, receivedUri);
                    loadHandler.post(new TaskDispatcher(loadHost, savedEntry, TaskDispatcher.K_FILE_RECEIVED));
                } catch (IOException | SecurityException error) {
                    loadHandler.post(new DispatchRunnable2(loadHost, 1));
                }
                break;
            case 8:
                DesktopBackupSheet controller = (DesktopBackupSheet) target;
                FileEntry selected = (FileEntry) argument;
                // In tree mode the current root is pushed onto pendingTasks before being replaced;
                // in local mode pickedFile is only set when localDir was still null, so it keeps
                // the first chosen directory.
                if (selected.isDirectory) {
                    if (controller.treeUri != null) {
                        controller.pendingTasks.push(controller.treeRootUri);
                        controller.treeRootUri = selected.uri;
                    } else {
                        if (controller.localDir == null) {
                            controller.pickedFile = selected.file;
                        }
                        controller.localDir = selected.file;
                    }
                    controller.focusTag = "backup-file-up";
                    controller.scanBackupFiles();
                } else {
                    controller.importFile(selected);
                }
                break;
            case 9:
                DesktopBackupSheet manager = (DesktopBackupSheet) target;
                String sessionToken = (String) argument;
                manager.sendToPhone(new ChildRecordAction(sessionToken, 6), new ValueBinding(manager, 5));
                break;
            case 10:
                BackupExecutor backupHost = (BackupExecutor) target;
                ValueBinding callback = (ValueBinding) argument;
                String backupMessage = "";
                Object backupPayload = null;
                try {
                    // A stored restore error is turned into an IOException, so it reaches the
                    // caller through the same message path as a failed export.
                    if (!backupHost.restoreError.isEmpty()) {
                        throw new IOException(backupHost.restoreError);
                    }
                    // Without a store, a new DesktopBackupManager is built; otherwise the store's
                    // assetStore is reused.
                    DesktopBackupManager transferBackup = backupHost.store == null
                            ? new DesktopBackupManager(backupHost.context, 5)
                            : backupHost.store.assetStore;
                    DesktopBackup loadedBackup = transferBackup.exportBackup("manual");
                    JSONObject uriMap = new JSONObject();
                    // Maps each asset path to itself. Example: assets [{"path":"a.png"}] give
                    // {"a.png":"a.png"}; a missing "path" throws JSONException.
                    for (int index = 0; index < loadedBackup.assets.length(); index++) {
                        JSONObject asset = loadedBackup.assets.getJSONObject(index);
                        String uri = asset.getString("path");
                        uriMap.put(uri, uri);
                    }
                    backupPayload = new JsonEntry(loadedBackup, uriMap);
                } catch (IOException | JSONException error) {
                    backupMessage = error.getMessage();
                }
                // Posted in both cases: on success the payload is set and the message empty; on
                // failure the payload is null and the message is the exception's, which may be
                // null.
                backupHost.mainHandler.post(new app.action.DispatchTask(callback, backupPayload, backupMessage, 18));
                break;
            case 11:
                BackupExecutor recoveryHost = (BackupExecutor) target;
                app.dialog.DispatchTask modeTask = (app.dialog.DispatchTask) argument;
                Activity ownerActivity = (Activity) recoveryHost.activityRef.get();
                // The redirect needs the activity the weak reference still holds; modeTask runs
                // even after the activity is gone.
                if (ownerActivity != null) {
                    BackupExecutor.redirectToRecovery(ownerActivity);
                }
                modeTask.run();
                break;
            case 12:
                BackupExecutor verifyHost = (BackupExecutor) target;
                Runnable success = (Runnable) argument;
                // success is posted only after loadStore returns; if loadStore throws, it is never
                // posted.
                verifyHost.loadStore();
                verifyHost.mainHandler.post(success);
                break;
            case 13:
                DesktopSettings settings = (DesktopSettings) target;
                String layout = (String) argument;
                QuizSettingsStore settingsStore = settings.prefs;
                synchronized (QuizSettingsStore.writeLock) {
                    // Only "classic" and "gallery" pass; anything else throws before the write,
                    // and the lock is released as the exception leaves the block.
                    if (!"classic".equals(layout) && !"gallery".equals(layout)) {
                        throw new IllegalArgumentException("Unknown home layout");
                    }
                    ((SharedPreferences) settingsStore.primary).edit().putString("home-layout", layout).apply();
                    DiagnosticLog2.logInfo("desktop.layout", layout);
                }
                settings.refreshValues();
                break;
            case 14:
                DesktopSettings scrollHost = (DesktopSettings) target;
                View selectedRow = (View) argument;
                // Only the bottom row, whose down-focus points at itself, scrolls to the end.
                // Target y is content bottom + bottom padding − view height; example: 1200 + 20 −
                // 700 = 520.
                if (selectedRow.hasFocus() && selectedRow.getNextFocusDownId() == selectedRow.getId()) {
                    View content = scrollHost.settingsScroll.getChildAt(0);
                    scrollHost.settingsScroll.smoothScrollTo(0, content.getBottom() + scrollHost.settingsScroll.getPaddingBottom() - scrollHost.settingsScroll.getHeight());
                }
                break;
            case 15:
                MediaImportDialog mediaHost = (MediaImportDialog) target;
                File selectedFile = (File) argument;
                // Picking localFile itself clears pickedFile; any other file selects its parent
                // directory.
                mediaHost.pickedFile = selectedFile.equals(mediaHost.localFile) ? null : selectedFile.getParentFile();
                mediaHost.pickerPending = true;
                mediaHost.rebuildViews();
                break;
            case 16:
                MediaImportDialog downloadHost = (MediaImportDialog) target;
                FileEntry selectedEntry = (FileEntry) argument;
                if (selectedEntry.isDirectory) {
                    // localFile is set only on the first directory pick, while pickedFile is still
                    // null; later picks move pickedFile alone.
                    if (downloadHost.pickedFile == null) {
                        downloadHost.localFile = selectedEntry.file;
                    }
                    downloadHost.pickedFile = selectedEntry.file;
                    downloadHost.pickerPending = true;
                    downloadHost.rebuildViews();
                } else {
                    downloadHost.importFrom(selectedEntry);
                }
                break;
            case 17:
                MediaLibraryPanel libraryHost = (MediaLibraryPanel) target;
                libraryHost.selectLibraryType((String) argument);
                break;
            case 18:
                WallpaperSettings sync = (WallpaperSettings) target;
                AppManagementActivity managementActivity = (AppManagementActivity) argument;
                sync.refreshView();
                sync.updateDetails();
                sync.updatePreview();
                managementActivity.loadBackdrop();
                break;
            case 19:
                WallpaperSettings refresh = (WallpaperSettings) target;
                SheetDialog renderer = (SheetDialog) argument;
                // The refresh button stays disabled until DeleteTask runs as the load callback.
                refresh.refreshButton.setEnabled(false);
                refresh.loader.requestLoad(DesktopBackupManager.wallpaperSource(refresh.loader.prefs.copyCatalog()), false, true,
                        new DeleteTask(refresh, renderer, 9));
                break;
            case 20:
                DiagnosticLog2 logHost = (DiagnosticLog2) target;
                Context context = (Context) argument;
                // The two stores open independently, so one failing leaves the other usable. The
                // first keeps its failure wrapped as a cause; the second records only the class
                // name.
                try {
                    logHost.writer = new DiagnosticLog(new File(context.getFilesDir(), "diagnostic-log"));
                } catch (IOException | RuntimeException error) {
                    logHost.writeError = new IOException("Diagnostic storage unavailable", error);
                }
                try {
                    logHost.structuredWriter = new QuizSettingsStore(new File(context.getFilesDir(), "diagnostic-incident"));
                } catch (IOException | RuntimeException error) {
                    logHost.incidentError = error.getClass().getSimpleName();
                }
                break;
            case 21:
                OptionSelector dialogHost = (OptionSelector) target;
                View answer = dialogHost.findViewWithTag(argument);
                // findViewWithTag gives null when no view carries the tag, and then focus is left
                // alone.
                if (answer != null) {
                    answer.requestFocusFromTouch();
                }
                break;
            case 22:
                Context contextHost = (Context) target;
                Intent intent = (Intent) argument;
                contextHost.startActivity(intent);
                break;
            case 2:
                AnswerRecord invalidCount = (AnswerRecord) target;
                FallbackAction invalidUpdate = (FallbackAction) argument;
                SheetDialog invalidState = invalidCount.dialog;
                // An open dialog is shown and its answers refreshed; without one, the fallback
                // action runs.
                if (invalidState != null) {
                    invalidState.dialog.show();
                    invalidCount.refreshAnswers();
                } else {
                    invalidUpdate.run();
                }
                break;
            case 3:
                QuizPanelView pinDialog = (QuizPanelView) target;
                EditText pinInput = (EditText) argument;
                pinDialog.host.submitParentPin(pinInput.getText().toString());
                break;
            case 5:
                PreviewImageHolder restView = (PreviewImageHolder) target;
                Bitmap restBitmap = (Bitmap) argument;
                // Once the size is valid the incoming bitmap is not needed and is recycled;
                // otherwise it is kept and shown.
                if (restView.sizeValid) {
                    if (restBitmap != null) {
                        restBitmap.recycle();
                    }
                } else {
                    restView.backgroundBitmap = restBitmap;
                    restView.imageView.setImageBitmap(restBitmap);
                }
                break;
            case 7:
                DesktopBackupSheet sessionHost = (DesktopBackupSheet) target;
                Runnable sessionTask = (Runnable) argument;
                // A task arriving while the sheet is busy is dropped, not queued.
                if (!sessionHost.busy) {
                    sessionTask.run();
                }
                break;
            case 6:
                ChildUsageService timerService = (ChildUsageService) target;
                String packageName = (String) argument;
                // Timing is paused before currentPackage changes, so time is not counted against
                // the new package.
                timerService.pauseTiming();
                timerService.currentPackage = packageName;
                timerService.lastCheckTime = ChildModeStore.todayDate();
                try {
                    if (timerService.getUsageRecords().isSessionForPackage(packageName)) {
                        timerService.showBlockPage(true);
                    }
                } catch (IOException error) {
                    timerService.childModeStore.setTimerFault("答题请求已保存，显示结果待核对");
                }
                break;
            case 1:
                AnswerRecord focusHost = (AnswerRecord) target;
                String currentPage = (String) argument;
                SheetDialog currentSheet = focusHost.dialog;
                if (currentSheet != null) {
                    View current = focusHost.findView(currentPage);
                    // Focus is restored only while the dialog exists and the view is on screen.
                    if (current != null && current.isShown()) {
                        current.requestFocusFromTouch();
                    }
                }
                break;
            case 0:
                QuizQuestionEditor editor = (QuizQuestionEditor) target;
                editor.selectedId = (String) argument;
                editor.refresh();
                break;
            case 4:
                QuizPanelView panel = (QuizPanelView) target;
                QuestionParser question = (QuestionParser) argument;
                int selectedChoice = panel.selectedIndex;
                // A negative index means nothing is chosen, and nothing is done.
                if (selectedChoice >= 0) {
                    ChildQuizActivity activity = panel.host;
                    int answerValue = question.choiceValues[selectedChoice];
                    // Study time is flushed before the submit checks, so it is flushed even when
                    // no answer is sent.
                    activity.flushStudyTime();
                    if (activity.errorMessage.isEmpty()
                            && activity.currentQuestion != null
                            && activity.currentQuestion.getSession() != null) {
                        try {
                            long sessionId = activity.currentQuestion.getSession().getLong("id");
                            String questionId = activity.currentQuestion.getSessionQuestion().id;
                            activity.submitAnswer(new app.dispatch.AnswerTask(answerValue, sessionId, questionId));
                        } catch (JSONException | IOException error) {
                            // A JSON or I/O failure becomes the quiz's error message and is shown
                            // by re-rendering.
                            activity.errorMessage = error.getMessage();
                            activity.renderQuiz();
                        }
                    }
                }
                break;
            default:
                FileTransferPreviewActivity previewHost = (FileTransferPreviewActivity) target;
                String recordId = (String) argument;
                try {
                    CatalogStore receivedFiles = new CatalogStore(new File(previewHost.getFilesDir(), "received-files"));
                    DiagnosticArchive record = receivedFiles.readRecord(recordId);
                    WallpaperStore library = WallpaperStore.getInstance(previewHost);
                    // The preference maps a received record id to a wallpaper id; a missing entry
                    // gives "", and then a wallpaper is created from the record's data file.
                    String wallpaperId = previewHost.getSharedPreferences("file-transfer-wallpapers", Context.MODE_PRIVATE).getString(recordId, "");
                    ThemeInfo wallpaper = library.copyCatalog().findEntry(wallpaperId);
                    if (wallpaper == null) {
                        wallpaper = previewHost.createWallpaper(receivedFiles.dataFile(recordId), record.name, record.id);
                        // The new mapping is saved only while the page is not destroyed.
                        if (!previewHost.destroyed) {
                            previewHost.getSharedPreferences("file-transfer-wallpapers", Context.MODE_PRIVATE).edit().putString(recordId, wallpaper.themeId).apply();
                        }
                    }
                    // No bitmap is loaded for a user theme whose file is missing; others load
                    // within 1280×720.
                    Object preview = !wallpaper.isUserTheme() || library.getWallpaperFile(wallpaper.themeId).isFile()
                            ? AppHelpers.loadWallpaperBitmap(previewHost, library, wallpaper, 1280, 720)
                            : null;
                    previewHost.runOnUiThread(new app.dialog.DispatchTask(previewHost, preview, wallpaper, library, 8));
                } catch (IOException | RuntimeException | OutOfMemoryError error) {
                    previewHost.runOnUiThread(new WallpaperApplyTask2(previewHost, 1));
                }
                break;
        }
    }
}
