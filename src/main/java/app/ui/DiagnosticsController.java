/*
 * Drives the dialogs for searching, pairing and testing input sources on a settings page.
 * refreshStatus reads a JSON state snapshot from the pairing store and picks one view for it: a
 * confirmation for a test sent from the TV side, a saved notice, live recording or search status,
 * or grouped search results. Each dialog is built through createDialog, which closes the previous
 * one, so dialog and statusView refer only to the newest sheet. The last-seen request ids and
 * summary string stop the same dialog from being rebuilt on every refresh.
 */
package app.ui;

import android.os.Handler;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class DiagnosticsController {
    public final TvSourceSettingsPage host;
    public final InputPairingManager store;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public final PollingTask poller = new PollingTask(20, this);

    public FocusAwareDialog dialog;
    public TextView statusView;

    /**
     * Set when the user commits an operation or a TV test arrives, and cleared once a save is
     * seen. The recording, search and result views appear only while it is true.
     */
    public boolean pending;
    /**
     * refreshStatus does nothing unless this is true and the host page is active.
     */
    public boolean searching;
    /**
     * Concatenated state last used to show search results. Emptying it forces the results dialog
     * to be rebuilt on the next refresh.
     */
    public String lastSummary = "";
    /**
     * Request id of the TV test confirmation last shown, so polling does not reopen the same one.
     */
    public String lastRequest = "";
    /**
     * Request id of the last saved test, so the save notice appears once per request.
     */
    public String lastSavedRequest = "";

    public DiagnosticsController(TvSourceSettingsPage host) {
        this.host = host;
        this.store = InputPairingManager.obtain(host);
    }

    /**
     * Maps the three known mode keys to labels. Any other value, including null, falls through to
     * the debug-read label.
     */
    public static String modeLabel(String mode) {
        if ("standard".equals(mode)) {
            return "标准输入";
        }
        if ("vendor".equals(mode)) {
            return "厂商端口";
        }
        if ("panels".equals(mode)) {
            return "原厂菜单";
        }
        return "调试读取";
    }

    /**
     * If the candidate named by the test is no longer in the store, nothing is shown. An entry
     * with an inputDevice gets source-menu wording. Otherwise the wording depends on whether it
     * has an HDMI route, and only a routed entry is offered the wrong-port button.
     */
    public void showCandidateConfirm(JSONObject test) throws JSONException {
        String candidateId = test.getString("candidate");
        SourceEntry entry = store.findCandidate(candidateId);
        if (entry == null) {
            return;
        }
        InputRoute input = entry.hdmiSource;
        LaunchRecord source = entry.inputDevice;
        String request = test.getString("request");
        DesktopBackupManager sheet = createDialog(source != null ? "信号源菜单正常打开了吗？"
                : "端口、画面和声音正常吗？");
        if (source != null) {
            sheet.showMessage("确认后将保存为首页信号源入口，仍需在原厂菜单内选择端口。");
        } else {
            sheet.showMessage(input != null
                    ? "请核对实际接线端口。保存后作为常用信号源，开机自动进入需要单独开启。"
                    : "此输入可从首页信号源打开。本次只记录测试结果，不保存为常用 HDMI 或开机目标。");
        }
        AlphaFadeView correct = ((SheetDialog) sheet.owner).addButtonToBar("暂不确定",
                new DialogActionTask(this, sheet, 7));
        sheet.runOnUi(source != null
                        ? "正常，保存入口"
                        : (input != null ? "正确且正常，保存" : "正常，记录结果"),
                new ConfirmTask(this, request, entry, sheet));
        if (input != null) {
            sheet.runOnUi("进入了其他端口", new HdmiPortTask(this, entry, 0));
        }
        sheet.runOnUi("没有打开或画面声音异常", new DispatchTask4(this, request, sheet));
        sheet.attachView(correct);
    }

    /**
     * Clears statusView even when no dialog is open, so later refreshes stop writing status text
     * into a closed dialog.
     */
    public void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        statusView = null;
    }

    /**
     * Records the user's operation, closes the dialog, then clears lastSummary and sets pending so
     * the immediate refresh shows whatever state follows. A failure at any step is reported
     * through the host with the exception message.
     */
    public void commitSelection(int operation, String value, boolean safe) {
        try {
            InputObservationSession.recordOperation(operation, "user", value, safe);
            dismissDialog();
            lastSummary = "";
            pending = true;
            refreshStatus();
        } catch (Exception error) {
            host.showError(error.getMessage());
        }
    }

    /**
     * Checks the snapshot in a fixed priority and returns after the first branch that applies. The
     * order is: a TV test awaiting a verdict, a newly saved test, and then, only while pending,
     * recording, searching, saving and finally changed results.
     */
    public void refreshStatus() {
        if (!searching || !host.active) {
            return;
        }
        try {
            JSONObject status = store.buildState();
            JSONObject test = status.optJSONObject("test");
            // Unlike test, observation must be present. A missing one throws and ends in the
            // generic error below.
            JSONObject observation = status.getJSONObject("observation");
            // A test sent from the TV side waits for the user's verdict.
            if (test != null
                    && "tv".equals(status.optString("owner"))
                    && "DISPATCHED_UNVERIFIED".equals(test.optString("state"))) {
                // Only a new request id opens the confirmation. While the same test waits, later
                // polls return here, which keeps all other views hidden.
                if (!test.optString("request").equals(lastRequest)) {
                    lastRequest = test.getString("request");
                    pending = true;
                    showCandidateConfirm(test);
                }
                return;
            }
            if (test != null
                    && "SAVED".equals(test.optString("state"))
                    && !test.optString("request").equals(lastSavedRequest)) {
                lastSavedRequest = test.optString("request");
                dismissDialog();
                pending = false;
                host.rebuildRows();
                host.showInfo("observed_input".equals(test.optString("savedKind"))
                        ? "输入测试结果已记录，常用 HDMI 未改变"
                        : "信号源配置已保存");
                return;
            }
            if (!pending) {
                return;
            }
            if ("RUNNING".equals(observation.optString("state"))
                    || "PREPARING".equals(observation.optString("state"))) {
                // Opens the recording dialog only when no status view exists. showRecordingDialog
                // then sets one, so later polls only update its text.
                if (statusView == null) {
                    showRecordingDialog();
                }
                if (statusView != null) {
                    // Adding 999 before dividing rounds up to whole seconds. For example, 1500 ms
                    // shows 2 and 1000 ms shows 1, so the count reaches 0 only when no time is
                    // left.
                    statusView.setText("PREPARING".equals(observation.optString("state"))
                            ? "正在读取操作前的信息，请稍候…"
                            : "请打开原厂信号源并选择端口，完成后返回\n剩余 "
                            + ((observation.optLong("remainingMs") + 999L) / 1000L)
                            + " 秒  已记录 " + observation.optInt("samples") + " 次");
                }
                return;
            }
            if ("SEARCHING".equals(status.optString("searchState"))) {
                // Search progress goes into whichever status view is open. With none, the stage is
                // not shown.
                if (statusView != null) {
                    statusView.setText(status.optString("stage"));
                }
                return;
            }
            // While saving, nothing is redrawn and lastSummary stays as it was, so the result
            // comparison runs again on a later poll.
            if (status.optBoolean("saving")) {
                return;
            }
            // Results are shown again only when something relevant changed.
            String summary = status.optString("searchId")
                    + status.optString("searchState")
                    + status.optString("error")
                    + (test == null ? "" : test.optString("state"))
                    + observation.optString("state");
            // The parts are joined without separators. For example, search s1, state COMPLETE, no
            // error, test SAVED and observation IDLE give s1COMPLETESAVEDIDLE, and a change in any
            // part shows the results again.
            if (!summary.equals(lastSummary)) {
                lastSummary = summary;
                showSearchResults(status);
            }
        } catch (Exception error) {
            host.showError("读取信号源任务失败，请重新进入");
        }
    }

    /**
     * toDefault changes only the title here. It is passed on to the restore task, which acts on
     * it.
     */
    public void showRestoreDialog(boolean toDefault) {
        DesktopBackupManager sheet = createDialog(toDefault ? "恢复配对默认设置？" : "恢复上次配对前配置？");
        sheet.showMessage("将调整本功能的入口、端口与配对名称，关闭 HDMI 开机自动进入。原有厂商维护规则和其他桌面设置保留。");
        AlphaFadeView cancel = ((SheetDialog) sheet.owner).addButtonToBar("取消",
                new DialogDismissTask2((FocusAwareDialog) sheet.store, 0));
        sheet.runOnUi("恢复", new LoadTask2(this, toDefault, sheet, 14));
        sheet.attachView(cancel);
    }

    /**
     * Groups candidates by their group key, keeping first-seen order through the LinkedHashMap.
     * Each group gets one button labelled from its first entry, and the whole group's list is
     * passed to that button's task.
     */
    public void showSearchResults(JSONObject status) {
        DesktopBackupManager sheet = createDialog("搜索与配对");
        SheetDialog dialog = (SheetDialog) sheet.owner;
        if (!status.optString("error").isEmpty()) {
            sheet.showMessage(status.optString("error"));
        }
        ArrayList<SourceEntry> candidates = store.copyCandidates();
        LinkedHashMap<String, List<SourceEntry>> grouped = new LinkedHashMap<String, List<SourceEntry>>();
        for (SourceEntry entry : candidates) {
            String group = entry.group;
            if (!grouped.containsKey(group)) {
                grouped.put(group, new ArrayList<SourceEntry>());
            }
            grouped.get(group).add(entry);
        }
        if (grouped.isEmpty()) {
            sheet.showMessage("暂未找到可配置的信号源，可记录一次原厂操作辅助识别。");
        }
        AlphaFadeView firstButton = null;
        String lastGroup = "";
        for (List<SourceEntry> entries : grouped.values()) {
            SourceEntry first = entries.get(0);
            // A header is printed only when the kind changes between consecutive groups. Groups
            // ordered TV, menu, TV therefore print three headers.
            String group = first.inputDevice == null ? "电视输入" : "信号源菜单";
            if (!group.equals(lastGroup)) {
                sheet.showMessage(group);
                lastGroup = group;
            }
            // Connection codes 0, 1 and 2 each append a status tag, and any other value appends
            // nothing.
            AlphaFadeView button = dialog.addContentButton(
                    first.label
                            + (AppHelpers.isConfirmedSource(host, first) ? "  已确认" : "")
                            + (first.connection == 0 ? "  已连接"
                            : first.connection == 1 ? "  待机"
                            : first.connection == 2 ? "  未连接" : ""),
                    new TaskRunnable2(this, entries, 12));
            if (firstButton == null) {
                firstButton = button;
            }
        }
        // Any search state other than COMPLETE or IDLE, including an empty one, adds the
        // partial-results note.
        if (!"COMPLETE".equals(status.optString("searchState"))
                && !"IDLE".equals(status.optString("searchState"))) {
            sheet.showMessage("部分检测未完成，已保留可用结果。");
        }
        JSONObject observation = status.optJSONObject("observation");
        // The analysis text and the export button appear only when an observation carries a
        // non-empty captureId.
        if (observation != null && !observation.optString("captureId").isEmpty()) {
            sheet.showMessage(observation.optString("analysis"));
            sheet.runOnUi("导出信号源诊断", new HdmiSetupTask(this, 5));
        }
        sheet.runOnUi("查看检测结果", new TaskRunnable2(this, status, 14));
        sheet.runOnUi("重新搜索", new HdmiSetupTask(this, 11));
        sheet.runOnUi("辅助识别", new HdmiSetupTask(this, 12));
        AlphaFadeView cancel = dialog.addButtonToBar("返回", new DialogActionTask(this, sheet, 5));
        // The first group button is attached when one exists. With no candidates, the back button
        // is attached instead.
        sheet.attachView(firstButton == null ? cancel : firstButton);
    }

    /**
     * Every show method builds on this. Because it calls dismissDialog, which clears statusView,
     * callers must assign statusView after calling it, as the recording and search dialogs do.
     */
    public DesktopBackupManager createDialog(String title) {
        dismissDialog();
        DesktopBackupManager sheet = new DesktopBackupManager(host, title);
        dialog = (FocusAwareDialog) sheet.store;
        dialog.setOnDismissListener(new DismissHandler(this, sheet, 13));
        return sheet;
    }

    /**
     * Keeps its text view in statusView so refreshStatus can write the countdown and sample count
     * into it. Its cancel listener uses variant 1, unlike the search dialog's 0.
     */
    public void showRecordingDialog() {
        DesktopBackupManager sheet = createDialog("正在记录原厂操作");
        statusView = host.activity.createTextView("正在读取操作前的信息，请稍候…", 14);
        ((LinearLayout) sheet.contentLayout).addView(statusView);
        AlphaFadeView completeButton = ((SheetDialog) sheet.owner).addContentButton("已完成，结束并分析",
                new HdmiSetupTask(this, 13));
        sheet.runOnUi("停止记录", new DialogActionTask(this, sheet, 6));
        ((FocusAwareDialog) sheet.store).setOnCancelListener(new SheetCancelListener(this, 1));
        sheet.attachView(completeButton);
    }

    /**
     * Opens a status sheet whose text view refreshStatus fills with the search stage while the
     * search runs.
     */
    public void showSearchDialog() {
        DesktopBackupManager sheet = createDialog("搜索信号源");
        statusView = host.activity.createTextView("正在读取电视输入", 14);
        ((LinearLayout) sheet.contentLayout).addView(statusView);
        AlphaFadeView cancel = ((SheetDialog) sheet.owner).addButtonToBar("取消",
                new DialogActionTask(this, sheet, 0));
        ((FocusAwareDialog) sheet.store).setOnCancelListener(new SheetCancelListener(this, 0));
        sheet.attachView(cancel);
    }

    /**
     * The message depends on whether the entry opens a source menu. The start button hands entry
     * and origin to ConfirmTask, while back runs setup task 10.
     */
    public void showTestDialog(final SourceEntry entry, final String origin) {
        DesktopBackupManager sheet = createDialog(entry.label);
        sheet.showMessage(entry.inputDevice != null
                ? "测试后返回“看电视”，确认是否打开了信号源菜单。"
                : "请开启外接设备。测试后返回“看电视”，确认实际端口、画面和声音。");
        AlphaFadeView back = ((SheetDialog) sheet.owner).addButtonToBar("返回",
                new HdmiSetupTask(this, 10));
        sheet.runOnUi("开始测试", new ConfirmTask(this, entry, origin, sheet));
        sheet.attachView(back);
    }
}
