/*
 * Drives a file-tools sheet shown over a TV host activity. It lists received files or browsed
 * storage, shows a detail or video preview for the chosen item, receives a file with progress,
 * hands APKs to an installer activity and confirms deletes in a second dialog. The string phase
 * selects what render() rebuilds from scratch each time, and focusKey names the tagged view that
 * should get focus afterwards. Slow work runs on one worker thread through task objects that carry
 * a token, and requestToken and loadToken are bumped to mark earlier requests as superseded. The
 * host calls attach/detach, saveState/restore and destroy around the activity lifecycle, and
 * onActivityResult when a picker or the installer returns.
 */
package app.ui;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.action.DispatchTask;
import app.core.TaskRunnable;
import app.ui.TagKeys;

import home.quiet.tv.ApkInstallActivity;
import home.quiet.tv.AppManagementActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Holds no UI until show() builds panel. isAlive() gates most UI work on panel being non-null and
 * destroy() not having run.
 */
public final class FileToolsController {
    public final HostActivity host;
    public final Runnable onDone;
    public final PairingManager connection;
    /**
     * Main-looper handler; destroy() removes every callback and message queued on it.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single background thread, so worker tasks run one at a time in submission order. destroy()
     * shuts it down, after which no new task is accepted.
     */
    public final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * The same instance is added as a connection observer in attach() and removed in detach() and
     * destroy(), so the removal matches the registration.
     */
    public final FileActionRunnable refreshAction = new FileActionRunnable(this, 19);

    /**
     * Current screen. The code checks "list", "directory", "receiving", "expired", "install",
     * "preview", and "delete" (the last only in restore). Any other value, such as "detail", is
     * drawn by the final detail branch of render().
     */
    public String phase = "list";
    /**
     * Selected source chip. 0 lists received records, and its count reads as files. Values above 0
     * browse a plain folder or a document tree; setSource treats 2 as whole storage.
     */
    public int sourceIndex;
    /**
     * Source that a returning tree pick (request 7442) switches to; restore defaults it to 1.
     */
    public int treeSourceIndex;
    /**
     * Browsing position is either a plain folder bounded by rootFile, or a document tree with root
     * rootUri, current folder folderUri and parent folders in folderStack, nearest first.
     * navigateUp pops from the head of that stack.
     */
    public File folderFile;
    public Uri rootUri;
    public Uri folderUri;
    public final ArrayDeque<Uri> folderStack = new ArrayDeque<>();
    /**
     * Selected received record. When set, it wins over pending in currentName, openSelected and
     * startDownload.
     */
    public DiagnosticArchive receipt;
    public FileEntry pending;
    public String receivedName = "";
    /**
     * Tag of the view that restoreFocus should focus after the next layout. The tags follow the
     * file-* scheme set on buttons and rows.
     */
    public String focusKey = "file-source-0";
    /**
     * Tag to focus behind the delete dialog, and the focus to restore when the sheet comes back
     * while confirming.
     */
    public String deleteConfirmFocus = "file-source-0";
    public MediaDraft restoredDraft;
    public ThemeInfo previewInfo;
    public Bitmap placeholder;
    public VideoWallpaper wallpaper;
    public FrameLayout previewHost;
    /**
     * Staging file handed to the installer. It is deleted when the installer result arrives and
     * kept across recreation through saveState.
     */
    public File installerPendingFile;
    /**
     * Set from the installer's result extra. It selects the install-phase note and title, and
     * hides the system-installer button once true.
     */
    public boolean installerOpened;
    public boolean destroyed;
    /**
     * True while a list load is in flight. During that time render shows a loading label and
     * message instead of rows.
     */
    public boolean reloading;
    /**
     * True while a receive, preview, open or install request runs. createButton disables all
     * buttons but cancel-receive, and several entry points return early while it is set.
     */
    public boolean busy;
    public boolean pendingReload;
    /**
     * Set by restore when the delete dialog must wait for a list load to finish.
     */
    public boolean deleteConfirmPending;
    public String downloadError = "";
    public File rootFile;
    /**
     * Set while the installer or a picker is in front. The sheet stays hidden, and attach does not
     * reshow it.
     */
    public boolean externalActivityOpen;
    /**
     * Set by saveState and cleared by attach. While it is set, destroy keeps the draft whose state
     * was just saved.
     */
    public boolean leavingActivity;
    /**
     * When set, back does nothing and the header back button is disabled.
     */
    public boolean backLocked;
    public boolean attached;
    public boolean temporaryDirectory;
    /** h-phone2: a picked file is being saved as the wallpaper. */
    public boolean saving;
    /** h-phone2: the last wallpaper save from this sheet went through. */
    public boolean wallpaperApplied;
    /** h-phone2: a preview retry is loading. */
    public boolean previewLoading;
    /** h-phone2: the last seen listing of the received-files folder (names, sorted). */
    public String unusedText = "";
    /**
     * Mixed list of received records (DiagnosticArchive) and storage items (FileEntry). render
     * tells them apart with instanceof.
     */
    public List entries = Collections.EMPTY_LIST;
    /**
     * Declared volatile, so a new value written on one thread is seen by reads on another, such as
     * the worker. Each new request takes ++requestToken, so any earlier token no longer equals it.
     */
    public volatile int requestToken;
    /**
     * A separate counter for list loads, so a reload never supersedes a receive, preview or
     * install tracked by requestToken.
     */
    public int loadToken;

    /**
     * Receive progress counters. render turns these into the bar and label, and totalBytes 0 means
     * the size is not yet known.
     */
    public long lastProgressAt;
    public long progressBytes;
    public long totalBytes;
    /**
     * Main sheet and the optional delete confirmation. A non-null deleteDialog blocks list loads
     * and changes how back behaves.
     */
    public SheetDialog panel;
    public SheetDialog deleteDialog;
    public CatalogStore catalog;
    public AlphaFadeView doneButton;
    /**
     * Created only while the receiving phase is rendered; null in every other phase.
     */
    public TextView progressLabel;
    public ProgressBar progressView;
    public String errorMessage = "";
    public String emptyMessage = "";
    /**
     * Optional warning shown in red inside the delete dialog when non-empty.
     */
    public String deleteWarning = "";

    /**
     * Host view that had focus when show() built the sheet.
     */
    public View previousFocus;

    /**
     * Takes the shared PairingManager for this host. Nothing is shown until open() or restore()
     * builds the sheet.
     */
    public FileToolsController(HostActivity host, Runnable onDone) {
        this.host = host;
        this.onDone = onDone;
        connection = PairingManager.getInstance(host);
    }

    /**
     * Back is handled in order. A locked back does nothing. An open delete dialog is dismissed
     * unless its delete is running. A non-list phase returns to the list. A browsed folder goes up
     * one level. Only after all of these is the sheet closed.
     */
    public final void handleBack() {
        if (backLocked) return;
        if (deleteDialog != null) {
            if (!busy) {
                deleteDialog.dialog.dismiss();
            }
            return;
        }
        if (!phase.equals("list")) {
            // Supersedes the running request and drops its draft, so a late result for the phase
            // being left no longer matches requestToken.
            requestToken++;
            busy = false;
            releaseRequest();
            // Focus returns to the selected received row when there is one; otherwise it goes to
            // the current source chip.
            enterPhase("list", receipt != null ? "file-" + receipt.id : "file-source-" + sourceIndex);
            loadList();
            return;
        }
        // 子目录仅返回上级。
        if (!busy && (folderFile != null || rootUri != null)) {
            navigateUp();
            return;
        }
        if (!backLocked && (deleteDialog == null || !busy)) {
            dismissDeleteConfirm();
            // Dismissing runs the dismiss listener installed on the panel in show().
            if (panel != null) {
                panel.dialog.dismiss();
            }
        }
    }

    /**
     * Called when the host is in front again. It re-registers for connection changes and reshows
     * the sheet, unless another activity is still on top.
     */
    public final void attach() {
        attached = true;
        connection.addObserver(refreshAction);
        leavingActivity = false;
        if (isAlive() && !externalActivityOpen) {
            panel.dialog.show();
            // A closed connection is reopened, so phone transfers can work after the host returns.
            if (connection.getState().equals("closed")) {
                connection.startConnecting();
            }
            if (phase.equals("list")) {
                loadList();
                return;
            }
            if (phase.equals("preview")) {
                // A preview that still holds its data, meaning video info or a decoded still, or
                // one that is mid-request, only redraws. Otherwise the preview is requested again,
                // since detach freed the video view.
                if (previewInfo != null && (previewInfo.isVideo() || placeholder != null) || busy) {
                    render();
                    return;
                }
                loadPreview();
                return;
            }
            render();
        }
    }

    /**
     * Writes state into a nested "file-tools" bundle that restore reads back. It does nothing once
     * the sheet is not alive, and it marks the controller as leaving so destroy keeps the draft.
     */
    public final void saveState(Bundle outState) {
        if (!isAlive()) return;
        leavingActivity = true;
        // Focus is read from the panel only without a delete dialog, because deleteConfirmFocus
        // already covers that case.
        if (panel != null && deleteDialog == null) {
            View focus = panel.dialog.getCurrentFocus();
            if (focus != null && focus.getTag() instanceof String) {
                focusKey = (String) focus.getTag();
            }
        }
        Bundle state = new Bundle();
        // An unfinished receive is restored as interrupted.
        state.putString("phase", phase.equals("receiving") ? "expired" : phase);
        // The confirm flag is saved only when the delete is not running, so a restore never
        // reopens the dialog for a delete already under way.
        state.putBoolean("confirm-delete",
                deleteDialog != null && !busy);
        state.putInt("source", sourceIndex);
        state.putInt("tree-source", treeSourceIndex);
        state.putString("delete-return-focus", deleteConfirmFocus);
        state.putBoolean("installer-opened", installerOpened);
        // A receive cannot resume, so focus is saved as the restart button of the expired screen.
        state.putString("focus", phase.equals("receiving") || phase.equals("expired")
                ? "file-restart" : focusKey);
        state.putString("error", errorMessage);
        state.putBoolean("external", externalActivityOpen);
        state.putBoolean("temporary-directory", temporaryDirectory);
        if (folderFile != null) state.putString("folder", folderFile.getAbsolutePath());
        if (rootFile != null) {
            state.putString("boundary", rootFile.getAbsolutePath());
        }
        // The tree root, current folder and parents are stored as strings, head first. restore
        // rebuilds folderStack with addLast, which keeps that order.
        if (rootUri != null) {
            state.putString("tree", rootUri.toString());
            state.putString("current", folderUri.toString());
            ArrayList<String> parents = new ArrayList<>();
            for (Uri item : folderStack) parents.add(item.toString());
            state.putStringArrayList("parents", parents);
        }
        if (receipt != null) state.putString("receipt", receipt.id);
        // Enough of the pending entry is saved to rebuild a FileEntry, including the direct file
        // path when one exists.
        if (pending != null) {
            state.putString("selected-uri", pending.uri.toString());
            state.putString("selected-name", pending.name);
            state.putLong("selected-bytes", pending.size);
            if (pending.file != null) {
                state.putString("selected-file", pending.file.getAbsolutePath());
            }
        }
        if (restoredDraft != null) {
            restoredDraft.saveState(state);
        }
        if (installerPendingFile != null) {
            state.putString("install-source", installerPendingFile.getAbsolutePath());
        }
        outState.putBundle("file-tools", state);
    }

    /**
     * Rebuilds the fields from the nested bundle and builds a new sheet through show(). It then
     * resumes a media probe for the preview or the delete dialog as needed. A missing bundle
     * leaves everything unchanged.
     */
    public final void restore(Bundle inState) {
        Bundle state = inState.getBundle("file-tools");
        if (state == null) return;
        phase = state.getString("phase", "list");
        sourceIndex = state.getInt("source");
        treeSourceIndex = state.getInt("tree-source", 1);
        installerOpened = state.getBoolean("installer-opened");
        // A saved delete phase or a saved confirm flag both mean the dialog should return. The
        // phase itself is replaced by delete-return-phase, or by list when that key is absent.
        boolean wasConfirming = state.getBoolean("confirm-delete")
                || phase.equals("delete");
        if (phase.equals("delete")) {
            phase = state.getString("delete-return-phase", "list");
        }
        // A download cannot be resumed, so it restores to the list.
        if (phase.equals("download")) phase = "list";
        deleteConfirmFocus = state.getString(
                "delete-return-focus", "file-source-0");
        // Focus priority is the delete return target first, then the restart button for expired,
        // then the saved key, then the current source chip.
        focusKey = wasConfirming ? deleteConfirmFocus
                : phase.equals("expired") ? "file-restart"
                : state.getString("focus", "file-source-" + sourceIndex);
        errorMessage = state.getString("error", "");
        externalActivityOpen = state.getBoolean("external");
        temporaryDirectory = state.getBoolean("temporary-directory");
        String folder = state.getString("folder");
        String root = state.getString("boundary");
        if (folder != null) folderFile = new File(folder);
        if (root != null) rootFile = new File(root);
        if (state.containsKey("tree")) {
            rootUri = Uri.parse(state.getString("tree"));
            folderUri = Uri.parse(state.getString("current"));
            ArrayList<String> parents = state.getStringArrayList("parents");
            if (parents != null) {
                for (String item : parents) folderStack.addLast(Uri.parse(item));
            }
        }
        // Catalog, receipt, pending entry and draft are read inside one try. Any IOException or
        // runtime failure falls back to the list with an error, instead of keeping a half-restored
        // selection.
        try {
            catalog = new CatalogStore(new File(host.getFilesDir(), "received-files"));
            if (state.containsKey("receipt")) {
                receipt = catalog.readRecord(state.getString("receipt"));
            }
            if (state.containsKey("selected-uri")) {
                // Restored entries are always rebuilt as non-directories.
                pending = new FileEntry(
                        state.getString("selected-name"),
                        state.getLong("selected-bytes"),
                        false,
                        Uri.parse(state.getString("selected-uri")),
                        state.containsKey("selected-file")
                                ? new File(state.getString("selected-file")) : null);
            }
            // The draft-id key marks that MediaDraft.saveState stored a draft, and previewInfo is
            // rebuilt from that draft at once.
            if (state.containsKey("draft-id")) {
                restoredDraft = MediaDraft.fromBundle(host, state);
                previewInfo = createPreviewInfo(restoredDraft);
            }
        } catch (IOException | RuntimeException error) {
            phase = "list";
            errorMessage = "原文件或预览已不可用，请重新选择";
        }
        if (state.containsKey("install-source")) {
            installerPendingFile = new File(state.getString("install-source"));
        }
        // When the phase is list and the catalog exists, show() also starts a list load, which
        // sets reloading before the checks below.
        show();
        if (phase.equals("preview")) {
            final MediaDraft draft = restoredDraft;
            // A draft without mime data has its media probed again on the worker. busy and a fresh
            // token are set first, so render shows the processing note.
            if (draft != null && draft.mime == null) {
                busy = true;
                final int token = ++requestToken;
                render();
                worker.execute(new TaskRunnable(this, draft, token, 17));
            }
        }
        // While an external activity is on top, the sheet stays hidden and the delete dialog is
        // not reopened.
        if (externalActivityOpen) {
            panel.dialog.hide();
        } else if (wasConfirming && receipt != null) {
            // If the list is still loading, the dialog is deferred through deleteConfirmPending,
            // because loadList returns early while deleteDialog is set.
            if (phase.equals("list") && reloading) {
                deleteConfirmPending = true;
            } else {
                showDeleteConfirm();
            }
        }
    }

    /** Moves focus to the remembered tag once the content has been laid out. */
    public final void restoreFocus() {
        // Target and key are captured now, so a panel rebuilt or a focusKey changed before the
        // post runs does not change which view is asked for.
        final SheetDialog target = panel;
        if (target == null) return;
        final String key = focusKey;
        target.contentLayout.post(new DispatchTask(this, target, key, 25));
    }

    /**
     * Called when the host leaves the front. It stops observing the connection and frees the video
     * preview.
     */
    public final void detach() {
        attached = false;
        connection.removeObserver(refreshAction);
        // Requests are superseded and the locks cleared, except when a delete is running in its
        // dialog, which is left to finish.
        if (!busy || deleteDialog == null) {
            requestToken++;
            backLocked = false;
            busy = false;
        }
        releasePreview();
        // A receive does not survive the host leaving, so the next attach starts on the list at
        // the current source chip.
        if (phase.equals("receiving")) {
            phase = "list";
            focusKey = "file-source-" + sourceIndex;
        }
    }

    public final void destroy() {
        connection.removeObserver(refreshAction);
        dismissDeleteConfirm();
        destroyed = true;
        if (panel != null) {
            // The listener is cleared first, so tearing the panel down does not run the dismiss
            // handler installed in show().
            panel.dialog.setOnDismissListener(null);
            panel.dialog.dismiss();
            panel = null;
        }
        // Both counters move, so any task still queued on the worker carries a stale token.
        requestToken++;
        loadToken++;
        releasePreview();
        // While leaving the activity the draft is kept, because saveState already wrote it for
        // restore.
        if (!leavingActivity) releaseRequest();
        // Drops every posted callback. The worker then finishes its queued tasks but takes no new
        // ones.
        mainHandler.removeCallbacksAndMessages(null);
        worker.shutdown();
    }

    /**
     * Opens the sheet fresh on the received-files source and clears all browsing and selection
     * state. It does nothing while the sheet is already alive.
     */
    public final void open() {
        if (isAlive()) return;
        entries = Collections.EMPTY_LIST;
        installerOpened = false;
        phase = "list";
        sourceIndex = 0;
        rootFile = null;
        folderFile = null;
        folderUri = null;
        rootUri = null;
        folderStack.clear();
        receipt = null;
        pending = null;
        emptyMessage = "";
        errorMessage = "";
        pendingReload = false;
        focusKey = "file-source-0";
        show();
        connection.startConnecting();
    }

    /** 开始下载前确认局域网和手机状态。 */
    public final void startDownload() {
        if (DeviceInfo.findLocalIpAddress(host) == null) {
            Toaster.showWarning(host, "未连接局域网，请连接 Wi-Fi 或网线");
            return;
        }
        String state = connection.getState();
        // Only the waiting and connected states allow a transfer; any other state shows a warning
        // and stops.
        if (!state.equals("waiting") && !state.equals("connected")) {
            Toaster.showWarning(host, "请在快捷控制中连接手机后重试");
            return;
        }
        // A selected received record is sent through openReceipt. Otherwise the pending file is
        // first received with the "download" source.
        if (receipt != null) {
            openReceipt();
            return;
        }
        startReceive("download");
    }

    /**
     * Starts reading pending on the worker. It does nothing without a pending file or while busy.
     * Progress restarts at zero, which render shows as a byte count until totalBytes is known.
     */
    public final void startReceive(String source) {
        final FileEntry file = pending;
        if (file == null || busy) return;
        busy = true;
        totalBytes = 0L;
        progressBytes = 0L;
        phase = "receiving";
        focusKey = "file-cancel-receive";
        receivedName = file.name;
        // A new token supersedes earlier requests before the screen redraws and the task is
        // queued.
        final int token = ++requestToken;
        render();
        worker.execute(new ThreadTask(this, file, token, source, 17));
    }

    /**
     * Hands the selected received record to the worker. busy is set first so every button but
     * cancel greys out.
     */
    public final void openReceipt() {
        final DiagnosticArchive record = receipt;
        if (record == null || busy) return;
        busy = true;
        render();
        final int token = ++requestToken;
        worker.execute(new TaskRunnable(this, record, token, 19));
    }

    /**
     * Requests preview data for the selection. Any previous draft is released first, and the phase
     * switches to preview with busy set, so render shows the processing note until the worker
     * finishes.
     */
    public final void loadPreview() {
        if (busy) return;
        releaseRequest();
        busy = true;
        errorMessage = "";
        final int token = ++requestToken;
        final DiagnosticArchive record = receipt;
        final FileEntry file = pending;
        phase = "preview";
        render();
        worker.execute(new ThreadTask(this, record, file, token, 15));
    }

    /**
     * Switches the source chip and resets browsing, and is ignored while busy. For sources above 0
     * it asks ComponentChecker for a stored tree URI, with source 2 as whole storage, and keeps it
     * only if permission still holds. Otherwise rootUri stays null, and an error is shown when
     * permission was lost.
     */
    public final void setSource(int value) {
        if (busy) return;
        sourceIndex = value;
        rootFile = null;
        folderFile = null;
        folderUri = null;
        rootUri = null;
        folderStack.clear();
        errorMessage = "";
        temporaryDirectory = false;
        focusKey = TagKeys.concat("file-source-", value);
        if (value > 0) {
            boolean wholeStorage = value == 2;
            rootUri = ComponentChecker.pickTreeUri(host, wholeStorage);
            if (rootUri != null) {
                if (ComponentChecker.hasTreePermission(host, rootUri)) {
                    folderUri = ComponentChecker.toDocumentUri(rootUri);
                } else {
                    rootUri = null;
                    errorMessage = "目录授权已失效，请重新授权";
                }
            }
        }
        loadList();
    }

    /**
     * Handles returns from the installer (7444) and from requests 7441 and 7442, which both
     * deliver a picked URI. Other codes, or a sheet that is no longer alive, are ignored. The
     * sheet is reshown first because launching hid it.
     */
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != 7441 && requestCode != 7442 && requestCode != 7444
                || !isAlive()) return;
        externalActivityOpen = false;
        panel.dialog.show();
        if (requestCode == 7444) {
            // The staging file is removed whatever the outcome; a failed delete is only logged.
            if (installerPendingFile != null) {
                if (installerPendingFile.isFile() && !installerPendingFile.delete()) {
                    DiagnosticLog2.logInfo("file_tools.install_source_retained",
                            "installer_return");
                }
                installerPendingFile = null;
            }
            // Without a verified install, the install phase asks the user to check the result. The
            // flag chooses which note and title it shows.
            phase = "install";
            installerOpened = data != null
                    && data.getBooleanExtra("installer-opened", false);
            focusKey = "file-return-detail";
            errorMessage = "";
            if (data != null && data.getBooleanExtra("installation-verified", false)) {
                phase = "detail";
                focusKey = "file-install";
                render();
                Toaster.showSuccess(host, "应用已安装");
                return;
            }
            render();
            return;
        }
        // -1 is Activity.RESULT_OK. A cancelled or empty pick shows a hint and stays on the
        // current phase.
        if (resultCode != -1 || data == null || data.getData() == null) {
            errorMessage = "未选择文件或目录，可继续浏览存储或使用局域网传输";
            render();
            return;
        }
        Uri uri = data.getData();
        // A 7442 result is a document tree. It becomes the browsing root for treeSourceIndex and
        // replaces any plain folder and parent stack.
        if (requestCode == 7442) {
            if (!ComponentChecker.isTreeUriValid(uri)) {
                errorMessage = "目录授权无效，请重新选择";
                render();
                return;
            }
            sourceIndex = treeSourceIndex;
            rootUri = uri;
            folderUri = ComponentChecker.toDocumentUri(uri);
            folderFile = null;
            rootFile = null;
            folderStack.clear();
            temporaryDirectory = false;
            boolean wholeStorage = sourceIndex == 2;
            // Source 2 asks for the permission to be kept as whole storage, matching setSource.
            try {
                ComponentChecker.persistTreePermission(host, wholeStorage,
                        uri, data.getFlags());
            } catch (IOException error) {
                // 权限未能持久保存时，本次仍按临时目录继续读取。
                temporaryDirectory = true;
                errorMessage = error.getMessage();
            }
            phase = "list";
            focusKey = "file-options";
            loadList();
            return;
        }
        // Any other pick is handed to the worker as a single URI with a fresh token.
        final int token = ++requestToken;
        worker.execute(new TaskRunnable(this, uri, token, 20));
    }

    /**
     * Installs the selection. A received record goes straight to the installer by its id, while a
     * pending file is first prepared on the worker by InstallTask.
     */
    public final void openSelected() {
        if (receipt != null) {
            launchInstaller(null, receipt.id, null);
            return;
        }
        final FileEntry file = pending;
        if (file == null || busy) return;
        busy = true;
        render();
        final int token = ++requestToken;
        worker.execute(new InstallTask(this, file, token));
    }

    /**
     * Starts the installer activity with the record id and a begin-install flag. When a local file
     * is given, its path and display name are added.
     */
    public final void launchInstaller(File file, String fileId, String displayName) {
        Intent intent = new Intent(host, ApkInstallActivity.class)
                .putExtra("file", fileId)
                .putExtra("begin-install", true);
        // With animations on, a small snapshot of the page serves as the installer backdrop.
        if (!QuietTvUtils.animationsDisabled()) {
            try {
                // The backdrop is 320 px wide with the screen's aspect ratio. On a 1920x1080
                // screen, 1080*320/1920 gives a height of 180, and the canvas scale is 320/1920,
                // one sixth. Math.max keeps the height at least 1.
                int screenWidth = host.getResources().getDisplayMetrics().widthPixels;
                float scaledHeight = host.getResources().getDisplayMetrics().heightPixels * 320.0F;
                float width = screenWidth;
                Bitmap bitmap = Bitmap.createBitmap(320, Math.max(1, Math.round(scaledHeight / width)),
                        Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                float scale = 320.0F / width;
                canvas.scale(scale, scale);
                host.drawContent(canvas);
                intent.putExtra("backdrop", bitmap);
            } catch (OutOfMemoryError error) {
                DiagnosticLog2.logInfo("file_tools.backdrop_unavailable", "memory");
            }
        }
        if (file != null) {
            intent.putExtra("source-file", file.getAbsolutePath())
                    .putExtra("source-name", displayName);
        }
        // The sheet is hidden before the launch. It is shown again on failure below, or in
        // onActivityResult.
        externalActivityOpen = true;
        panel.dialog.hide();
        try {
            host.startActivityForResult(intent, 7444);
        } catch (ActivityNotFoundException | SecurityException error) {
            externalActivityOpen = false;
            panel.dialog.show();
            errorMessage = "系统安装入口不可用，请通过电脑安装";
            render();
        }
    }

    /**
     * Goes one level up in the current browsing mode and reloads. In a tree the parent comes off
     * the head of folderStack; with the stack empty the tree is left and the source chip takes
     * focus. For plain folders, reaching rootFile leaves browsing, so getParentFile never climbs
     * above that boundary.
     */
    public final void navigateUp() {
        focusKey = "file-up";
        if (rootUri != null) {
            if (folderStack.isEmpty()) {
                folderUri = null;
                rootUri = null;
                temporaryDirectory = false;
                focusKey = "file-source-" + sourceIndex;
            } else {
                folderUri = folderStack.pop();
            }
            loadList();
            return;
        }
        if (folderFile != null) {
            if (folderFile.equals(rootFile)) {
                rootFile = null;
                folderFile = null;
                focusKey = "file-source-" + sourceIndex;
            } else {
                folderFile = folderFile.getParentFile();
            }
            loadList();
        }
    }

    /**
     * Starts a list load for the current source. It is ignored unless the sheet is alive, the
     * catalog is ready, the phase is list and no delete dialog is up.
     */
    public final void loadList() {
        if (!isAlive() || catalog == null || !phase.equals("list") || deleteDialog != null) return;
        pendingReload = false;
        // Only the latest load's token equals loadToken, so results of an earlier, overlapping
        // load can be told apart.
        final int token = ++loadToken;
        reloading = true;
        render();
        // Browsing fields are copied into locals, so the task uses the position at submit time
        // even if the user navigates before it runs.
        final int source = sourceIndex;
        final File folder = folderFile;
        final Uri root = rootUri;
        final Uri tree = folderUri;
        worker.execute(new ListLoaderTask(this, source, root, tree, folder, token, 1));
    }

    /**
     * Builds a new sheet on every call, restyles its header, draws the current phase and restores
     * focus. With no catalog yet, a worker task is queued and the list load is skipped; otherwise
     * a list phase starts loading at once.
     */
    public final void show() {
        previousFocus = host.getCurrentFocus();
        SheetDialog created = new SheetDialog(host, "文件传输助手", null);
        this.panel = created;
        this.doneButton = panel.addCloseButton("返回", new FileActionRunnable(this, 20));
        doneButton.setOnFocusChangeListener(new FocusChangeListener(4, this));
        panel.setActionsVisible(false);
        // Back button on the leading edge of the header.
        LinearLayout headerRow = (LinearLayout) doneButton.getParent();
        headerRow.removeView(doneButton);
        headerRow.addView(doneButton, 0, new LinearLayout.LayoutParams(host.toPixels(36.0F), host.toPixels(36.0F)));
        doneButton.setText("");
        doneButton.setContentDescription("返回");
        Drawable back = host.getDrawable(2131099680);
        back.setBounds(0, 0, host.toPixels(20.0F), host.toPixels(20.0F));
        doneButton.setCompoundDrawables(back, null, null, null);
        doneButton.setGravity(17);
        doneButton.setPadding(host.toPixels(8.0F), 0, host.toPixels(8.0F), 0);
        // The title fills the header height and gets its own size and left margin, since the back
        // button now sits before it.
        panel.titleView.getLayoutParams().height = -1;
        panel.titleView.setTextSize(0, host.uiScale * 22.0F);
        ((LinearLayout.LayoutParams) panel.titleView.getLayoutParams()).leftMargin = host.toPixels(16.0F);
        headerRow.getLayoutParams().height = host.toPixels(36.0F);
        panel.dialog.setOnKeyListener(new DialogKeyListener(7, this));
        panel.dialog.setOnDismissListener(new DialogDismissListener2(this, created, 0));

        // The key is captured before render and panel.show and put back afterwards, so
        // restoreFocus aims at the key that was current on entry.
        final String targetFocus = focusKey;
        render();
        panel.show(null);
        focusKey = targetFocus;
        restoreFocus();

        if (catalog == null) {
            worker.execute(new FileActionRunnable(this, 0));
            return;
        }
        if (phase.equals("list")) loadList();
    }

    /**
     * Stops and drops the video wallpaper and its host view; the draft itself is kept, unlike in
     * releaseRequest.
     */
    public final void releasePreview() {
        if (wallpaper != null) {
            wallpaper.destroy();
            wallpaper = null;
        }
        previewHost = null;
    }

    /**
     * Clears the draft and its preview data. The fields are nulled before discard, so none of them
     * points at a discarded draft.
     */
    public final void releaseRequest() {
        releasePreview();
        MediaDraft draft = restoredDraft;
        restoredDraft = null;
        previewInfo = null;
        placeholder = null;
        if (draft != null) draft.discard();
    }

    /**
     * deleteDialog is nulled and its listener removed before dismissing, so the dialog's dismiss
     * handler does not run for this close.
     */
    public final void dismissDeleteConfirm() {
        if (deleteDialog == null) return;
        Dialog dialog = deleteDialog.dialog;
        deleteDialog = null;
        dialog.setOnDismissListener(null);
        dialog.dismiss();
    }

    /**
     * Returns the tag of the main action: install for APKs, then preview for videos, then download
     * for received records or save for others. These are the tags render gives the detail buttons.
     */
    public final String primaryActionTag() {
        if (AppHelpers.isApkFile(currentName())) return "file-install";
        if (ComponentChecker.isVideoName(currentName())) return "file-preview";
        return receipt == null ? "file-save" : "file-download";
    }

    /**
     * Received records win over the pending entry; the result is empty when neither is set.
     */
    public final String currentName() {
        if (receipt != null) return receipt.name;
        if (pending != null) return pending.name;
        return "";
    }

    /**
     * Rebuilds the whole sheet body for the current phase. Old views are cleared, the body is
     * built, the title and sheet size are set, and any error is appended, with focus restored at
     * the end.
     */
    public final void render() {
        if (!isAlive()) return;
        // Outside the preview phase the video view is freed before its host layout is cleared
        // below.
        if (!phase.equals("preview")) releasePreview();
        doneButton.setEnabled(!backLocked);
        panel.contentLayout.removeAllViews();
        panel.buttonBar.removeAllViews();
        panel.setActionsVisible(false);
        // The list fills the sheet: the content layout moves out of the scroll view into the root
        // with weight 1, so the inner list scroll view gets the remaining height. Other phases
        // move it back. The parent checks make repeated renders leave it in place.
        boolean fullHeight = phase.equals("list");
        if (fullHeight && panel.contentLayout.getParent() == panel.scrollView) {
            panel.scrollView.removeView(panel.contentLayout);
            panel.contentLayout.setPadding(0, 0, 0, host.toPixels(18.75F));
            panel.root.addView(panel.contentLayout, panel.root.indexOfChild(panel.scrollView),
                    new LinearLayout.LayoutParams(-1, 0, 1.0F));
            panel.scrollView.setVisibility(View.GONE);
        } else if (!fullHeight && panel.contentLayout.getParent() == panel.root) {
            panel.root.removeView(panel.contentLayout);
            panel.contentLayout.setPadding(0, 0, 0, 0);
            panel.scrollView.addView(panel.contentLayout, new FrameLayout.LayoutParams(-1, -2));
            panel.scrollView.setVisibility(View.VISIBLE);
        }
        progressLabel = null;
        progressView = null;
        if (phase.equals("list")) {
            LinearLayout fileList = host.createColumn();
            fileList.setTag("file-panel");
            panel.contentLayout.addView(fileList, new LinearLayout.LayoutParams(-1, 0, 1.0F));
            // 分割线区分来源行与文件列表。
            View listTop = new View(host);
            listTop.setBackgroundColor(0x1FFFFFFF);
            LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(-1, Math.max(1, host.toPixels(0.5f)));
            dividerParams.bottomMargin = host.toPixels(7.0f);
            fileList.addView(listTop, dividerParams);
            LinearLayout sourceRow = host.createRow();
            int selected = sourceIndex;
            String[] sourceLabels = { "已接收", "\u672c\u5730\u5b58\u50a8", "U 盘" };
            // Three source chips. The selected one is drawn filled with dark text, the rest as
            // outlines.
            for (int i = 0; i < 3; i++) {
                AlphaFadeView source = createButton(sourceLabels[i],
                        TagKeys.concat("file-source-", i),
                        new FileTaskRunnable(this, i, 2), false);
                source.setOnFocusChangeListener(new FocusChangeHandler2(i, 2, this));
                source.setTextSize(0, host.uiScale * 14.4f);
                source.setSelected(selected == i);
                source.setTextColor(RoundedDrawable.buildStateList(selected == i ? 0xE6000000 : 0xFFFFFFFF));
                source.setBackgroundDrawable(selected == i ? host.createGradientBackground(999.0f, 0xFFFFFFFF, 0xFFFFFFFF, 0)
                        : new RoundedDrawable(host.uiScale, 999.0f, 999.0f, 0, 0, false, false));
                LinearLayout.LayoutParams sourceParams = new LinearLayout.LayoutParams(-2, host.toPixels(30.0f));
                sourceParams.rightMargin = host.toPixels(8.0f);
                sourceRow.addView(source, sourceParams);
            }
            // A weighted spacer pushes the count label to the right end of the row.
            sourceRow.addView(new View(host), new LinearLayout.LayoutParams(0, 1, 1.0f));
            sourceRow.addView(createText(reloading ? "读取中"
                    : String.valueOf(entries.size()) + (sourceIndex == 0 ? " 个文件" : " 项"),
                    13.44f, 20.0f, 0xB3FFFFFF));
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, host.toPixels(31.0f));
            rowParams.bottomMargin = host.toPixels(5.0f);
            fileList.addView(sourceRow, rowParams);

            // Storage sources add a row with the current path, an up button enabled only inside a
            // folder or tree, and a choose-directory button.
            if (sourceIndex > 0) {
                // 当前目录与“上一级”同处一行，按钮高 32dp。
                LinearLayout currentDir = host.createRow();
                currentDir.setGravity(16);
                String directoryLabel = rootUri != null ? folderUri.toString()
                        : folderFile != null ? folderFile.getAbsolutePath()
                                : "\u9009\u62e9\u7535\u89c6\u5b58\u50a8\u76ee\u5f55";
                TextView path = createText(directoryLabel, 13.44f, 20.0f, 0xB3FFFFFF);
                path.setSingleLine();
                path.setEllipsize(TextUtils.TruncateAt.MIDDLE);
                currentDir.addView(path, new LinearLayout.LayoutParams(0, -2, 1.0f));
                AlphaFadeView up = createButton("上一级", "file-up",
                        new FileActionRunnable(this, 16), false);
                up.setEnabled(folderFile != null || rootUri != null);
                currentDir.addView(up, new LinearLayout.LayoutParams(-2, host.toPixels(32.0f)));
                AlphaFadeView options = createButton("选择目录", "file-options",
                        new FileActionRunnable(this, 17), false);
                LinearLayout.LayoutParams optParams = new LinearLayout.LayoutParams(-2, host.toPixels(32.0f));
                optParams.leftMargin = host.toPixels(8.0f);
                currentDir.addView(options, optParams);
                fileList.addView(currentDir, new LinearLayout.LayoutParams(-1, host.toPixels(40.0f)));
            }

            ClippingScrollView listScroll = new ClippingScrollView(host, 0);
            listScroll.setTag("file-list-scroll");
            listScroll.setVerticalScrollBarEnabled(false);
            LinearLayout rows = host.createColumn();
            rows.setTag("file-rows");
            listScroll.addView(rows);
            fileList.addView(listScroll, new LinearLayout.LayoutParams(-1, 0, 1.0f));

            // Rows are only built after loading finishes. Each entry is either a received record
            // or a FileEntry, never both.
            if (!reloading) {
                for (Object entryObj : entries) {
                    DiagnosticArchive receipt2 = entryObj instanceof DiagnosticArchive ? (DiagnosticArchive) entryObj : null;
                    FileEntry entry = receipt2 == null ? (FileEntry) entryObj : null;
                    String entryName = receipt2 != null ? receipt2.name : entry.name;
                    boolean isDirectory = entry != null && entry.isDirectory;
                    boolean isApk = AppHelpers.isApkFile(entryName);
                    boolean isVideo = ComponentChecker.isVideoName(entryName);
                    long entryBytes = receipt2 != null ? receipt2.bytes : entry.size;
                    // Received rows are tagged file-<id> and storage rows file-source-item-<uri>.
                    // The action tags are built from these, and focusKey can point at any of them.
                    String entryTag = receipt2 != null
                            ? "file-" + receipt2.id : "file-source-item-" + entry.uri;
                    String kindText = isDirectory ? "文件夹"
                            : isApk ? "应用安装包"
                            : AppHelpers.isImageFile(entryName) ? "图片"
                            : isVideo ? "视频" : "文件";
                    int iconResId = isDirectory ? 2131099695
                            : isApk ? 2131099693
                            : AppHelpers.isImageFile(entryName) ? 2131099696
                            : isVideo ? 2131099697 : 2131099694;
                    // The previous row is read before adding this one, so the focus links below
                    // can join the two.
                    int rowCount = rows.getChildCount();
                    FocusableButtonRow previousRow =
                            rowCount == 0 ? null : (FocusableButtonRow) rows.getChildAt(rowCount - 1);
                    FocusableButtonRow fileRow = new FocusableButtonRow(this);
                    rows.addView(fileRow, new LinearLayout.LayoutParams(-1, host.toPixels(58.0f)));

                    LinearLayout.LayoutParams rowItemParams;
                    LinearLayout rowClickable = host.createRow();
                    rowClickable.setSoundEffectsEnabled(false);
                    rowClickable.setPadding(host.toPixels(10.0f), 0, host.toPixels(10.0f), 0);
                    rowClickable.setTag(entryTag);
                    rowClickable.setOnFocusChangeListener(new FocusTextListener(this, entryTag, 1));
                    rowClickable.setId(View.generateViewId());
                    rowClickable.setFocusableInTouchMode(true);
                    rowClickable.setContentDescription(entryName + "  " + kindText
                            + (isDirectory ? "" : "  " + StorageFiles.formatSize(entryBytes)));
                    ImageView fileIcon = new ImageView(host);
                    fileIcon.setImageDrawable(host.getDrawable(iconResId));
                    rowItemParams = new LinearLayout.LayoutParams(host.toPixels(26.0f), host.toPixels(26.0f));
                    rowItemParams.rightMargin = host.toPixels(12.0f);
                    rowClickable.addView(fileIcon, rowItemParams);
                    LinearLayout rowText = host.createColumn();
                    rowText.setGravity(16);
                    TextView nameLabel = createText(entryName, 16.0f, 21.0f, 0xFFFFFFFF);
                    nameLabel.setSingleLine(true);
                    nameLabel.setEllipsize(TextUtils.TruncateAt.END);
                    rowText.addView(nameLabel);
                    String detail = isDirectory ? "" : "  " + StorageFiles.formatSize(entryBytes);
                    rowText.addView(createText(kindText + detail, 11.52f, 16.0f, 0xB3FFFFFF));
                    rowClickable.addView(rowText, new LinearLayout.LayoutParams(0, -1, 1.0f));
                    rowText.setImportantForAccessibility(4);
                    fileRow.addView(rowClickable, new LinearLayout.LayoutParams(0, -1, 1.0f));
                    rowClickable.setEnabled(!busy);
                    fileRow.focusedRow = rowClickable;
                    // Slot 0 is the main row. Slots 1 to 3 hold install or preview, send and
                    // delete when present, and stay null otherwise.
                    View[] rowSlots = fileRow.childSlots;
                    rowSlots[0] = rowClickable;
                    final DiagnosticArchive capturedReceipt = receipt2;
                    final FileEntry capturedEntry = entry;
                    final boolean capturedDirectory = isDirectory;
                    final boolean capturedApk = isApk;
                    final boolean capturedVideo = isVideo;
                    // One dispatch task per row carries its record or entry, and the click
                    // listener and action buttons reuse it.
                    final DispatchTask itemRunnable = new DispatchTask(this, capturedReceipt, capturedEntry, 28);
                    rowClickable.setOnClickListener(new FileItemClickListener3(this, itemRunnable, capturedDirectory,
                            capturedEntry, capturedApk, capturedVideo));
                    rowClickable.setOnTouchListener(new ClickTouchListener(rowClickable));
                    // Directories get no action buttons. Blank views of action size fill missing
                    // install/preview and delete positions, so the send buttons line up across
                    // rows.
                    if (!capturedDirectory) {
                        if (capturedApk) addRowAction(fileRow, 1, "安装", TagKeys.concat("file-install-", entryTag),
                                new ChainedRunnable(this, itemRunnable, 0));
                        else if (capturedVideo) addRowAction(fileRow, 1, "预览", TagKeys.concat("file-preview-", entryTag),
                                new ChainedRunnable(this, itemRunnable, 1));
                        else fileRow.addView(new View(host), actionLayoutParams());
                        addRowAction(fileRow, 2, "发送", TagKeys.concat("file-send-", entryTag),
                                new ChainedRunnable(this, itemRunnable, 2));
                        if (capturedReceipt != null) {
                            addRowAction(fileRow, 3, "删除", "file-delete-" + capturedReceipt.id,
                                    new DispatchTask(this, itemRunnable, capturedReceipt, 29));
                        } else fileRow.addView(new View(host), actionLayoutParams());
                    }
                    // The first row moves up to the received chip or to the choose-directory
                    // button; later rows move up to the previous row's main view. findFocusable
                    // returns null for hidden or disabled targets, leaving the default.
                    View topTarget = previousRow == null
                            ? findFocusable(sourceIndex == 0 ? "file-source-0" : "file-options")
                            : previousRow.focusedRow;
                    View rowPrevious = null;
                    // Within a row, left and right chain the filled slots, and down points to
                    // itself until the next row overwrites it. The last slot's right and the main
                    // view's left point to themselves, so focus never leaves the row sideways.
                    for (View slot : rowSlots) {
                        if (slot == null) continue;
                        slot.setNextFocusDownId(slot.getId());
                        if (topTarget != null) slot.setNextFocusUpId(topTarget.getId());
                        if (rowPrevious != null) {
                            rowPrevious.setNextFocusRightId(slot.getId());
                            slot.setNextFocusLeftId(rowPrevious.getId());
                        }
                        rowPrevious = slot;
                    }
                    if (rowPrevious != null) {
                        rowPrevious.setNextFocusRightId(rowPrevious.getId());
                    }
                    rowClickable.setNextFocusLeftId(rowClickable.getId());
                    // Every slot of the previous row now moves down to this row's main view.
                    if (previousRow != null) {
                        for (View slot : previousRow.childSlots) {
                            if (slot != null) {
                                slot.setNextFocusDownId(rowClickable.getId());
                            }
                        }
                    }
                }
            }
            ViewGroup listPanel = fileList;
            // While loading, or with no entries, one message row stands in for the list; a
            // non-empty emptyMessage replaces the default text.
            if (reloading || entries.isEmpty()) {
                TextView empty = createText(reloading ? "\u6b63\u5728\u8bfb\u53d6\u6587\u4ef6\u2026"
                        : (emptyMessage.isEmpty() ? "\u6682\u65e0\u6587\u4ef6" : emptyMessage),
                        15.0f, 24.0f, 0xB3FFFFFF);
                empty.setPadding(0, host.toPixels(24.0f), 0, host.toPixels(24.0f));
                rows.addView(empty);
            }
            TextView tip = createText(
                    "上下选择文件  左右选择操作  确定执行", 12.8f, 19.2f, 0xB3FFFFFF);
            tip.setPadding(0, host.toPixels(8.0f), 0, 0);
            listPanel.addView(tip);
        } else if (phase.equals("directory")) {
            addHeading("读取本地文件");
            LinearLayout content = host.createPanel();
            LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(-1, -2);
            contentParams.topMargin = dpToPx(10.24f);
            contentParams.bottomMargin = dpToPx(21.12f);
            panel.contentLayout.addView(content, contentParams);
            addOptionRow(content, "系统选择文件", "单个文件", "file-system-pick",
                    new FileActionRunnable(this, 1), true);
            boolean tree = rootUri != null;
            addOptionRow(content, "授权目录", tree ? "已授权目录" : "选择可读取目录", "file-tree-pick",
                    new FileActionRunnable(this, 2), true);
            String folderName = folderFile != null ? folderFile.getName()
                    : tree ? "已授权目录" : "请先授权目录";
            addOptionRow(content, "记住当前目录", folderName, "file-remember-directory",
                    new FileActionRunnable(this, 3), rootUri != null || folderFile != null);
            addOptionRow(content, "重新选择目录", "保留已接收文件", "file-reset-directory",
                    new FileActionRunnable(this, 4), true);
            addOptionRow(content, StorageFiles.hasPartialMediaAccess(host) ? "重新选择照片和视频"
                    : "重新读取存储", "刷新", "file-reread", new FileActionRunnable(this, 5), true);
            AlphaFadeView back = createButton("\u8fd4\u56de", "file-directory-back",
                    new FileActionRunnable(this, 6), false);
            panel.contentLayout.addView(back, new LinearLayout.LayoutParams(-2, host.toPixels(34.56f)));
        } else if (phase.equals("receiving")) {
            addNote(receivedName);
            ViewGroup contentPanel = panel.contentLayout;
            // The name note is the last child just added, limited to two lines.
            TextView title = (TextView) contentPanel.getChildAt(contentPanel.getChildCount() - 1);
            title.setMaxLines(2);
            title.setEllipsize(TextUtils.TruncateAt.END);
            progressView = new ProgressBar(host, null, android.R.attr.progressBarStyleHorizontal);
            progressView.setMax(1000);
            panel.contentLayout.addView(progressView, new LinearLayout.LayoutParams(-1, host.toPixels(10.0f)));
            // The bar counts tenths of a percent, capped at 1000. For example, 300 of 1200 bytes
            // gives 250 on the bar and 25% in the label. With totalBytes unknown, the bar stays at
            // 0 and the label shows bytes read.
            progressView.setProgress(totalBytes > 0L
                    ? (int) Math.min(1000L, progressBytes * 1000L / totalBytes) : 0);
            progressLabel = createText(totalBytes > 0L
                    ? Math.min(100L, progressBytes * 100L / totalBytes) + "%"
                    : StorageFiles.formatSize(progressBytes), 16.0f, 26.0f, 0xB3FFFFFF);
            panel.contentLayout.addView(progressLabel);
            AlphaFadeView cancel = createButton("取消当前文件", "file-cancel-receive",
                    new FileActionRunnable(this, 15), false);
            panel.contentLayout.addView(cancel, new LinearLayout.LayoutParams(-2, host.toPixels(34.56f)));
        } else if (phase.equals("expired")) {
            addNote("未完成读取的文件未保存。");
            AlphaFadeView readAgain = createButton("返回文件列表", "file-restart",
                    new FileActionRunnable(this, 7), true);
            panel.contentLayout.addView(readAgain, new LinearLayout.LayoutParams(-2, host.toPixels(34.56f)));
        } else if (phase.equals("install")) {
            addNote(installerOpened
                    ? "请在系统安装器中确认，返回不表示安装成功。"
                    : "由电视系统确认安装包与安装来源授权。");
            LinearLayout actions = host.createRow();
            actions.setGravity(8388613);
            AlphaFadeView back = createButton("返回文件", "file-return-detail",
                    new FileActionRunnable(this, 14), false);
            actions.addView(back, new LinearLayout.LayoutParams(-2, -1));
            if (!installerOpened) {
                AlphaFadeView installer = createButton("使用系统安装器", "file-installer",
                        new FileActionRunnable(this, 18), true);
                LinearLayout.LayoutParams installerParams = new LinearLayout.LayoutParams(-2, -1);
                installerParams.leftMargin = host.toPixels(7.68f);
                actions.addView(installer, installerParams);
            }
            LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(-1, host.toPixels(34.56f));
            buttonParams.topMargin = host.toPixels(5.04f);
            panel.contentLayout.addView(actions, buttonParams);
        } else {
            addHeading(currentName());
            String meta = (AppHelpers.isApkFile(currentName())
                    ? "\u5e94\u7528\u5b89\u88c5\u5305"
                    : AppHelpers.isImageFile(currentName()) ? "图片"
                    : ComponentChecker.isVideoType(currentName(), null) ? "视频" : "文件")
                    + "  " + StorageFiles.formatSize(receipt != null ? receipt.bytes : (pending != null ? pending.size : 0L));
            TextView metaLabel = createText(meta, 14.464f, 23.8656f, 0xB3FFFFFF);
            LinearLayout.LayoutParams metaParams = new LinearLayout.LayoutParams(-1, -2);
            metaParams.topMargin = host.toPixels(7.68f);
            metaParams.bottomMargin = host.toPixels(14.4f);
            panel.contentLayout.addView(metaLabel, metaParams);
            ViewGroup contentPanel2 = panel.contentLayout;
            ((LinearLayout.LayoutParams) contentPanel2.getChildAt(contentPanel2.getChildCount() - 1).getLayoutParams()).topMargin = 0;
            if (busy) {
                addNote("正在处理文件…");
            } else {
                // The preview is rebuilt on each render, and releasePreview first drops the old
                // video.
                if (phase.equals("preview") && previewInfo != null) {
                    releasePreview();
                    OverlayFrameLayout preview = new OverlayFrameLayout(host);
                    preview.setBackgroundDrawable(host.createGradientBackground(9.6f, 0xFF000000, 0xFF000000, 0));
                    QuietTvUtils.enableOutlineClip(preview);
                    LinearLayout.LayoutParams previewParams = new LinearLayout.LayoutParams(-1, host.toPixels(182.4f));
                    previewParams.topMargin = 0;
                    previewParams.bottomMargin = host.toPixels(3.84f);
                    panel.contentLayout.addView(preview, previewParams);
                    // Images show the placeholder bitmap. Videos play in a box fitted to the
                    // media's aspect ratio inside the preview area.
                    if (!previewInfo.isVideo()) {
                        ImageView still = new ImageView(host);
                        still.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        still.setImageBitmap(placeholder);
                        preview.addView(still, new FrameLayout.LayoutParams(-1, -1));
                    } else {
                        ThemeInfo itemInfo = previewInfo;
                        float ratio = QuietTvUtils.computeAspect(
                                itemInfo.ratio, itemInfo.width, itemInfo.height, itemInfo.count);
                        int bounding = host.toPixels(500.1f);
                        int boundingHeight = host.toPixels(182.4f);
                        // The box fits inside the bounds. With bounds of 500 by 182 px and ratio
                        // 16/9, the width is min(500, 324) = 324 and the height min(182, 281) =
                        // 182. At ratio 4, the result is 500 by 125.
                        int videoWidth = Math.min(bounding, Math.round(boundingHeight * ratio));
                        int videoHeight = Math.min(boundingHeight, Math.round(bounding / ratio));
                        previewHost = new FrameLayout(host);
                        FrameLayout.LayoutParams videoParams =
                                new FrameLayout.LayoutParams(videoWidth, videoHeight, 17);
                        preview.addView(previewHost, videoParams);
                        wallpaper = new VideoWallpaper(host, previewHost);
                        wallpaper.setSoundEnabled(false);
                        // The draft's file is passed for playback when the draft exists.
                        File previewFile = restoredDraft == null ? null : restoredDraft.findFile();
                        wallpaper.start(previewInfo, previewFile, new QuietTvBridge(5, this));
                    }
                }
                if (AppHelpers.isApkFile(currentName())) {
                    addFullButton("\u5b89\u88c5\u5e94\u7528", "file-install",
                            new FileActionRunnable(this, 8), false);
                }
                if (ComponentChecker.isVideoName(currentName())) {
                    AlphaFadeView previewAction = addFullButton(
                            phase.equals("preview") ? "设为壁纸" : "预览并设为壁纸",
                            "file-preview", new FileActionRunnable(this, 9), true);
                    // In the preview phase the set-wallpaper button stays disabled until
                    // previewInfo is available.
                    previewAction.setEnabled(!phase.equals("preview") || previewInfo != null);
                }
                addFullButton("传到手机或电脑",
                        "file-download", new FileActionRunnable(this, 10), false);
                // Received records can be deleted; other selections offer saving into the received
                // list instead.
                if (receipt != null) {
                    addFullButton("删除文件", "file-delete", new FileActionRunnable(this, 11), false);
                } else {
                    addFullButton("保存到已接收", "file-save", new FileActionRunnable(this, 12), false);
                }
                addFullButton("返回", "file-back", new FileActionRunnable(this, 13), false);
                ViewGroup lastChild = panel.contentLayout;
                ((LinearLayout.LayoutParams) lastChild.getChildAt(lastChild.getChildCount() - 1).getLayoutParams()).bottomMargin = 0;
            }
        }
        // Install, receiving and expired use a smaller title and a sheet that wraps its content.
        // All other phases use the fixed 800 by 440 sheet with a scroll view that fills it.
        boolean transientTitle = Arrays.asList("install", "receiving", "expired").contains(phase);
        panel.titleView.setText(transientTitle
                ? (phase.equals("install")
                ? (installerOpened ? "安装结果待核对" : "允许安装应用")
                : phase.equals("receiving") ? "正在读取文件"
                : "读取已中断")
                : "文件传输助手");
        panel.titleView.setTextSize(0, (transientTitle ? 19.2f : 22.0f) * host.uiScale);
        if (transientTitle) {
            // Transient stages wrap their content instead of using the fixed sheet size.
            panel.sizeFixed = false;
            panel.needsMeasure = true;
            panel.anchorX = 400.0f;
            panel.anchorY = 460.0f;
            View dialogRoot = panel.root;
            FrameLayout.LayoutParams rootParams = (FrameLayout.LayoutParams) dialogRoot.getLayoutParams();
            rootParams.height = -2;
            rootParams.width = -2;
            dialogRoot.setLayoutParams(rootParams);
            ScrollSizeView scroll = panel.scrollView;
            LinearLayout.LayoutParams scrollParams = (LinearLayout.LayoutParams) scroll.getLayoutParams();
            scrollParams.height = -2;
            scrollParams.weight = 0.0f;
            scroll.setLayoutParams(scrollParams);
            scroll.setFillViewport(false);
            panel.setActionsVisible(panel.buttonBar.getVisibility() == View.VISIBLE);
            dialogRoot.requestLayout();
        } else {
            panel.applyFixedSize(800.0f, 440.0f);
            panel.scrollView.setFillViewport(true);
        }
        // An error is appended last, and the method returns early after restoring focus and
        // posting a task for the error view.
        if (!errorMessage.isEmpty()) {
            TextView error = createText(errorMessage, 15.36f, 23.04f, 0xFFFFFFFF);
            LinearLayout.LayoutParams errorParams = new LinearLayout.LayoutParams(-1, -2);
            errorParams.topMargin = dpToPx(12.8f);
            panel.contentLayout.addView(error, errorParams);
            restoreFocus();
            panel.contentLayout.post(new TaskDispatcher(this, error, 24));
            return;
        }
        restoreFocus();
    }

    /**
     * Tagged file-body-heading, so addNote can shrink the gap after it.
     */
    public final void addHeading(String text) {
        TextView heading = createText(text, 17.28f, 25.92f, 0xB3FFFFFF);
        QuickControlsPanel.applyTypeface(heading, 500);
        heading.setTag("file-body-heading");
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.bottomMargin = host.toPixels(7.68f);
        panel.contentLayout.addView(heading, params);
    }

    /**
     * Adds a focusable settings-style row with a title, a value and an arrow. Its tag doubles as
     * the focus key, and clicks go through ClickDispatcher.
     */
    public final void addOptionRow(LinearLayout content, String title, String value,
                              String tag, Runnable action, boolean enabled) {
        SettingsRow row = new SettingsRow(host, title, "");
        row.hideIcon();
        row.setValueText(value);
        row.setArrowIcon("arrow");
        row.setTextSizes(14.016f, 11.52f);
        row.setTag(tag);
        row.setOnFocusChangeListener(new FocusTextListener(this, tag, 1));
        row.setId(View.generateViewId());
        row.setFocusableInTouchMode(true);
        // Disabled rows keep full opacity.
        row.setEnabled(enabled);
        row.setAlpha(1f);
        row.setOnClickListener(new ClickDispatcher(this, action, 5));
        row.setOnTouchListener(new ClickTouchListener(row));
        content.addView(row, new LinearLayout.LayoutParams(-1, host.toPixels(44.535f)));
    }

    /**
     * Full-width, start-aligned variant of createButton appended to the body. It is returned so
     * callers can adjust it, as render does with the preview button.
     */
    public final AlphaFadeView addFullButton(String label, String tag, Runnable action, boolean primary) {
        AlphaFadeView button = createButton(label, tag, action, primary);
        button.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
        button.setTextSize(0, host.uiScale * 14.4f);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, host.toPixels(39.36f));
        params.bottomMargin = host.toPixels(7.2f);
        panel.contentLayout.addView(button, params);
        return button;
    }

    /**
     * Every button gets a click wrapper that carries its tag, a focus listener, a generated id for
     * focus links, and touch handling.
     */
    public final AlphaFadeView createButton(String label, String tag, Runnable action, boolean primary) {
        DispatchTask listener = new DispatchTask(this, tag, action, 26);
        AlphaFadeView button = host.createButton(label, listener);
        // While busy every button is disabled except cancel-receive, so a running receive can
        // still be cancelled.
        button.setEnabled(!busy || tag.equals("file-cancel-receive"));
        button.setTag(tag);
        button.setOnFocusChangeListener(new FocusTextListener(this, tag, 0));
        button.setId(View.generateViewId());
        button.setFocusableInTouchMode(true);
        button.setAllCaps(false);
        button.setTextSize(0, host.uiScale * 11.712f);
        button.setPadding(host.toPixels(12.96f), host.toPixels(7.2f), host.toPixels(12.96f), host.toPixels(7.2f));
        button.setMinHeight(0);
        button.setMinimumHeight(0);
        // Primary buttons are light with dark text, except on AppManagementActivity, where they
        // stay translucent with white text.
        button.setBackgroundDrawable(new RoundedDrawable(host.uiScale, 21.12f, 12.0f,
                primary ? host instanceof AppManagementActivity ? 0x29FFFFFF : 0xE6FFFFFF : 0x0DFFFFFF,
                primary ? 0x4DFFFFFF : 0x1FFFFFFF, false, false));
        button.setTextColor(RoundedDrawable.buildStateList(
                primary && !(host instanceof AppManagementActivity) ? 0xE6000000 : 0xFFFFFFFF));
        button.setOnTouchListener(new ClickTouchListener(button));
        return button;
    }

    public final TextView createText(String text, final float sizeDp, float lineDp, final int color) {
        TextView view = host.createTextView(text, 12);
        QuickControlsPanel.applyBaseTextStyle(view, sizeDp, lineDp, host.uiScale, color);
        return view;
    }

    /** Adds an action button to a file row at the given focus slot. */
    public final void addRowAction(FocusableButtonRow row, int slot, String label, String tag, Runnable action) {
        AlphaFadeView actionButton = createButton(label, tag, action, false);
        // The label is put before the row's description, so the row's main view must already have
        // its description. render sets it before adding actions.
        actionButton.setContentDescription(TagKeys.join(label, "  ")
                .append((Object) row.focusedRow.getContentDescription()).toString());
        actionButton.setTextSize(0, host.uiScale * 13.44f);
        actionButton.setPadding(0, 0, 0, 0);
        actionButton.setBackgroundDrawable(new RoundedDrawable(
                host.uiScale, 999.0f, 999.0f, 0x15FFFFFF, 0x3DFFFFFF, false, false));
        row.addView(actionButton, actionLayoutParams());
        // Recording the slot lets render chain focus across the row's buttons.
        row.childSlots[slot] = actionButton;
    }

    public final LinearLayout.LayoutParams actionLayoutParams() {
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(host.toPixels(66.0f), host.toPixels(28.0f));
        params.leftMargin = host.toPixels(8.0f);
        return params;
    }

    /**
     * Returns null unless the tagged view is shown, enabled and focusable, so focus links never
     * point at a dead view.
     */
    public final View findFocusable(String tag) {
        View view = panel.root.findViewWithTag(tag);
        return view != null && view.isShown() && view.isEnabled() && view.isFocusable() ? view : null;
    }

    /** Delete requires confirmation in its own dialog. */
    public final void showDeleteConfirm() {
        // Does nothing without a received record, when the dialog is already up, or once the sheet
        // is gone.
        if (!isAlive() || receipt == null || deleteDialog != null) return;
        // Focus the remembered row before the dialog opens.
        View remembered = findFocusable(deleteConfirmFocus);
        // The remembered row gets focus first, so it is the view under the dialog when the dialog
        // closes.
        if (remembered != null) remembered.requestFocusFromTouch();
        SheetDialog confirm = new SheetDialog(host, "删除文件？", panel);
        deleteDialog = confirm;
        // The header close button is hidden; cancel and delete sit in the action bar.
        confirm.addCloseButton("取消", new DialogDismisser(this, confirm, 0))
                .setVisibility(View.GONE);
        confirm.applyWrapLayout(400.0f, 340.0f);
        confirm.setActionsVisible(true);
        LinearLayout summary = host.createRow();
        summary.setBackgroundDrawable(host.createGradientBackground(9.0f, 0x30201C18, 0x30201C18, 0x1FFFFFFF));
        summary.setPadding(host.toPixels(12.0f), host.toPixels(8.0f), host.toPixels(12.0f), host.toPixels(8.0f));
        TextView nameLabel = createText(receipt.name, 16.0f, 24.0f, 0xFFFFFFFF);
        nameLabel.setMaxLines(2);
        nameLabel.setEllipsize(TextUtils.TruncateAt.END);
        summary.addView(nameLabel, new LinearLayout.LayoutParams(0, -2, 1.0f));
        TextView sizeLabel = createText(StorageFiles.formatSize(receipt.bytes), 13.44f, 20.0f, 0xB3FFFFFF);
        LinearLayout.LayoutParams sizeParams = new LinearLayout.LayoutParams(-2, -2);
        sizeParams.leftMargin = host.toPixels(10.0f);
        summary.addView(sizeLabel, sizeParams);
        LinearLayout.LayoutParams summaryParams = new LinearLayout.LayoutParams(-1, -2);
        summaryParams.topMargin = host.toPixels(6.0f);
        ViewGroup content = confirm.contentLayout;
        content.addView(summary, summaryParams);
        confirm.addMessage("仅移除这份接收文件。");
        TextView warning = createText(deleteWarning, 13.44f, 20.0f, 0xFFFF9A9F);
        warning.setVisibility(!deleteWarning.isEmpty() ? View.VISIBLE : View.GONE);
        content.addView(warning);
        AlphaFadeView cancel = confirm.addButtonToBar("取消", new DialogDismisser(this, confirm, 1));
        cancel.setTag("file-delete-cancel");
        AlphaFadeView delete = confirm.addButtonToBar("删除文件", new DispatchTask(this, confirm, warning, 27));
        delete.setTag("file-delete-confirm");
        delete.setBackgroundDrawable(new RoundedDrawable(
                host.uiScale, 999.0f, 999.0f, 0x46A44642, 0x88F29E96, false, false));
        delete.setTextColor(RoundedDrawable.createStateList(0xFFFFE8E5, 0xE6000000));
        cancel.setId(View.generateViewId());
        delete.setId(View.generateViewId());
        cancel.setFocusableInTouchMode(true);
        delete.setFocusableInTouchMode(true);
        // Focus is fenced to the two buttons. Left and right move between them and stop at the
        // ends, while up and down stay put.
        cancel.setNextFocusLeftId(cancel.getId());
        cancel.setNextFocusRightId(delete.getId());
        delete.setNextFocusLeftId(cancel.getId());
        delete.setNextFocusRightId(delete.getId());
        for (Button button : new Button[] { cancel, delete }) {
            button.setNextFocusUpId(button.getId());
            button.setNextFocusDownId(button.getId());
        }
        confirm.dialog.setOnKeyListener(new KeyDismissListener(this, confirm, 2));
        confirm.dialog.setOnDismissListener(new DialogDismissListener2(this, confirm, 1));
        // Cancel takes the initial focus, so pressing OK at once does not delete.
        confirm.show(cancel);
        cancel.requestFocusFromTouch();
    }

    /**
     * Notes get wide margins, narrowed to 7.04 after a heading and to no top margin after another
     * note, so stacked notes read as one block.
     */
    public final void addNote(String text) {
        TextView note = createText(text, 17.28f, 29.376f, 0xB3FFFFFF);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dpToPx(17.28f);
        params.bottomMargin = dpToPx(17.28f);
        if (panel.contentLayout.getChildCount() > 0) {
            ViewGroup last = panel.contentLayout;
            Object tag = last.getChildAt(last.getChildCount() - 1).getTag();
            if ("file-body-heading".equals(tag)) params.topMargin = dpToPx(7.04f);
            else if ("file-body-note".equals(tag)) params.topMargin = 0;
        }
        note.setTag("file-body-note");
        panel.contentLayout.addView(note, params);
    }

    /**
     * Changes phase and focus target in one step. Pending toasts and the error message are cleared
     * before the redraw.
     */
    public final void enterPhase(String nextPhase, String nextFocus) {
        Toaster.forActivity(host).cancelAll();
        errorMessage = "";
        phase = nextPhase;
        focusKey = nextFocus;
        render();
    }

    /**
     * Prefers a direct file stream, otherwise opens the content URI. ContentResolver may return
     * null there, which becomes an IOException. The caller owns the stream and must close it.
     */
    public final InputStream openInput(FileEntry item) throws IOException {
        InputStream input = item.file != null ? new FileInputStream(item.file)
                : host.getContentResolver().openInputStream(item.uri);
        if (input == null) throw new IOException("文件无法读取");
        return input;
    }

    /**
     * Scales by 0.75 before conversion; for example, 17.28 becomes toPixels(12.96).
     */
    public final int dpToPx(float dp) {
        return host.toPixels(dp * 0.75f);
    }

    /**
     * False after destroy() or before show() has created the panel.
     */
    public final boolean isAlive() {
        return !destroyed && panel != null;
    }

    /**
     * Builds preview metadata from a draft. Without probe data it carries only the id, name,
     * dimensions and size; with probe data it is marked "video" and also carries mime, duration,
     * fps, rotation and pixel ratio. Size is the draft file's length, or 0 when no file is found.
     */
    public static ThemeInfo createPreviewInfo(MediaDraft draft) {
        ImageInfo mime = (ImageInfo) draft.mime;
        if (mime == null) {
            return new ThemeInfo((String) draft.draftId, (String) draft.draftName,
                    draft.width, draft.height, draft.findFile() != null ? draft.findFile().length() : 0L);
        }
        return new ThemeInfo((String) draft.draftId, (String) draft.draftName,
                draft.width, draft.height, draft.findFile() != null ? draft.findFile().length() : 0L,
                "video", mime.mime, mime.duration, mime.fps, mime.rotation, mime.pixelRatio);
    }
}
