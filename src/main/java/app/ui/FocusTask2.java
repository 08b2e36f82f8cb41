/*
 * Runs one focus or refresh step against the AppManagementActivity, chosen by kind. Kinds 0 to 6
 * first check the type of the activity's current panel and do nothing when it does not match;
 * kinds 1 to 5 also return early unless the DesktopSettingsPage is on its second screen. Those
 * cases refresh a row's value or status and then move focus to the row by its tag. Kinds 7 and 8
 * call activity methods directly, and every other kind toggles the remote node service.
 */
package app.ui;

import android.view.View;

import home.quiet.tv.AppManagementActivity;
import home.quiet.tv.RemoteNodeBridge;

import java.io.IOException;

public final class FocusTask2 implements Runnable {
    public final int kind;
    public final AppManagementActivity activity;
    public FocusTask2(AppManagementActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }
    @Override
    public final void run() {
        switch (kind) {
            case 0 -> {
                AppManagementPanel panel = activity.activePanel;
                if (panel instanceof ToolsPage) {
                    ToolsPage tools = (ToolsPage) panel;
                    // Queues ToolsPageTask kind 0 on the page's worker first; the transfer tag is
                    // then recorded whenever the page is not paused, but focus is requested only
                    // while the page is also active.
                    tools.worker.execute(new ToolsPageTask(tools, 0));
                    if (!tools.paused) {
                        tools.focusTag = "general-tool-transfer";
                        if (tools.active) tools.rootLayout.findViewWithTag("general-tool-transfer").requestFocusFromTouch();
                    }
                }
            }
            case 1 -> {
                AppManagementPanel panel = activity.activePanel;
                if (panel instanceof DesktopSettingsPage) {
                    DesktopSettingsPage page = (DesktopSettingsPage) panel;
                    if (!page.secondScreen) return;
                    ChildModeStore store = new ChildModeStore(page, 0);
                    SettingsRow row = (SettingsRow) page.rootLayout.findViewWithTag("startup-destination");
                    // Shows the child-mode label when child mode is on, otherwise the home name in
                    // Chinese or English depending on the activity's useChineseText flag.
                    row.setValueText(store.isChildModeOn() ? store.getDisplayLabel() : (page.activity.useChineseText ? "Quiet TV 首页" : "Quiet TV Home"));
                    row.requestFocusFromTouch();
                }
            }
            case 2 -> {
                AppManagementPanel panel = activity.activePanel;
                if (panel instanceof DesktopSettingsPage) {
                    DesktopSettingsPage page = (DesktopSettingsPage) panel;
                    if (!page.secondScreen) return;
                    page.refreshStatus();
                    SettingsRow row = (SettingsRow) page.rootLayout.findViewWithTag("desktop-backups");
                    row.requestFocusFromTouch();
                }
            }
            case 3 -> {
                AppManagementPanel panel = activity.activePanel;
                if (panel instanceof DesktopSettingsPage) {
                    DesktopSettingsPage page = (DesktopSettingsPage) panel;
                    if (!page.secondScreen) return;
                    SettingsRow row = (SettingsRow) page.rootLayout.findViewWithTag("desktop-guard");
                    // optString returns the fixed Chinese placeholder when the status object has
                    // no summary key.
                    row.setValueText(TvClient.getInstance(page.activity).readStatus().optString("summary", "状态待核对"));
                    row.requestFocusFromTouch();
                }
            }
            case 4 -> {
                AppManagementPanel panel = activity.activePanel;
                if (panel instanceof DesktopSettingsPage) {
                    DesktopSettingsPage page = (DesktopSettingsPage) panel;
                    if (!page.secondScreen) return;
                    page.refreshAdbStatus();
                    page.rootLayout.findViewWithTag("adb-management").requestFocusFromTouch();
                }
            }
            case 5 -> {
                AppManagementPanel panel = activity.activePanel;
                if (panel instanceof DesktopSettingsPage) {
                    DesktopSettingsPage page = (DesktopSettingsPage) panel;
                    if (!page.secondScreen) return;
                    page.refreshInputConfiguration();
                    page.rootLayout.findViewWithTag("input-configuration").requestFocusFromTouch();
                }
            }
            case 6 -> {
                AppManagementPanel panel = activity.activePanel;
                if (panel instanceof SettingsPage) {
                    SettingsPage page = (SettingsPage) panel;
                    String topic = activity.helpTools.rootSection;
                    // Maps the help section to a row tag: help gives help-topics, logs gives
                    // help-diagnostics, and any other name is prefixed, so network gives
                    // help-network.
                    String tag = topic.equals("help") ? "help-topics" : (topic.equals("logs") ? "help-diagnostics" : "help-" + topic);
                    View view = page.rootLayout.findViewWithTag(tag);
                    // An unknown section has no matching view, so focusTag is left unchanged and
                    // nothing gets focus.
                    if (view != null) {
                        page.focusTag = tag;
                        view.requestFocusFromTouch();
                    }
                }
            }
            case 7 -> activity.openMaintenanceHelp();
            case 8 -> activity.showMenu();
            default -> {
                AppManagementActivity activity = this.activity;
                try {
                    // The command follows the current service state, pause while it runs and start
                    // otherwise; an IOException is shown as a warning toast instead of
                    // propagating.
                    RemoteNodeBridge.handleCommand(activity, RemoteNodeBridge.serviceActive ? "pause" : "start");
                } catch (IOException e) {
                    String message = e.getMessage();
                    Toaster.showWarning(activity, message);
                }
            }
        }
    }
}
