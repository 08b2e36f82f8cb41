package app.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import compat.IconLoader;
import app.core.ScreenOffReceiver;
import app.core.TaskRunner;
import app.dialog.ProgressUpdateTask;

import home.quiet.tv.AppManagementActivity;
import home.quiet.tv.FileTransferPreviewActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Panel that runs the LAN transfer server and browses one of three sources chosen by the header
 * buttons. Source 0 never uses a directory grant; sources 1 and 2 each use their own saved tree
 * grant. UI state is touched on the main thread, and file work is queued on worker.
 */
public final class FileTransferPage extends AppManagementPanel {
    private static final int REQUEST_TREE = 7402;
    private static final int REQUEST_FILE = 7401;
    private static final int REQUEST_PERMISSION = 7403;
    private static final int REQUEST_PREVIEW = 7404;

    /**
     * With one thread, queued tasks run strictly in order. A stop task queued by stopServer
     * finishes before any later start, list load or read.
     */
    public final ExecutorService worker = Executors.newSingleThreadExecutor();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final ScreenOffReceiver screenOffReceiver = new ScreenOffReceiver(12, this);
    public AlphaFadeView receivedButton, localButton, usbButton, pickButton, startButton, cancelButton, backButton;
    public TextView pathView, statusView, countView, recentLabel, hintView;
    public RoundedImageView qrView;
    public SilentListView folderList;
    public LinearLayout panel;
    public TvDialog dialog;
    public FocusAwareDialog qrDialog;

    public CatalogStore server;
    /**
     * Volatile because worker tasks read it. It is null whenever no server is running.
     */
    public volatile FileTransferServer session;
    public Bitmap qrBitmap;

    public Uri pendingUri;
    public String pendingError;
    public String errorMessage;
    /**
     * Both startServer and stopServer raise this, so a start task holding an older id no longer
     * matches the current value.
     */
    public volatile int sessionId;
    public volatile long lastUpdate;
    public boolean busy;
    public boolean sending;
    public boolean closed;
    public int source;
    public File folder;
    public File boundaryFolder;
    public Uri treeUri;
    public Uri currentUri;
    public FileEntry pickedItem;
    public DiagnosticArchive pickedFile;
    public int position;
    /**
     * Raised for each read and on cancel, pause and destroy. A read task carries the value it
     * started with.
     */
    public volatile int generation;
    /**
     * Works the same way for list loads queued by refreshList.
     */
    public int navigationId;
    public int treeRequestSource = 1;
    public boolean temporaryDirectory;

    public final ArrayDeque<Uri> parentStack = new ArrayDeque<>();
    public final BitmapLruCache thumbnailCache = new BitmapLruCache(2048, 0);

    public final PollingTask idleRunnable = new PollingTask(10, this);

    public FileTransferPage(AppManagementActivity activity) { super(activity); }

    @Override public final void onPanelInit(Bundle state) {
        ViewGroup content = createContentLayout();
        pathView = activity.createDimmedText("", 11);
        pathView.setSingleLine(true);
        pathView.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);

        LinearLayout mainRow = activity.createRow();
        mainRow.setGravity(Gravity.TOP);
        content.addView(mainRow, new LinearLayout.LayoutParams(-1, -1));

        ViewGroup left = activity.createColumn();
        mainRow.addView(left, new LinearLayout.LayoutParams(activity.toPixels(244), -1));
        TextView leftTitle = activity.createDimmedText("手机或电脑", 14);
        headerView.addView(leftTitle, new LinearLayout.LayoutParams(activity.toPixels(244), -1));

        panel = activity.createColumn();
        panel.setGravity(Gravity.CENTER);
        panel.setPadding(activity.toPixels(20), activity.toPixels(16), activity.toPixels(20), activity.toPixels(12));
        panel.setBackgroundDrawable(activity.createGradientBackground(18, 0x0CFFFFFF, 0x06FFFFFF, 0x18FFFFFF));
        left.addView(panel, new LinearLayout.LayoutParams(-1, 0, 1));

        hintView = activity.createCenteredText("把文件传到电视", 17);
        panel.addView(hintView, new LinearLayout.LayoutParams(-1, -2));
        qrView = new RoundedImageView(activity, activity.uiScale);
        qrView.setContentDescription("扫码打开文件传输页");
        qrView.setVisibility(View.GONE);
        qrView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        LinearLayout.LayoutParams qrParams = new LinearLayout.LayoutParams(activity.toPixels(200), 0, 1);
        qrParams.gravity = Gravity.CENTER_HORIZONTAL;
        qrParams.topMargin = activity.toPixels(10);
        qrParams.bottomMargin = activity.toPixels(8);
        panel.addView(qrView, qrParams);
        statusView = activity.createDimmedText("手机和电脑连接同一局域网", 11);
        statusView.setGravity(Gravity.CENTER);
        statusView.setMinHeight(activity.toPixels(32));
        panel.addView(statusView, new LinearLayout.LayoutParams(-1, -2));
        addPanel(panel, 10);

        startButton = activity.createButton("开启传输", this::startServer);
        startButton.setId(View.generateViewId());
        panel.addView(startButton, new LinearLayout.LayoutParams(-1, activity.toPixels(36)));
        cancelButton = activity.createButton("取消当前文件", new DispatchRunnable2(this, 2));
        cancelButton.setVisibility(View.GONE);
        panel.addView(cancelButton, new LinearLayout.LayoutParams(-1, activity.toPixels(32)));

        ViewGroup right = activity.createColumn();
        LinearLayout.LayoutParams rightParams = new LinearLayout.LayoutParams(0, -1, 1);
        rightParams.leftMargin = activity.toPixels(30);
        mainRow.addView(right, rightParams);

        LinearLayout sourceRow = activity.createRow();
        LinearLayout.LayoutParams sourceParams = new LinearLayout.LayoutParams(0, -1, 1);
        sourceParams.leftMargin = activity.toPixels(30);
        headerView.addView(sourceRow, sourceParams);
        receivedButton = addSourceButton(sourceRow, "已接收", () -> switchSource(0));
        localButton = addSourceButton(sourceRow, "本地存储", () -> switchSource(1));
        usbButton = addSourceButton(sourceRow, "U 盘", () -> switchSource(2));
        sourceRow.addView(pathView, new LinearLayout.LayoutParams(0, -1, 1));
        countView = activity.createDimmedText("", 11);
        countView.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        LinearLayout.LayoutParams countParams = new LinearLayout.LayoutParams(-2, -1);
        countParams.leftMargin = activity.toPixels(12);
        sourceRow.addView(countView, countParams);

        ViewGroup top = activity.createRow();
        right.addView(top, new LinearLayout.LayoutParams(-1, activity.toPixels(32)));
        backButton = activity.createButton("返回上级", this::goUp);
        top.addView(backButton, new LinearLayout.LayoutParams(-2, activity.toPixels(28)));
        backButton.setVisibility(View.GONE);
        recentLabel = activity.createDimmedText("最近接收", 11);
        recentLabel.setSingleLine(true);
        recentLabel.setEllipsize(TextUtils.TruncateAt.END);
        top.addView(recentLabel, new LinearLayout.LayoutParams(0, -1, 1));
        pickButton = activity.createButton("选择文件", new DispatchRunnable2(this, 10));
        pickButton.setVisibility(View.GONE);
        top.addView(pickButton, new LinearLayout.LayoutParams(-2, activity.toPixels(28)));
        folderList = new SilentListView(activity);
        folderList.setVerticalScrollBarEnabled(false);
        folderList.setId(View.generateViewId());
        folderList.setDivider(null);
        folderList.setDividerHeight(activity.toPixels(4));
        folderList.setSelector(activity.createButtonBackground());
        right.addView(folderList, new LinearLayout.LayoutParams(-1, 0, 1));

        folderList.setOnKeyListener(new ButtonKeyListener(this, 1));
        startButton.setOnKeyListener(new ButtonKeyListener(this, 2));

        for (Button button : new Button[]{receivedButton, localButton, usbButton}) {
            button.setNextFocusUpId(activity.getSelectedButton().getId());
            button.setNextFocusDownId(folderList.getId());
        }
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        IconLoader.registerReceiver(activity, screenOffReceiver, filter, 4);
        // Folder state is restored only when both paths were saved. Tree state relies on
        // onPanelCreate always writing current and parents next to tree.
        if (state != null) {
            source = state.getInt("source", 0);
            position = state.getInt("position", 0);
            String folderPath = state.getString("folder");
            String bound = state.getString("boundary");
            if (folderPath != null && bound != null) {
                folder = new File(folderPath);
                boundaryFolder = new File(bound);
            }
            if (state.getString("tree") != null) {
                treeUri = Uri.parse(state.getString("tree"));
                currentUri = Uri.parse(state.getString("current"));
                ArrayList<String> items = state.getStringArrayList("parents");
                if (items != null) for (String item : items) parentStack.addLast(Uri.parse(item));
            }
        }
        if (state != null) {
            // With no saved value, source 2 maps to 2 and every other source to 1.
            treeRequestSource = state.getInt("tree-request-source", source == 2 ? 2 : 1);
            temporaryDirectory = state.getBoolean("temporary-directory");
        }
        // If nothing was restored, fall back to the saved directory grant for the current source,
        // if that grant is still held.
        if (treeUri == null && folder == null) resetRootSelection();
        // If the received-files store can't be created, server stays null. That makes startServer
        // and refreshList return early, and the start button is disabled to match.
        try {
            server = new CatalogStore(new File(getFilesDir(), "received-files"));
            refreshList(false);
        } catch (IOException e) {
            recentLabel.setText(e.getMessage());
            startButton.setEnabled(false);
        }
    }

    public final AlphaFadeView addSourceButton(LinearLayout parent, String title, Runnable action) {
        AlphaFadeView button = activity.createButton(title, action);
        button.setId(View.generateViewId());
        activity.styleButton(button, true);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -1);
        params.rightMargin = activity.toPixels(6);
        parent.addView(button, params);
        button.setOnKeyListener(new ButtonKeyListener(this, 0));
        return button;
    }

    @Override public final void onPanelShow() {
        (source == 0 ? receivedButton : source == 1 ? localButton : usbButton).requestFocus();
    }

    /**
     * Becoming active resumes work held back while inactive: a file picked in the meantime, and an
     * error that could not be shown then.
     */
    @Override public final void onPanelRefresh() {
        active = true;
        refreshList(false);
        if (session == null) startServer();
        if (pendingUri != null) {
            Uri uri = pendingUri;
            pendingUri = null;
            if (uri != null) worker.execute(new TaskDispatcher(this, uri, 28));
        }
        String error = errorMessage;
        if (error != null && active) { errorMessage = null; showError(error); }
    }

    @Override public final void onPanelCreate(Bundle outState) {
        outState.putInt("tree-request-source", treeRequestSource);
        outState.putBoolean("temporary-directory", temporaryDirectory);
        outState.putInt("source", source);
        // getSelectedItemPosition gives -1 when nothing is selected, so that case is stored as 0.
        outState.putInt("position", Math.max(0, folderList.getSelectedItemPosition()));
        if (folder != null) {
            outState.putString("folder", folder.getPath());
            outState.putString("boundary", boundaryFolder.getPath());
        }
        if (treeUri != null) {
            outState.putString("tree", treeUri.toString());
            outState.putString("current", currentUri.toString());
            ArrayList<String> items = new ArrayList<>();
            for (Uri item : parentStack) items.add(item.toString());
            outState.putStringArrayList("parents", items);
        }
    }

    /**
     * The list is reloaded either way. A notice follows only when some permission is still
     * missing.
     */
    @Override public final void onLevelChanged(int requestCode) {
        if (requestCode == REQUEST_PERMISSION) {
            int missing = StorageFiles.getMissingPermissions(activity).length;
            refreshList(false);
            if (missing != 0) {
                showNotice("未获得完整读取授权，可选择文件或授权目录");
            }
        }
    }

    @Override public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Preview results are handled first and never reach the generic RESULT_OK handling below.
        if (requestCode == REQUEST_PREVIEW) {
            if (resultCode == Activity.RESULT_OK && data != null && data.getBooleanExtra("wallpaper-applied", false)) {
                Toaster.showSuccess(activity, "已设为壁纸");
            }
            return;
        }
        if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            if (requestCode == REQUEST_TREE) {
                Uri uri = data.getData();
                // Uses the source recorded when the picker was opened, not the one that is current
                // now.
                int requestedSource = treeRequestSource;
                int flags = data.getFlags();
                if (ComponentChecker.isTreeUri(uri)) worker.execute(new CaptureTask(this, requestedSource, uri, flags));
                else {
                    // When inactive, the message is kept for onPanelRefresh. When active, it is
                    // cleared and shown right away.
                    errorMessage = "目录授权无效，请重新选择";
                    if (active) { errorMessage = null; showError("目录授权无效，请重新选择"); }
                }
            } else if (requestCode == REQUEST_FILE) {
                Uri uri = data.getData();
                // Same hand-off as errors: the picked file waits for onPanelRefresh while the
                // panel is inactive.
                pendingUri = uri;
                if (active) {
                    pendingUri = null;
                    if (uri != null) worker.execute(new TaskDispatcher(this, uri, 28));
                }
            }
        }
    }

    @Override public final void handleBack() {
        // The first back press during a read cancels it by bumping generation, which leaves the
        // task's id outdated. Later presses go up a level or close.
        if (busy) {
            generation++;
            busy = false;
            updateViews();
            statusView.setText("已取消");
            return;
        }
        if (!hasFocusedButton()) goUp(); else closeActivity();
    }

    public final void switchSource(int value) {
        // Changing source during a read or send is refused.
        if (busy || sending) { showError("请先取消或等待当前文件传输完成"); return; }
        // All navigation state is cleared before resetRootSelection, which may set treeUri again
        // from a saved grant.
        source = value; boundaryFolder = null; folder = null; currentUri = null; treeUri = null; parentStack.clear();
        pickedFile = null; pickedItem = null; resetRootSelection(); updateViews();
        // The permission outcome arrives later through onLevelChanged with REQUEST_PERMISSION.
        if (value > 0 && treeUri == null && pendingError == null && StorageFiles.requestStoragePermissions(activity, REQUEST_PERMISSION, false)) { refreshList(false); return; }
        refreshList(false);
    }

    /**
     * Clears pendingError and temporaryDirectory, then for sources 1 and 2 opens the saved grant
     * at its root. A grant no longer held leaves treeUri null and sets pendingError, which the
     * next list load receives.
     */
    public final void resetRootSelection() {
        pendingError = null; temporaryDirectory = false;
        if (source == 0) return;
        boolean main = source == 2;
        Uri access = ComponentChecker.getSavedTreeUri(activity, main);
        if (access != null) {
            if (ComponentChecker.hasTreePermission(activity, access)) { treeUri = access; currentUri = ComponentChecker.getTreeRootDocument(access); parentStack.clear(); }
            else pendingError = "目录授权已失效，请重新授权";
        }
    }

    private void startServer() { startServer(null); }

    /**
     * Does nothing without a store or while inactive. With no LAN address it returns before
     * stopServer, so a running session is left as it is.
     */
    public final void startServer(Runnable then) {
        if (server == null || !active) {
            return;
        }
        String address = DeviceInfo.findLocalIpAddress(activity);
        if (address == null) {
            statusView.setText("未连接局域网，请连接 Wi-Fi 或网线");
            return;
        }
        // stopServer also raises sessionId, so the new id is two above the old one: 5 becomes 6 on
        // stop, then 7 for this start.
        stopServer();
        int id = ++sessionId;
        startButton.setEnabled(false);
        statusView.setText("正在开启传输…");
        worker.execute(new ThreadTask(this, address, id, then, 20));
    }

    /**
     * Works with no session present. It still raises sessionId, which outdates any start still
     * queued. The null checks on views allow calls before onPanelInit has built them.
     */
    public final void stopServer() {
        sessionId++;
        if (qrDialog != null) {
            qrDialog.dismiss();
            qrDialog = null;
        }
        mainHandler.removeCallbacks(idleRunnable);
        FileTransferServer old = session;
        session = null;
        if (old != null) {
            // The old server is flagged and its transfer counter bumped here on the main thread.
            // The shutdown itself runs on worker after the tasks queued before it.
            old.stopped = true;
            old.transferCounter.incrementAndGet();
            worker.execute(new TaskRunner(26, old));
        }
        if (qrView != null) { qrView.setImageDrawable(null); qrView.setVisibility(View.GONE); }
        // The image is cleared from qrView before the bitmap is recycled, so the view never holds
        // a recycled bitmap.
        if (qrBitmap != null) { qrBitmap.recycle(); qrBitmap = null; }
        if (startButton != null) { startButton.setEnabled(server != null); startButton.setText("开启传输"); }
        sending = false;
        if (hintView != null) hintView.setText("把文件传到电视");
        if (statusView != null) statusView.setText("传输已关闭");
        if (cancelButton != null) updateViews();
    }

    /**
     * The backdrop is 320 px wide with the screen's aspect ratio: 1920x1080 gives 320x180, scaled
     * by 320/1920 on both axes. Math.max keeps the height at least 1, because createBitmap rejects
     * zero.
     */
    public final void showPreview(String fileId) {
        // Downscaled snapshot of the screen, passed to the preview as its backdrop
        Bitmap grabbed = Bitmap.createBitmap(320,
                Math.max(1, Math.round(getResources().getDisplayMetrics().heightPixels * 320.0F
                        / getResources().getDisplayMetrics().widthPixels)), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(grabbed);
        canvas.scale(320.0F / getResources().getDisplayMetrics().widthPixels,
                320.0F / getResources().getDisplayMetrics().widthPixels);
        activity.drawContent(canvas);
        activity.startActivityForResult(new Intent(activity, FileTransferPreviewActivity.class).putExtra("file", fileId)
                .putExtra("backdrop", grabbed), REQUEST_PREVIEW);
        grabbed.recycle();
    }

    /**
     * Can be called off the main thread, so lastUpdate is volatile and the UI change is posted. At
     * most one update goes out per 400 ms: calls at 0, 150 and 420 ms post the first and the
     * third.
     */
    public final void postProgress(int id, long done, long total) {
        long now = SystemClock.elapsedRealtime();
        // Throttle progress updates, but always let the final one through
        if (now - lastUpdate < 400L && done != total) {
            return;
        }
        lastUpdate = now;
        mainHandler.post(new ProgressUpdateTask(this, id, done, total, 4));
    }

    /**
     * Ignored while a read or send runs, or when there is no store. Sharing with no session starts
     * the server with this item as its follow-up action and returns without marking busy.
     */
    public final void readItem(FileEntry item, boolean share, boolean preview, boolean force) {
        if (!busy && !sending && server != null) {
            if (share && session == null) {
                startServer(new DeferredAction(this, item, preview, 4));
                return;
            }
            busy = true;
            int id = ++generation;
            updateViews();
            statusView.setText("正在读取文件…");
            worker.execute(new FileLoadTask(this, item, id, share, preview, force));
        }
    }

    public final void refreshList(boolean reset) {
        if (server == null) {
            return;
        }
        int id = ++navigationId;
        // A reset list starts at the top. Otherwise it keeps the focused list's selection, or the
        // saved position if the list lacks focus.
        int selection = reset ? 0 : folderList.hasFocus() ? Math.max(0, folderList.getSelectedItemPosition()) : position;
        String selectedKey = null;
        // A key for the picked entry lets the load find that same entry again. The file path is
        // used first, otherwise the item location.
        if (!reset) {
            DiagnosticArchive file = pickedFile;
            if (file != null) {
                selectedKey = file.id;
            } else {
                FileEntry item = pickedItem;
                if (item != null) {
                    selectedKey = item.uri.toString();
                }
            }
        }
        // Everything the load needs is copied into the task now, since the fields may change
        // before worker runs it.
        worker.execute(new LoadListTask(this, source, pendingError, treeUri, currentUri, folder, id,
                temporaryDirectory, selection, selectedKey, reset));
    }

    /**
     * Shows nothing unless both a session and its QR bitmap exist.
     */
    public final void showQrDialog() {
        FileTransferServer current = session;
        if (current != null && qrBitmap != null) {
            DesktopBackupManager builder = new DesktopBackupManager(this, "扫码连接文件传输");
            ViewGroup row = activity.createRow();
            String info = current.baseUrl() + "\n连接码  " + current.pin;
            row.addView(activity.createCenteredText(info, 14), new LinearLayout.LayoutParams(0, -2, 1));
            RoundedImageView image = new RoundedImageView(activity, activity.uiScale);
            // The dialog gets its own copy because stopServer recycles qrBitmap while the dialog
            // may still be showing.
            image.setImageBitmap(qrBitmap.copy(Bitmap.Config.ARGB_8888, false));
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            image.setContentDescription("文件传输连接二维码");
            LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(activity.toPixels(240), activity.toPixels(240));
            imageParams.leftMargin = activity.toPixels(22);
            row.addView(image, imageParams);
            ((LinearLayout) builder.contentLayout).addView(row, new LinearLayout.LayoutParams(-1, -2));
            FocusAwareDialog shown = (FocusAwareDialog) builder.dialog;
            AlphaFadeView back = ((SheetDialog) builder.panel).addButtonToBar("返回", new DialogAction(shown, 0));
            (qrDialog = (FocusAwareDialog) builder.dialog).setOnDismissListener(new DialogCleanupListener(this, image, builder, 1));
            builder.attachView(back);
            ((FocusAwareDialog) builder.dialog).getWindow().setLayout(activity.toPixels(610), -2);
        }
    }

    /**
     * Ignored while busy. Leaving the top of a tree returns to source 0. A folder walk stops at
     * boundaryFolder, and its parent is never entered. With neither a tree nor a folder, focus
     * moves to the activity's selected button.
     */
    public final void goUp() {
        if (busy) return;
        if (treeUri != null) {
            if (parentStack.isEmpty()) {
                currentUri = null; treeUri = null; source = 0; pickedItem = null; updateViews();
                refreshList(true);
            } else {
                currentUri = parentStack.pop();
                refreshList(true);
            }
        } else if (folder != null) {
            folder = folder.equals(boundaryFolder) ? null : folder.getParentFile();
            refreshList(true);
        } else activity.getSelectedButton().requestFocus();
    }

    public final void updateViews() {
        // Views don't exist before onPanelInit.
        if (qrView == null) return;
        qrView.setVisibility(session == null ? View.GONE : View.VISIBLE);
        cancelButton.setVisibility(busy || sending ? View.VISIBLE : View.GONE);
    }

    /**
     * Focuses the list when it has entries, otherwise the pick button if it is shown, otherwise
     * the button of the current source.
     */
    public final void focusList() {
        View target;
        if (folderList.getCount() > 0) {
            target = folderList;
        } else {
            if (!pickButton.isShown()) {
                (source == 0 ? receivedButton : source == 1 ? localButton : usbButton).requestFocus();
                return;
            }
            target = pickButton;
        }
        target.requestFocus();
    }

    public final void shareFile(String fileId) {
        // Without a session, the server is started with sharing as its follow-up action, and this
        // call returns.
        if (session == null) {
            startServer(new TaskDispatcher(this, fileId, 26));
            return;
        }
        try {
            FileTransferServer current = session;
            current.fileStore.share(fileId);
            current.downloadList.add(fileId);
            statusView.setText("文件已准备好，扫码下载");
            showQrDialog();
        } catch (IOException e) {
            showError("文件已移除，请重新选择");
        }
    }

    /**
     * Order matters here. stopServer queues the old server's shutdown before worker.shutdown, and
     * after that worker accepts no new tasks. This also unregisters the receiver registered in
     * onPanelInit and drops pending progress posts.
     */
    @Override public final void onPanelPause() {
        closed = true;
        generation++;
        stopServer();
        activity.unregisterReceiver(screenOffReceiver);
        mainHandler.removeCallbacksAndMessages(null);
        thumbnailCache.evictAll();
        worker.shutdown();
    }

    @Override public final void onPanelResume() {
        // Nothing is left to stop here: onPanelDestroy has already stopped the server.
    }

    @Override public final void onPanelDestroy() {
        // active is cleared first so that startServer and the deferred error display do nothing
        // afterwards. Bumping navigationId and generation outdates in-flight loads and reads.
        active = false;
        position = Math.max(0, folderList.getSelectedItemPosition());
        navigationId++;
        generation++;
        busy = false;
        if (dialog != null) { dialog.dismiss(); dialog = null; }
        stopServer();
    }

}
