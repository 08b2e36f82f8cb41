/*
 * A waiting page for desktop recovery that shows its state as read from BackupExecutor. While
 * recoveryActive is set, refreshView shows a progress message and posts pollTask 500 ms later.
 * Otherwise it shows restoreError with a retry button and a computer-assistance button. Each call
 * rebuilds mainLayout from scratch, and the back key is ignored while recovery runs.
 */
package home.quiet.tv;

import app.ui.HostActivity;
import app.ui.BackupExecutor;
import core.RecoveryAction;
import app.ui.AlphaFadeView;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

/** 桌面恢复等待页；恢复未完成时提供重试与电脑协助入口。 */
public final class DesktopRecoveryActivity extends HostActivity {
    public static final int defaultState = 0;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public BackupExecutor recoveryState;
    public boolean recovering;

    public final RecoveryAction pollTask = new RecoveryAction(this, 2);

    @Override
    public boolean supportsBackdrop() { return false; }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        recoveryState = BackupExecutor.getInstance(this);
        refreshView();
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(pollTask);
        super.onDestroy();
    }

    public final void refreshView() {
        // Any pending poll is removed first, so repeated refreshes keep at most one poll queued.
        handler.removeCallbacks(pollTask);
        if (recoveryState.recoveryActive) {
            mainLayout.removeAllViews();
            mainLayout.setGravity(Gravity.CENTER);
            mainLayout.addView(createCenteredText("正在恢复桌面", 26));
            addSpacer(mainLayout, 20f);
            mainLayout.addView(createCenteredText("恢复完成后自动返回，请稍候", 14));
            handler.postDelayed(pollTask, 500);
            return;
        }
        mainLayout.removeAllViews();
        mainLayout.setGravity(Gravity.CENTER);
        TextView title = createCenteredText("桌面恢复尚未完成", 26);
        mainLayout.addView(title);
        addSpacer(mainLayout, 20f);
        mainLayout.addView(createCenteredText(recoveryState.restoreError, 14));
        addSpacer(mainLayout, 24f);
        // While a retry is running, the button reads "正在恢复…" and is disabled, and focus is not
        // moved to it.
        AlphaFadeView retry = createButton(recovering ? "正在恢复…" : "重试恢复", new RecoveryAction(this, 0));
        retry.setEnabled(!recovering);
        mainLayout.addView(retry, new LinearLayout.LayoutParams(toPixels(200), toPixels(44)));
        addSpacer(mainLayout, 12f);
        mainLayout.addView(createButton("电脑协助", new RecoveryAction(this, 1)),
            new LinearLayout.LayoutParams(toPixels(200), toPixels(44)));
        if (!recovering) retry.requestFocus();
    }

    @Override
    public void handleBack() {
        // 恢复进行中时忽略返回键，否则打开维护帮助页。
        if (recovering || recoveryState.recoveryActive) return;
        startActivity(new Intent(this, MaintenanceHelpActivity.class));
    }
}
