/*
 * Runs one deferred step, chosen by kind, with target as the object acted on and arg as its only
 * integer input. Most UI branches guard against stale results. arg is the request or generation
 * number that was current when the work was posted, and failure text is shown only if the target
 * still has its view and that number has not moved on. Branches 8, 11 and 16 do blocking work
 * (building an app list, starting the pairing server, reading memory) and hand the results to the
 * UI thread through runOnUiThread or a main Handler. The remaining branches queue an event,
 * connect a capture shell, end a session, or use arg directly as a scroll offset, list index, file
 * count, idle minutes or audio focus code.
 */
package app.dialog;

import app.action.IntArgAction;
import app.action.Looper2;
import app.action.WorkTask;
import app.audio.FocusRequestHolder;
import app.core.Checks;
import app.core.DispatchRunnable;
import app.core.EventQueue;
import app.core.LibraryInfo;
import app.core.LooperHandler;
import app.dispatch.StatusReporter;
import app.ui.ActionRunnable9;
import app.ui.LauncherResolver;
import app.ui.SettingsRow;
import app.ui.ComponentChecker;
import app.ui.DeviceInfo;
import app.ui.DiagnosticExportPanel;
import app.ui.DiagnosticPanel;
import app.ui.DiagnosticLog2;
import app.ui.DispatchTask;
import app.ui.ChildModeStore;
import app.ui.FileSaveTask;
import app.ui.LaunchTarget;
import app.ui.UploadController;
import app.ui.MediaImportDialog;
import app.ui.NoteController;
import app.ui.LicensePage;
import app.ui.BrowserSession;
import app.ui.PairingManager;
import app.ui.PairingServer2;
import app.ui.ChildQrCard;
import app.ui.QuickPanelView;
import app.ui.QuietTvUtils;
import app.ui.RegionPicker;
import app.ui.GreetingDialog;
import app.ui.Request;
import app.ui.ScreensaverSettings;
import app.ui.QuickControlsPage;
import app.ui.SettingsCapture;
import app.ui.StateListener;
import app.ui.CatalogStore;
import app.ui.TaskRouter;
import app.ui.TaskRunnable4;
import app.ui.ToolsPage;
import app.ui.CoverSheetController;
import app.ui.WallpaperScreen;
import app.ui.WallpaperUploadController;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import home.quiet.tv.AppManagementActivity;
import home.quiet.tv.HomeAppActionsActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/** Runs one of several deferred actions, chosen by {@code kind}, on {@code target} with {@code arg}. */
public final class ActionTask implements Runnable {
    /**
     * Selects the branch. Any value other than 0–19 falls to the default branch, which casts
     * target to FocusRequestHolder.
     */
    public final int kind;
    /**
     * Its runtime type must match what the kind's branch casts it to, or run() throws
     * ClassCastException.
     */
    public final Object target;
    /**
     * Means a different thing in each branch: a request or generation number, a scroll offset, a
     * list index, a file count, minutes, a user id or an audio focus code.
     */
    public final int arg;

    /**
     * The parameter order (arg, kind, target) differs from the field order, so callers must pass
     * the integer input first.
     */
    public ActionTask(int arg, int kind, Object target) {
        this.kind = kind;
        this.target = target;
        this.arg = arg;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                EventDispatcher dispatcher = ((EventDispatcher) target);
                int value = arg;
                Looper2 callback = dispatcher.callback;
                String tag = LibraryInfo.tag;
                EventQueue queue = callback.owner.events;
                // Wraps the value with action code 1. The same value is also passed to
                // queue.update() once the runnable is queued.
                IntArgAction intAction = new IntArgAction(value, 1);
                // Events must be queued from the queue's own looper thread.
                Checks.checkState(Looper.myLooper() == ((LooperHandler) queue.handler).handler.getLooper());
                // The pending count is raised before enqueue(), so it already includes this event
                // when the DispatchRunnable is queued.
                queue.pendingCount++;
                queue.enqueue(new DispatchRunnable(queue, intAction, 0));
                Integer previous = (Integer) queue.value;
                queue.update(value);
                return;
            }

            case 1: {
                CoverSheetController dialogSession = ((CoverSheetController) target);
                Object value = Integer.valueOf(arg);
                // Stale-result guard. arg holds the request number this task was posted for, and
                // the message is shown only if that number is still current and the sheet still
                // exists.
                if (dialogSession.dialogHolder != null && ((Integer) value).intValue() == dialogSession.generation) {
                    // refreshStatus() redraws the sheet from statusMessage. For example, a task
                    // posted with arg 3 after generation has moved to 4 does nothing.
                    String value2 = "无法开启上传，请检查应用状态与网络后重试";
                    dialogSession.statusMessage = value2;
                    dialogSession.refreshStatus();
                }
                return;
            }

            case 2: {
                ChildQrCard parentTabbedLayout = ((ChildQrCard) target);
                Object value = Integer.valueOf(arg);
                // Same stale-request guard as the upload case, keyed on active and generation.
                if (parentTabbedLayout.active && ((Integer) value).intValue() == parentTabbedLayout.generation) {
                    String value2 = "";
                    // lastUrl is cleared before clearQr(), so no old code is kept alongside the
                    // error text.
                    parentTabbedLayout.lastUrl = value2;
                    parentTabbedLayout.clearQr();
                    String value3 = "二维码生成失败，按确定重试";
                    parentTabbedLayout.statusText.setText(value3);
                    View parentLayout = parentTabbedLayout.card;
                    boolean value4 = true;
                    // Both focus modes are enabled so the card itself can take focus while it
                    // shows the error.
                    parentLayout.setFocusable(value4);
                    parentLayout.setFocusableInTouchMode(value4);
                    // The content description repeats the status text after a fixed label, so
                    // accessibility services read out the failure too.
                    String value5 = "手机连接  " + value3;
                    parentLayout.setContentDescription(value5);
                }
                return;
            }

            case 3: {
                MediaImportDialog mediaProcessor = ((MediaImportDialog) target);
                Object value = Integer.valueOf(arg);
                // Returns early without a dialog or for an old request, so updateButtons() only
                // runs for the current one.
                if (mediaProcessor.dialog == null || ((Integer) value).intValue() != mediaProcessor.generation) {
                    return;
                }
                mediaProcessor.updateButtons();
                return;
            }

            case 4: {
                DiagnosticPanel statusPage = ((DiagnosticPanel) target);
                Object value = Integer.valueOf(arg);
                // loading is cleared before rebuildPanel(), so the panel leaves its working state
                // along with the error.
                if (statusPage.panelView != null && ((Integer) value).intValue() == statusPage.requestId) {
                    statusPage.loading = false;
                    statusPage.statusMessage = "诊断包生成失败，请重试";
                    statusPage.rebuildPanel();
                }
                return;
            }

            case 5: {
                DiagnosticExportPanel logs = ((DiagnosticExportPanel) target);
                Object value = Integer.valueOf(arg);
                if (logs.active && ((Integer) value).intValue() == logs.generation) {
                    String value2 = "日志生成失败，请重试";
                    // showError2() decides how the text is displayed. The guard only checks active
                    // and that the generation is current.
                    logs.showError2(value2);
                }
                return;
            }

            case 6: {
                UploadController folderPage = ((UploadController) target);
                Object value = Integer.valueOf(arg);
                // Nothing is touched once overlay is null, which also guards the message and retry
                // button reads.
                if (folderPage.overlay != null && ((Integer) value).intValue() == folderPage.generation) {
                    TextView value2 = folderPage.overlay.statusText;
                    String chinese = "无法开启上传，请检查网络后重试";
                    String english = "Unable to start upload. Check the network.";
                    // localize() returns one of the two strings depending on the page's language.
                    String value3 = folderPage.localize(chinese, english);
                    value2.setText(value3);
                    View value4 = folderPage.overlay.reconnectButton;
                    // 0 is View.VISIBLE, so the retry button appears only together with the error
                    // text.
                    int visible = 0;
                    value4.setVisibility(visible);
                }
                return;
            }

            case 7: {
                GreetingDialog connectionAdapter = ((GreetingDialog) target);
                Object value = Integer.valueOf(arg);
                // The dialog's guard uses previewPanel for "still open" and requestId as the
                // request counter.
                if (connectionAdapter.previewPanel != null && ((Integer) value).intValue() == connectionAdapter.requestId) {
                    TextView value2 = connectionAdapter.statusMessage;
                    String chinese = "无法连接，请检查网络后重试";
                    String english = "Unable to connect. Check the network and retry.";
                    String value3 = connectionAdapter.localize(chinese, english);
                    value2.setText(value3);
                    View value4 = connectionAdapter.reconnectButton;
                    int visible = 0;
                    // 0 is View.VISIBLE.
                    value4.setVisibility(visible);
                }
                return;
            }

            case 8: {
                HomeAppActionsActivity actions = ((HomeAppActionsActivity) target);
                Object value = Integer.valueOf(arg);
                int loadGeneration = actions.generation;
                // Stays null on success. It becomes an error message only when the loading below
                // throws a RuntimeException.
                String value2 = null;

                ArrayList<LaunchTarget> appList = new ArrayList<LaunchTarget>();
                HashMap<String, Bitmap> iconMap = new HashMap<String, Bitmap>();
                try {
                    ChildModeStore settings = new ChildModeStore(actions, 2);
                    ArrayList<String> dockPackages = settings.loadDockPackages();
                    // Builds the candidate LaunchTarget list for the dock package list that was
                    // just loaded.
                    ArrayList<LaunchTarget> snapshot = new LauncherResolver(actions).loadDockItems(dockPackages);
                    Iterator<LaunchTarget> iteratorApps = snapshot.iterator();

                    while (iteratorApps.hasNext()) {
                        LaunchTarget app = iteratorApps.next();
                        String key = app.key;
                        // Apps already in the dock are skipped, except the one being replaced.
                        if (dockPackages.contains(key) && (!"replace".equals(actions.picker) || !key.equals(actions.packageName))) {
                            continue;
                        }
                        appList.add(app);

                        Bitmap iconBitmap;
                        ResolveInfo resolveInfo = app.resolveInfo;
                        // Without a ResolveInfo there is no launcher icon to load, so a preview
                        // bitmap is drawn from the title and key.
                        if (resolveInfo == null) {
                            iconBitmap = QuietTvUtils.createPreviewBitmap(actions, app.title, key);
                        } else {
                            iconBitmap = ComponentChecker.loadIcon(actions, resolveInfo);
                        }
                        // Icons are keyed by entry key, so two apps with the same key share one
                        // entry and the later one wins.
                        iconMap.put(key, iconBitmap);
                    }
                } catch (RuntimeException exception) {
                    value2 = "无法读取应用列表";
                }

                // Carries arg (the caller's request number), the error or null, the icons and the
                // list under task kind 5. The work above runs off the UI thread, so only this task
                // touches the activity's views.
                WorkTask updateTask = new WorkTask(actions, ((Integer) value).intValue(), value2, iconMap, appList, 5);
                actions.runOnUiThread(updateTask);
                return;
            }

            case 9: {
                QuickPanelView keyUpTask = ((QuickPanelView) target);
                Object scrollY = Integer.valueOf(arg);
                View scrollView = keyUpTask.scrollView;
                int offset = 0;
                // Scrolls only vertically, keeping the x offset at 0.
                scrollView.scrollTo(offset, ((Integer) scrollY).intValue());
                return;
            }

            case 10: {
                NoteController memoSettings = ((NoteController) target);
                Object value = Integer.valueOf(arg);
                String state;
                if (memoSettings.memos.isEmpty()) {
                    // With no memos, the list opens on the add entry.
                    state = "memo-add";
                } else {
                    List<Request> memos = memoSettings.memos;
                    // The index is clamped to the last memo. For example, arg 5 with 3 memos
                    // selects index 2, giving "memo-edit-" plus that memo's id. arg must not be
                    // negative.
                    int minIndex = Math.min(((Integer) value).intValue(), memos.size() - 1);
                    state = "memo-edit-" + memos.get(minIndex).id;
                }
                memoSettings.showList(state);
                return;
            }

            case 11: {
                PairingManager pairingManager = ((PairingManager) target);
                int requestId = arg;

                String warning = "";
                PairingServer2 server = null;
                StateListener resultListener = null;

                Context context = pairingManager.context;
                StateListener listener = pairingManager.statusListener;
                // Any earlier listener is closed and cleared first, so at most one listener is
                // left after a restart.
                if (listener != null) {
                    listener.close();
                    pairingManager.statusListener = null;
                }

                String ip = DeviceInfo.findLocalIpAddress(context);

                boolean isChinese = false;
                String greeting = "";

                try {
                    // A missing address, an empty one, loopback or the any-address cannot be
                    // reached from a phone. Throwing IOException sends it down the same failure
                    // path as a server start error.
                    if (ip == null || ip.isEmpty() || ip.equals("127.0.0.1") || ip.equals("0.0.0.0")) {
                        throw new IOException("请先连接局域网");
                    }

                    // The bundled launcher config decides the language and the greeting.
                    try (InputStream open = context.getAssets().open("launcher.json")) {
                        try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
                            byte[] buffer = new byte[4096];
                            while (true) {
                                int count = open.read(buffer);
                                if (count == -1) break;
                                baos.write(buffer, 0, count);
                            }

                            JSONObject configData = new JSONObject(baos.toString("UTF-8"));
                            String lang = configData.optString("language");
                            // Every language value except "en" counts as Chinese, including a
                            // missing key, because optString returns an empty string for it.
                            isChinese = !"en".equals(lang);

                            String greetMode = configData.optString("greeting");
                            // A greeting is set only for mode "home". defaultGreeting is stored
                            // even if the server fails to start later.
                            greeting = "home".equals(greetMode) ? (isChinese ? "欢迎回家" : "Welcome home") : "";
                            pairingManager.defaultGreeting = greeting;
                        }
                    } catch (JSONException e) {
                        // Parse errors are turned into IOException so they share the failure
                        // handling below.
                        throw new IOException("桌面配置不可用", e);
                    }

                    String pairingCode = pairingManager.prefsStore.ensureHostname();
                    // The file-save task gets the language and requestId, so saved-file results
                    // can be matched to this start attempt.
                    server = new PairingServer2(
                            ip, pairingCode, pairingManager.prefsStore, new TaskRouter(11, pairingManager),
                            new FileSaveTask(pairingManager, isChinese, requestId),
                            new ActionRunnable9(pairingManager, 4));

                    String fragment = server.pairingKeys.ensureLink();
                    server.connectFragment = fragment;

                    server.start(15000);
                    // The listener is created only after start() returns, so it stays null
                    // whenever a failure branch runs.
                    resultListener = new StateListener(context, ip, pairingCode);
                } catch (IOException e) {
                    DiagnosticLog2.logFailure("phone.session.start_failed", e);
                    // The server is stopped only if it was constructed before the failure.
                    if (server != null) {
                        server.stop();
                    }
                    warning = "固定网址暂不可用，请检查局域网连接或端口占用后重试";
                    // Clearing server makes the result report a failed start.
                    server = null;
                } catch (RuntimeException e) {
                    DiagnosticLog2.logFailure("phone.session.start_failed", e);
                    if (server != null) {
                        server.stop();
                    }
                    warning = "固定网址暂不可用，请检查局域网连接或端口占用后重试";
                    server = null;
                }

                // On success warning is empty and server is running. On failure server and
                // resultListener are null and warning holds the message. The main thread applies
                // the result.
                DispatchTask task = new DispatchTask(pairingManager, requestId, server, resultListener, ip, warning, 4);
                pairingManager.mainHandler.post(task);
                return;
            }

            case 12: {
                BrowserSession session = ((BrowserSession) target);
                int requestId = arg;
                PairingManager manager = session.connection;
                // A newer request has replaced this one, so this session is left alone.
                if (manager.requestId != requestId) return;

                PairingServer2 server = manager.session;
                if (server != null) {
                    server.endSession();
                    // Posts the ended server back to the main thread under the same requestId,
                    // using task kind 1.
                    TaskRunnable4 task = new TaskRunnable4(manager, requestId, server, 1);
                    manager.mainHandler.post(task);
                }
                return;
            }

            case 13: {
                QuickControlsPage page = ((QuickControlsPage) target);
                Object value = Integer.valueOf(arg);
                // Like branch 9, this scrolls vertically only.
                page.scrollView.scrollTo(0, ((Integer) value).intValue());
                return;
            }

            case 14: {
                SettingsCapture captureSession = ((SettingsCapture) target);
                int targetUser = arg;

                try {
                    if (captureSession.isWindowOpen()) {
                        Context context = captureSession.context;
                        // Mode 0 is Context.MODE_PRIVATE. When no port is stored, 5555 is used.
                        SharedPreferences prefs = context.getSharedPreferences("adb", 0);
                        int defaultPort = 5555;
                        int port = prefs.getInt("port", defaultPort);
                        boolean autoGrant = false;

                        // The connection is made outside the lock, so a slow connect does not hold
                        // the session's monitor.
                        captureSession.shell.connect(port, targetUser, autoGrant);

                        synchronized (captureSession) {
                            // The window may have closed while connecting.
                            if (!captureSession.isWindowOpen()) return;

                            // The user id is read from the shell after connecting, so it may
                            // differ from the requested targetUser.
                            captureSession.userId = captureSession.shell.currentUser;

                            String status = "正在诊断窗口内观察设置页面";
                            captureSession.statusText = status;

                            String detail = "capture=" + captureSession.captureId + " user=" + captureSession.userId;
                            DiagnosticLog2.logInfo("settings.capture.connected", detail);
                        }

                        // The snapshot runs after the lock is released. The early return above
                        // skips it when the window has closed.
                        captureSession.snapshot();
                    }
                } catch (Exception e) {
                    // Any failure, from connect() through snapshot(), is reported under the
                    // "connect" stage.
                    captureSession.reportFailure("connect", e);
                }
                return;
            }

            case 15: {
                ToolsPage toolsPage = ((ToolsPage) target);
                Object value = Integer.valueOf(arg);
                AppManagementActivity fileCount = toolsPage.activity;
                boolean value2 = true;
                // Nothing is updated while the page is paused.
                if (toolsPage.paused == value2) return;

                SettingsRow fileCountRow = toolsPage.transferRow;
                Object value4;
                int fileCountValue = ((Integer) value).intValue();
                int stateInvalid = -1;

                // A count of 0 or more is shown. For example, 7 with English text gives "7 files".
                // -1 or lower means the count could not be read.
                if (fileCountValue > stateInvalid) {
                    boolean value5 = fileCount.useChineseText;
                    String item = !value5 ? " files" : " 个文件";
                    StringBuilder sb = new StringBuilder();
                    sb.append(fileCountValue).append(item);
                    value4 = sb.toString();
                } else {
                    value4 = "读取失败";
                    // The English label replaces the Chinese default when useChineseText is false.
                    if (!fileCount.useChineseText) value4 = "Unavailable";
                }

                fileCountRow.setValueText((String) value4);
                return;
            }

            case 16: {
                LicensePage panel = ((LicensePage) target);
                Object value = Integer.valueOf(arg);
                Context appContext = panel.activity.getApplicationContext();
                // Reading uses the application context, so the work does not rely on the
                // activity's own context.
                CatalogStore settings = StatusReporter.readMemory(appContext);
                // arg goes back to the UI thread with the result under task kind 6, so the page
                // can match it to its request.
                TaskRunnable4 task = new TaskRunnable4(panel, ((Integer) value).intValue(), settings, 6);
                panel.activity.runOnUiThread(task);
                return;
            }

            case 17: {
                WallpaperScreen wallpaperSettings = ((WallpaperScreen) target);
                Object value = Integer.valueOf(arg);
                ScreensaverSettings screensaver = wallpaperSettings.loadScreensaver();
                // If no screensaver settings are loaded, nothing is saved.
                if (screensaver != null) {
                    int minutes = ((Integer) value).intValue();
                    // Only the idle minutes change. The other settings are copied from the loaded
                    // ones.
                    ScreensaverSettings newSettings = screensaver.withIdleMinutes(minutes);
                    wallpaperSettings.saveScreensaver(newSettings, false);
                }
                return;
            }

            case 18: {
                WallpaperUploadController windowAdapter = ((WallpaperUploadController) target);
                Object value = Integer.valueOf(arg);
                // Here the request counter is attemptCount and the dialog stands for "still open".
                if (windowAdapter.dialog != null && ((Integer) value).intValue() == windowAdapter.attemptCount) {
                    String value3 = "无法开启上传，请检查网络后重试";
                    String englishValue = "Unable to start upload. Check your network and retry.";
                    // English is used only when chineseUi is false.
                    String value4 = !windowAdapter.chineseUi ? englishValue : value3;
                    windowAdapter.statusText.setText(value4);
                    View value5 = windowAdapter.server.reconnectButton;
                    int value6 = 0;
                    // 0 is View.VISIBLE, which shows the server's reconnect button.
                    value5.setVisibility(value6);
                }
                return;
            }

            case 19: {
                RegionPicker detailView = ((RegionPicker) target);
                Object value = Integer.valueOf(arg);
                // The picker's guard needs connectionAdapter to be set and generation to be
                // current.
                if (detailView.connectionAdapter != null && ((Integer) value).intValue() == detailView.generation) {
                    TextView value2 = detailView.statusView;
                    String chinese = "无法连接，请检查网络后重试";
                    String english = "Unable to connect. Check the network and retry.";
                    String value3 = detailView.localize(chinese, english);
                    value2.setText(value3);
                    View value4 = detailView.errorView;
                    int visible = 0;
                    // 0 is View.VISIBLE, which reveals the error view.
                    value4.setVisibility(visible);
                }
                return;
            }

            default: {
                FocusRequestHolder audioFocusChange = ((FocusRequestHolder) target);
                Object value = Integer.valueOf(arg);
                // arg is passed unchanged to the listener as the audio focus change code.
                audioFocusChange.listener.onAudioFocusChange(((Integer) value).intValue());
                return;
            }
        }
    }
}
