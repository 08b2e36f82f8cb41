/*
 * Bundles two captured values with an int kind so one class can serve as many small callbacks.
 * Each interface method casts first and second to the types it needs, and where a method switches
 * on kind, the kind picks which pair of types applies. A caller must build each instance with the
 * pair that matches the method it will invoke, or the casts throw ClassCastException. The kind 17
 * key path keeps its state across events in the service's shared SyncTimes, so a press is tracked
 * from its down event to its up event.
 */
package app.dispatch;

import app.action.AnswerRecord;

import app.compat.LegacyDisplay;

import app.core.EventDispatcher;
import app.core.ListenerEvent;
import app.core.ResultCallback;

import app.display.DisplayModes;

import session.SessionResult;

import app.io.AnswerSet;
import app.io.DisplayInfo;

import app.load.LoadInfo;

import app.source.Context2;
import app.media.Listener;


import app.ui.TagKeys;

import app.ui.AdbCommand;
import app.ui.AppHelpers;
import app.ui.Availability3;
import app.ui.BackupExecutor;
import app.ui.BackupStore;
import app.ui.JsonEntry;
import app.ui.BoolTask;
import app.ui.CanvasPainter;
import app.ui.CatalogStore;
import app.ui.ActionRunnable9;
import app.ui.ConditionTask;
import app.ui.ConnectionClosedException;
import app.ui.ConnectionInfo;
import app.ui.ContentLoader;
import app.ui.ThumbnailCache;
import app.ui.DesktopBackupSheet;
import app.ui.DeviceInfo;
import app.ui.DeviceProfile;
import app.ui.DeviceRules;
import app.ui.DiagnosticLog2;
import app.ui.DirectoryEntry;
import app.ui.ErrorCallback;
import app.ui.EventCallback;
import app.ui.ExportCallback;
import app.ui.FileEntry;
import app.ui.FileTransferBridge;
import app.ui.HomeGuardController;
import app.ui.HomeGuardCoordinator;
import app.ui.InputSwitchController;
import app.ui.TvInputLauncher;
import app.ui.IoTask2;
import app.ui.JsonReadable;
import app.ui.KeyAwareDialog;
import app.ui.ChildBridgeServer;
import app.ui.NoteController;
import app.ui.OperationTrace;
import app.ui.PhoneTask;
import app.ui.PopupContentView;
import app.ui.QuizQuestionEditor;
import app.ui.QuizSettingsStore;
import app.ui.ChannelSession;
import app.ui.Condition2;
import app.ui.ConfigTask;
import app.ui.Request;
import app.ui.ResultCallback2;
import app.ui.ResultListener;
import app.ui.ListLoader;
import app.ui.OptionSelector;
import app.ui.SheetDialog;
import app.ui.SyncTimes;
import app.ui.Toaster;
import app.ui.TvClient;
import app.ui.TvDialog;
import app.ui.ValidationException;
import app.ui.ValueBinding;
import app.ui.ValueListener;
import app.ui.WallpaperSettings;

import home.quiet.tv.AppManagementActivity;
import home.quiet.tv.ChildUsageService;
import home.quiet.tv.FileTransferPreviewActivity;
import home.quiet.tv.HomeActivity;
import home.quiet.tv.HomeGuardService;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import android.accessibilityservice.AccessibilityService;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Build;
import android.os.SystemClock;
import android.view.Display;
import android.view.KeyEvent;
import android.view.ViewConfiguration;
import android.widget.EditText;

public final class SwitchDispatcher implements EventDispatcher, ListenerEvent, ResultCallback, ConnectionInfo,
        JsonReadable, ResultListener, ResultCallback2, EventCallback, IoTask2, ConditionTask, ErrorCallback,
        CanvasPainter, ListLoader, ContentLoader, AdbCommand, ValueListener, Availability3, Condition2 {
    /**
     * The runtime types of first and second depend on which interface method will be called and,
     * in switched methods, on kind.
     */
    public final Object first;
    public final Object second;
    public final int kind;

    public SwitchDispatcher(Object first, Object second, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean isAvailable() {
        // Kind 3 needs the server not to be stopping and the binding under the record's name to be
        // this same record; == compares identity, not equals.
        switch (kind) {
            case 3:
                ChildBridgeServer l = ((ChildBridgeServer) first);
                ChannelSession record = ((ChannelSession) second);
                // Both reads happen under the server's monitor, so they see one consistent state.
                synchronized (l) {
                    return !l.stopping && l.bindings.get(record.name) == record;
                }
            default:
                // Every other kind needs both tasks to report that they may go on.
                BoolTask task = ((BoolTask) first);
                PhoneTask phoneTask = ((PhoneTask) second);
                return task.isAvailable() && phoneTask.canContinue();
        }
    }

    @Override
    public void accept(Object obj) {
        android.util.Pair s = ((android.util.Pair) first);
        Context2 c = ((Context2) this.second);
        Listener listener = ((Listener) obj);
        // first carries a Pair whose two halves, together with the Context2 in second, go to the
        // listener passed in.
        listener.onSessionEvent(s.first, s.second, c);
    }

    @Override
    public void onEvent(String key, String token) {
        EventCallback n = ((EventCallback) first);
        // second is appended to the token before forwarding. For example, token "ab" with second
        // "cd" gives "abcd".
        n.onEvent(key, token + (String) second);
    }

    @Override
    public Object load(BackupStore l) throws IOException {
        switch (kind) {
            case 25:
                ConnectionInfo l1 = ((ConnectionInfo) first);
                String key = ((String) second);

                // Kind 25 checks the connection before touching the store, so nothing is restored
                // after it closes.
                if (!l1.isAvailable())
                    throw new ConnectionClosedException();
                return l.restore(key);

            default:
                ((PhoneTask) first).checkNotInterrupted();
                l.setAutomatic((Boolean) second);
                return null;
        }
    }

    @Override
    public void onResult(String value, boolean restoredValues) {
        WallpaperSettings s = ((WallpaperSettings) first);
        SheetDialog sheetDialog = ((SheetDialog) second);
        // The value is applied only if the captured sheet is still the open details dialog, so a
        // result from a replaced dialog is dropped.
        if (s.detailsDialog == sheetDialog) {
            s.detailsDialog.dialog.dismiss();
            s.cityLabel.setText(value);
        }
    }

    @Override
    public void onFailure(Object value2, Exception value) {
        int kind = this.kind;
        Object source = this.second;
        Object s = this.first;
        switch (kind) {
            case 15:
                // Kind 15: second holds the expected entry text and value2 holds the device
                // profile.
                HomeActivity h = ((HomeActivity) s);
                String trimmed = ((String) source);
                DeviceProfile deviceProfile = ((DeviceProfile) value2);

                WeakReference reference = HomeActivity.activeInstance;
                SharedPreferences preferences = h.getSharedPreferences("boot-app", 0);
                JSONObject pairing;
                try {
                    // Malformed stored pairing JSON falls back to an empty object, which leaves no
                    // entry.
                    pairing = new JSONObject(preferences.getString("source-pairing", "{}"));
                } catch (JSONException ignored) {
                    pairing = new JSONObject();
                }
                JSONObject source2 = pairing.optJSONObject("entry");
                // An entry without an "id" counts as no entry.
                if (source2 != null && !source2.has("id")) {
                    source2 = null;
                }
                // Falls back to the focused item when there is no entry, when the entry's JSON
                // text differs from the expected text, or when the "watch-hdmi" setting is
                // non-empty.
                if (source2 == null || !trimmed.equals(source2.toString())
                        || !h.getSharedPreferences("boot-app", 0).getString("watch-hdmi", "").isEmpty()) {
                    h.recordDispatch(false, false);
                    h.activateFocused();
                    return;
                }
                // Only a matching entry with no watch setting goes on to prepare the input, with
                // the exception passed along.
                h.onInputPrepared(deviceProfile, value, false);
                return;

            default:
                InputSwitchController k = ((InputSwitchController) s);
                TvInputLauncher item = ((TvInputLauncher) source);
                Boolean bool = ((Boolean) value2);

                HomeActivity hh = k.activity;
                WeakReference homeRef = HomeActivity.activeInstance;
                // Boolean.TRUE.equals treats a null result as false. The switch is finished only
                // while the activity is interactive.
                if (hh.isInteractive()) {
                    k.finishSwitch(Boolean.TRUE.equals(bool), item);
                }
                return;
        }
    }

    @Override
    public void accept2(Object value) {
        EventContext n = ((EventContext) first);
        Context2 source2 = ((Context2) second);
        ((EventListener) value).onContextEvent(n, source2);
    }

    @Override
    public void dispatch(Object val, SessionResult flags) {
        TrackedLoad s = ((TrackedLoad) first);
        LoadInfo info = (LoadInfo) second;
        EventListener listener = (EventListener) val;
        // The load's payload and the result flags are wrapped together in one DisplayInfo for the
        // listener.
        listener.onLoad(info, new DisplayInfo(flags, s.payload));
    }

    @Override
    public void readFrom(QuizSettingsStore w) throws IOException, JSONException {
        switch (kind) {
            case 5:
                QuizQuestionEditor q = ((QuizQuestionEditor) first);
                JSONArray source = (JSONArray) second;

                // Kind 5 compares the editor's baseline with the current selected-id array as text
                // and refuses to write if they differ, asking the user to reopen.
                if (!q.baseline.equals(((JSONObject) w.primary).getJSONArray("selectedCustomIds").toString()))
                    throw new IOException("所选题目已变化，请重新打开核对");
                w.setSelectedCustomIds(source);
                return;

            case 6:
                AnswerRecord r = ((AnswerRecord) first);
                AnswerSet set = ((AnswerSet) second);

                // Kind 6 applies the same check to the package's answer settings JSON before
                // saving the new set.
                if (!r.settingsJson.equals(w.getAppSettings(r.packageName).toJson().toString()))
                    throw new IOException("答题设置已变化，请重新打开后修改");
                w.saveAppSettings(r.packageName, set);
                return;
            default:
                String s = ((String) first);
                String string = ((String) second);
                ChildUsageService service = ChildUsageService.instance;
                try {
                    // Other kinds rethrow an IOException from the request as a ValidationException
                    // with code 0, keeping its message.
                    w.requestQuestion(s, string);
                    return;
                } catch (IOException io) {
                    throw new ValidationException(io.getMessage(), 0);
                }
        }
    }

    @Override
    public void execute() throws IOException {
        OptionSelector path = ((OptionSelector) first);
        String fileName = ((String) second);

        path.valueSource.write(fileName);
    }

    @Override
    public void paint(Canvas baseGraphics, Paint width) {
        SheetDialog s = ((SheetDialog) first);
        SheetDialog sheetDialog = ((SheetDialog) second);

        // The host content is drawn first, and the sheet's root view is then drawn over it at its
        // on-screen position.
        s.host.drawContent(baseGraphics);
        int[] coordinates = new int[]{0, 0};
        sheetDialog.root.getLocationOnScreen(coordinates);
        // save and restoreToCount keep the translation from affecting later drawing. For example,
        // a root at (100, 40) is drawn with the canvas shifted by 100 and 40.
        int index = baseGraphics.save();
        baseGraphics.translate(coordinates[0], coordinates[1]);
        sheetDialog.root.draw(baseGraphics);
        baseGraphics.restoreToCount(index);
    }

    @Override
    public void notifyChange(String error, boolean updateSuccessful) {
        TvClient c = ((TvClient) this.first);
        PhoneTask phoneTask = ((PhoneTask) second);
        CatalogStore catalogStore = ((CatalogStore) c.store);

        // The connection check comes first, so an error from a closed connection is reported as
        // the connection having ended. A live connection requires a non-null error string.
        if (!phoneTask.canContinue()) {
            CatalogStore.markFailed(phoneTask, "连接已结束，请重新读取图标库");
        } else if (!error.isEmpty()) {
            CatalogStore.markFailed(phoneTask, error);
        } else {
            JSONObject empty = new JSONObject();
            // An empty error means success; updateSuccessful picks between the "updated" and
            // "already latest" messages.
            CatalogStore.markCompleted(phoneTask, empty, updateSuccessful ? "图标库已更新" : "已是最新图标库");
        }

        // The client's completion runnable runs on every outcome.
        ActionRunnable9 completionRunnable = (ActionRunnable9) c.handler;
        completionRunnable.run();
    }

    public void editKeypad(String key) {
        // Both arrays are shared single-slot holders: fields[0] is the field being edited and
        // typed[0] marks that the next key replaces the text.
        EditText[] fields = ((EditText[]) this.first);
        boolean[] typed = ((boolean[]) this.second);

        EditText field = fields[0];
        String current = field.getText().toString();

        // One key empties the field, one removes the last character (an empty field stays empty),
        // and any other key is appended. With "12", key "3" gives "123", or "3" when typed[0] is
        // set.
        if (key.equals("清空"))
            field.setText("");
        else if (key.equals("退格"))
            field.setText(current.isEmpty() ? "" : current.substring(0, current.length() - 1));
        else
            field.setText((typed[0] ? "" : current) + key);

        // The replace mark lasts for one key only, and the cursor is moved to the end.
        typed[0] = false;
        field.setSelection(field.length());
    }

    @Override
    public void onResult(Object token, String response) {
        DesktopBackupSheet g = ((DesktopBackupSheet) this.first);
        ValueBinding b = ((ValueBinding) this.second);
        // Returns early when the sheet cannot be shown, so busy stays set in that case.
        if (!g.canShowSheet())
            return;
        g.busy = false;
        // The UI is updated only when no backup operations are still pending.
        if (g.backupWorker.pendingOperations.isEmpty()) {

            // A non-empty response is an error: it is shown in the sheet with a warning toast, and
            // the switch is skipped.
            if (!response.isEmpty()) {
                g.errorText = response;
                g.refreshRecords();
                AppManagementActivity a = g.activity;
                Toaster.showWarning(a, "备份操作未完成");
                return;
            }
            // b.kind names the finished operation and fixes the token type: JsonEntry for 2 and
            // default, String id for 5 and 3, Boolean for 6.
            switch (b.kind) {

                case 2: {
                    DesktopBackupSheet g5 = b.owner;
                    JsonEntry r5 = ((JsonEntry) token);
                    g5.cancelSession();
                    g5.selectedRecord = null;
                    g5.pendingLabel = "";
                    g5.screenName = "list";
                    g5.focusTag = "backup-record-" + r5.request.backupId;
                    g5.noticeText = "备份已导入";
                    break;
                }

                case 5: {
                    DesktopBackupSheet g2 = b.owner;
                    String id = (String) token;
                    g2.selectedRecord = null;
                    g2.selectedId = "";
                    g2.screenName = "list";
                    g2.focusTag = "backup-save";
                    g2.noticeText = "备份已删除";
                    if (g2.sheet != null)
                        g2.sheet.dialog.dismiss();
                    break;
                }

                case 6: {
                    DesktopBackupSheet g3 = b.owner;
                    Boolean source = ((Boolean) token);
                    // Unboxing the Boolean token needs it to be non-null. Turning automatic backup
                    // on also schedules a refresh.
                    g3.noticeText = source ? "自动备份已开启" : "自动备份已关闭";
                    if (source)
                        BackupExecutor.scheduleRefresh();
                    g3.focusTag = "backup-automatic";
                    break;
                }

                // default sits before case 3, but every case ends in break, so label order does
                // not matter. Kinds other than 2, 3, 5 and 6 report a saved configuration.
                default: {
                    DesktopBackupSheet g0 = b.owner;
                    JsonEntry r0 = ((JsonEntry) token);
                    g0.focusTag = "backup-record-" + r0.request.backupId;
                    g0.noticeText = "当前配置已保存";
                    break;
                }

                case 3: {
                    DesktopBackupSheet g8 = b.owner;
                    String t8 = (String) token;
                    // Restoring a configuration invalidates the thumbnail cache before the list is
                    // shown again.
                    ThumbnailCache.getInstance(g8.activity).invalidate();
                    g8.selectedRecord = null;
                    g8.screenName = "list";
                    g8.focusTag = TagKeys.concat("backup-record-", t8);
                    g8.noticeText = "桌面配置已恢复";
                    if (g8.sheet != null)
                        g8.sheet.dialog.dismiss();
                    break;
                }

            }
            // Cases that move to "list" rebuild the list, and the others only refresh the records.
            // The success toast appears only when a notice was set.
            if (g.screenName.equals("list"))
                g.showList();
            else
                g.refreshRecords();
            if (!g.noticeText.isEmpty()) {
                AppManagementActivity a = g.activity;
                Toaster.showSuccess(a, g.noticeText);
            }
        }
    }

    public String describeDisplays() {
        Context context = (Context) first;
        Display display = (Display) second;

        // API 23 and later report every supported mode; older versions report only the current
        // mode.
        DisplayInfo[] displays = Build.VERSION.SDK_INT >= 23 ? DisplayModes.listModes(context, display)
                : new DisplayInfo[]{LegacyDisplay.currentMode(context, display)};
        int uhd = 0;
        for (DisplayInfo m : displays) {
            Point point = (Point) m.size;
            int maxEdge = Math.max(point.x, point.y);
            int minEdge = Math.min(point.x, point.y);
            // Comparing the long and short edges makes this independent of orientation. For
            // example, 2160x3840 counts as UHD, but 3840x1600 does not.
            if (maxEdge >= 3840 && minEdge >= 2160)
                ++uhd;
        }
        StringBuilder returnValue = new StringBuilder("数量=").append(displays.length).append("  报告的 UHD 或以上模式数=").append(uhd);
        // Only the first 16 modes are listed; the rest are counted at the end.
        for (int k = 0; k < Math.min(16, displays.length); ) {
            DisplayInfo m = displays[k];
            Point point = (Point) m.size;
            // k is advanced inside append, so the loop header has no update and the printed index
            // starts at 1.
            returnValue.append("\n  ").append(++k).append(": ").append(DeviceRules.formatSize(point.x, point.y));
            if (Build.VERSION.SDK_INT >= 23) {
                Display.Mode mode = (Display.Mode) m.mode;
                returnValue.append("  原始 ").append(mode == null ? "无原始模式 ID" : DeviceInfo.describeMode(mode));
            }
        }
        // For example, 20 modes leave 4 unlisted, and 10 modes leave 0.
        return returnValue.append("\n  未展开模式数=").append(Math.max(0, displays.length - 16)).toString();
    }

    @Override
    public boolean check() {
        return dispatchKey();
    }

    public boolean dispatchKey() {

        // Kinds 13, 19 and 20, and the default, hand the key event to a type-specific static
        // helper and return its result.
        switch (kind) {
            default: {
                PopupContentView t1 = ((PopupContentView) first);
                KeyEvent event = ((KeyEvent) second);
                return PopupContentView.dispatchToSuper(t1, event);
            }

            case 13: {
                FileTransferPreviewActivity t13 = ((FileTransferPreviewActivity) first);
                KeyEvent event = ((KeyEvent) second);
                boolean trigger = FileTransferPreviewActivity.handleBackKey(t13, event);
                return trigger;
            }

            case 20: {
                TvDialog t20 = ((TvDialog) first);
                KeyEvent event = ((KeyEvent) second);
                boolean callResult = TvDialog.dispatchKeyEventDefault(t20, event);
                return callResult;
            }

            case 19: {
                KeyAwareDialog d19 = ((KeyAwareDialog) first);
                KeyEvent event = ((KeyEvent) second);
                return KeyAwareDialog.callSuperDispatchKey(d19, event);
            }

            case 17: {
                HomeGuardService s17 = ((HomeGuardService) first);
                KeyEvent event = ((KeyEvent) second);

                // SyncTimes keeps lastUpdate as the down time of the press being tracked,
                // lastAttempt as the release time of the last short press, and lastSuccess as the
                // down time of a press that was let through.
                SyncTimes c = s17.transitionState;

                ConfigTask.observeKeyEvent(s17, event, "accessibility");
                DiagnosticLog2.logKeyEvent("existing_accessibility_callback", event);

                String action = new ConfigTask(s17, 0).actionForKey(event);

                // Any down event of a pass-through key, or of a key mapped to an action other than
                // "system", clears pending home requests and the guard wake.
                if (event.getAction() == KeyEvent.ACTION_DOWN && (HomeGuardService.isPassThroughKey(event.getKeyCode()) || (!action.isEmpty() && !"system".equals(action)))) {
                    HomeGuardCoordinator.clearHomeRequestCallbacks();
                    AppHelpers.clearGuardWake(s17);
                    s17.onHomeAction("remote_navigation");
                }

                // Input and home side effects run once per press, on the first down event and not
                // on repeats.
                if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                    if (event.getKeyCode() == KeyEvent.KEYCODE_TV_INPUT || "inputs".equals(action))
                        HomeGuardService.onInputSelected(s17);
                    if (event.getKeyCode() == KeyEvent.KEYCODE_HOME || "home".equals(action))
                        HomeGuardService.clearInputTransition();
                }

                boolean homeAction = "home".equals(action);
                boolean eligible;

                // Only HOME, a key mapped to "home", or the key remembered in retryCount while a
                // press is tracked get past this point; other keys are not consumed.
                if (event.getKeyCode() != KeyEvent.KEYCODE_HOME
                        && !homeAction
                        && !(c.isLastUpdateSet() && event.getKeyCode() == s17.retryCount))
                    return false;

                if (event.getKeyCode() == KeyEvent.KEYCODE_HOME) {
                    eligible = s17.shouldFilterKeys();
                } else {
                    // A remapped home key must pass every guard check; the physical HOME key
                    // relies only on shouldFilterKeys.
                    eligible = homeAction && s17.hasConfig() && HomeGuardController.isUserPresent(s17) && s17.isTopologySupported() && HomeGuardService.canFilterKeys();
                }

                if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0)
                    s17.observation = OperationTrace.makeAttemptId(System.currentTimeMillis());

                // Logs once per press, on the first down event and on the up event. An unavailable
                // screen or unlock overrides the guard state, and an empty reason is logged as
                // eligible.
                if (event.getRepeatCount() == 0 || event.getAction() == KeyEvent.ACTION_UP) {
                    HomeGuardController controller = s17.guardPrefs;
                    String reason;
                    if (controller == null) {
                        reason = "service_unavailable";
                    } else {
                        reason = controller.getGuardState();
                    }
                    if (!HomeGuardController.isUserPresent(s17)) {
                        reason = "screen_or_unlock_unavailable";
                    } else if (reason.isEmpty() && !eligible) {
                        reason = "system_handles_home";
                    }
                    DiagnosticLog2.logInfo("home_guard.key_observed", "observation=" + s17.observation + " source=accessibility keyCode=" + event.getKeyCode() + " scanCode=" + event.getScanCode() + " action=" + event.getAction() + " repeat=" + event.getRepeatCount() + " cancelled=" + event.isCanceled() + " uptimeMs=" + SystemClock.uptimeMillis() + " filterRequested=" + s17.filterActive + " eligible=" + eligible + " reason=" + (reason.isEmpty() ? "eligible" : reason));
                }

                // A down event already seen and ignored is not handled again.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    long l = event.getDownTime();
                    // Requiring a positive down time keeps a zero value from matching the initial
                    // lastSuccess.
                    if (l > 0 && c.lastSuccess == l) return false;
                }
                if (!c.isLastUpdateSet() && !eligible) {
                    // Remembering the down time of a press the system handles lets its repeats be
                    // dropped by the check above.
                    if (event.getAction() == KeyEvent.ACTION_DOWN)
                        c.lastSuccess = event.getDownTime();
                    return false;
                }

                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    s17.retryCount = event.getKeyCode();
                    long l2 = event.getDownTime();
                    // Only the first down event of a press sets the tracked time, so repeats keep
                    // the original down time.
                    if (!c.isLastUpdateSet()) c.lastUpdate = l2;
                    return true;
                }

                // Other actions are consumed only while a press is being tracked.
                if (event.getAction() != KeyEvent.ACTION_UP)
                    return c.isLastUpdateSet();

                if (!c.isLastUpdateSet())
                    return false;

                SyncTimes twoPressTracker = s17.transitionState;
                long eventTime = event.getEventTime();
                boolean rejected = event.isCanceled() || !eligible || !s17.hasConfig() || !HomeGuardController.isUserPresent(s17);
                long longPressTimeout = ViewConfiguration.getLongPressTimeout();
                long doubleTapTimeout = ViewConfiguration.getDoubleTapTimeout();

                long pressDownTime = twoPressTracker.lastUpdate;
                // Tracking is cleared before classifying, so each press is classified at most
                // once.
                twoPressTracker.lastUpdate = -1;

                // 0: ignored, 1: short press, 2: long press or double press
                int action1;
                // For example, with a long-press timeout of 500 and a double-tap timeout of 300:
                // down at 1000 and up at 1100 is a short press that sets lastAttempt to 1100. A
                // next down at 1250 is 150 later, which is under 300, so it counts as a double
                // press.
                if (pressDownTime < 0 || eventTime < pressDownTime || rejected) {
                    twoPressTracker.lastAttempt = -1;
                    action1 = 0;
                } else if (eventTime - pressDownTime >= longPressTimeout) {
                    twoPressTracker.lastAttempt = -1;
                    action1 = 2;
                } else {
                    long lastTapTime = twoPressTracker.lastAttempt;
                    if (lastTapTime >= 0 && pressDownTime >= lastTapTime && pressDownTime - lastTapTime < doubleTapTimeout) {
                        twoPressTracker.lastAttempt = -1;
                        action1 = 2;
                    } else {
                        twoPressTracker.lastAttempt = eventTime;
                        action1 = 1;
                    }
                }

                s17.updateServiceFlags();
                // A double press has already run the short-press path on its first release; the
                // second release opens recents.
                if (action1 == 2) {
                    s17.cancelHomeAction();
                    boolean accepted = s17.performGlobalAction(AccessibilityService.GLOBAL_ACTION_RECENTS);
                    DiagnosticLog2.logInfo("home_guard.recents", "observation=" + s17.observation + " accepted=" + accepted);
                } else if (action1 == 1) {
                    s17.setHomeInFront(false);
                    s17.cancelHomeAction();
                    s17.foregroundTracker.cancel();
                    s17.settleUntil = 0L;
                    DiagnosticLog2.logInfo("home_guard.home_key", "source=filter shortPress=true");
                    HomeGuardCoordinator.onHomeTrigger(s17, "HOME 按键", s17.observation);
                }
                // Every up event of a tracked press is consumed, even one that was ignored.
                return true;
            }
        }
    }

    @Override
    public JSONObject execute2(PhoneTask task) throws IOException {
        FileTransferBridge b = ((FileTransferBridge) this.first);
        DirectoryEntry f = ((DirectoryEntry) this.second);

        b.checkSource(f);
        task.checkNotInterrupted();

        FileEntry entry = f.item;
        // Entries without a local file are opened through the content resolver, which may return
        // null.
        InputStream s = entry.file == null ? b.context.getContentResolver().openInputStream(entry.uri) : new FileInputStream(entry.file);

        JSONObject o;
        try {
            // A null stream is turned into an IOException inside the try block.
            if (s == null)
                throw new IOException("文件无法读取");

            ExportCallback exportCallback = new ExportCallback(task, 0);
            ExportCallback i = new ExportCallback(task, 4);

            o = b.importStream(s, entry.size, entry.name, exportCallback, i);

            task.updateProgress("已保存到已接收", 100);
        } catch (Throwable th) {
            // Closes the stream on failure and attaches any close error to the original as
            // suppressed, then rethrows.
            try {
                if (s != null)
                    s.close();
            } catch (Throwable th2) {
                th.addSuppressed(th2);
            }
            throw th;
        }
        // On success the stream is closed only after progress is set to 100.
        s.close();
        return o;
    }

    @Override
    public ArrayList run() throws IOException {
        switch (this.kind) {
            case 23:
                NoteController o = ((NoteController) first);
                Request r = ((Request) second);
                // Kind 23 toggles the note's done mark; other kinds delete the note with that id.
                return o.store.toggleNote(r.id, r);

            default:
                NoteController n = ((NoteController) first);
                String id = ((String) second);
                // The default path passes the memo found for the id along with the id itself.
                return n.store.deleteNote(id, n.findMemo(id));
        }
    }
}
