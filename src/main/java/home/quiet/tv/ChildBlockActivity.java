package home.quiet.tv;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.dialog.DispatchTask;
import app.ui.AlphaFadeView;
import app.ui.ChildBlockRunnable;
import app.ui.ChildModeRule;
import app.ui.ChildModeStore;
import app.ui.DeviceRules;
import app.ui.DialogDismissTask2;
import app.ui.DialogRegistry;
import app.ui.DiagnosticLog2;
import app.ui.DismissHandler;
import app.ui.HostActivity;
import app.ui.PollingTask;
import app.ui.PreviewImageHolder;
import app.ui.PromptDialog;
import app.ui.ThreadTask;

/**
 * The child-mode block page. It covers an app whose time rule has run out (or that is hidden or
 * locked for the child) with the rest screen in the chosen theme, or, while the timer service is
 * not ready, with a notice that leads to the accessibility settings. "Rest" goes back to the home
 * screen; the parent PIN unlocks extra minutes for the app. The page re-checks its state every
 * second and closes itself once the app is no longer blocked.
 */
public final class ChildBlockActivity extends HostActivity {
    public static final String EXTRA_PACKAGE = "package";
    /** The most extra minutes a parent may grant at once (one day). */
    public static final int MAX_MINUTES = 1440;
    /** What the page shows now: 0 nothing, 1 the rest screen, 2 the timer-service notice. */
    public static volatile int blockState;

    public String packageName = "";
    public ChildModeStore store;
    public String day = "";
    public long revision = -1L;
    public boolean timerReady;
    public boolean closing;
    public Dialog pendingDialog;
    /** Counts grant requests, so a late background result for an older dialog is ignored. */
    public int requestToken;
    /** The outcome of the latest grant: "" when it was saved, else the message to show. */
    public volatile String grantResult = "";
    public PreviewImageHolder restView;
    public View noticeView;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final PollingTask pollTask = new PollingTask(1, this);

    public static Intent createIntent(Context context, String packageName) {
        return new Intent(context, ChildBlockActivity.class).putExtra(EXTRA_PACKAGE, packageName);
    }

    /**
     * Whether child mode keeps this package from running now: a hidden or locked rule, a limited
     * rule with no time left, or a limited rule that cannot be timed because the timer service is
     * not ready. A rule that cannot be read blocks too.
     */
    public static boolean isBlocked(Context context, String packageName) {
        if (packageName == null || packageName.isEmpty()) return false;
        ChildModeStore store = new ChildModeStore(context, 1);
        try {
            if (!store.isChildModeOn()) return false;
            ChildModeRule rule = store.getRuleOrDefault(packageName);
            if (rule.bypassed || rule.locked) return true;
            if (!rule.isLimited()) return false;
            return rule.remainingMillis() <= 0L || !ChildUsageService.isTimerReady(context);
        } catch (RuntimeException error) {
            return true;
        }
    }

    /** Opens the block page instead of the app when the app is blocked; true when it did. */
    public static boolean startIfBlocked(Context context, String packageName) {
        if (!isBlocked(context, packageName)) return false;
        Intent intent = createIntent(context, packageName);
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        DiagnosticLog2.logInfo("child.block.launch", "app=" + DiagnosticLog2.hashedKey("app", packageName));
        return true;
    }

    /** The home screen's launch check: true when the launch was replaced by the block page. */
    public static boolean interceptLaunch(Context home, String packageName) {
        return startIfBlocked(home, packageName);
    }

    @Override
    public boolean supportsBackdrop() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainLayout.setVisibility(View.GONE);
        String requested = getIntent().getStringExtra(EXTRA_PACKAGE);
        packageName = requested == null ? "" : requested;
        store = new ChildModeStore(this, 1);
        if (packageName.isEmpty()) {
            finish();
            return;
        }
        refreshBlockState();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        String requested = intent.getStringExtra(EXTRA_PACKAGE);
        if (requested != null && !requested.equals(packageName)) {
            packageName = requested;
            revision = -1L;
            refreshBlockState();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The service waits for this page to confirm it is showing; clearing its pending package
        // cancels the "block page not confirmed" fault.
        ChildUsageService service = ChildUsageService.instance;
        if (service != null && packageName.equals(service.blockedPackage)) {
            service.handler.removeCallbacks(service.resetBlockedTask);
            service.blockedPackage = "";
        }
        handler.removeCallbacks(pollTask);
        handler.postDelayed(pollTask, 1000L);
    }

    @Override
    public void onPause() {
        handler.removeCallbacks(pollTask);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        DialogRegistry.dismissPinDialog(this);
        if (pendingDialog != null) pendingDialog.dismiss();
        if (restView != null) restView.executor.shutdownNow();
        if (blockState != 0 && !isChangingConfigurations()) blockState = 0;
        super.onDestroy();
    }

    /** Back never returns to the blocked app. */
    @Override
    public void handleBack() {
        onExitRequested();
    }

    /** "Rest": leave the app and go back to the home screen. */
    @Override
    public void onExitRequested() {
        closing = true;
        blockState = 0;
        try {
            startActivity(new Intent(this, HomeActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
        } catch (RuntimeException ignored) {
            // The page still closes.
        }
        finish();
    }

    /**
     * Reads the day, the rules' revision and the timer state again, then shows the page that
     * fits. An app that is no longer blocked is handed back to the child.
     */
    public final void refreshBlockState() {
        if (closing || store == null) return;
        day = ChildModeStore.todayDate();
        revision = store.getRevision();
        timerReady = ChildUsageService.isTimerReady(this);
        if (!isBlocked(this, packageName)) {
            closing = true;
            blockState = 0;
            if (pendingDialog != null) pendingDialog.dismiss();
            Intent launch = store.launchIntentFor(packageName);
            if (launch != null) {
                try {
                    startActivity(launch);
                } catch (RuntimeException ignored) {
                    // The app went away; the page just closes.
                }
            }
            finish();
            return;
        }
        ChildModeRule rule = readRule();
        boolean limitReached = rule == null || rule.bypassed || rule.locked
                || rule.remainingMillis() <= 0L;
        if (limitReached) {
            showBlockedScreen();
        } else {
            showTimerNotice();
        }
    }

    public final ChildModeRule readRule() {
        try {
            return store.getRuleOrDefault(packageName);
        } catch (RuntimeException error) {
            return null;
        }
    }

    /** Shows the rest screen in the theme chosen on the settings page. */
    public final void showBlockedScreen() {
        if (pendingDialog != null) pendingDialog.dismiss();
        if (noticeView != null) {
            rootFrame.removeView(noticeView);
            noticeView = null;
        }
        blockState = 1;
        if (restView != null) {
            restView.primaryButton.requestFocus();
            return;
        }
        int theme = store.getRestTheme();
        if (theme < 0 || theme > 2) theme = 0;
        ChildModeRule rule = readRule();
        boolean daily = rule != null && rule.mode == 2;
        restView = new PreviewImageHolder(this, theme, daily,
                new ChildBlockRunnable(this, 0), new ChildBlockRunnable(this, 1));
        rootFrame.addView(restView, new FrameLayout.LayoutParams(-1, -1));
        restView.primaryButton.requestFocus();
    }

    /** The timer service is off or faulty: the child cannot be timed, so the app stays closed. */
    public final void showTimerNotice() {
        blockState = 2;
        if (restView != null) {
            rootFrame.removeView(restView);
            restView.executor.shutdownNow();
            restView = null;
        }
        if (noticeView != null) return;
        LinearLayout column = createColumn();
        column.setGravity(Gravity.CENTER);
        TextView title = createCenteredText("儿童模式计时服务未就绪", 24);
        column.addView(title, new LinearLayout.LayoutParams(-1, toPixels(40.0F)));
        TextView message = createCenteredText("请在无障碍设置中开启儿童模式计时服务，或由家长授权", 14);
        column.addView(message, new LinearLayout.LayoutParams(-1, toPixels(30.0F)));
        addSpacer(column, 20.0F);
        AlphaFadeView settings = createButton("打开无障碍设置", new ChildBlockRunnable(this, 2));
        column.addView(settings, new LinearLayout.LayoutParams(toPixels(220.0F), toPixels(38.0F)));
        addSpacer(column, 10.0F);
        column.addView(createButton("家长授权", new ChildBlockRunnable(this, 3)),
                new LinearLayout.LayoutParams(toPixels(220.0F), toPixels(38.0F)));
        addSpacer(column, 10.0F);
        column.addView(createButton("返回桌面", new ChildBlockRunnable(this, 0)),
                new LinearLayout.LayoutParams(toPixels(220.0F), toPixels(38.0F)));
        noticeView = column;
        rootFrame.addView(column, new FrameLayout.LayoutParams(-1, -1));
        settings.requestFocus();
    }

    /**
     * Runs after the parent PIN was accepted on the rest screen: asks how many extra minutes the
     * app gets today. Closing the dialog leaves the rest screen in place.
     */
    public final void dismissBlockedScreen() {
        if (closing) return;
        if (pendingDialog != null) pendingDialog.dismiss();
        DeviceRules rules = new DeviceRules(2, this);
        PromptDialog prompt = new PromptDialog(rules, "家长授权", "为此应用追加观看时间", "timer", 633.6f, false);
        EditText field = createInputField("30", "分钟（1–1440）");
        field.setInputType(2);
        field.setGravity(Gravity.CENTER);
        rules.addSpacer(prompt.topBar, 23.04f);
        prompt.topBar.addView(field, new LinearLayout.LayoutParams(-1, rules.dp(64.16f)));
        TextView status = DialogRegistry.addHintView(rules, prompt, field);
        prompt.addButton(new DialogDismissTask2(prompt.dialog, 0), "取消", false);
        prompt.addButton(new DispatchTask(this, field, prompt, status, 2), "追加时间", true);
        prompt.dialog.setOnDismissListener(new DismissHandler(this, prompt, 3));
        pendingDialog = prompt.dialog;
        prompt.show(field);
    }

    /**
     * Grants {@code minutes} extra minutes to the blocked app. The rule is saved off the main
     * thread; {@link #updateRow} takes the result.
     */
    public final void applyMinutes(int minutes, PromptDialog dialog, TextView status) {
        if (minutes < 1 || minutes > MAX_MINUTES) {
            status.setText("请输入 1–" + MAX_MINUTES + " 分钟");
            return;
        }
        final int token = ++requestToken;
        final String target = packageName;
        status.setText("正在保存…");
        runInBackground(() -> {
            String result;
            try {
                synchronized (ChildModeStore.lock) {
                    ChildModeRule rule = store.getRule(target);
                    rule.addExtraTime(minutes * 60_000L);
                    result = store.saveRule(target, rule) ? "" : "保存失败，请检查存储空间";
                }
            } catch (IllegalArgumentException | IllegalStateException error) {
                result = error.getMessage() == null ? "无法追加时间" : error.getMessage();
            }
            grantResult = result;
            handler.post(new ThreadTask(this, token, dialog, status, 2));
        });
    }

    /** The grant's result on the main thread: close and return to the app, or show the message. */
    public final void updateRow(int token, PromptDialog dialog, TextView status) {
        if (token != requestToken || isFinishing()) return;
        String result = grantResult;
        if (!result.isEmpty()) {
            status.setText(result);
            return;
        }
        DiagnosticLog2.logInfo("child.block.granted", "app=" + DiagnosticLog2.hashedKey("app", packageName));
        ChildUsageService.notifyCallbacks();
        dialog.dialog.dismiss();
        refreshBlockState();
    }
}
