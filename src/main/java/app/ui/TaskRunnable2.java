/*
 * Runs one of thirty deferred actions, chosen by kind, on a subject and an argument that each
 * branch casts to the types it needs. The actions dismiss menus and dialogs, run a phone task or
 * pairing notification under a trace parent, release wallpaper video surfaces, edit the
 * quick-controls list, build diagnostics dialogs and load the cached update manifest. Each
 * instance holds one fixed action. Callers must pair kind with a subject and an argument of the
 * matching types, or run throws ClassCastException. Case 22 runs another TaskRunnable2 after its
 * own work, so instances can be chained.
 */
package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.view.Surface;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;

import app.dialog.PlayerState;

import home.quiet.tv.AppManagementActivity;
import home.quiet.tv.RemoteNodeBridge;
import home.quiet.tv.TvRemoteService;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public final class TaskRunnable2 implements Runnable {
    /**
     * Selects the branch taken by run. subject and argument have no fixed type and are cast per
     * branch.
     */
    public final int kind;
    public final Object subject;
    public final Object argument;

    @Override
    public final void run() {
        switch (this.kind) {
            // The popup is dismissed before the action runs, so the action already sees it closed.
            case 0:
                ((HostActivity) this.subject).menuPopup.dismiss();
                ((Runnable) this.argument).run();
                return;
            case 1:
                NoteController noteController = (NoteController) this.subject;
                String memoId = (String) this.argument;
                noteController.getClass();
                // The list is opened under memo-edit- plus the id, so id 42 gives memo-edit-42.
                noteController.showList("memo-edit-" + memoId);
                return;
            case 2:
                NoteController noteController2 = (NoteController) this.subject;
                ((SheetDialog) this.argument).dialog.dismiss();
                noteController2.hideKeyboard();
                noteController2.editing = false;
                noteController2.showLoading();
                return;
            case 3:
                AppManagementActivity appManagementActivity = (AppManagementActivity) this.subject;
                SheetDialog sheetDialog = (SheetDialog) this.argument;
                try {
                    // The sheet is dismissed only when the uninstall succeeds. An IOException
                    // leaves it open and shows the exception's message as a warning.
                    QuietTvUtils.uninstallWeatherResource(appManagementActivity);
                    sheetDialog.dialog.dismiss();
                    return;
                } catch (IOException e) {
                    String message = e.getMessage();
                    appManagementActivity.getClass();
                    Toaster.showWarning(appManagementActivity, message);
                    return;
                }
            case 4:
                LocalSocketProxy localSocketProxy = (LocalSocketProxy) this.subject;
                Socket socket = (Socket) this.argument;
                // The upstream socket is passed first and the given socket second, and pipe runs
                // on whatever thread runs this task.
                localSocketProxy.pipe(localSocketProxy.upstreamSocket, socket);
                return;
            case 5:
                PairingManager pairingManager = (PairingManager) this.subject;
                String newParent = (String) this.argument;
                // The argument becomes this thread's trace parent only while observers are
                // notified. The earlier value is restored in finally, even if notifyObservers
                // throws.
                ThreadLocal threadLocal = OperationTrace.threadParent;
                String oldParent = (String) threadLocal.get();
                threadLocal.set(newParent);
                try {
                    pairingManager.notifyObservers();
                    return;
                } finally {
                    OperationTrace.setParent(oldParent);
                }
            case 6:
                PhoneTask phoneTask = (PhoneTask) this.subject;
                AdbCommand adbCommand = (AdbCommand) this.argument;
                // The attempt id is this thread's trace parent for the whole run, and the previous
                // parent is restored in finally.
                String attemptId = phoneTask.logger.attemptId;
                ThreadLocal threadLocal2 = OperationTrace.threadParent;
                String previousParent = (String) threadLocal2.get();
                threadLocal2.set(attemptId);
                try {
                    phoneTask.logger.setStage("RUNNING");
                    // State becomes running only after the interrupt check passes. If that check
                    // throws, the catch branches below set the final state.
                    phoneTask.checkNotInterrupted();
                    phoneTask.paused = true;
                    phoneTask.state = "running";
                    JSONObject result = adbCommand.execute2(phoneTask);
                    // Result, state, progress and message are written together under the task's
                    // lock, with progress 100 for completion. A task cancelled while running still
                    // stores its result as completed, but gets a distinct message. Otherwise an
                    // empty message, or one equal to the fixed initial text, is replaced.
                    synchronized (phoneTask) {
                        phoneTask.result = result;
                        phoneTask.state = "completed";
                        phoneTask.progress = 100;
                        if (phoneTask.cancelled) {
                            phoneTask.message = "\u4efb\u52a1\u5df2\u5b8c\u6210\uff0c\u53d6\u6d88\u672a\u751f\u6548";
                        } else if (phoneTask.message.isEmpty() || phoneTask.message.equals("\u7b49\u5f85\u5904\u7406")) {
                            phoneTask.message = "\u5df2\u5b8c\u6210";
                        }
                    }
                } catch (InterruptedIOException unused) {
                    phoneTask.state = "cancelled";
                    phoneTask.message = "\u5df2\u53d6\u6d88\u6216\u8fde\u63a5\u5df2\u7ed3\u675f";
                } catch (RetryableIOException e) {
                    // Retryable errors give state unknown and others give failed. In both cases
                    // the exception's own message is shown.
                    phoneTask.state = e.retryable ? "unknown" : "failed";
                    phoneTask.message = e.getMessage();
                } catch (Exception | OutOfMemoryError failure) {
                    DiagnosticLog2.logFailure("phone.task.failed", failure);
                    phoneTask.state = phoneTask.cancelled ? "cancelled" : "failed";
                    phoneTask.message = phoneTask.cancelled ? "\u5df2\u53d6\u6d88" : "\u64cd\u4f5c\u672a\u5b8c\u6210\uff0c\u8bf7\u68c0\u67e5\u7535\u89c6\u72b6\u6001\u540e\u91cd\u65b0\u6838\u5bf9";
                } finally {
                    // Record the final state on every path, then restore the previous trace parent
                    phoneTask.logger.finish(phoneTask.state.toUpperCase(Locale.ROOT), phoneTask.connected ? "committed" : phoneTask.cancelled ? "cancel_requested" : "worker_returned");
                    OperationTrace.setParent(previousParent);
                }
                return;
            case 7:
                UpdateStateBridge updateStateBridge = (UpdateStateBridge) this.subject;
                Context context = (Context) this.argument;
                // Only when ready is false does it fetch the update manager, register the refresh
                // task as a listener and run that task once at once. When ready is true nothing
                // happens.
                if (!updateStateBridge.ready) {
                    updateStateBridge.updater = UpdateManager.getInstance(context);
                    updateStateBridge.updater.listeners.add(updateStateBridge.refreshTask);
                    updateStateBridge.refreshTask.runUpdateAction();
                    return;
                }
                return;
            case 8:
                TaskQueue taskQueue = (TaskQueue) this.subject;
                boolean[] guard = (boolean[]) this.argument;
                taskQueue.getClass();
                // guard is a one-element array shared with the caller, so only the first run with
                // that array clears busy and drains the queue.
                if (!guard[0]) {
                    guard[0] = true;
                    taskQueue.busy = false;
                    taskQueue.drain();
                    return;
                }
                return;
            case 9:
                Thread thread = (Thread) this.subject;
                VideoReleaseRunnable videoReleaseRunnable = (VideoReleaseRunnable) this.argument;
                boolean interrupted = false;
                // join is retried after each interrupt, so the release never runs while the thread
                // is alive. A swallowed interrupt is set again on this thread afterwards.
                while (thread.isAlive()) {
                    try {
                        thread.join();
                    } catch (InterruptedException ignored) {
                        interrupted = true;
                    }
                }
                if (interrupted) {
                    Thread.currentThread().interrupt();
                }
                videoReleaseRunnable.run();
                return;
            case 10:
                QuickControlsPage quickControlsPage = (QuickControlsPage) this.subject;
                String key = (String) this.argument;
                ArrayList list = quickControlsPage.order;
                // Adding needs an idle page with no item being moved. The same checks are repeated
                // before the new list is built.
                if (!quickControlsPage.isBusy() && quickControlsPage.movingKey.isEmpty()) {
                    // When canAddItem refuses, adjustment keys or an empty managed set show a
                    // notice. Otherwise a library edit starts on the first managed key with this
                    // key.
                    if (ShortcutStore.canAddItem(key, quickControlsPage.replaceKey, list)) {
                        if (!quickControlsPage.isBusy() && quickControlsPage.movingKey.isEmpty()) {
                            ArrayList updated = new ArrayList(list);
                            ArrayList unlistedItems = quickControlsPage.unlistedItems();
                            // Works on a copy of the order, so the page's list stays unchanged
                            // until saveList gets the updated one.
                            if (unlistedItems.contains(key) && ShortcutStore.canAddItem(key, quickControlsPage.replaceKey, list)) {
                                boolean anchored = (quickControlsPage.replaceKey.isEmpty() && quickControlsPage.afterKey.isEmpty()) ? false : true;
                                if (!quickControlsPage.replaceKey.isEmpty()) {
                                    // A replace key is swapped in at the same index. Otherwise the
                                    // key goes right after afterKey, or is appended when afterKey
                                    // is empty. With [a, b, c] and afterKey b, adding k gives [a,
                                    // b, k, c].
                                    updated.set(updated.indexOf(quickControlsPage.replaceKey), key);
                                } else {
                                    updated.add(quickControlsPage.afterKey.isEmpty() ? updated.size() : updated.indexOf(quickControlsPage.afterKey) + 1, key);
                                }
                                quickControlsPage.focusKey = key;
                                // Focus goes to managed- plus the key when anchored, for an
                                // adjustment key, or when the key is the only unlisted item.
                                // Otherwise it goes to the unlisted neighbour: the next item, or
                                // the previous one for the last item. With unlisted [x, y, z],
                                // adding z gives library-y.
                                String anchorKey = (anchored || ShortcutStore.adjustmentKeys.contains(key) || unlistedItems.size() == 1) ? TagKeys.concat("managed-", key) : "library-" + ((String) unlistedItems.get(unlistedItems.indexOf(key) + 1 >= unlistedItems.size() ? unlistedItems.indexOf(key) - 1 : unlistedItems.indexOf(key) + 1));
                                String notice;
                                if (quickControlsPage.replaceKey.isEmpty()) {
                                    notice = "\u5df2\u6dfb\u52a0\u5230\u5feb\u6377\u63a7\u5236";
                                } else {
                                    notice = "\u5df2\u66ff\u6362\uff0c\u4f4d\u7f6e\u4fdd\u6301\u4e0d\u53d8";
                                }
                                quickControlsPage.saveList(anchorKey, notice, updated);
                            }
                        }
                    } else {
                        String firstManagedKey = quickControlsPage.firstManagedKey();
                        if (ShortcutStore.adjustmentKeys.contains(key) || firstManagedKey.isEmpty()) {
                            quickControlsPage.showNotice("\u6b64\u9879\u6682\u4e0d\u53ef\u6dfb\u52a0");
                        } else {
                            quickControlsPage.startLibraryEdit(firstManagedKey, null, key);
                        }
                    }
                }
                return;
            case 11:
                QuickControlsPanel quickControlsPanel = (QuickControlsPanel) this.subject;
                View view = (View) this.argument;
                ScrollSizeView scrollSizeView = quickControlsPanel.scrollView;
                // A view not attached to a window causes no scroll.
                if (view.getWindowToken() != null) {
                    Rect rect = new Rect();
                    view.getDrawingRect(rect);
                    // Converts the view's drawing rect into the grid's coordinates before it is
                    // compared with the scroll position.
                    quickControlsPanel.gridView.offsetDescendantRectToMyCoords(view, rect);
                    // The visible band runs from scrollY plus top padding to scrollY plus height
                    // minus bottom padding. With scrollY 100, height 500 and paddings of 20, the
                    // band is 120 to 580.
                    int scrollY = scrollSizeView.getScrollY() + scrollSizeView.getPaddingTop();
                    int scrollY2 = (scrollSizeView.getScrollY() + scrollSizeView.getHeight()) - scrollSizeView.getPaddingBottom();
                    int top = rect.top;
                    if (top < scrollY) {
                        // A rect above the band scrolls so its top sits just under the top
                        // padding, never below 0. With top 50 and padding 20, it scrolls to 30.
                        scrollSizeView.scrollTo(0, Math.max(0, top - scrollSizeView.getPaddingTop()));
                        return;
                    } else {
                        int bottom = rect.bottom;
                        if (bottom > scrollY2) {
                            // A rect below the band scrolls so its bottom meets the bottom
                            // padding. With bottom 700, height 500 and padding 20, it scrolls to
                            // 220. A rect inside the band causes no scroll.
                            scrollSizeView.scrollTo(0, (bottom - scrollSizeView.getHeight()) + scrollSizeView.getPaddingBottom());
                            return;
                        }
                        return;
                    }
                }
                return;
            case 12:
                DiagnosticsController signalSourcePairing = (DiagnosticsController) this.subject;
                List entries = (List) this.argument;
                int testIndex = 0;
                // entries must not be empty, since both paths read element 0. A single entry opens
                // its test dialog directly. More entries get a chooser titled with the first
                // entry's label and one numbered button each.
                if (entries.size() == 1) {
                    signalSourcePairing.showTestDialog((SourceEntry) entries.get(0), "");
                    return;
                }
                DesktopBackupManager createDialog = signalSourcePairing.createDialog(((SourceEntry) entries.get(0)).label);
                AlphaFadeView alphaFadeView = null;
                Iterator it = entries.iterator();
                while (it.hasNext()) {
                    SourceEntry sourceEntry = (SourceEntry) it.next();
                    testIndex++;
                    String buttonLabel = "\u6d4b\u8bd5\u65b9\u5f0f " + testIndex;
                    AlphaFadeView addContentButton = ((SheetDialog) createDialog.owner).addContentButton(buttonLabel, new HdmiPortTask(signalSourcePairing, sourceEntry, 1));
                    // The first button is kept and attached after the back action is added.
                    if (alphaFadeView == null) {
                        alphaFadeView = addContentButton;
                    }
                }
                createDialog.runAsync("\u8fd4\u56de", new HdmiSetupTask(signalSourcePairing, 7));
                createDialog.attachView(alphaFadeView);
                return;
            case 13:
                DiagnosticsController signalSourcePairing2 = (DiagnosticsController) this.subject;
                CompoundButton compoundButton = (CheckBox) this.argument;
                PollingTask pollingTask = signalSourcePairing2.poller;
                Handler handler = signalSourcePairing2.mainHandler;
                try {
                    // beginPairing runs before pending is set, so if it throws, pending and the
                    // dialog stay untouched.
                    signalSourcePairing2.store.beginPairing("tv", compoundButton.isChecked());
                    signalSourcePairing2.pending = true;
                    signalSourcePairing2.showRecordingDialog();
                    // Removing before posting keeps at most one queued poller callback. Any
                    // failure, including from beginPairing, is shown as a toast with its message.
                    handler.removeCallbacks(pollingTask);
                    handler.post(pollingTask);
                    return;
                } catch (Exception e) {
                    signalSourcePairing2.host.showToast(e.getMessage());
                    return;
                }
            case 14:
                DiagnosticsController signalSourcePairing3 = (DiagnosticsController) this.subject;
                JSONObject report = (JSONObject) this.argument;
                DesktopBackupManager createDialog2 = signalSourcePairing3.createDialog("\u68c0\u6d4b\u7ed3\u679c");
                JSONObject channels = report.optJSONObject("channels");
                if (channels != null) {
                    // Channels are listed in this fixed order. A channel missing from the report
                    // gets a fixed not-finished text.
                    for (String channel : new String[]{"standard", "vendor", "panels", "adb"}) {
                        JSONObject channelState = channels.optJSONObject(channel);
                        if (channelState == null) {
                            createDialog2.showMessage(DiagnosticsController.modeLabel(channel).concat("\uff1a\u672c\u6b21\u5c1a\u672a\u5b8c\u6210"));
                        } else {
                            String state = channelState.optString("state");
                            String stateText;
                            // READ and READY share a text, as do UNSUPPORTED and UNAVAILABLE. Any
                            // other state, including the empty string optString returns for a
                            // missing key, gets a generic text.
                            if ("READ".equals(state) || "READY".equals(state)) {
                                stateText = "\u5df2\u8bfb\u53d6";
                            } else if ("EMPTY".equals(state)) {
                                stateText = "\u6ca1\u6709\u8fd4\u56de\u8f93\u5165";
                            } else if ("FILTERED".equals(state)) {
                                stateText = "\u8f93\u5165\u5df2\u9690\u85cf\u6216\u5408\u5e76";
                            } else if ("RESTRICTED".equals(state)) {
                                stateText = "\u7cfb\u7edf\u9650\u5236\u8bbf\u95ee";
                            } else if ("UNSUPPORTED".equals(state) || "UNAVAILABLE".equals(state)) {
                                stateText = "\u5f53\u524d\u7cfb\u7edf\u672a\u63d0\u4f9b\u6b64\u63a5\u53e3";
                            } else if ("ADB_UNAVAILABLE".equals(state)) {
                                stateText = "\u672c\u673a\u8c03\u8bd5\u8fde\u63a5\u4e0d\u53ef\u7528";
                            } else if ("TIMEOUT".equals(state)) {
                                stateText = "\u8bfb\u53d6\u8d85\u65f6";
                            } else if ("DISABLED".equals(state)) {
                                stateText = "\u76f8\u5173\u7ec4\u4ef6\u5df2\u505c\u7528";
                            } else {
                                stateText = "\u8bfb\u53d6\u672a\u5b8c\u6210";
                            }
                            // For vendor, sdkUnavailable with a zero count replaces whatever text
                            // the state gave.
                            if ("vendor".equals(channel) && channelState.optBoolean("sdkUnavailable") && channelState.optInt("count") == 0) {
                                stateText = "\u672a\u627e\u5230\u53ef\u8bfb\u53d6\u7684\u5382\u5546\u7aef\u53e3\u534f\u8bae";
                            }
                            createDialog2.showMessage(DiagnosticsController.modeLabel(channel) + "\uff1a" + stateText);
                        }
                    }
                }
                // Without shell access, a hint and a connection-check action are added.
                if (!AppHelpers.isShellAvailable()) {
                    createDialog2.showMessage("\u53ef\u8fdb\u5165\u5e94\u7528\u7ba1\u7406\uff0c\u70b9\u51fb\u201cADB \u672a\u8fde\u63a5\u201d\u5e76\u786e\u8ba4\u7535\u89c6\u6388\u6743\uff0c\u518d\u8fd4\u56de\u770b\u7535\u89c6\u91cd\u65b0\u641c\u7d22\u3002");
                    createDialog2.runOnUi("\u68c0\u67e5\u672c\u673a\u8fde\u63a5", new DialogActionTask(signalSourcePairing3, createDialog2, 1));
                }
                // Export is offered only when saved evidence exists.
                if (InputObservationSession.hasSavedEvidence(signalSourcePairing3.host)) {
                    createDialog2.runOnUi("\u5bfc\u51fa\u4fe1\u53f7\u6e90\u8bca\u65ad", new HdmiSetupTask(signalSourcePairing3, 5));
                }
                createDialog2.attachView(((SheetDialog) createDialog2.owner).addButtonToBar("\u8fd4\u56de", new HdmiSetupTask(signalSourcePairing3, 6)));
                return;
            case 15:
                DiagnosticsController signalSourcePairing4 = (DiagnosticsController) this.subject;
                EditText editText = (EditText) this.argument;
                signalSourcePairing4.getClass();
                try {
                    // The text is trimmed and must parse to 1 through 32. Out-of-range values are
                    // thrown into the same handler, so 0, 33 and abc all show the same toast.
                    int port = Integer.parseInt(editText.getText().toString().trim());
                    if (port < 1 || port > 32) {
                        throw new NumberFormatException();
                    }
                    signalSourcePairing4.commitSelection(port, "hdmi", true);
                    return;
                } catch (NumberFormatException ignored) {
                    signalSourcePairing4.host.showToast("\u8bf7\u586b\u5199\u7535\u89c6\u5b9e\u9645 HDMI \u63d2\u53e3\u7f16\u53f7");
                    return;
                }
            case 16:
                SourceSheet sourceSheet = (SourceSheet) this.subject;
                Runnable runnable = (Runnable) this.argument;
                // While the sheet is busy, the action is dropped, not queued.
                if (!sourceSheet.busy) {
                    runnable.run();
                    return;
                }
                return;
            case 17:
                AppManagementActivity appManagementActivity2 = (AppManagementActivity) this.subject;
                String message = ((IOException) this.argument).getMessage();
                appManagementActivity2.getClass();
                Toaster.showWarning(appManagementActivity2, message);
                return;
            case 18:
                TvRemoteService tvRemoteService = (TvRemoteService) this.subject;
                DeferredAction2 fallback = (DeferredAction2) this.argument;
                try {
                    // Starts the node and sends start. Any earlier scheduled future is cancelled
                    // without interrupting it, then a repeating task is scheduled at once and
                    // every 2 seconds after. Any exception marks the service inactive, reports it
                    // and posts the fallback to the main handler.
                    RemoteNodeBridge.initNode(tvRemoteService);
                    RemoteNodeBridge.sendOp("start");
                    Future scheduledFuture = RemoteNodeBridge.scheduledStop;
                    if (scheduledFuture != null) {
                        scheduledFuture.cancel(false);
                    }
                    RemoteNodeBridge.scheduledStop = RemoteNodeBridge.executor.scheduleWithFixedDelay(new TaskRunnable3(11), 0L, 2L, TimeUnit.SECONDS);
                    return;
                } catch (Exception e) {
                    RemoteNodeBridge.serviceActive = false;
                    RemoteNodeBridge.reportError(e);
                    RemoteNodeBridge.mainHandler.post(fallback);
                    return;
                }
            case 19:
                ViewTreeObserver viewTreeObserver = (ViewTreeObserver) this.subject;
                DrawCallbackListener drawCallbackListener = (DrawCallbackListener) this.argument;
                // removeOnDrawListener throws IllegalStateException on an observer that is no
                // longer alive, so isAlive is checked first.
                if (viewTreeObserver.isAlive()) {
                    viewTreeObserver.removeOnDrawListener(drawCallbackListener);
                    return;
                }
                return;
            case 20:
                UpdateManager updateManager = (UpdateManager) this.subject;
                Context context2 = (Context) this.argument;
                SharedPreferences sharedPreferences = updateManager.prefs;
                File file = updateManager.manifestFile;
                try {
                    // The public key is read with a 4096-byte cap. A cached manifest file, if
                    // present, is read with a 262144-byte cap and parsed with that key and the
                    // stored revision, and its bits are saved as the new revision. An IOException
                    // is logged, and the install step is posted in every case.
                    updateManager.cachedBytes = UpdateManager.readLimited(context2.getAssets().open("updates/public-key.der"), 4096);
                    if (file.isFile()) {
                        updateManager.manifest = PackageCatalog.parseSignedManifest(UpdateManager.readLimited(new FileInputStream(file), 262144), updateManager.cachedBytes, sharedPreferences.getLong("revision", 0L));
                        sharedPreferences.edit().putLong("revision", updateManager.manifest.bits).apply();
                    }
                } catch (IOException e) {
                    DiagnosticLog2.logInfo("update.cache.unavailable", AppHelpers.describeUpdateFailure("cache_read", e));
                }
                updateManager.mainHandler.post(new InstallStepTask(updateManager, 0));
                return;
            case 21:
                PlayerState playerState = (PlayerState) this.subject;
                Runnable afterRelease = (Runnable) this.argument;
                ((CountDownLatch) playerState.latch).countDown();
                try {
                    if (playerState.ready) {
                        ((Surface) playerState.surface).release();
                    }
                    return;
                } finally {
                    DiagnosticLog2.logInfo("wallpaper.video.detach", ((String) playerState.label) + " phase=release_complete");
                    VideoWallpaper.lastReleaseTime = -1L;
                    afterRelease.run();
                }
            case 22:
                WallpaperVideoSurface wallpaperVideoSurface = (WallpaperVideoSurface) this.subject;
                TaskRunnable2 taskRunnable2 = (TaskRunnable2) this.argument;
                try {
                    // The chained task runs in finally, so it runs even if releaseTexture throws.
                    wallpaperVideoSurface.releaseTexture();
                    return;
                } finally {
                    taskRunnable2.run();
                }
            case 23:
                ((DisplayManager) this.subject).unregisterDisplayListener((DisplayChangeListener) this.argument);
                return;
            case 24:
                WallpaperScreen wallpaperScreen = (WallpaperScreen) this.subject;
                Runnable callback = (Runnable) this.argument;
                wallpaperScreen.blurLayer.disable();
                // callback may be null. The blur layer is disabled either way.
                if (callback != null) {
                    callback.run();
                    return;
                }
                return;
            case 25:
                WallpaperScreen wallpaperScreen2 = (WallpaperScreen) this.subject;
                ((FrameLayout) this.argument).post(new PostTask2(wallpaperScreen2, 15));
                return;
            case 26:
                WallpaperScreen wallpaperScreen3 = (WallpaperScreen) this.subject;
                ScreensaverTransitionTask screensaverTransitionTask = (ScreensaverTransitionTask) this.argument;
                // Sound on the blur layer follows shouldShowLiveCover and is set before the
                // transition runs.
                wallpaperScreen3.blurLayer.setSoundEnabled(wallpaperScreen3.shouldShowLiveCover());
                screensaverTransitionTask.run();
                return;
            case 27:
                Dialog dialog = (KeyAwareDialog) this.subject;
                View button = (Button) this.argument;
                // Focus is requested only while the dialog is still showing.
                if (dialog.isShowing()) {
                    button.requestFocusFromTouch();
                    return;
                }
                return;
            case 28:
                WallpaperScreen wallpaperScreen4 = (WallpaperScreen) this.subject;
                ScreensaverTransitionTask screensaverTransitionTask2 = (ScreensaverTransitionTask) this.argument;
                wallpaperScreen4.blurLayer.setSoundEnabled(wallpaperScreen4.shouldShowLiveCover());
                screensaverTransitionTask2.run();
                // Beyond case 26, this also reactivates the daily wallpaper controller, refreshes
                // it, schedules its next refresh and schedules rotation.
                DailyWallpaperController dailyWallpaperController = wallpaperScreen4.playbackController;
                dailyWallpaperController.active = true;
                dailyWallpaperController.refresh();
                dailyWallpaperController.scheduleRefresh();
                wallpaperScreen4.scheduleRotation();
                return;
            default:
                WallpaperScreen wallpaperScreen5 = (WallpaperScreen) this.subject;
                Bitmap bitmap = (Bitmap) this.argument;
                wallpaperScreen5.getClass();
                // The bitmap is recycled and capturing cleared first. The pending callback runs
                // only when glass is enabled and a callback is set.
                bitmap.recycle();
                wallpaperScreen5.capturing = false;
                if (wallpaperScreen5.appState.isGlassEnabled() && (runnable = wallpaperScreen5.pendingCallback) != null) {
                    runnable.run();
                    return;
                }
                return;
        }
    }

    public TaskRunnable2(Object subject, Object argument, int kind) {
        this.kind = kind;
        this.subject = subject;
        this.argument = argument;
    }
}
