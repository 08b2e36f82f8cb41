/*
 * Builds a three-row tools menu inside the app management screen and links the rows into a focus
 * chain with the activity's selected button. The transfer and notes rows start with a loading
 * value. onPanelRefresh registers a component listener and a pairing observer, runs a
 * ToolsPageTask on the single background thread and posts another to the scroller; onPanelDestroy
 * unregisters both listeners. captureState records the focused row's tag and the scroll offset,
 * which onPanelCreate writes to the bundle and onPanelInit reads back.
 */
package app.ui;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.components.ComponentManager;
import home.quiet.tv.AppManagementActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ToolsPage extends AppManagementPanel {

    /**
     * A single thread, so work submitted by onPanelRefresh runs in submission order.
     */
    public final ExecutorService worker = Executors.newSingleThreadExecutor();
    public final ToolsPageTask refreshListener = new ToolsPageTask(this, 4);
    public final StateUpdater networkListener = new StateUpdater(1, this);
    public NoteController memos;
    public ClippingScrollView scroller;
    public SettingsRow transferRow;
    public SettingsRow memoRow;
    public SettingsRow tailscaleRow;

    public String focusTag;
    public int scrollY;
    public boolean paused;

    public ToolsPage(AppManagementActivity value) {
        super(value);
    }

    @Override
    public final void onPanelInit(Bundle value) {
        AppManagementActivity page = activity;
        rootLayout = page.createColumn();
        (scroller = new ClippingScrollView(page, 1)).setFocusable(false);
        scroller.setVerticalScrollBarEnabled(false);
        page.addScrollableRow(rootLayout, scroller);
        ViewGroup content = page.createColumn();
        scroller.addView(content);
        page.attachToBottomBar(rootLayout);
        LinearLayout section = page.createPanel();
        content.addView(section);
        ArrayList focus = new ArrayList();

        (transferRow = page.createMenuItem(page.useChineseText ? "\u6587\u4ef6\u4f20\u8f93" : "File transfer", "logs", "general-tool-transfer")).setArrowIcon("arrow");
        // Placeholder shown until a background refresh fills in the real value.
        transferRow.setValueText(page.useChineseText ? "\u8bfb\u53d6\u4e2d" : "Loading");
        transferRow.setOnClickListener(new ButtonClickListener(this, 0));
        page.addPanelRow(section, transferRow);
        memos = new NoteController(page, new ToolsPageTask(this, 1), new ToolsPageTask(this, 2));
        (memoRow = page.createMenuItem(page.useChineseText ? "\u5907\u5fd8\u5f55" : "My notes", "logs", "general-tool-memos")).setArrowIcon("arrow");
        memoRow.setValueText(page.useChineseText ? "\u8bfb\u53d6\u4e2d" : "Loading");
        memoRow.setOnClickListener(new ButtonClickListener(this, 1));
        page.addPanelRow(section, memoRow);
        (tailscaleRow = page.createMenuItem("Tailscale \u7ec4\u7f51", "tools", "component-tailscale")).setArrowIcon("arrow");
        // This row's value comes straight from the component manager's description, so it starts
        // filled in.
        tailscaleRow.setValueText(QuietTvUtils.describeWeatherState(ComponentManager.getInstance(page).describeComponent("tailscale")));
        tailscaleRow.setOnClickListener(new ButtonClickListener(this, 2));
        page.addPanelRow(section, tailscaleRow);
        Collections.addAll(focus, transferRow, memoRow, tailscaleRow);

        AppManagementActivity.linkFocusChain((SettingsRow[]) focus.toArray(new SettingsRow[0]), page.getSelectedButton());
        if (value != null) {
            // A missing key reads as 0 or null, giving the top scroll position and the default
            // focus.
            scrollY = value.getInt("scroll");
            focusTag = value.getString("focus");
        }
        // Called after the rows exist, with a bundle that may be null.
        memos.restoreState(value);
    }

    @Override
    public final void onPanelShow() {
        View target = focusTag == null ? null : rootLayout.findViewWithTag(focusTag);
        // Falls back to the transfer row when the saved target is missing, hidden or disabled.
        if (target == null || !target.isShown() || !target.isEnabled()) target = transferRow;
        target.requestFocus();
    }

    @Override
    public final void onPanelRefresh() {
        active = true;
        AppManagementActivity page = activity;
        ComponentManager.getInstance(page).addListener(networkListener);
        PairingManager.getInstance(page).addObserver(refreshListener);
        memos.openDialog();
        ToolsPageTask task = new ToolsPageTask(this, 0);
        worker.execute(task);
        // Posted to run later on the UI thread rather than inside this call.
        scroller.post(new ToolsPageTask(this, 3));
    }

    @Override
    public final void onPanelPause() {
        paused = true;
        memos.destroy();
        worker.shutdown();
    }

    @Override
    public final void onPanelDestroy() {
        AppManagementActivity page = activity;
        // Removes the listener directly from the manager's list, undoing the addListener in
        // onPanelRefresh.
        ComponentManager.getInstance(page).listeners.remove(networkListener);
        PairingManager.getInstance(page).removeObserver(refreshListener);
        captureState();
        active = false;
    }

    @Override
    public final void onPanelCreate(Bundle outState) {
        captureState();
        outState.putString("focus", focusTag);
        outState.putInt("scroll", scrollY);
        memos.saveState(outState);
    }

    @Override
    public final void handleBack() {
        if (!hasFocusedButton()) activity.getSelectedButton().requestFocus();
        else closeActivity();
    }

    public final void captureState() {
        View focused = activity.getCurrentFocus();
        // The tag is kept only while focus is inside this page and the focused view carries a
        // String tag; the scroll offset is always taken.
        if (focused != null && rootLayout.hasFocus() && focused.getTag() instanceof String) focusTag = (String) focused.getTag();
        scrollY = scroller.getScrollY();
    }
}
