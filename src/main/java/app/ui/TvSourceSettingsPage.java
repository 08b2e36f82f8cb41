/*
 * Settings panel for watching TV through an external input. It builds five rows from stored
 * preferences and the ChildModeStore selection, and rebuilds them whenever state changes. On
 * refresh it restarts the DiagnosticsController polling. If a test input is still recorded, it
 * shows a dialog asking whether picture and sound worked. Test requests run one at a time on a
 * SerialTaskRunner, with testPending blocking new ones, and lifecycle, back and key handlers
 * cancel them. The tag of the focused row is kept across rebuilds and saved state, so focus
 * returns to the same row.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import app.action.DeferredTask;
import app.maintenance.AppFilter;

import home.quiet.tv.AppManagementActivity;
import home.quiet.tv.HomeGuardService;

import org.json.JSONException;
import org.json.JSONObject;

public final class TvSourceSettingsPage extends AppManagementPanel {
    public ChildModeStore sourceSelector;
    public DiagnosticsController sourceProbe;
    public LinearLayout container;
    public SettingsRow watchTvRow;
    public QuizSettingsStore prefsHolder;
    public final SerialTaskRunner executor = new SerialTaskRunner();
    /**
     * Tag of the last focused row inside this panel; it is restored by onPanelShow and saved by
     * onPanelCreate.
     */
    public String focusTag;
    /**
     * Blocks further requestTest calls; onPanelResume, onPanelDestroy, handleBack and BACK/HOME
     * keys clear it.
     */
    public boolean testPending;
    public boolean enableAfterTest;
    public FocusAwareDialog confirmDialog;

    public TvSourceSettingsPage(AppManagementActivity activity) {
        super(activity);
    }

    /**
     * rootLayout and container must exist before rebuildRows, which reads rootLayout focus and
     * clears container.
     */
    @Override
    public final void onPanelInit(Bundle state) {
        sourceSelector = new ChildModeStore(this, 0);
        sourceProbe = new DiagnosticsController(this);
        prefsHolder = new QuizSettingsStore(this, 0);
        if (state != null) {
            enableAfterTest = state.getBoolean("enable-after-test", false);
            focusTag = state.getString("focus");
        }

        rootLayout = activity.createColumn();
        activity.attachToBottomBar(rootLayout);
        ScrollView scrollView = new ScrollView(activity);
        scrollView.setFocusable(false);
        scrollView.setVerticalScrollBarEnabled(false);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: the scroll view fills the panel, and the
        // column grows with its rows.
        rootLayout.addView(scrollView, new LinearLayout.LayoutParams(-1, -1));
        container = activity.createColumn();
        container.setPadding(activity.toPixels(2.0f), 0, activity.toPixels(2.0f),
            activity.toPixels(4.0f));
        scrollView.addView(container, new FrameLayout.LayoutParams(-1, -2));
        rebuildRows();
    }

    @Override
    public final void onPanelRefresh() {
        active = true;
        rebuildRows();
        DiagnosticsController probe = sourceProbe;
        Runnable refreshTask = probe.poller;
        Handler handler = probe.mainHandler;
        probe.searching = true;
        probe.refreshStatus();
        // The poller is removed before it is posted again, so a pending probe never has two copies
        // queued.
        if (probe.pending) {
            handler.removeCallbacks(refreshTask);
            handler.post(refreshTask);
        }
        // A recorded test input means a source was opened for testing but not yet confirmed, so
        // the user is asked each time the panel refreshes.
        if (!sourceSelector.getTestHdmi().isEmpty()) {
            final boolean enableSwitch = enableAfterTest;
            final String input = sourceSelector.getTestHdmi();
            if (!input.isEmpty()) {
                DesktopBackupManager dialog = new DesktopBackupManager(this,
                    "电视画面和声音正常吗？");
                FocusAwareDialog shownDialog = (FocusAwareDialog) dialog.store;
                // Kept so onPanelDestroy can dismiss the dialog if the panel goes away while it is
                // showing.
                confirmDialog = shownDialog;
                // With enableAfterTest set, the message explains startup behaviour, and the
                // positive button both confirms and turns on auto-watch.
                dialog.showMessage(enableSwitch ? bootWatchMessage()
                    : "请确认已进入 " + sourceSelector.getWatchLabel()
                        + "，且画面和声音正常。");
                AlphaFadeView control = ((SheetDialog) dialog.owner).addButtonToBar(
                    "稍后确认", new DialogDismissTask2(shownDialog, 0));
                dialog.runOnUi(enableSwitch ? "正常，开启自动进入"
                    : "画面和声音正常", new DeferredTask(this, dialog, input,
                        enableSwitch));
                dialog.runOnUi("画面或声音异常", new DialogTask(this, dialog,
                    input, 1));
                dialog.attachView(control);
            }
        }
    }

    @Override
    public final void onPanelResume() {
        executor.cancel();
        testPending = false;
    }

    /**
     * Stops probe polling, then cancels the runner, marks it disabled and shuts its executor down,
     * interrupting running work.
     */
    @Override
    public final void onPanelPause() {
        DiagnosticsController probe = sourceProbe;
        if (probe != null) {
            probe.searching = false;
            probe.mainHandler.removeCallbacks(probe.poller);
            probe.dismissDialog();
        }
        SerialTaskRunner runner = executor;
        runner.cancel();
        runner.disabled = true;
        runner.executor.shutdownNow();
    }

    @Override
    public final void onPanelDestroy() {
        // Runs first, while the views still exist, so the focused tag can be read.
        rememberFocus();
        DiagnosticsController probe = sourceProbe;
        if (probe != null) {
            probe.searching = false;
            probe.mainHandler.removeCallbacks(probe.poller);
            probe.dismissDialog();
        }
        active = false;
        executor.cancel();
        testPending = false;
        if (confirmDialog != null) {
            confirmDialog.dismiss();
        }
    }

    /**
     * Saves under the same keys that onPanelInit reads back.
     */
    @Override
    public final void onPanelCreate(Bundle outState) {
        rememberFocus();
        outState.putBoolean("enable-after-test", enableAfterTest);
        outState.putString("focus", focusTag);
    }

    @Override
    public final void handleBack() {
        executor.cancel();
        testPending = false;
        closeActivity();
    }

    /**
     * BACK or HOME cancels any queued test. Returning false leaves the key for the host to handle.
     */
    @Override
    public final boolean onKeyDown(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN
            && (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                || event.getKeyCode() == KeyEvent.KEYCODE_HOME)) {
            executor.cancel();
            testPending = false;
        }
        return false;
    }

    /**
     * Falls back to the Watch TV row when the saved tag no longer matches a row that is enabled
     * and shown.
     */
    @Override
    public final void onPanelShow() {
        View target = focusTag == null ? null : container.findViewWithTag(focusTag);
        if (target == null || !target.isEnabled() || !target.isShown()) {
            target = watchTvRow;
        }
        if (target != null) {
            target.requestFocus();
        }
    }

    /**
     * On failure, clears the input transition and the test state and rebuilds the rows; the
     * generic error is shown even if clearing failed. On success, records the input and, if it has
     * not been tested yet, shows a toast telling the user how to come back and confirm.
     */
    public final void onSourceOpenResult(boolean opened) {
        if (!opened) {
            HomeGuardService.clearInputTransition();
            enableAfterTest = false;
            try {
                sourceSelector.setTestHdmi("");
                rebuildRows();
            } catch (Exception e) {
                showError(e.getMessage());
            }
            showError("信号源暂时无法打开，请使用遥控器信号源键。");
            return;
        }
        AppManagementActivity host = activity;
        HomeGuardService.noteSavedInput(host, false);
        if (!sourceSelector.isHdmiTested()) {
            Toaster.forActivity(host).enqueue(localized("观看后按 HOME 返回，再进入“看电视”确认画面和声音",
                "After watching, return with HOME and reopen Watch TV to confirm picture and sound"), 4);
        }
    }

    public final void rebuildRows() {
        // removeAllViews drops focus, so the current tag is saved first, and focus is restored
        // only if this panel held it.
        boolean focused = rootLayout.hasFocus();
        rememberFocus();
        container.removeAllViews();
        SettingsRow watchRow = addRow(localized("显示看电视", "Show Watch TV"),
            "show-watch-tv", new SettingsTask(this, 0));
        watchRow.updateState(((SharedPreferences) prefsHolder.primary)
            .getBoolean("show-watch-tv", false));
        watchTvRow = watchRow;
        SettingsRow sourceRow = addRow(localized("电视信号源", "TV source"), "choose",
            new HdmiSetupTask(sourceProbe, 14));
        // With no watch input chosen, the row summarises the boot pairing: a prompt to choose, or
        // the manual-selection hint.
        sourceRow.setValueText(sourceSelector.getWatchHdmi().isEmpty()
            ? bootPairedSourceSummary()
            : sourceSelector.getWatchLabel());
        sourceRow.setArrowIcon("arrow");
        SettingsRow pairRow = addRow(localized("搜索与配对", "Search and pair"), "pair-inputs",
            new HdmiSetupTask(sourceProbe, 11));
        pairRow.setArrowIcon("arrow");
        SettingsRow bootRow = addRow(localized("开机自动看电视", "Watch TV on startup"), "boot",
            new SettingsTask(this, 1));
        bootRow.updateState(sourceSelector.isHdmiBoot());
        // Startup auto-watch needs a chosen watch input.
        bootRow.setRowEnabled(!sourceSelector.getWatchHdmi().isEmpty());
        SettingsRow testRow = addRow(localized(sourceSelector.getWatchHdmi().isEmpty()
            ? "打开信号源" : "立即观看", sourceSelector.getWatchHdmi().isEmpty()
                ? "Open inputs" : "Watch now"),
            "test", new SettingsTask(this, 2));
        testRow.setArrowIcon("arrow");
        // With no watch input, the row opens system inputs and is usable only if a paired entry
        // exists.
        testRow.setRowEnabled(sourceSelector.getWatchHdmi().isEmpty()
            ? bootPairedSourceEntry() != null
            : true);
        // Links the rows' focus in on-screen order together with the activity's selected button.
        AppManagementActivity.linkFocusChain(new SettingsRow[]{
            watchRow, sourceRow, pairRow, bootRow, testRow
        }, activity.getSelectedButton());
        if (focused) {
            onPanelShow();
        }
    }

    /**
     * Reads "source-pairing" from the "boot-app" preferences and treats malformed JSON as empty.
     * {"entry":{"id":"x"}} yields the entry, while {"entry":{}} or a missing entry yields null.
     */
    private JSONObject bootPairedSourceEntry() {
        SharedPreferences pairing = getSharedPreferences("boot-app", 0);
        JSONObject json;
        try {
            json = new JSONObject(pairing.getString("source-pairing", "{}"));
        } catch (JSONException ignored) {
            json = new JSONObject();
        }
        JSONObject entry = json.optJSONObject("entry");
        return entry == null || !entry.has("id") ? null : entry;
    }

    private String bootPairedSourceSummary() {
        return bootPairedSourceEntry() == null
            ? localized("请选择", "Choose")
            : localized("系统信号源  手动选择", "System inputs  Select manually");
    }

    /**
     * A second request while one is pending is ignored. Otherwise a ResolveTask for inputRef is
     * queued with an AppFilter callback that receives its result.
     */
    public final void requestTest(final String inputRef, ConfigEditor editor) {
        if (testPending) {
            return;
        }
        testPending = true;
        Context context = getApplicationContext();
        ResolveTask query = new ResolveTask(1, context, inputRef);
        AppFilter callback = new AppFilter(this, inputRef, editor, 11);
        executor.schedule(query, callback);
    }

    /**
     * Records the tag only when focus is inside this panel and the tag is a String; otherwise the
     * previous tag is kept.
     */
    public final void rememberFocus() {
        View focused = activity.getCurrentFocus();
        if (focused != null && rootLayout.hasFocus()
            && focused.getTag() instanceof String) {
            focusTag = (String) focused.getTag();
        }
    }

    /**
     * The replacement note is appended only when a startup app package is set.
     */
    public final String bootWatchMessage() {
        return "下次完整开机进入 Quiet TV 后，自动进入 " + sourceSelector.getWatchLabel()
            + "。待机唤醒不主动切源。"
            + (sourceSelector.getBootPackage().isEmpty() ? ""
                : "将替换应用自启：" + sourceSelector.getDisplayLabel() + "。");
    }

    /**
     * The tested input must still be both the test and the watch input. Otherwise the user is told
     * to test again and false is returned.
     */
    public final boolean validateTarget(String inputRef) {
        if (inputRef.equals(sourceSelector.getTestHdmi())
            && inputRef.equals(sourceSelector.getWatchHdmi())) {
            return true;
        }
        showError("测试目标已变化，请重新测试。");
        return false;
    }

    /**
     * Each row is wrapped in its own panel row, added with a top margin of
     * activity.toPixels(8.0f), and returned so the caller can set its state.
     */
    public final SettingsRow addRow(String title, String iconName, Runnable action) {
        SettingsRow row = activity.createMenuItem(title, "desktop", iconName);
        row.hideIcon();
        row.setOnClickListener(new ClickAction2(action, 9));
        LinearLayout parent = activity.createRow();
        activity.addPanelRow(parent, row);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1,
            -2);
        params.topMargin = activity.toPixels(8.0f);
        container.addView(parent, params);
        return row;
    }

    public final String localized(String chinese, String english) {
        return activity.useChineseText ? chinese : english;
    }
}
