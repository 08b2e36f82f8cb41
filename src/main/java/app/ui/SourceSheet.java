/*
 * Runs a modal sheet that walks the user through finding, testing, confirming and correcting the
 * TV input source that the home screen opens. The `screen` string picks what `renderScreen`
 * builds, and `navigate` is the usual way to change it: it sets `screen` and `focus`, clears
 * `error` and rebuilds. `refreshState` runs on the main-looper `handler` through `refreshTask`. It
 * pulls a JSON state from `InputPairingManager` and moves between screens as searches, tests,
 * observations and saves finish. Lifecycle follows this order: `showSheet` (called from `reset` or
 * `restoreState`) builds the dialog, `resume` starts polling, `stop` halts it and `destroy` shuts
 * everything down. Flow fields survive recreation through `saveState` and `restoreState`.
 */
package app.ui;

import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import home.quiet.tv.AppManagementActivity;
import home.quiet.tv.HomeGuardService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All flow state lives in public mutable fields, and helper runnables such as FlowAction and
 * SourceFlowTask are constructed with this instance. A field's meaning therefore has to stay
 * consistent with those helpers as well as with the methods here.
 */
public final class SourceSheet {
    /**
     * Background jobs go through `schedule(work, completion)` one after another. `goBack` and
     * `stop` cancel pending work, and `destroy` disables the runner and shuts its executor down.
     */
    public final SerialTaskRunner executor = new SerialTaskRunner();
    /**
     * Bound to the main looper, so `refreshTask` and the view updates it triggers run on the UI
     * thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final InputPairingManager controller;
    public final ChildModeStore prefs;
    public final Runnable onClose;
    public final HostActivity host;
    public final DiagnosticPanel statusPoller;
    /**
     * Latest JSON from `buildState`, replaced on every successful poll. `renderScreen` reads
     * `searchState`, `stage`, `error`, `channels` and `observation` from it rather than asking the
     * manager again.
     */
    public JSONObject state = new JSONObject();
    /**
     * Selects the branch in `renderScreen` and in `goBack`. Unknown values render only the busy
     * note and the error banner, and in `goBack` they fall to the default case, which returns
     * home.
     */
    public String screen = "home";
    public SheetDialog sheet;
    public AlphaFadeView closeButton;
    public TextView statusView;
    public View previousFocus;
    /**
     * Tag of the view that should receive focus after the next render. It is matched against the
     * tags set by `setupFocus`.
     */
    public String focus = "source-target";
    public String error = "";
    /**
     * Id of the SourceEntry being tested, resolved again through `findCandidate` on each use, so a
     * vanished entry shows as "entry changed".
     */
    public String candidate = "";
    public String group = "";
    /**
     * Request id returned by `startRequest`. `refreshState` compares it with `test.request` to
     * tell this sheet's test apart from any other.
     */
    public String request = "";
    public String port = "";
    /**
     * Last state fingerprint acted on. Clearing it forces the next poll to re-render even when
     * nothing changed.
     */
    public String lastSnapshot = "";
    /**
     * Route JSON used while calibrating. It is matched against candidates only while it still
     * equals the saved watch HDMI.
     */
    public String target = "";
    /**
     * Boot package captured when auto-start was requested. If it differs from `getBootPackage`
     * once the save finishes, boot HDMI is not switched on.
     */
    public String startup = "";
    /**
     * Non-empty while a save started here is still in progress; `reportResult` sets it to
     * "confirm". While it is set, `refreshState` resolves it before any other check and `goBack`
     * will not leave the screen.
     */
    public String pendingWrite = "";
    /**
     * Test HDMI value whose saved-confirm prompt the user put off. The prompt stays hidden until
     * the stored test value changes, or until `resume` runs after `stop` and clears this field.
     */
    public String dismissed = "";
    /**
     * Screen that search returns to on back, with "home" or "more" choosing the focus target as
     * well.
     */
    public String searchParent = "home";
    /**
     * Screen that the logs view returns to. `navigate` records it whenever it enters "logs".
     */
    public String logsParent = "quality";
    /**
     * True while search is being reused to find the current default source again so its port name
     * can be corrected. Entering home always clears it.
     */
    public boolean calibrating;
    /**
     * Whether the observation should attach raw system excerpts. It is shown as the toggle state
     * on the observe screen.
     */
    public boolean rawCapture;
    /**
     * Picks between restoring defaults and restoring the pre-pairing backup on the "restore"
     * screen and its back target.
     */
    public boolean restoreDefaults;
    public boolean busy;
    /**
     * Set when the user asked to turn on boot auto-entry together with this save. Failure, reset
     * and most back paths clear it.
     */
    public boolean autoStart;
    /**
     * False after `stop`. `resume` uses that to know the sheet came back from the background.
     */
    public boolean attached;
    /**
     * Once set by `destroy`, `isShowing` is false for good, which makes most entry points return
     * early.
     */
    public boolean destroyed;
    public DeviceProfile pendingProfile;
    /**
     * Polling runnable posted on `handler`; `resume` and `stop` manage it.
     */
    public final PollingTask refreshTask = new PollingTask(21, this);

    /**
     * Only wires up collaborators. Nothing is shown until `showSheet` runs, either directly or
     * through `reset` or `restoreState`.
     */
    public SourceSheet(HostActivity host, Runnable onClose) {
        this.host = host;
        this.onClose = onClose;
        this.controller = InputPairingManager.obtain(host);
        this.prefs = new ChildModeStore(host, 0);
        this.statusPoller = new DiagnosticPanel(host);
    }

    /**
     * One polling pass. It reads fresh state, and the checks in the body are ordered:
     * calibration-search completion, the finishing and observing transitions, then pending-save
     * resolution, then test outcomes, then the saved-confirm prompt, and finally a plain re-render
     * on change. The first matching case wins, and most cases record the snapshot.
     */
    public void refreshState() {
        InputPairingManager pm = this.controller;
        ChildModeStore prefs = this.prefs;
        // The logs screen belongs to `statusPoller`'s panel. Polling it would rebuild the content
        // over that panel.
        if (!isShowing() || screen.equals("logs")) {
            return;
        }
        try {
            JSONObject value = pm.buildState();
            state = value;
            JSONObject test = value.optJSONObject("test");
            JSONObject observation = value.optJSONObject("observation");
            String testState = test == null ? "" : test.optString("state");
            String observationState = observation == null ? "" : observation.optString("state");
            // Fingerprint of everything shown on screen; a change triggers a re-render.
            String snapshot = value.optString("searchId") + value.optString("searchState") + value.optString("stage") + value.optString("error")
                    + value.optBoolean("saving") + testState + observationState + ":" + value.optString("revision")
                    + ":" + prefs.getBootPackage() + ":" + prefs.isHdmiBoot();
            // While calibrating, act only after the search has stopped. A match is looked for only
            // when the target is still the saved default, so a default that changed mid-search
            // aborts the correction.
            if (calibrating && screen.equals("search") && !value.optString("searchState").equals("SEARCHING")) {
                InputRoute route = InputRoute.fromJson(target);
                SourceEntry match = null;
                if (target.equals(prefs.getWatchHdmi()) && route != null) {
                    for (SourceEntry item : pm.copyCandidates()) {
                        if (route.matches(item.hdmiSource)) {
                            match = item;
                            break;
                        }
                    }
                }
                // No candidate carries the same route any more. Calibration ends and the user is
                // sent back to pick a default source again.
                if (match == null) {
                    calibrating = false;
                    navigate("more", "source-calibration");
                    showError("当前信号源已变化，请重新选择默认信号源");
                } else {
                    candidate = match.id;
                    group = match.group;
                    port = "";
                    navigate("calibrate", "source-port");
                }
                // Recorded before returning so the same state does not trigger a second transition
                // on the next tick.
                lastSnapshot = snapshot;
                return;
            }
            // The finishing screen only waits. Once the observation is gone or no longer
            // finalizing, the flow returns to search.
            if (screen.equals("finishing")) {
                if (observation == null || !observation.optBoolean("finalizing")) {
                    navigate("search", "source-observe");
                }
                lastSnapshot = snapshot;
                return;
            }
            // Observing ends when the state leaves RUNNING and PREPARING. If finalizing is set,
            // the flow waits on the finishing screen; otherwise it returns to search with a
            // timeout-specific or general message.
            if (screen.equals("observing") && !observationState.equals("RUNNING") && !observationState.equals("PREPARING")) {
                if (observation != null && observation.optBoolean("finalizing")) {
                    navigate("finishing", "sheet-close");
                } else {
                    navigate("search", "source-observe");
                    showError(observationState.equals("prepare_timeout") ? "记录准备超时，请检查本机连接后重试" : "记录已结束，请重新开始或导出已有结果");
                }
                lastSnapshot = snapshot;
                return;
            }
            // A save is pending. While the manager reports `saving`, `busy` is raised once so the
            // controls show disabled. When saving stops, `pendingWrite` is consumed and exactly
            // one outcome is reported.
            if (!pendingWrite.isEmpty()) {
                if (value.optBoolean("saving")) {
                    if (!busy) {
                        busy = true;
                        renderScreen();
                    }
                } else {
                    String write = pendingWrite;
                    pendingWrite = "";
                    busy = false;
                    // The outcome is treated as stale when the manager no longer belongs to "tv",
                    // or when a confirm write finds no test or a test with a different request.
                    if (!"tv".equals(value.optString("owner")) || (write.equals("confirm") && (test == null || !request.equals(test.optString("request"))))) {
                        autoStart = false;
                        navigate("home", "source-target");
                        showError("上次任务已结束或发生变化，请核对当前信号源配置");
                    } else if (!value.optString("error").isEmpty()) {
                        showError(value.optString("error"));
                    } else if (write.equals("confirm") && !testState.equals("SAVED")) {
                        showError("测试结果未保存，请重新核对");
                    } else {
                        // Example: `startup` was "a.pkg" when auto-start was requested and
                        // `getBootPackage` now returns "b.pkg". Then `forcedStart` is true, boot
                        // HDMI is left off and the user is told to set it again. When they are
                        // equal and the HDMI is tested, boot HDMI is enabled.
                        boolean forcedStart = autoStart && !startup.equals(prefs.getBootPackage());
                        if (autoStart && !forcedStart && prefs.isHdmiTested()) {
                            prefs.setBootHdmi(true);
                        }
                        autoStart = false;
                        navigate("home", "source-target");
                        if (forcedStart) {
                            showError("信号源已保存，开机目标已变化，请重新设置");
                        } else {
                            Toaster.showSuccess(host, "信号源配置已保存");
                        }
                    }
                }
            } else if ("tv".equals(value.optString("owner")) && test != null && testState.equals("DISPATCHED_UNVERIFIED")
                    && (!request.equals(test.optString("request")) || screen.equals("test"))) {
                // A dispatched but unverified test owned by "tv" opens the confirm screen, either
                // because it is a new request or because the user is still on the test screen. The
                // request and candidate are adopted from the state so the confirmation applies to
                // them.
                request = test.optString("request");
                candidate = test.optString("candidate");
                screen = "confirm";
                focus = "source-uncertain";
                busy = false;
                renderScreen();
            } else if (test != null && testState.equals("SAVED") && request.equals(test.optString("request"))
                    && (screen.equals("confirm") || screen.equals("test"))) {
                // Our own request was saved while the user was on test or confirm, so there is
                // nothing left to confirm and the flow returns home.
                busy = false;
                autoStart = false;
                navigate("home", "source-target");
            } else if (test != null && request.equals(test.optString("request")) && (testState.equals("FAILED") || testState.equals("CANCELLED") || testState.equals("EXPIRED")) && (screen.equals("test") || screen.equals("confirm"))) {
                // Our request failed, was cancelled or expired. The message prefers the test's
                // `failure`, then the top-level `error`, then a generic retry text.
                autoStart = false;
                navigate("search", "source-search-back");
                String message = test.optString("failure");
                if (message.isEmpty()) {
                    message = value.optString("error");
                }
                showError(message.isEmpty() ? "测试已结束，请重新测试" : message);
            } else if (!prefs.getTestHdmi().isEmpty() && !prefs.getTestHdmi().equals(dismissed) && screen.equals("home")) {
                // A tested HDMI is still unconfirmed and the user has not put this exact value
                // off, so the home screen is replaced by the confirm prompt.
                screen = "saved-confirm";
                focus = "source-saved-later";
                renderScreen();
            } else if (!snapshot.equals(lastSnapshot) && (screen.equals("home") || screen.equals("more")
                    || screen.equals("search") || screen.equals("observing") || screen.equals("observed") || screen.equals("observe-port"))) {
                // Only these passive screens are rebuilt when the fingerprint changes. The others
                // are rebuilt only by the transitions above or by user actions.
                renderScreen();
            }
            // Updates the countdown text in place, without rebuilding, because only the observing
            // screen assigns `statusView` together with an observation.
            if (statusView != null && observation != null && screen.equals("observing")) {
                // Rounds milliseconds up to whole seconds: 1001 ms gives 2, 1000 gives 1 and 0
                // gives 0.
                long seconds = (observation.optLong("remainingMs") + 999L) / 1000L;
                statusView.setText((observationState.equals("PREPARING") ? "正在读取操作前的信息" : "剩余 " + seconds + " 秒  已记录 " + observation.optInt("samples") + " 次")
                        + (observationState.equals("RUNNING") || observationState.equals("PREPARING") ? "" : "  记录已结束"));
            }
            lastSnapshot = snapshot;
        } catch (Exception exception) {
            // Any failure in a pass, including a JSON or prefs error, is reported only if no error
            // is already shown. This keeps repeated failing polls from re-rendering and showing a
            // warning on every tick.
            if (error.isEmpty()) {
                showError("读取信号源状态失败，请重新进入");
            }
        }
    }

    /**
     * Rebuilds the entire content for `screen` from `state`, the prefs and the flow fields. Every
     * screen then gets the busy note, the error banner and a posted focus request for `focus`. It
     * does nothing until `showSheet` has created the sheet.
     */
    public void renderScreen() {
        if (!isShowing()) {
            return;
        }
        String close = screen.equals("home") ? "关闭" : "返回";
        closeButton.setText(close);
        closeButton.setContentDescription(close);
        // Width stays fixed while the height depends on the screen: 224 for home, 228 for more and
        // 440 for everything else, in the units `applyWrapLayout` takes.
        sheet.applyWrapLayout(448.0f, screen.equals("home") ? 224.0f : screen.equals("more") ? 228.0f : 440.0f);
        // Logs are drawn by `statusPoller` into the same sheet, so the normal content is left
        // alone and no focus is posted.
        if (screen.equals("logs")) {
            statusPoller.attachPanel(sheet, true);
            return;
        }
        // `focus` is captured before the views are torn down and rebuilt, then written back at the
        // end. The target that gets posted is the one requested, whatever happens to the field
        // during the rebuild.
        String preferredFocus = focus;
        sheet.titleView.setText(screen.equals("more") ? "更多设置" : screen.equals("restore-options") ? "恢复信号源配置" : screen.equals("diagnostics") ? "诊断与反馈" : screen.equals("calibrate") && calibrating ? "校正端口名称" : "信号源配置");
        sheet.contentLayout.removeAllViews();
        // Cleared on every render. Only the searching branch and the observing branch assign it
        // again, and `refreshState` writes to it only while observing.
        statusView = null;
        sheet.setActionsVisible(false);
        if (screen.equals("home")) {
            ChildModeStore screenPrefs = prefs;
            // A second store opened with mode 3 supplies the factory-menu entry. The subtitle
            // shows the configured label, otherwise the factory menu when an entry exists,
            // otherwise a prompt to choose.
            ChildModeStore hdmiPrefs = new ChildModeStore(host, 3);
            boolean configured = !screenPrefs.getWatchHdmi().isEmpty();
            LinearLayout options = addCard("");
            addOptionRow(options, "默认信号源", configured ? screenPrefs.getWatchLabel() : hdmiPrefs.getEntry() == null ? "请选择" : "原厂信号源菜单", "source-target", new FlowAction(this, 29), true);
            // The boot row is enabled only once a default source exists, and its toggle mirrors
            // `isHdmiBoot`.
            addOptionRow(options, "开机自动进入", "", "source-boot", new SourceFlowTask(this, 0), configured).updateState(screenPrefs.isHdmiBoot());
            addToSheet(createText(configured ? "首页点击信号源，直接进入 " + screenPrefs.getWatchLabel() : hdmiPrefs.getEntry() != null ? "首页点击信号源，直接打开原厂菜单" : "选择并确认后，首页可直接进入该信号源", 14.464f, 23.8656f, -1275068417), 0.0f, 12.0f);
            AlphaFadeView more = createButton("更多设置", "source-more", new SourceFlowTask(this, 1), false);
            more.setGravity(8388627);
            more.setPadding(dp(6.4f), 0, dp(6.4f), 0);
            more.setBackgroundDrawable(new RoundedDrawable(host.uiScale, 6.72f, 6.72f, 0, 0, false, false));
            addToSheet(more, 0.0f, 0.0f);
            // Height is set after `addToSheet`, because the view only has layout params once it
            // has been added.
            more.getLayoutParams().height = dp(36.0f);
        } else if (screen.equals("more")) {
            LinearLayout options = addCard("");
            GradientDrawable divider = new GradientDrawable();
            divider.setColor(536870911);
            divider.setSize(1, host.toPixels(0.5f));
            options.setDividerDrawable(divider);
            options.setShowDividers(2);
            addOptionRow(options, "重新检测信号源", "", "source-research", new FlowAction(this, 1), true);
            // Port-name correction needs a saved watch HDMI; without one, the row shows no value
            // and is disabled.
            addOptionRow(options, "校正端口名称", prefs.getWatchHdmi().isEmpty() ? "" : prefs.getWatchLabel(), "source-calibration", new FlowAction(this, 2), !prefs.getWatchHdmi().isEmpty());
            addOptionRow(options, "诊断与反馈", "", "source-diagnostics", new FlowAction(this, 3), true);
            addOptionRow(options, "恢复信号源配置", "", "source-restore", new FlowAction(this, 4), true);
        } else if (screen.equals("restore-options")) {
            // The backup is read from the "source-pairing-before" key in "boot-app". A missing or
            // malformed value becomes an empty object, and restoring the previous configuration is
            // offered only when the backup has a `fingerprint`.
            SharedPreferences settings = host.getSharedPreferences("boot-app", 0);
            LinearLayout card = addCard("");
            FlowAction cancel = new FlowAction(this, 11);
            JSONObject backup;
            try {
                backup = new JSONObject(settings.getString("source-pairing-before", "{}"));
            } catch (JSONException ex) {
                backup = new JSONObject();
            }
            boolean backupAvailable = backup.has("fingerprint");
            addOptionRow(card, "恢复上次配对前配置", "", "source-previous", cancel, backupAvailable);
            addOptionRow(card, "恢复配对默认设置", "", "source-defaults", new FlowAction(this, 12), true);
        } else if (screen.equals("search")) {
            addMessage("选择调用方式，测试后确认实际画面和声音。", true);
            if (state.optString("searchState").equals("SEARCHING")) {
                statusView = createText(state.optString("stage", "正在读取电视输入"), 17.28f, 29.376f, -1275068417);
                addToSheet(statusView, 10.24f, 19.2f);
            }
            // Groups candidates by `group` in first-seen order. Each group becomes one row,
            // represented by its first entry.
            LinkedHashMap<String, ArrayList<SourceEntry>> groups = new LinkedHashMap<>();
            for (SourceEntry entry : controller.copyCandidates()) {
                if (!groups.containsKey(entry.group)) {
                    groups.put(entry.group, new ArrayList<>());
                }
                groups.get(entry.group).add(entry);
            }
            LinearLayout input = null;
            LinearLayout menu = null;
            for (ArrayList<SourceEntry> sources : groups.values()) {
                SourceEntry first = sources.get(0);
                LinearLayout card;
                // Where the group goes depends on its first entry: without an `inputDevice` it
                // goes to the TV-input card, otherwise to the source-menu card. Cards are created
                // lazily so an empty section never appears.
                if (first.inputDevice == null) {
                    if (input == null) {
                        input = addCard("电视输入");
                    }
                    card = input;
                } else {
                    if (menu == null) {
                        menu = addCard("信号源菜单");
                    }
                    card = menu;
                }
                boolean booted = AppHelpers.isConfirmedSource(host, first);
                SourceEntry representative = first;
                // The status reads confirmed, then connection 0 as connected, 1 as standby and any
                // other value as untested. Rows stay disabled while a search is running.
                addOptionRow(card, representative.label, booted ? "已确认" : first.connection == 0 ? "已连接" : first.connection == 1 ? "待机" : "待测试", "source-candidate-" + representative.id, new SourceTask(this, first, 1), !state.optString("searchState").equals("SEARCHING"));
            }
            // The "nothing found" hint appears only after searching stops, so an empty list during
            // a search shows only the progress text.
            if (groups.isEmpty() && !state.optString("searchState").equals("SEARCHING")) {
                addMessage("暂未找到可配置的信号源，可记录一次原厂操作辅助识别。", true);
            }
            if (!state.optString("error").isEmpty()) {
                addMessage(state.optString("error"), true);
            }
            LinearLayout actions = newButtonRow();
            addButtonToRow(actions, new FlowAction(this, 26), "查看检测结果", "source-quality", false);
            addButtonToRow(actions, new FlowAction(this, 27), "辅助识别", "source-observe", false);
            addButtonToRow(actions, new FlowAction(this, 24), "重新搜索", "source-research", false);
            addButtonToRow(actions, new FlowAction(this, 28), "返回", "source-search-back", false);
        } else if (screen.equals("methods")) {
            // Lists the entries of the current `group` as numbered methods starting at 1, and each
            // one starts a SourceTask for that entry.
            ArrayList<SourceEntry> methods = getGroupEntries();
            int index = 0;
            for (SourceEntry method : methods) {
                index++;
                addOptionButton("测试方式 " + index, "source-method-" + method.id, new SourceTask(this, method, 0), false);
            }
            addButtonToRow(newButtonRow(), new FlowAction(this, 5), "返回", "source-method-back", false);
        } else if (screen.equals("test")) {
            SourceEntry candidateEntry = controller.findCandidate(candidate);
            LinearLayout actions;
            Runnable next;
            String nextLabel;
            boolean enabled;
            String nextId;
            // The candidate disappeared from the manager. The only forward button is a disabled
            // "back to pairing" bound to the re-search action.
            if (candidateEntry == null) {
                addMessage("入口已变化，请重新搜索。", true);
                actions = newButtonRow();
                next = new FlowAction(this, 24);
                nextId = "source-test-back";
                nextLabel = "返回配对";
                enabled = false;
            } else {
                addTitle(candidateEntry.label);
                addMessage("测试后返回，核对实际端口、画面和声音。", false);
                actions = newButtonRow();
                addButtonToRow(actions, new SourceTask(this, candidateEntry, 2), "返回", "source-test-back", false);
                next = new SourceFlowTask(this, 2);
                nextId = "source-test-start";
                nextLabel = "开始测试";
                enabled = true;
            }
            addButtonToRow(actions, next, nextLabel, nextId, enabled);
        } else if (screen.equals("confirm")) {
            SourceEntry result = controller.findCandidate(candidate);
            if (result == null) {
                addMessage("测试入口已变化，请重新搜索。", true);
                addButtonToRow(newButtonRow(), new FlowAction(this, 24), "重新搜索", "source-research", false);
            } else {
                InputRoute confirmedRoute = result.hdmiSource;
                // An entry with an `inputDevice` is a menu entry, which changes the wording. The
                // "other port" option appears only when the entry carries an HDMI route that could
                // be corrected.
                boolean menuResult = result.inputDevice != null;
                addTitle(menuResult ? "信号源菜单正常打开了吗？" : "端口、画面和声音正常吗？");
                addMessage(menuResult ? "确认后保存首页信号源入口，端口仍在原厂菜单中选择。" : result.label + "  请核对电视实际接线端口。", false);
                if (autoStart) {
                    addMessage("确认后开启开机自动看电视，并替换当前应用自启。", true);
                }
                addOptionButton(menuResult ? "正常，保存入口" : confirmedRoute != null ? "正确且正常，保存" : "正常，记录结果", "source-confirm", new FlowAction(this, 7), true);
                if (confirmedRoute != null) {
                    addOptionButton("进入了其他端口", "source-calibrate", new FlowAction(this, 8), false);
                }
                addOptionButton("没有打开或画面声音异常", "source-reject", new FlowAction(this, 9), false);
                addOptionButton("暂不确定", "source-uncertain", new FlowAction(this, 10), false);
            }
        } else if (screen.equals("calibrate")) {
            showHdmiPort(false);
        } else if (screen.equals("quality") || screen.equals("diagnostics")) {
            LinearLayout inputEntries = addCard("检测结果");
            JSONObject energy = state.optJSONObject("channels");
            // Four channels in a fixed order. A missing channel reads as not finished this time,
            // and any state string not listed falls through to "read not finished".
            for (String key : new String[]{"standard", "vendor", "panels", "adb"}) {
                JSONObject item = energy == null ? null : energy.optJSONObject(key);
                String systemState = item == null ? "" : item.optString("state");
                String stateText = item == null ? "本次尚未完成"
                        : systemState.equals("READ") || systemState.equals("READY") ? "已读取"
                        : systemState.equals("EMPTY") ? "没有返回输入"
                        : systemState.equals("FILTERED") ? "输入已隐藏或合并"
                        : systemState.equals("RESTRICTED") ? "系统限制访问"
                        : systemState.equals("UNSUPPORTED") || systemState.equals("UNAVAILABLE") ? "当前系统未提供此接口"
                        : systemState.equals("ADB_UNAVAILABLE") ? "本机调试连接不可用"
                        : systemState.equals("TIMEOUT") ? "读取超时"
                        : systemState.equals("DISABLED") ? "相关组件已停用"
                        : "读取未完成";
                // The vendor channel overrides the mapped text when the SDK is unavailable and
                // reported zero entries.
                if (key.equals("vendor") && item != null && item.optBoolean("sdkUnavailable") && item.optInt("count") == 0) {
                    stateText = "未找到可读取的厂商端口协议";
                }
                addOptionRow(inputEntries, key.equals("standard") ? "标准输入" : key.equals("vendor") ? "厂商端口" : key.equals("panels") ? "原厂菜单" : "调试读取", stateText, "source-quality-" + key, new TaskRunnable3(2), false);
            }
            LinearLayout diagnosticActions = newButtonRow();
            addButtonToRow(diagnosticActions, new SourceFlowTask(this, 5), "导出诊断包", "source-diagnostics", false);
            // The local-connection check is offered only when `AppHelpers.isShellAvailable`
            // returns false.
            if (!AppHelpers.isShellAvailable()) {
                addButtonToRow(diagnosticActions, new SourceFlowTask(this, 6), "检查本机连接", "source-adb", false);
            }
            addButtonToRow(diagnosticActions, new FlowAction(this, 0), "返回", "source-quality-back", false);
        } else if (screen.equals("observe")) {
            addTitle("辅助识别");
            addMessage("开启记录后，用原遥控器打开信号源并选择正常播放的端口，返回结束。", true);
            addOptionRow(sheet.contentLayout, "附加相关原始系统片段", "", "source-raw", new FlowAction(this, 17), true).updateState(rawCapture);
            addMessage("原始片段可能含私人信息，导出前请检查。", true);
            LinearLayout observeActions = host.createRow();
            observeActions.setClipChildren(false);
            addToSheet(observeActions, 0.0f, 0.0f);
            observeActions.getLayoutParams().height = dp(46.08f);
            observeActions.addView(createButton("开始记录", "source-observe-start", new FlowAction(this, 18), true), new LinearLayout.LayoutParams(-2, -1));
            observeActions.addView(createButton("返回配对", "source-observe-back", new FlowAction(this, 19), false), new LinearLayout.LayoutParams(-2, -1));
        } else if (screen.equals("observing")) {
            addTitle("正在记录原厂操作");
            addMessage("请操作原厂信号源，完成后返回此页。", true);
            statusView = createText("正在记录…", 14.464f, 23.8656f, -1275068417);
            addToSheet(statusView, 0.0f, 19.2f);
            LinearLayout observingActions = newButtonRow();
            addButtonToRow(observingActions, new FlowAction(this, 13), "停止记录", "source-observe-stop", false);
            addButtonToRow(observingActions, new FlowAction(this, 14), "已完成，结束并分析", "source-observe-done", true);
        } else if (screen.equals("observed")) {
            addTitle("原厂操作结果");
            addMessage("记录原厂操作结果后，仍需测试 Quiet TV 的调用方式。", true);
            // The three outcome buttons work only while the observation is running or preparing
            // and no job is busy. Alpha is reset to full, so disabled buttons keep their full
            // appearance.
            boolean activeObservation = isObserving();
            if (!activeObservation) {
                addMessage("记录已结束，请返回配对重新记录，或导出已有结果。", true);
            }
            for (Button option : new Button[]{addOptionButton("正常打开信号源菜单", "source-observed-menu", new FlowAction(this, 20), false), addOptionButton("已进入 HDMI，画面声音正常", "source-observed-hdmi", new FlowAction(this, 21), false), addOptionButton("未打开或画面声音异常", "source-observed-failed", new FlowAction(this, 22), false)}) {
                option.setEnabled(activeObservation && !busy);
                option.setAlpha(1.0f);
            }
            // Export appears only when `InputObservationSession` reports saved evidence, which can
            // outlive the observation itself.
            if (InputObservationSession.hasSavedEvidence(host)) {
                addOptionButton("导出信号源诊断", "source-diagnostics", new FlowAction(this, 23), false);
            }
            addButtonToRow(newButtonRow(), new FlowAction(this, 25), "返回配对", "source-observe-back", false);
        } else if (screen.equals("observe-port")) {
            showHdmiPort(true);
        } else if (screen.equals("finishing")) {
            addMessage("正在保存记录…", true);
        } else if (screen.equals("restore")) {
            addTitle(restoreDefaults ? "恢复配对默认设置？" : "恢复上次配对前配置？");
            addMessage("调整本功能入口、端口与配对名称，关闭 HDMI 开机自动进入，保留其他桌面设置。", false);
            LinearLayout restoreActions = newButtonRow();
            addButtonToRow(restoreActions, new SourceFlowTask(this, 3), "取消", "source-restore-cancel", false);
            AlphaFadeView confirmRestore = createButton("恢复", "source-restore-confirm", new SourceFlowTask(this, 4), true);
            LinearLayout.LayoutParams confirmParams = new LinearLayout.LayoutParams(-2, -1);
            confirmParams.leftMargin = dp(8.0f);
            restoreActions.addView(confirmRestore, confirmParams);
        } else if (screen.equals("boot")) {
            addTitle("开启开机自动看电视？");
            addMessage("下次完整开机进入 Quiet TV 后自动进入 " + prefs.getWatchLabel() + "。待机唤醒不主动切源。", false);
            if (prefs.isChildModeOn()) {
                addMessage("将替换当前开机目标：" + prefs.getDisplayLabel(), false);
            }
            LinearLayout bootActions = newButtonRow();
            addButtonToRow(bootActions, new FlowAction(this, 15), "取消", "source-boot-cancel", false);
            addButtonToRow(bootActions, new FlowAction(this, 16), "开启", "source-boot-confirm", true);
        } else if (screen.equals("saved-confirm")) {
            String tested = prefs.getTestHdmi();
            addTitle("电视画面和声音正常吗？");
            addMessage("请确认已进入 " + prefs.getWatchLabel() + "，且实际端口、画面和声音正常。", false);
            addOptionButton(autoStart ? "正常，开启自动进入" : "画面和声音正常", "source-saved-confirm", new FocusTask(this, tested, 0), true);
            addOptionButton("画面或声音异常", "source-saved-reject", new FlowAction(this, 6), false);
            addOptionButton("稍后确认", "source-saved-later", new FocusTask(this, tested, 1), false);
        }
        // Appended after any screen's content, so the busy note always sits below that screen's
        // controls.
        if (busy) {
            addMessage("正在处理…", true);
        }
        // The banner is rebuilt from `error` on every render. `navigate` clears it, so it shows
        // only until the next screen change.
        if (!error.isEmpty()) {
            TextView warning = createText(error, 15.36f, 23.04f, -1);
            warning.setPadding(dp(17.92f), dp(12.8f), dp(17.92f), dp(12.8f));
            warning.setBackgroundDrawable(host.createGradientBackground(6.72f, 452984831, 452984831, 1308622847));
            addToSheet(warning, 16.0f, 0.0f);
        }
        focus = preferredFocus;
        // Focus is requested through `post`, so it runs after the new views have been attached and
        // laid out.
        if (isShowing()) {
            String target = focus;
            sheet.contentLayout.post(new FocusTask(this, target, 2));
        }
    }

    /**
     * Starts a test of the current candidate under the manager's current `revision`, passing
     * `channel` through. On success the returned request id and the test screen are stored and a
     * hint is shown. Any exception, including a missing `revision`, is shown through `showError`.
     */
    public void startTest(String channel) {
        String id = candidate;
        InputPairingManager pm = controller;
        SourceEntry entry = pm.findCandidate(id);
        if (entry != null) {
            try {
                request = pm.startRequest("tv", entry.id, entry.scope, pm.buildState().getString("revision"), channel);
                calibrating = false;
                screen = "test";
                error = "";
                host.requestThumbnail("观看后按 HOME 返回，再进入信号源配置确认实际端口、画面和声音");
                return;
            } catch (Exception exception) {
                showError(exception.getMessage());
                return;
            }
        }
        showError("入口已变化，请重新搜索");
    }

    /**
     * Reverses `saveState`. Without the "source-tools" bundle nothing is shown. Otherwise the
     * fields are restored, `busy` is derived from a pending write so an unfinished save keeps its
     * controls disabled, and the sheet is shown again.
     */
    public void restoreState(Bundle state) {
        Bundle tools = state.getBundle("source-tools");
        if (tools == null) {
            return;
        }
        screen = tools.getString("screen", "home");
        focus = tools.getString("focus", "source-target");
        error = tools.getString("error", "");
        candidate = tools.getString("candidate", "");
        group = tools.getString("group", "");
        request = tools.getString("request", "");
        port = tools.getString("port", "");
        target = tools.getString("target", "");
        startup = tools.getString("startup", "");
        pendingWrite = tools.getString("write", "");
        dismissed = tools.getString("dismissed", "");
        searchParent = tools.getString("search-parent", "home");
        logsParent = tools.getString("logs-parent", "quality");
        calibrating = tools.getBoolean("calibrating-saved");
        rawCapture = tools.getBoolean("raw");
        restoreDefaults = tools.getBoolean("defaults");
        autoStart = tools.getBoolean("enable");
        busy = !pendingWrite.isEmpty();
        attached = true;
        showSheet();
    }

    /**
     * Makes the sheet live. It clears `dismissed` only when coming back from `stop`, re-attaches
     * the diagnostic panel, and replaces any queued `refreshTask` with one new post so a single
     * poll is pending.
     */
    public void resume() {
        if (!attached) {
            dismissed = "";
        }
        attached = true;
        if (!isShowing()) {
            return;
        }
        DiagnosticPanel poller = statusPoller;
        poller.attached = true;
        if (poller.panelView != null) {
            poller.rebuildPanel();
        }
        handler.removeCallbacks(refreshTask);
        handler.post(refreshTask);
    }

    /**
     * Builds one tappable settings row tagged and focusable by `id`. The row is disabled while
     * `busy`. Its height is 50 on the more screen and 59.629 elsewhere, both converted through
     * `dp`.
     */
    public SettingsRow addOptionRow(LinearLayout container, String title, String subtitle, String id, Runnable action, boolean enabled) {
        SettingsRow row = new SettingsRow(host, title, "");
        row.hideIcon();
        row.setTag(id);
        row.setValueText(subtitle);
        row.setArrowIcon("arrow");
        row.setRowEnabled(enabled && !busy);
        row.setAlpha(1.0f);
        row.setTextSizes(13.92f, 11.52f);
        setupFocus(row, id);
        row.setOnClickListener(new ClickDispatcher(this, action, 13));
        container.addView(row, new LinearLayout.LayoutParams(-1, dp(screen.equals("more") ? 50.0f : 59.629f)));
        return row;
    }

    /**
     * Keys written here must match those read in `restoreState`. Nothing is saved when the sheet
     * is not showing, so a later restore stays hidden. `state`, `lastSnapshot` and `busy` are not
     * stored; they are rebuilt or derived on restore.
     */
    public void saveState(Bundle state) {
        if (!isShowing()) {
            return;
        }
        Bundle tools = new Bundle();
        tools.putString("screen", screen);
        tools.putString("focus", focus);
        tools.putString("error", error);
        tools.putString("candidate", candidate);
        tools.putString("group", group);
        tools.putString("request", request);
        tools.putString("port", port);
        tools.putString("target", target);
        tools.putString("startup", startup);
        tools.putString("write", pendingWrite);
        tools.putString("dismissed", dismissed);
        tools.putString("search-parent", searchParent);
        tools.putString("logs-parent", logsParent);
        tools.putBoolean("calibrating-saved", calibrating);
        tools.putBoolean("raw", rawCapture);
        tools.putBoolean("defaults", restoreDefaults);
        tools.putBoolean("enable", autoStart);
        state.putBundle("source-tools", tools);
    }

    /**
     * Cancels any running search before starting a new one. The snapshot is cleared and a poll
     * runs immediately, so the search screen reflects the new search at once; a failure from
     * either call is shown as an error.
     */
    public void restartSearch() {
        InputPairingManager pm = controller;
        try {
            pm.cancelTvSearch();
            pm.startSearch("tv");
            lastSnapshot = "";
            navigate("search", "source-search-back");
            refreshState();
        } catch (Exception ex) {
            showError(ex.getMessage());
        }
    }

    /**
     * Opens a fresh flow on home with the flow fields cleared. It does nothing if the sheet is
     * already showing, so an open flow is never wiped. `target`, `startup`, `logsParent` and
     * `restoreDefaults` keep their values.
     */
    public void reset() {
        if (isShowing()) {
            return;
        }
        searchParent = "home";
        screen = "home";
        focus = "source-target";
        dismissed = "";
        pendingWrite = "";
        lastSnapshot = "";
        group = "";
        candidate = "";
        request = "";
        port = "";
        error = "";
        calibrating = false;
        busy = false;
        autoStart = false;
        rawCapture = false;
        attached = true;
        showSheet();
    }

    /**
     * Builds a text view through the host and applies the shared style, with font size and line
     * height given in the same units the other callers use.
     */
    public TextView createText(String item, float width, float height, int color) {
        HostActivity host2 = this.host;
        TextView text = host2.createTextView(item, 12);
        QuickControlsPanel.applyBaseTextStyle(text, width, height, host2.uiScale, color);
        return text;
    }

    /**
     * Sends the user's verdict for the current request, ignored while busy. The fourth argument is
     * true only when the candidate still exists and has no `inputDevice`. A negative verdict
     * returns to search, and `error` is set after `navigate`, which clears it, then rendered
     * again. A positive one marks a pending confirm save that `refreshState` resolves.
     */
    public void reportResult(boolean worked) {
        if (busy) {
            return;
        }
        try {
            InputPairingManager pm = this.controller;
            pm.confirm("tv", request, worked, pm.findCandidate(candidate) != null && pm.findCandidate(candidate).inputDevice == null, "user", worked ? "用户确认实际端口、画面和声音正常" : "用户报告入口或画面声音异常");
            if (!worked) {
                autoStart = false;
                navigate("search", "source-search-back");
                error = "测试未通过，原有配置已保留";
            } else {
                pendingWrite = "confirm";
                busy = true;
            }
            renderScreen();
        } catch (Exception ex) {
            showError(ex.getMessage());
        }
    }

    /**
     * Every button except the first in a row gets an 8-unit left margin, so spacing falls only
     * between buttons.
     */
    public AlphaFadeView addButtonToRow(LinearLayout layout, Runnable onClick, String text, String tag, boolean enabled) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -1);
        if (layout.getChildCount() > 0) {
            params.leftMargin = dp(8.0f);
        }
        AlphaFadeView button = createButton(text, tag, onClick, enabled);
        layout.addView(button, params);
        return button;
    }

    /**
     * Creates an action row, appends it to the sheet 24 units below the previous content and fixes
     * its height.
     */
    public LinearLayout newButtonRow() {
        LinearLayout row = host.createRow();
        row.setGravity(8388613);
        row.setClipChildren(false);
        row.setClipToPadding(false);
        addToSheet(row, 24.0f, 0.0f);
        row.getLayoutParams().height = dp(46.08f);
        return row;
    }

    /**
     * Back handling for the dialog. A pending save is polled once first; if it is still pending,
     * the user only gets a "please wait" hint and the screen stays put. Otherwise queued
     * background work is cancelled and `busy` cleared before moving to the parent screen.
     */
    public void goBack() {
        if (!isShowing()) {
            return;
        }
        if (!pendingWrite.isEmpty()) {
            refreshState();
            if (!pendingWrite.isEmpty()) {
                host.requestThumbnail("正在保存，请稍候");
                return;
            }
        }
        executor.cancel();
        busy = false;
        String current = screen;
        switch (current) {
            // Leaving any observation screen releases the manager if "tv" owns it, so a recording
            // does not keep running behind the search screen.
            case "observing":
            case "observe":
            case "observed":
            case "finishing":
                releaseTv();
                navigate("search", "source-observe");
                return;
            case "restore-options":
                navigate("more", "source-restore");
                return;
            case "calibrate":
                // Calibrate has two parents. During a correction started from "more" it returns
                // there; after a test it returns to confirm.
                navigate(calibrating ? "more" : "confirm", calibrating ? "source-calibration" : "source-calibrate");
                return;
            case "search":
                // Stops the search and any calibration before returning, so a later poll cannot
                // act on a half-finished calibration search.
                controller.cancelTvSearch();
                calibrating = false;
                navigate(searchParent, searchParent.equals("more") ? "source-research" : "source-target");
                return;
            case "diagnostics":
                navigate("more", "source-diagnostics");
                return;
            case "observe-port":
                navigate("observed", "source-observed-hdmi");
                return;
            case "home":
                releaseTv();
                // Only the home screen closes the sheet. The manager is released first.
                sheet.dialog.dismiss();
                return;
            case "logs":
                navigate(logsParent, "source-diagnostics");
                return;
            case "more":
                navigate("home", "source-more");
                return;
            case "test":
            case "methods":
                releaseTv();
                navigate("search", "source-search-back");
                return;
            case "quality":
                navigate("search", "source-quality");
                return;
            case "restore":
                navigate("restore-options", restoreDefaults ? "source-defaults" : "source-previous");
                return;
            case "saved-confirm":
                // Putting off the saved-confirm prompt records the current test value in
                // `dismissed`, so the next poll does not reopen it straight away.
                dismissed = prefs.getTestHdmi();
                autoStart = false;
                navigate("home", "source-boot");
                return;
            // Covers confirm, boot and any other screen not listed. It releases the manager, drops
            // the auto-start request and starts over from home.
            default:
                releaseTv();
                autoStart = false;
                navigate("home", "source-target");
        }
    }

    /**
     * Appends a full-width view. The previous child's bottom margin counts towards the requested
     * top gap. Example: previous bottom margin dp(16) and `above` 24 give a top margin of dp(24)
     * minus dp(16). When `above` is smaller than the previous margin, the result is clamped to 0.
     */
    public void addToSheet(View view, float above, float below) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        // The previous child's bottom margin already provides part of the requested gap.
        int previous = sheet.contentLayout.getChildCount() == 0 ? 0 : ((LinearLayout.LayoutParams) sheet.contentLayout.getChildAt(sheet.contentLayout.getChildCount() - 1).getLayoutParams()).bottomMargin;
        params.topMargin = Math.max(0, dp(above) - previous);
        params.bottomMargin = dp(below);
        sheet.contentLayout.addView(view, params);
    }

    /**
     * Creates a styled focusable button whose click goes through a TaskRunnable2 wrapper. It is
     * disabled while `busy`. Primary buttons use other colours, and they differ again when the
     * host is an AppManagementActivity.
     */
    public AlphaFadeView createButton(String label, String tag, Runnable onClick, boolean primary) {
        TaskRunnable2 click = new TaskRunnable2(this, onClick, 16);
        HostActivity host2 = this.host;
        AlphaFadeView button = host2.createButton(label, click);
        setupFocus(button, tag);
        button.setEnabled(!busy);
        button.setAlpha(1.0f);
        button.setTextColor(RoundedDrawable.buildStateList(primary && !(host2 instanceof AppManagementActivity) ? -436207616 : -1));
        button.setTextSize(0, host2.uiScale * 11.712f);
        button.setPadding(dp(17.28f), dp(9.6f), dp(17.28f), dp(9.6f));
        button.setBackgroundDrawable(new RoundedDrawable(host2.uiScale, 21.12f, 12.0f, primary ? (host2 instanceof AppManagementActivity ? 704643071 : -419430401) : 234881023, primary ? 1308622847 : 536870911, false, false));
        return button;
    }

    /**
     * Shared by calibrate (`staged` false, retest) and observe-port (`staged` true, record the
     * port and end observation). The typed number goes to `port` through the text watcher. The
     * staged confirm is disabled once the observation is no longer active, but the typed value is
     * kept.
     */
    public void showHdmiPort(boolean staged) {
        addMessage(staged ? "按电视插口标识填写实际编号。记录结果后仍需测试 Quiet TV 的调用方式。" : "按电视插口标识填写实际编号，再次测试。", false);
        addToSheet(createText("实际 HDMI 编号", 16.64f, 24.96f, -1275068417), 12.8f, 6.4f);
        TextView input = host.createInputField(port, "实际 HDMI 编号");
        setupFocus(input, "source-port");
        input.setInputType(2);
        input.addTextChangedListener(new TextChangeWatcher(3, this));
        addToSheet(input, 0.0f, 0.0f);
        LinearLayout orientationButtons = newButtonRow();
        addButtonToRow(orientationButtons, new HdmiTask(this, staged, 0), "返回", "source-port-back", false);
        String confirmLabel = staged ? "确认并结束记录" : "重新测试";
        AlphaFadeView confirmButton = addButtonToRow(orientationButtons, new HdmiTask(this, staged, 1), confirmLabel, "source-port-confirm", true);
        if (staged && !isObserving()) {
            confirmButton.setEnabled(false);
            confirmButton.setAlpha(0.32f);
            addMessage("记录已结束，编号已保留，请返回配对重新记录。", true);
        }
    }

    /**
     * The owner is read while holding the manager's lock, and cancel is called after the lock is
     * released. Only a manager currently owned by "tv" is cancelled.
     */
    public void releaseTv() {
        InputPairingManager pm = this.controller;
        boolean ownsTv;
        synchronized (pm) {
            ownsTv = pm.owner.equals("tv");
        }
        if (ownsTv) {
            pm.cancel("tv", true);
        }
    }

    /**
     * Two fixed text styles. Compact is smaller and has tighter gaps above and below.
     */
    public void addMessage(String text, boolean compact) {
        addToSheet(createText(text, compact ? 14.464f : 17.28f, compact ? 23.8656f : 29.376f, -1275068417), compact ? 10.24f : 17.28f, compact ? 19.2f : 17.28f);
    }

    /**
     * Creates the dialog and records the previously focused view. A failing `buildState` leaves an
     * error to show in the first render. Content is rendered before `show`, then the requested
     * focus is posted and `resume` starts polling.
     */
    public void showSheet() {
        HostActivity host2 = this.host;
        previousFocus = host2.getCurrentFocus();
        SheetDialog s = new SheetDialog(host2, "信号源配置", null);
        sheet = s;
        closeButton = s.addCloseButton("关闭", new FlowAction(this, 0));
        setupFocus(closeButton, "sheet-close");
        sheet.setActionsVisible(false);
        sheet.dialog.setOnKeyListener(new DialogKeyListener(14, this));
        sheet.dialog.setOnDismissListener(new DismissHandler(this, s, 14));
        try {
            JSONObject value = controller.buildState();
            state = value;
        } catch (Exception ex) {
            error = "无法读取当前信号源状态";
        }
        String initialFocus = focus;
        renderScreen();
        sheet.show(null);
        focus = initialFocus;
        if (isShowing()) {
            String target = focus;
            sheet.contentLayout.post(new FocusTask(this, target, 2));
        }
        resume();
    }

    /**
     * Marks the sheet destroyed first so every `isShowing` check fails from then on. It then stops
     * polling, releases the diagnostic panel and permanently disables the runner. The dismiss
     * listener is removed before dismissing, so the dismiss handler does not run during teardown.
     */
    public final void destroy() {
        destroyed = true;
        stop();
        statusPoller.cancelPending();
        statusPoller.release();
        SerialTaskRunner runner = this.executor;
        runner.cancel();
        runner.disabled = true;
        runner.executor.shutdownNow();
        SheetDialog s = this.sheet;
        if (s != null) {
            s.dialog.setOnDismissListener(null);
            this.sheet.dialog.dismiss();
            this.sheet = null;
        }
    }

    /**
     * An available profile is handled off the UI thread with `busy` set, and the executor runs the
     * failure task if needed. Otherwise the outcome is decided at once from `isSupported`.
     */
    public void executeAction(DeviceProfile profile) {
        HostActivity host2 = this.host;
        HomeGuardService.noteSavedInput(host2, false);
        if (profile.isAvailable()) {
            busy = true;
            MultiCallback root = new MultiCallback(this, profile, 1);
            BootSourceTask failure = new BootSourceTask(this, 4);
            executor.schedule(root, failure);
            return;
        }
        handleOutcome(profile.isSupported(host2));
    }

    /**
     * Empty or null messages become a generic retry text. Clearing `busy` re-enables the controls,
     * and a warning toast goes with the redraw.
     */
    public void showError(String message) {
        error = message == null || message.isEmpty() ? "信号源操作未完成，请重试" : message;
        busy = false;
        renderScreen();
        HostActivity host2 = this.host;
        Toaster.showWarning(host2, "信号源操作未完成");
    }

    /**
     * When the source did not open, the stored test HDMI is cleared and `dismissed` is set first.
     * If clearing fails, a different error says the record was kept. On success, a hint is shown
     * only while an unconfirmed test value exists.
     */
    public void handleOutcome(boolean opened) {
        ChildModeStore prefs = this.prefs;
        if (!opened) {
            HomeGuardService.clearInputTransition();
            autoStart = false;
            dismissed = prefs.getTestHdmi();
            try {
                prefs.setTestHdmi("");
            } catch (IOException exception) {
                showError("信号源未打开，测试记录未清除，请重新核对");
                return;
            }
            showError("信号源暂时无法打开，请使用遥控器信号源键");
            return;
        }
        HostActivity host2 = this.host;
        HomeGuardService.noteSavedInput(host2, false);
        if (!prefs.getTestHdmi().isEmpty()) {
            host2.requestThumbnail("观看后按 HOME 返回，再进入信号源配置确认画面和声音");
        }
    }

    /**
     * Records the port the user confirmed, then waits on the finishing screen until `refreshState`
     * sees finalization end.
     */
    public void commitPort(int confirmedHdmi, String device, boolean manualEntry) {
        try {
            InputObservationSession.recordOperation(confirmedHdmi, "user", device, manualEntry);
            navigate("finishing", "sheet-close");
        } catch (Exception ex) {
            showError(ex.getMessage());
        }
    }

    /**
     * Every screen change goes through here. It cancels pending toasts, remembers the origin for
     * logs, ends calibration when going home, cancels the diagnostic panel's pending work and
     * clears `error` before rebuilding.
     */
    public void navigate(String nextScreen, String nextFocus) {
        Toaster.forActivity(host).cancelAll();
        if (nextScreen.equals("logs")) {
            logsParent = screen;
        }
        if (nextScreen.equals("home")) {
            calibrating = false;
        }
        statusPoller.cancelPending();
        screen = nextScreen;
        focus = nextFocus;
        error = "";
        renderScreen();
    }

    /**
     * A card is a styled panel with an optional title above it, followed by a 16-unit gap.
     */
    public LinearLayout addCard(String title) {
        if (!title.isEmpty()) {
            addTitle(title);
        }
        HostActivity host2 = this.host;
        LinearLayout card = host2.createPanel();
        card.setBackgroundDrawable(host2.createGradientBackground(15.0f, 234881023, 234881023, 536870911));
        addToSheet(card, 0.0f, 16.0f);
        return card;
    }

    /**
     * Filters a fresh copy of the candidates by the current `group`, keeping the manager's order.
     * An unknown group yields an empty list.
     */
    public ArrayList<SourceEntry> getGroupEntries() {
        ArrayList<SourceEntry> result = new ArrayList<>();
        ArrayList<SourceEntry> candidates = controller.copyCandidates();
        for (SourceEntry item : candidates) {
            if (item.group.equals(group)) {
                result.add(item);
            }
        }
        return result;
    }

    public void addTitle(String title) {
        TextView text = createText(title, 17.28f, 25.92f, -1275068417);
        QuickControlsPanel.applyTypeface(text, 500);
        addToSheet(text, 0.0f, 10.24f);
    }

    /**
     * Each call generates a new view id. The tag is what focus restoration matches against, and
     * focus changes are reported with this identifier.
     */
    public void setupFocus(View view, String identifier) {
        view.setTag(identifier);
        view.setId(View.generateViewId());
        view.setFocusableInTouchMode(true);
        view.setOnFocusChangeListener(new FocusDispatcher(this, identifier, 17));
    }

    /**
     * Active means running or preparing and not finalizing, judged from the last polled `state`
     * and not from a fresh read.
     */
    public boolean isObserving() {
        JSONObject observation = state.optJSONObject("observation");
        return observation != null && (observation.optString("state").equals("RUNNING") || observation.optString("state").equals("PREPARING")) && !observation.optBoolean("finalizing");
    }

    /**
     * Showing means a sheet exists and `destroy` has not run. It does not check whether the dialog
     * is actually visible.
     */
    public boolean isShowing() {
        return !destroyed && sheet != null;
    }

    public AlphaFadeView addOptionButton(String label, String tag, Runnable onClick, boolean primary) {
        AlphaFadeView button = createButton(label, tag, onClick, primary);
        button.setGravity(8388627);
        button.setTextSize(0, host.uiScale * 14.4f);
        button.setMinimumHeight(dp(52.48f));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.bottomMargin = dp(9.6f);
        sheet.contentLayout.addView(button, params);
        return button;
    }

    /**
     * Layout values are scaled by 0.75 before the host converts them. Example: dp(16) calls
     * toPixels(12).
     */
    public int dp(float value) {
        return host.toPixels(value * 0.75f);
    }

    /**
     * Detaches without closing the sheet. It cancels background work, the TV search and queued
     * polls. If a diagnostic panel is open, its pending work is cancelled and it shows an
     * expired-link message.
     */
    public final void stop() {
        attached = false;
        executor.cancel();
        busy = false;
        controller.cancelTvSearch();
        handler.removeCallbacks(refreshTask);
        DiagnosticPanel poller = statusPoller;
        poller.attached = false;
        if (poller.panelView != null) {
            poller.cancelPending();
            poller.statusMessage = "下载链接已失效，请重新生成";
            poller.rebuildPanel();
        }
    }

    /**
     * Ignored while busy. The watch HDMI is captured before the job starts, so both the verify
     * task and the completion callback compare against the value that was current when the user
     * acted.
     */
    public void runSourceTask(IoRunnable action) {
        if (busy) {
            return;
        }
        String expected = prefs.getWatchHdmi();
        busy = true;
        renderScreen();
        TargetVerifyTask work = new TargetVerifyTask(this, expected);
        CallbackListener complete = new CallbackListener(this, expected, action, 10);
        executor.schedule(work, complete);
    }
}
