/*
 * Runs the actions behind the TV input-source pairing dialogs, choosing one by kind and mostly
 * acting on the shared state of the owning DiagnosticsController. The default kind opens the main
 * source dialog, whose buttons create further tasks: kind 11 starts or resumes a search, and kinds
 * 8 and 9 restore earlier settings. Kind 12 opens the recording prompt. Kind 13 asks for the
 * observed result of the factory operation and leads to 0, 1 or 3, which commit a result, or to 2,
 * which asks for the HDMI number and whose back button returns to 13. Kinds 4, 6, 7 and 10 clear
 * lastSummary and redraw the status.
 */
package app.ui;

import android.content.SharedPreferences;
import android.os.Handler;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Objects;

import org.json.JSONObject;

/** Dialog actions of the TV input-source pairing screens; {@code kind} selects the action. */
public final class HdmiSetupTask implements Runnable {
    /**
     * Fixed per dialog button; run branches on it and unlisted values fall to the main source
     * dialog.
     */
    public final int kind;
    public final DiagnosticsController owner;

    public HdmiSetupTask(final DiagnosticsController owner, final int n) {
        this.kind = n;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            // The prompt carries an opt-in checkbox for attaching raw system excerpts, and the
            // checkbox itself is handed to TaskRunnable2 kind 13 behind the start button.
            case 12: {
                final DesktopBackupManager createDialog = this.owner.createDialog("辅助识别");
                createDialog.showMessage("开始后请按原遥控器信号源键，或从原厂设置打开菜单并选择一个正常播放的 HDMI。最多记录两分钟，完成后返回此页结束。");
                final CheckBox checkBox = new CheckBox(this.owner.host);
                checkBox.setText("附加相关原始系统片段");
                checkBox.setTextColor(-1275068417);
                checkBox.setTextSize(13.0f);
                ((LinearLayout)createDialog.source).addView(checkBox);
                createDialog.showMessage("原始片段可能含页面私人信息，仅保存在电视，导出前请检查。");
                // Back runs kind 4, which clears the summary and refreshes the status view.
                final HdmiSetupTask hdmiSetupTask = new HdmiSetupTask(this.owner, 4);
                final AlphaFadeView backButton = ((SheetDialog)createDialog.owner).addButtonToBar("返回", hdmiSetupTask);
                createDialog.runOnUi("开始记录", new TaskRunnable2(this.owner, checkBox, 13));
                createDialog.attachView(backButton);
                break;
            }
            // Picks one of three paths from the pairing store's state; only the last one claims
            // the store for a new search.
            case 11: {
                final DiagnosticsController pairing = this.owner;
                final InputPairingManager taskStore = pairing.store;
                final PollingTask pollTask = pairing.poller;
                final Handler handler = pairing.mainHandler;
                try {
                    final JSONObject task = taskStore.buildState();
                    final JSONObject test = task.optJSONObject("test");
                    // A test the TV owner has dispatched but not yet verified only needs a status
                    // refresh; this path starts no search and does not repost the poller.
                    if ("tv".equals(task.optString("owner")) && test != null
                            && "DISPATCHED_UNVERIFIED".equals(test.optString("state"))) {
                        pairing.lastRequest = "";
                        pairing.searching = true;
                        pairing.refreshStatus();
                    }
                    else if ("tv".equals(task.optString("owner")) && ("RUNNING"
                            .equals(task.getJSONObject("observation").optString("state"))
                            || "PREPARING".equals(task.getJSONObject("observation").optString("state")))) {
                        pairing.searching = true;
                        pairing.showRecordingDialog();
                        // removeCallbacks before post keeps a single pending poll even when this
                        // branch runs again.
                        handler.removeCallbacks(pollTask);
                        handler.post(pollTask);
                    }
                    else {
                        // The store is claimed before any flag changes. If startSearch throws,
                        // searching and lastSummary keep their values and only the error dialog
                        // shows.
                        taskStore.startSearch("tv");
                        pairing.searching = true;
                        pairing.lastSummary = "";
                        pairing.showSearchDialog();
                        handler.removeCallbacks(pollTask);
                        handler.post(pollTask);
                    }
                }
                catch (final Exception e) {
                    // Every failure ends here, including a claim that startSearch refuses. A null
                    // message falls back to a fixed text saying another task is running, and the
                    // dialog offers DialogActionTask kind 3 to stop the current task.
                    final String message = e.getMessage();
                    final DesktopBackupManager errorDialog = pairing.createDialog("信号源任务");
                    errorDialog.showMessage(message == null ? "另一项任务正在执行" : message);
                    final FocusAwareDialog focusAwareDialog = (FocusAwareDialog)errorDialog.dialog;
                    Objects.requireNonNull(focusAwareDialog);
                    final DialogDismissTask2 dismissTask = new DialogDismissTask2(focusAwareDialog, 0);
                    final AlphaFadeView backButton = ((SheetDialog)errorDialog.owner).addButtonToBar("返回", dismissTask);
                    errorDialog.runOnUi("停止当前任务", new DialogActionTask(pairing, errorDialog, 3));
                    errorDialog.attachView(backButton);
                }
                break;
            }
            case 10: {
                this.owner.lastSummary = "";
                this.owner.refreshStatus();
                break;
            }
            // Kind 9 passes true and kind 8 passes false; the main dialog labels them as restoring
            // the pairing defaults and restoring the configuration from before the last pairing.
            case 9: {
                this.owner.showRestoreDialog(true);
                break;
            }
            case 8: {
                this.owner.showRestoreDialog(false);
                break;
            }
            case 7: {
                this.owner.lastSummary = "";
                this.owner.refreshStatus();
                break;
            }
            case 6: {
                this.owner.lastSummary = "";
                this.owner.refreshStatus();
                break;
            }
            case 5: {
                this.owner.host.activity.showPage(5);
                break;
            }
            case 4: {
                this.owner.lastSummary = "";
                this.owner.refreshStatus();
                break;
            }
            case 3: {
                // Kinds 3, 1 and 0 record the outcome picked in the kind 13 dialog as failed, menu
                // or unknown, each with 0 and false as the other arguments.
                this.owner.commitSelection(0, "failed", false);
                break;
            }
            case 2: {
                final DiagnosticsController owner2 = this.owner;
                final DesktopBackupManager createDialog2 = owner2.createDialog("确认实际 HDMI 编号");
                final TextView inputField = owner2.host.activity.createInputField("", "电视插口上的编号");
                // Input type 2 is the number class, so the field opens a numeric keyboard.
                inputField.setInputType(2);
                ((LinearLayout)createDialog2.source).addView(inputField);
                // Back reopens the kind 13 result dialog; confirming hands the field to
                // TaskRunnable2 kind 15.
                final HdmiSetupTask hdmiSetupTask3 = new HdmiSetupTask(owner2, 13);
                final AlphaFadeView backButton2 = ((SheetDialog)createDialog2.owner).addButtonToBar("返回", hdmiSetupTask3);
                createDialog2.runOnUi("确认并结束记录", new TaskRunnable2(owner2, inputField, 15));
                createDialog2.attachView(backButton2);
                break;
            }
            case 1: {
                this.owner.commitSelection(0, "menu", false);
                break;
            }
            case 0: {
                this.owner.commitSelection(0, "unknown", false);
                break;
            }
            case 13: {
                final DiagnosticsController owner3 = this.owner;
                final DesktopBackupManager createDialog3 = owner3.createDialog("原厂操作的实际结果");
                createDialog3.showMessage("只记录原厂操作结果，仍需测试 Quiet TV 的调用方式才能保存配对。");
                final HdmiSetupTask hdmiSetupTask5 = new HdmiSetupTask(owner3, 0);
                // 'Not sure' maps to kind 0, and the three runOnUi choices map to kinds 1, 2 and
                // 3; kind 2 first asks for the HDMI number.
                final AlphaFadeView unsureButton = ((SheetDialog)createDialog3.owner).addButtonToBar("暂不确定", hdmiSetupTask5);
                createDialog3.runOnUi("正常打开信号源菜单", new HdmiSetupTask(owner3, 1));
                createDialog3.runOnUi("已进入 HDMI，画面声音正常", new HdmiSetupTask(owner3, 2));
                createDialog3.runOnUi("未打开或画面声音异常", new HdmiSetupTask(owner3, 3));
                createDialog3.attachView(unsureButton);
                break;
            }
            default: {
                final DiagnosticsController owner4 = this.owner;
                final DesktopBackupManager desktopBackupManager3 = owner4.createDialog("电视信号源");
                // The status line comes from the boot-app preferences. With no saved watch-hdmi it
                // says none is saved; otherwise it shows watch-label (default HDMI), marked
                // confirmed only when watch-hdmi equals tested-hdmi and pending otherwise.
                final SharedPreferences sharedPreferences = owner4.host.getSharedPreferences("boot-app", 0);
                String ordinaryHdmiMenuIsNot;
                if (sharedPreferences.getString("watch-hdmi", "").isEmpty()) {
                    ordinaryHdmiMenuIsNot = "尚未保存直接观看的 HDMI。";
                }
                else {
                    final StringBuilder append = new StringBuilder().append(sharedPreferences.getString("watch-label", "HDMI"));
                    String o;
                    if (sharedPreferences.getString("watch-hdmi", "").isEmpty() || !sharedPreferences.getString("watch-hdmi", "").equals(sharedPreferences.getString("tested-hdmi", ""))) {
                        o = "  待确认";
                    }
                    else {
                        o = "  已确认";
                    }
                    ordinaryHdmiMenuIsNot = append.append(o).toString();
                }
                desktopBackupManager3.showMessage(ordinaryHdmiMenuIsNot);
                // Search and pairing is the content button and runs kind 11. Re-confirming the
                // test runs DialogActionTask kind 4, and back only dismisses the dialog.
                final HdmiSetupTask hdmiSetupTask7 = new HdmiSetupTask(owner4, 11);
                final AlphaFadeView searchButton = ((SheetDialog)desktopBackupManager3.owner).addContentButton("搜索与配对", hdmiSetupTask7);
                desktopBackupManager3.runOnUi("重新确认测试结果", new DialogActionTask(owner4, desktopBackupManager3, 4));
                desktopBackupManager3.runOnUi("恢复上次配对前配置", new HdmiSetupTask(owner4, 8));
                desktopBackupManager3.runOnUi("恢复配对默认设置", new HdmiSetupTask(owner4, 9));
                final FocusAwareDialog focusAwareDialog = (FocusAwareDialog)desktopBackupManager3.dialog;
                Objects.requireNonNull(focusAwareDialog);
                desktopBackupManager3.runAsync("返回", new DialogDismissTask2(focusAwareDialog, 0));
                desktopBackupManager3.attachView(searchButton);
                break;
            }
        }
    }
}
