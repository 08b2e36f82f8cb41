/*
 * Builds and runs a settings panel inside AppManagementActivity: a weather section with city,
 * refresh and source rows, plus, in second-screen mode, a desktop and startup group and a
 * connections and inputs group. onPanelInit builds the rows and links them into one focus chain,
 * onPanelRefresh registers listeners with PairingManager, AdbLink and BackupExecutor and refreshes
 * row values, and onPanelPause and onPanelDestroy remove them and stop the weather work. Focus tag
 * and scroll offset are captured by saveFocusState, written to a Bundle in onPanelCreate and read
 * back in onPanelInit. Most refresh helpers find rows by their tag inside rootLayout, so they
 * depend on onPanelInit having built it.
 */
package app.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.LinearLayout;

import home.quiet.tv.AppManagementActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class DesktopSettingsPage extends AppManagementPanel {
    private static final String PREF_DESKTOP = "desktop-settings";
    private static final String PREF_DOCK = "dock";
    /**
     * Boolean key in the desktop-settings preferences holding the second-screen hide toggle; it is
     * read with false as default.
     */
    private static final String SECOND_SCREEN_KEY = "hide-home-apps-on-second-screen";

    /**
     * When false, the desktop, startup and connection rows are never built and the ADB, input and
     * desktop refreshers return early.
     */
    public final boolean secondScreen;
    public WeatherSection pageViews;
    public SettingsRow secondScreenRow;
    /**
     * Scroll offset captured by saveFocusState and stored in the Bundle under "scroll".
     */
    public int scrollPosition;
    /**
     * Tag of the last focused row inside this panel, stored under "focus" and used by onPanelShow
     * to restore focus.
     */
    public String focusTag;
    /**
     * Entry last found by launchSystemSettings; a forced detect passes it to confirmScopeRequest
     * before routing again.
     */
    public SettingsLaunchAttempt settingsEntry;
    /**
     * Labels of entries already found, handed to the router; cleared on a normal launch and kept
     * across forced detects.
     */
    public final HashSet seenEntries = new HashSet<>();
    public AlertDialog dialog;
    /**
     * Added to BackupExecutor's listeners in onPanelRefresh and removed in onPanelPause and
     * onPanelDestroy.
     */
    public final RefreshTask settingsChangeListener =new RefreshTask(this,0);
    /**
     * Added to AdbLink's listener list in onPanelRefresh and removed in onPanelPause and
     * onPanelDestroy.
     */
    public final TaggedValue updateListener=new TaggedValue(2,this);
    /**
     * Observer on PairingManager, added in onPanelRefresh and removed only in onPanelDestroy.
     */
    public final RefreshTask connectionListener=new RefreshTask(this,1);
    public String pendingSummary = "";
    public String pendingTitle = "";

    public DesktopSettingsPage(AppManagementActivity activity, boolean secondScreen) {
        super(activity);
        this.secondScreen = secondScreen;
    }

    public void applyDesktopSettings() {
        // Returns early outside second-screen mode and before onPanelInit has created rootLayout,
        // which also means secondScreenRow exists whenever the code below runs.
        if (!secondScreen || rootLayout == null) return;
        SettingsRow row = secondScreenRow;
        SharedPreferences prefs = getSharedPreferences(PREF_DESKTOP, Context.MODE_PRIVATE);
        getSharedPreferences(PREF_DOCK, Context.MODE_PRIVATE);
        // Older installs only stored "show-time"; seed "show-date" from it.
        if (!prefs.contains("show-date")) {
            prefs.edit().putBoolean("show-date", prefs.getBoolean("show-time", true)).apply();
        }
        // Shows the stored toggle on the row, off when never set.
        row.updateState(prefs.getBoolean(SECOND_SCREEN_KEY, false));
        // The row is looked up by tag and may be absent; when present it shows the mode field from
        // TvClient's status, or a fixed placeholder text if that field is missing.
        SettingsRow original = (SettingsRow) rootLayout.findViewWithTag("general-tool-original");
        if (original != null) {
            original.setValueText(TvClient.getInstance(activity).readStatus().optString("mode", "待核对"));
        }
    }

    public void refreshInputConfiguration() {
        if (!secondScreen) return;
        // Precondition: onPanelInit must already have added the input-configuration row, because
        // the lookup result is used without a null check.
        SettingsRow row = (SettingsRow) rootLayout.findViewWithTag("input-configuration");
        SharedPreferences prefs = getSharedPreferences("boot-app", Context.MODE_PRIVATE);
        // An empty watch-hdmi value means no input has been set up, so the row shows the setup
        // hint; otherwise it shows the saved watch-label, defaulting to HDMI.
        row.setValueText(prefs.getString("watch-hdmi", "").isEmpty()
                ? "搜索  配对  端口校正"
                : prefs.getString("watch-label", "HDMI"));
    }

    public void saveFocusState() {
        View focus = activity.getCurrentFocus();
        // Records the tag only when focus is inside this panel and the focused view carries a
        // String tag; otherwise the previous focusTag is kept.
        if (focus != null && rootLayout.hasFocus() && focus.getTag() instanceof String) {
            focusTag = (String) focus.getTag();
        }
        // The scroll offset is captured on every call, whether or not focus was recorded.
        scrollPosition = pageViews.scrollView.getScrollY();
    }

    @Override
    public void onPanelShow() {
        View target = focusTag == null ? null : rootLayout.findViewWithTag(focusTag);
        // Falls back to the city row when no tag was saved or the tagged view is missing, hidden
        // or disabled, so focus lands on a row that can take it.
        if (target == null || !target.isShown() || !target.isEnabled()) {
            target = pageViews.cityRow;
        }
        target.requestFocus();
    }

    @Override
    public void onPanelCreate(Bundle state) {
        // Captures current focus and scroll first so the Bundle receives fresh values under the
        // same keys onPanelInit reads back.
        saveFocusState();
        state.putString("focus", focusTag);
        state.putInt("scroll", scrollPosition);
        pageViews.refreshController.saveState(state);
    }

    @Override
    public void onPanelInit(Bundle state) {
        AppManagementActivity page = activity;
        // rootLayout must exist before any tag lookup; the ADB and input refreshers further down
        // depend on it.
        rootLayout = page.createColumn();
        pageViews = new WeatherSection(page);
        page.addScrollableRow(rootLayout, pageViews.scrollView);
        page.attachToBottomBar(rootLayout);
        // The three weather rows lead the focus chain in both modes.
        List rows = Arrays.asList(
                pageViews.cityRow,
                pageViews.refreshRow,
                pageViews.sourceRow);
        if (secondScreen) {
            // Copied into an ArrayList because the Arrays.asList view is fixed-size and cannot
            // take the seven extra rows appended below.
            final ArrayList targets = new ArrayList<>(rows);
            addPanel(pageViews.rowContainer, 12);
            pageViews.rowContainer.addView(page.createSectionLabel(
                    page.useChineseText ? "\u684c\u9762\u4e0e\u542f\u52a8" : "Desktop and startup"));
            LinearLayout desktopGroup = page.createPanel();
            pageViews.rowContainer.addView(desktopGroup);
            secondScreenRow = page.createMenuItem(
                    page.useChineseText ? "\u7b2c\u4e8c\u5c4f\u9690\u85cf\u9996\u5c4f\u5e94\u7528"
                            : "Hide Home apps on second screen", "desktop",
                    "second-screen-hide-home");
            // Same show-date seeding as in applyDesktopSettings, done here so the row is built
            // from the migrated preferences.
            SharedPreferences prefs = getSharedPreferences(PREF_DESKTOP, Context.MODE_PRIVATE);
            getSharedPreferences(PREF_DOCK, Context.MODE_PRIVATE);
            if (!prefs.contains("show-date")) {
                prefs.edit().putBoolean("show-date", prefs.getBoolean("show-time", true)).apply();
            }
            secondScreenRow.updateState(prefs.getBoolean(SECOND_SCREEN_KEY, false));
            // Each row gets its own ClickAction index, 0 to 6 in the order the rows are built.
            secondScreenRow.setOnClickListener(new ClickAction(this,0));
            page.addPanelRow(desktopGroup, secondScreenRow);
            SettingsRow desktopGuardRow = page.createMenuItem(
                    page.useChineseText ? "\u684c\u9762\u7ba1\u7406" : "Desktop management", "shield",
                    "desktop-guard");
            desktopGuardRow.setValueText(TvClient.getInstance(page).readStatus()
                    .optString("summary", "状态待核对"));
            desktopGuardRow.setArrowIcon("arrow");
            desktopGuardRow.setOnClickListener(new ClickAction(this,1));
            page.addPanelRow(desktopGroup, desktopGuardRow);
            SettingsRow backupRow = page.createMenuItem(
                    page.useChineseText ? "\u684c\u9762\u5907\u4efd\u4e0e\u6062\u590d" : "Desktop backup and restore",
                    "", "desktop-backups");
            backupRow.setArrowIcon("arrow");
            backupRow.setOnClickListener(new ClickAction(this,2));
            page.addPanelRow(desktopGroup, backupRow);
            // Starts the asynchronous backup status check; its result arrives later through
            // BackupStatusListener.
            refreshStatus();
            SettingsRow startupDestinationRow = page.createMenuItem(
                    page.useChineseText ? "\u5f00\u673a\u53bb\u5411" : "Startup destination", "desktop",
                    "startup-destination");
            ChildModeStore childMode = new ChildModeStore(this,0);
            // With child mode on, the startup row shows the child-mode label; otherwise it shows
            // the app's own home.
            String startupLabel = childMode.isChildModeOn()
                    ? childMode.getDisplayLabel()
                    : page.useChineseText ? "Quiet TV \u9996\u9875" : "Quiet TV Home";
            startupDestinationRow.setValueText(startupLabel);
            startupDestinationRow.setArrowIcon("arrow");
            startupDestinationRow.setOnClickListener(new ClickAction(this,3));
            page.addPanelRow(desktopGroup, startupDestinationRow);

            addPanel(pageViews.rowContainer, 12);
            pageViews.rowContainer.addView(page.createSectionLabel(
                    page.useChineseText ? "\u8fde\u63a5\u4e0e\u4fe1\u53f7\u6e90" : "Connections and inputs"));
            LinearLayout connectionsGroup = page.createPanel();
            pageViews.rowContainer.addView(connectionsGroup);
            SettingsRow adbManagementRow = page.createMenuItem(
                    "ADB \u7ba1\u7406", "", "adb-management");
            adbManagementRow.setArrowIcon("arrow");
            adbManagementRow.setOnClickListener(new ClickAction(this,4));
            page.addPanelRow(connectionsGroup, adbManagementRow);
            // Called after the ADB row is added, so its tag lookup inside rootLayout finds the
            // row.
            refreshAdbStatus();
            SettingsRow inputConfigRow = page.createMenuItem(
                    page.useChineseText ? "\u4fe1\u53f7\u6e90\u914d\u7f6e" : "Input configuration", "tools",
                    "input-configuration");
            inputConfigRow.setArrowIcon("arrow");
            inputConfigRow.setOnClickListener(new ClickAction(this,5));
            page.addPanelRow(connectionsGroup, inputConfigRow);
            // Must come after addPanelRow, since refreshInputConfiguration does not check for a
            // missing row.
            refreshInputConfiguration();
            SettingsRow tvSettingsRow = page.createMenuItem(
                    page.useChineseText ? "\u539f\u8bbe\u7f6e" : "TV system settings", "tools",
                    "general-system-settings");
            tvSettingsRow.setArrowIcon("arrow");
            tvSettingsRow.setValueText(page.useChineseText ? "\u6253\u4e0d\u5f00\u65f6\u957f\u6309" : "Long-press if it does not open");
            tvSettingsRow.setOnClickListener(new ClickAction(this,6));
            // The long-press handler adds a second path for opening settings, which the row's
            // value text points users to.
            tvSettingsRow.setOnLongClickListener(new LongClickHandler(1,this));
            page.addPanelRow(connectionsGroup, tvSettingsRow);
            // Append order sets focus-chain order and matches the order the rows were added to the
            // screen.
            Collections.addAll(targets, secondScreenRow, desktopGuardRow, backupRow,
                    startupDestinationRow, adbManagementRow, inputConfigRow, tvSettingsRow);
            rows = targets;
        }
        // Rows are passed in list order together with the activity's selected button.
        AppManagementActivity.linkFocusChain(
                (SettingsRow[]) rows.toArray(new SettingsRow[0]), page.getSelectedButton());
        // state is null on a fresh build; otherwise focus, scroll and the refresh controller are
        // restored from the keys onPanelCreate wrote.
        if (state != null) {
            scrollPosition = state.getInt("scroll");
            focusTag = state.getString("focus");
            pageViews.refreshController.restoreState(state);
        }
    }

    @Override
    public void onPanelRefresh() {
        active = true;
        AppManagementActivity page = activity;
        PairingManager.getInstance(page).addObserver(connectionListener);
        pageViews.ready = true;
        WeatherSettingsSheet settings = pageViews.refreshController;
        // If a settings dialog already exists it is shown again and its location synced; the
        // weather service starts only when there is no dialog.
        settings.locationWanted = true;
        if (settings.dialog != null) {
            settings.dialog.dialog.show();
            settings.syncLocation();
        }
        settings.refreshRows();
        if (settings.dialog == null) {
            pageViews.weatherService.start();
        }
        applyDesktopSettings();
        if (secondScreen) {
            AdbLink link = AdbLink.getInstance(page);
            ((CopyOnWriteArrayList) link.listeners).addIfAbsent(updateListener);
            // An existing connection is restarted each time the panel refreshes.
            if (link.isConnected()) link.restart();
            refreshAdbStatus();
            refreshInputConfiguration();
            BackupExecutor backups = BackupExecutor.getInstance(page);
            // As with AdbLink, addIfAbsent prevents a duplicate registration on repeated
            // refreshes.
            backups.listeners.addIfAbsent(settingsChangeListener);
            refreshStatus();
            ((SettingsRow) rootLayout.findViewWithTag("desktop-guard")).setValueText(
                    TvClient.getInstance(page).readStatus().optString("summary", "状态待核对"));
            SettingsRow startupRow = (SettingsRow) rootLayout.findViewWithTag("startup-destination");
            ChildModeStore childMode = new ChildModeStore(this,0);
            String startupLabel = childMode.isChildModeOn()
                    ? childMode.getDisplayLabel()
                    : page.useChineseText ? "Quiet TV \u9996\u9875" : "Quiet TV Home";
            startupRow.setValueText(startupLabel);
        }
        // Posted to the scroll view's message queue, so it runs after this method and the
        // refreshes above have returned.
        pageViews.scrollView.post(new RefreshTask(this,2));
    }

    @Override
    public void onPanelPause() {
        if (secondScreen) {
            AppManagementActivity page = activity;
            BackupExecutor backups = BackupExecutor.getInstance(page);
            // Removes the listeners registered in onPanelRefresh so they stop receiving updates
            // while paused.
            backups.listeners.remove(settingsChangeListener);
            AdbLink.getInstance(page).removeListener(updateListener);
        }
        WeatherSection section = pageViews;
        // Destroys the refresh controller and stops the weather refresher; shutdownNow interrupts
        // running tasks and the executor then accepts no further work.
        section.refreshController.destroy();
        WeatherRefresher weather = section.weatherService;
        weather.stop();
        weather.executor.shutdownNow();
    }

    @Override
    public void onPanelResume() {
        Dialog sheet = dialog;
        // Dismisses the dialog if one is held; nothing happens when the field is null.
        if (sheet != null) sheet.dismiss();
    }

    @Override
    public void onPanelDestroy() {
        AppManagementActivity page = activity;
        // The pairing observer is removed only here, not in onPanelPause.
        PairingManager.getInstance(page).removeObserver(connectionListener);
        if (secondScreen) {
            BackupExecutor backups = BackupExecutor.getInstance(page);
            backups.listeners.remove(settingsChangeListener);
            AdbLink.getInstance(page).removeListener(updateListener);
        }
        // Focus and scroll are captured before the section is reset, so a later onPanelCreate or
        // onPanelShow can use them.
        saveFocusState();
        WeatherSection section = pageViews;
        section.ready = false;
        section.refreshing = false;
        section.refreshController.hide();
        section.weatherService.stop();
        active = false;
    }

    @Override
    public void onLevelChanged(int trimLevel) {
        WeatherSection section = pageViews;
        WeatherSettingsSheet settings = section.refreshController;
        WeatherRefresher weather = settings.tracker;
        // Only level 7431, with a settings dialog present that still wants location, restarts the
        // tracker and forces a refresh; other levels do nothing.
        if (trimLevel == 7431 && settings.dialog != null && settings.locationWanted) {
            weather.start();
            weather.forceRefresh();
        }
    }

    public void launchSystemSettings(boolean forceDetect) {
        AppManagementActivity page = activity;
        // On a forced detect, the previously found entry is first passed to confirmScopeRequest
        // with false and "user".
        if (forceDetect && settingsEntry != null) {
            new HomePrefs(page, 2).confirmScopeRequest(settingsEntry, false, "user");
        }
        HashSet attempted = seenEntries;
        // A normal launch starts from an empty set; a forced one keeps the labels already found.
        if (!forceDetect) attempted.clear();
        SettingsLaunchAttempt found =
                new SettingsRouter2(page).route(
                        Settings.ACTION_SETTINGS, true, attempted, "");
        settingsEntry = found;
        // The found label is added so a later forced detect routes with it included in the set.
        if (found != null) {
            attempted.add(found.label);
            return;
        }
        // An empty set means nothing was ever found, giving the no-entry message; a non-empty set
        // means earlier entries exist, so the message suggests long-press to detect again.
        showError(attempted.isEmpty()
                ? (page.useChineseText
                        ? "\u5f53\u524d\u7535\u89c6\u6ca1\u6709\u53ef\u7528\u7684\u7cfb\u7edf\u8bbe\u7f6e\u5165\u53e3"
                        : "No system settings entry is available on this TV")
                : (page.useChineseText
                        ? "\u6ca1\u6709\u5176\u4ed6\u53ef\u7528\u5165\u53e3\uff0c\u53ef\u957f\u6309\u540e\u91cd\u65b0\u68c0\u6d4b"
                        : "No further entry is available; long-press to detect again"));
    }

    public void refreshAdbStatus() {
        if (!secondScreen) return;
        // Tolerates calls before the layout exists and a missing row, unlike
        // refreshInputConfiguration.
        if (rootLayout == null) return;
        SettingsRow adbRow = (SettingsRow) rootLayout.findViewWithTag("adb-management");
        if (adbRow != null) {
            adbRow.setValueText(AdbLink.getInstance(activity).getStatus());
        }
    }

    public void refreshStatus() {
        // Not limited to second-screen mode; runs FlagToggler(10) on BackupExecutor and reports
        // the result to BackupStatusListener for this page.
        BackupExecutor.getInstance(activity).runAsync(
                new FlagToggler(10), new BackupStatusListener(this));
    }

}
