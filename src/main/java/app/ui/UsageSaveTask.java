/*
 * Save action of the usage-limit dialog: it checks the parent unlock, the chosen days and the
 * hours and minutes fields, then validates the rule. It writes the rule only if the stored
 * credential and rule still match what the dialog started with. On success it closes the dialog,
 * refreshes the app's row and the detail panel, and shows a toast. Each failure writes a message
 * and returns, leaving the dialog open.
 */
package app.ui;

import android.content.pm.ResolveInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import home.quiet.tv.ChildUsageService;

import java.util.ArrayList;

public final class UsageSaveTask implements Runnable {
    public final ChildModePanel activity;
    public final EditText hoursInput;
    public final EditText minutesInput;
    public final TextView messageView;
    public final ChildModeRule usageConfig;
    public final ArrayList confirmButtons;
    public final boolean[] dayChecked;
    public final int defaultMode;
    public final String familyToken;
    public final ChildModeRule originalUsage;
    public final PromptDialog dialogHolder;

    public UsageSaveTask(ChildModePanel activity, ChildModeRule usageConfig, TextView messageView, ArrayList confirmButtons, boolean[] dayChecked, EditText hoursInput, EditText minutesInput, int defaultMode, String familyToken, ChildModeRule originalUsage, PromptDialog dialogHolder) {
        this.activity = activity; this.usageConfig = usageConfig; this.messageView = messageView; this.confirmButtons = confirmButtons;
        this.dayChecked = dayChecked; this.hoursInput = hoursInput; this.minutesInput = minutesInput; this.defaultMode = defaultMode;
        this.familyToken = familyToken; this.originalUsage = originalUsage; this.dialogHolder = dialogHolder;
    }

    @Override public final void run() {
        ChildModePanel panel = activity;
        ChildModeRule rule = usageConfig;
        TextView message = messageView;
        ArrayList buttons = confirmButtons;
        boolean[] checked = dayChecked;
        EditText hours = hoursInput;
        EditText minutes = minutesInput;
        // Does nothing unless the parent lock has been verified.
        if (!panel.lockVerified) return;
        // Mode 2 needs at least one day bit set, and focus returns to the first button.
        if (rule.mode == 2 && rule.weekdayMask == 0) {
            message.setText("请至少选择一天");
            message.setTextColor(0xFFFFFFFF);
            ((Button) buttons.get(0)).requestFocus();
            return;
        }
        // The fields are read only for a limited rule with the first box checked. For example, 1 h
        // 30 min gives (60 + 30) * 60000 = 5,400,000 ms. Text that is not a number hits the same
        // error. Values such as 24 h 59 min or 0 h 0 min pass this range check and are left for
        // validate() to judge.
        if (rule.isLimited() && checked[0]) {
            try {
                int hh = Integer.parseInt(hours.getText().toString());
                int mm = Integer.parseInt(minutes.getText().toString());
                if (hh < 0 || hh > 24 || mm < 0 || mm > 59) throw new NumberFormatException();
                rule.limitMillis = (hh * 60L + mm) * 60000L;
            } catch (NumberFormatException e) {
                message.setText("请输入 1 分钟至 24 小时，分钟填写 0–59");
                message.setTextColor(0xFFFFFFFF);
                return;
            }
        }
        // An empty day mask falls back to defaultMode before validation.
        if (rule.weekdayMask == 0) rule.weekdayMask = defaultMode;
        try {
            rule.validate();
        } catch (IllegalArgumentException e) {
            message.setText("时长需为 1 分钟至 24 小时");
            message.setTextColor(0xFFFFFFFF);
            return;
        }
        String current = panel.prefs.getCredential();
        // Nothing is saved if the credential changed after the dialog opened.
        if (!familyToken.equals(current)) {
            message.setText("家长凭据已变化，请取消后重新验证");
            return;
        }
        // applyRule also receives the rule as it was when the dialog opened, and a false result
        // keeps the dialog open.
        if (!panel.prefs.applyRule(panel.selectedPackage, rule, originalUsage)) {
            message.setText("配置已变化或保存未完成，请取消后核对当前设置");
            return;
        }
        dialogHolder.dialog.dismiss();
        ArrayList apps = panel.visibleApps;
        // Refreshes only the first visible row whose package is the selected one.
        for (int i = 0; i < apps.size(); i++) {
            if (panel.selectedPackage.equals(((ResolveInfo) apps.get(i)).activityInfo.packageName)) {
                panel.listAdapter.notifyItemChanged(i);
                break;
            }
        }
        panel.updateDetailPanel();
        panel.focusRowFrom(3);
        panel.showToast("使用时长已保存");
        // The extra toast and the timer dialog appear only for a limited rule while the timer
        // service is not ready.
        if (rule.isLimited() && !ChildUsageService.isTimerReady(panel)) {
            panel.showToast("时长已保存，计时服务尚未就绪");
            panel.showTimerDialog();
        }
    }
}
