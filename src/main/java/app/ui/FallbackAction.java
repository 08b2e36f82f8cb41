/*
 * Runs one numbered action against a ChildModePanel. run switches on kind, and many kinds only
 * wrap another kind in a new FallbackAction and hand it to verifyThenRun, a PIN dialog or
 * runOnUiThread, so one user action becomes a chain such as 0 then 19. Several kinds that refresh
 * the panel first check panel.active. The kinds that build dialogs (9, 13, 20) store the dialog in
 * panel.activeDialog or panel.pendingDialog before attaching a dismiss handler. Kind 20 builds the
 * per-app usage-time sheet, where the button tasks share the rule, the flag arrays and a one-slot
 * runnables array so any button can rerun the same layout updater.
 */
package app.ui;

import android.content.pm.ResolveInfo;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;


import java.util.Objects;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import app.core.TaskRunnable;

/** Deferred action on the child-mode panel; {@code kind} selects which one runs. */
public final class FallbackAction implements Runnable {
    /**
     * Picks the branch of run; values 0 to 24 have their own case, and any other value, such as 25
     * passed by kind 14, falls to the default.
     */
    public final int kind;
    public final ChildModePanel panel;

    public FallbackAction(ChildModePanel panel, int kind) {
        this.kind = kind;
        this.panel = panel;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        final ChildModePanel panel = this.panel;
        switch (kind) {
            // Kinds 0, 1, 2, 3 and 5 do no work of their own: they pass kinds 19, 20, 18, 9 and 13
            // to verifyThenRun, so the real work happens in that later case.
            case 0:
                panel.verifyThenRun(new FallbackAction(panel, 19));
                return;
            case 1:
                panel.verifyThenRun(new FallbackAction(panel, 20));
                return;
            case 2:
                panel.verifyThenRun(new FallbackAction(panel, 18));
                return;
            case 3:
                panel.verifyThenRun(new FallbackAction(panel, 9));
                return;
            case 4:
                if (panel.active) {
                    panel.refreshState();
                    // Focus starts from row 6 when the panel's focusTag is "child-questions",
                    // otherwise from row 2.
                    panel.focusRowFrom("child-questions".equals(panel.focusTag) ? 6 : 2);
                }
                return;
            case 5:
                panel.verifyThenRun(new FallbackAction(panel, 13));
                return;
            case 6:
                // Kinds 6 and 8 move their refresh onto the activity's UI thread as kinds 12 and
                // 11.
                panel.activity.runOnUiThread(new FallbackAction(panel, 12));
                return;
            case 7:
                if (panel.active) {
                    panel.refreshAppList();
                    // With a pending dialog open, only the list adapter is notified and the panel
                    // rows are not rebuilt under the dialog; with none open, refreshState redraws
                    // the panel.
                    if (panel.pendingDialog == null) {
                        panel.refreshState();
                        return;
                    } else {
                        panel.listAdapter.notifyDataSetChanged();
                        return;
                    }
                }
                return;
            case 8:
                panel.activity.runOnUiThread(new FallbackAction(panel, 11));
                return;
            case 9: {
                final HostActivity activity = panel.activity;
                Objects.requireNonNull(activity);
                // Builds the parental settings sheet. A fresh column becomes
                // panel.settingsContainer, which rebuildSettingsPanel fills and in which kind 24
                // later looks up the recovery row by tag.
                final SheetDialog holder = new SheetDialog(activity, "家长设置", null);
                FocusAwareDialog dialog = holder.dialog;
                Objects.requireNonNull(dialog);
                // Dismisses through DialogDismissTask2 variant 0, the same closer kinds 13 and 20
                // use.
                holder.addCloseButton("关闭", new DialogDismissTask2(dialog, 0));
                holder.setActionsVisible(false);
                LinearLayout layout = panel.settingsContainer = activity.createColumn();
                holder.contentLayout.addView(layout);
                // activeDialog is set before the dismiss handler is attached; kind 24 acts only
                // while this field is non-null.
                panel.activeDialog = dialog;
                dialog.setOnDismissListener(new DismissHandler3(4, panel));
                panel.rebuildSettingsPanel();
                // The sheet opens focused on settingRows.get(0), so rebuildSettingsPanel must run
                // first and leave at least one row.
                holder.show((View) panel.settingRows.get(0));
                return;
            }
            case 10:
                // With a stored credential, kind 14 opens the PIN dialog; without one, kind 15
                // refreshes the panel and moves focus.
                panel.verifyThenRun(panel.prefs.hasCredential() ? new FallbackAction(panel, 14) : new FallbackAction(panel, 15));
                return;
            case 11:
                if (panel.active) {
                    panel.refreshAppList();
                    return;
                }
                return;
            case 12:
                if (panel.active) {
                    panel.refreshState();
                    return;
                }
                return;
            case 13: {
                final ChildModePanel childPanel = this.panel;
                float density = childPanel.density;
                // Builds the rest-screen picker. DesktopBackupManager supplies the sheet as owner,
                // its dialog as store and the content column as source, and they are cast back
                // here.
                final DesktopBackupManager helper = new DesktopBackupManager(childPanel, "休息屏保");
                SheetDialog sheet = (SheetDialog) helper.owner;
                FocusAwareDialog dialog = (FocusAwareDialog) helper.store;
                Objects.requireNonNull(dialog);
                sheet.addCloseButton("关闭", new DialogDismissTask2(dialog, 0));
                sheet.setActionsVisible(false);
                helper.showMessage("达到使用时长后进入休息屏保。");
                final HostActivity activity = childPanel.activity;
                LinearLayout row = activity.createRow();
                ((LinearLayout) helper.source).addView(row);
                final String[] labels = {"云朵", "树林", "星空"};
                final String[] assetNames = {"cloud", "forest", "space"};
                // themeValues maps each tile position to a stored rest theme, so tile 0 stands for
                // theme 1 and tile 1 for theme 0. The fill, stroke and check mark below all
                // compare getRestTheme with themeValues[i].
                final int[] themeValues = {1, 0, 2};
                for (int i = 0; i < 3; i++) {
                    LinearLayout item = activity.createColumn();
                    item.setGravity(17);
                    item.setPadding(childPanel.scaledPx(6.4f), childPanel.scaledPx(6.4f), childPanel.scaledPx(6.4f), childPanel.scaledPx(6.4f));
                    item.setFocusable(true);
                    item.setFocusableInTouchMode(true);
                    item.setClickable(true);
                    item.setContentDescription("休息屏保" + labels[i]);
                    float itemDensity = childPanel.density;
                    // The tile of the current theme gets the other fill and stroke pair; the color
                    // ints pass unchanged to RoundedDrawable.
                    int fillColor = childPanel.prefs.getRestTheme() == themeValues[i] ? 704643071 : 234881023;
                    int strokeColor = childPanel.prefs.getRestTheme() == themeValues[i] ? -1 : 704643071;
                    item.setBackgroundDrawable(new RoundedDrawable(itemDensity, 12.0f, 12.0f, fillColor, strokeColor, false, false));
                    ImageView thumb = new ImageView(activity);
                    thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    // Thumbnails decode with inSampleSize 4, a quarter of the width and height. If
                    // the asset fails to open, the tile keeps an empty ImageView and the loop goes
                    // on.
                    try (InputStream stream = childPanel.getAssets().open("child-rest/" + assetNames[i] + ".webp")) {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inSampleSize = 4;
                        thumb.setImageBitmap(BitmapFactory.decodeStream(stream, null, options));
                    } catch (IOException unused) {
                    }
                    int thumbHeight = childPanel.scaledPx(99.84f);
                    item.addView(thumb, new LinearLayout.LayoutParams(-1, thumbHeight));
                    TextView label = activity.createTextView(labels[i], 12);
                    app.ui.QuickControlsPanel.applyBaseTextStyle(label, 15.36f, 23.04f, density, -1);
                    label.setText(CheckLabelDrawable.labelWithCheck(labels[i], childPanel.prefs.getRestTheme() == themeValues[i], density));
                    label.setGravity(17);
                    item.addView(label);
                    // Zero width with weight 1 splits the row into three equal tiles; only tiles
                    // after the first get a left margin, so the outer edges stay flush.
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1.0f);
                    if (i > 0) {
                        params.leftMargin = childPanel.scaledPx(12.8f);
                    }
                    row.addView(item, params);
                    item.setOnTouchListener(new ClickTouchListener(item));
                    // The click listener receives the index together with the same themeValues,
                    // labels and row used to style the tiles here.
                    item.setOnClickListener(new OptionClickListener(childPanel, themeValues, i, helper, row, labels));
                }
                // pendingDialog is set before the dismiss listener, so a kind 7 refresh while the
                // picker is open only notifies the adapter.
                childPanel.pendingDialog = dialog;
                dialog.setOnDismissListener(new DismissHandler(childPanel, helper, 5));
                // Focus goes to the tile of the stored theme by inverting themeValues: theme 0 is
                // tile 1, theme 1 is tile 0 and any other value is tile 2. For example, theme 2
                // focuses the third tile.
                helper.attachView(row.getChildAt(childPanel.prefs.getRestTheme() == 0 ? 1 : childPanel.prefs.getRestTheme() == 1 ? 0 : 2));
                return;
            }
            case 14:
                // Kind 25 has no case and falls to the default, which does what kind 15 does once
                // the PIN dialog calls it.
                DialogRegistry.showPinDialog(panel.activity, new FallbackAction(panel, 25), true, null);
                return;
            case 15:
                panel.refreshState();
                panel.focusPreviousRow(3);
                return;
            case 16:
                panel.handleBack();
                return;
            case 17:
                DialogRegistry.showRecoveryCodeDialog(panel.activity, panel.prefs, new FallbackAction(panel, 24));
                return;
            case 18:
                ((QuizQuestionEditor) panel.quizController.editor).loadSelection();
                return;
            case 19: {
                final ChildModeStore prefs = panel.prefs;
                // Flips the stored child-mode flag. When setEnabled returns false, only a toast is
                // shown and the panel is not refreshed.
                if (!prefs.setEnabled(!prefs.isChildModeOn())) {
                    panel.showToast("保存失败，请重试");
                    return;
                } else {
                    panel.refreshState();
                    panel.focusPreviousRow(0);
                    return;
                }
            }
            case 20: {
                final ChildModePanel childPanel = this.panel;
                HostActivity activity = childPanel.activity;
                // Nothing is built unless lockVerified is set and a package is selected, and a
                // locked rule also ends the action without any message.
                if (childPanel.lockVerified && !childPanel.selectedPackage.isEmpty()) {
                    final ChildModeRule rule = childPanel.prefs.getRule(childPanel.selectedPackage);
                    if (!rule.locked) {
                        // copiedRule, credential and weekMask capture the state at open time and
                        // go to UsageSaveTask beside the live rule that the button tasks receive.
                        final ChildModeRule copiedRule = rule.copy();
                        final String credential = childPanel.prefs.getCredential();
                        final int weekMask = rule.weekdayMask;
                        // limitFlags[0] is true when the limit in whole minutes is not 30, 60 or
                        // 120. For example, limitMillis 5400000 is 90 minutes, so it is flagged.
                        // One-element arrays are shared by reference with the tasks built below.
                        final boolean[] limitFlags = {!Arrays.asList(new Long[] {
                                Long.valueOf(30), Long.valueOf(60), Long.valueOf(120)
                        }).contains(Long.valueOf(rule.limitMillis / 60000L))};
                        final int weekMaskValue = rule.weekdayMask;
                        // weekFlags[0] is true when the weekday mask is none of the three values
                        // 127, 31 and 96.
                        final boolean[] weekFlags = {weekMaskValue != 127 && weekMaskValue != 31 && weekMaskValue != 96};
                        DeviceRules style = childPanel.uiStyle;
                        Objects.requireNonNull(style);
                        ResolveInfo info = childPanel.findSelectedInfo();
                        // The sheet subtitle is read from appSettingsCache, keyed by the selected
                        // ResolveInfo's package name.
                        String appName = (String) childPanel.appSettingsCache.get(info.activityInfo.packageName);
                        PromptDialog prompt = new PromptDialog(style, "使用时长", appName, "timer", 825.6f, true);
                        app.ui.AdaptiveLinearLayout content = prompt.content;
                        content.setTag("child-time-sheet");
                        prompt.width = 840.0f;
                        LinearLayout topBar = prompt.topBar;
                        // The top bar moves into a ScrollView at its old index with weight 1, so
                        // tall content scrolls inside the space left in the dialog.
                        int topIndex = content.indexOfChild(topBar);
                        content.removeView(topBar);
                        HostActivity host = (HostActivity) style.host;
                        ScrollView scrollView = new ScrollView(host);
                        scrollView.setFocusable(false);
                        scrollView.setClipToPadding(true);
                        scrollView.setClipChildren(true);
                        scrollView.setVerticalScrollBarEnabled(false);
                        content.setClipChildren(true);
                        scrollView.addView(topBar);
                        content.addView(scrollView, topIndex, new LinearLayout.LayoutParams(-1, -2, 1.0f));
                        // runnables[0] stays null until the ScheduleOptionsUpdater exists. The
                        // button tasks get the array, not the updater, because the updater needs
                        // every button and is created last.
                        Runnable[] runnables = {null};
                        // Each list holds one group's buttons in creation order, so list position
                        // matches modeIndex, presetIndex, dayIndex or durationIndex, and all four
                        // go to the updater.
                        final ArrayList modeButtons = new ArrayList();
                        final ArrayList presetButtons = new ArrayList();
                        final ArrayList dayButtons = new ArrayList();
                        final ArrayList durationButtons = new ArrayList();
                        childPanel.uiStyle.addSpacer(topBar, 22.0f);
                        ViewGroup modeRow = activity.createRow();
                        int groupHeight = childPanel.uiStyle.dp(56.0f);
                        topBar.addView(modeRow, new LinearLayout.LayoutParams(-1, groupHeight));
                        String[] modeLabels = {"不限制", "单次限时", "循环限时"};
                        for (int modeIndex = 0; modeIndex < 3; modeIndex++) {
                            // Each mode button runs a FlagRunnable variant 0 on the live rule, and
                            // the same task object is handed to the button's focus listener.
                            FlagRunnable flag = new FlagRunnable(rule, modeIndex, runnables, 0);
                            AlphaFadeView button = childPanel.uiStyle.createKey(flag, modeLabels[modeIndex], false);
                            button.setId(View.generateViewId());
                            button.setTag("child-mode-" + modeIndex);
                            button.setTextSize(0, childPanel.uiStyle.scale(20.16f));
                            childPanel.uiStyle.styleKey(button);
                            button.setOnFocusChangeListener(new FocusChangeListener(0, flag));
                            modeButtons.add(button);
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -1, 1.0f);
                            if (modeIndex > 0) {
                                params.leftMargin = childPanel.uiStyle.dp(12.0f);
                            }
                            modeRow.addView(button, params);
                        }
                        LinearLayout repeatSection = activity.createColumn();
                        repeatSection.setTag("child-repeat-section");
                        topBar.addView(repeatSection, new LinearLayout.LayoutParams(-1, -2));
                        childPanel.uiStyle.addSpacer(repeatSection, 22.0f);
                        repeatSection.addView(childPanel.uiStyle.createTitle("重复日期", 21.0f, 30.0f, -1));
                        childPanel.uiStyle.addSpacer(repeatSection, 10.0f);
                        ViewGroup presetRow = activity.createRow();
                        int presetHeight = childPanel.uiStyle.dp(54.0f);
                        repeatSection.addView(presetRow, new LinearLayout.LayoutParams(-1, presetHeight));
                        String[] presetLabels = {"每天", "周一至周五", "周六和周日", "自定义"};
                        for (int presetIndex = 0; presetIndex < 4; presetIndex++) {
                            // Preset buttons share weekFlags and the rule through ThreadTask
                            // variant 3, which also goes to their focus listener.
                            ThreadTask presetTask = new ThreadTask(weekFlags, presetIndex, rule, runnables, 3);
                            AlphaFadeView button = childPanel.uiStyle.createKey(presetTask, presetLabels[presetIndex], false);
                            button.setId(View.generateViewId());
                            button.setTag("child-repeat-preset-" + presetIndex);
                            button.setPadding(0, 0, 0, 0);
                            button.setTextSize(0, childPanel.uiStyle.scale(18.0f));
                            childPanel.uiStyle.styleKey(button);
                            button.setOnFocusChangeListener(new FocusChangeListener(1, presetTask));
                            presetButtons.add(button);
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -1, 1.0f);
                            if (presetIndex > 0) {
                                params.leftMargin = childPanel.uiStyle.dp(9.0f);
                            }
                            presetRow.addView(button, params);
                        }
                        ViewGroup contentGroup = content;
                        ViewGroup barGroup = topBar;
                        LinearLayout customSection = activity.createColumn();
                        repeatSection.addView(customSection);
                        customSection.setTag("child-repeat-custom");
                        childPanel.uiStyle.addSpacer(customSection, 18.0f);
                        ViewGroup customRow = activity.createRow();
                        int customHeight = childPanel.uiStyle.dp(56.0f);
                        customSection.addView(customRow, new LinearLayout.LayoutParams(-1, customHeight));
                        for (int dayIndex = 0; dayIndex < 7; dayIndex++) {
                            // Each day label takes one character at dayIndex from the weekday
                            // string. Day buttons use FlagRunnable variant 1 and, unlike the other
                            // groups, get no focus listener.
                            String dayLabel = "周" + "一二三四五六日".charAt(dayIndex);
                            AlphaFadeView button = childPanel.uiStyle.createKey(new FlagRunnable(rule, dayIndex, runnables, 1), dayLabel, false);
                            button.setId(View.generateViewId());
                            button.setTag("child-repeat-day-" + dayIndex);
                            button.setPadding(0, 0, 0, 0);
                            button.setTextSize(0, childPanel.uiStyle.scale(18.5f));
                            childPanel.uiStyle.styleKey(button);
                            dayButtons.add(button);
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -1, 1.0f);
                            if (dayIndex > 0) {
                                params.leftMargin = childPanel.uiStyle.dp(9.0f);
                            }
                            customRow.addView(button, params);
                        }
                        LinearLayout durationSection = activity.createColumn();
                        // The duration section is added to the top bar directly, after the repeat
                        // section rather than inside it.
                        barGroup.addView(durationSection);
                        childPanel.uiStyle.addSpacer(durationSection, 20.0f);
                        View divider = new View(childPanel);
                        divider.setBackgroundColor(553648127);
                        int dividerHeight = childPanel.uiStyle.dp(1.0f);
                        durationSection.addView(divider, new LinearLayout.LayoutParams(-1, dividerHeight));
                        childPanel.uiStyle.addSpacer(durationSection, 16.0f);
                        TextView availableTitle = childPanel.uiStyle.createTitle("每日可用", 21.0f, 30.0f, -1);
                        durationSection.addView(availableTitle);
                        childPanel.uiStyle.addSpacer(durationSection, 10.0f);
                        ViewGroup durationRow = activity.createRow();
                        int durationRowHeight = childPanel.uiStyle.dp(54.0f);
                        durationSection.addView(durationRow, new LinearLayout.LayoutParams(-1, durationRowHeight));
                        LinearLayout timeRow = activity.createColumn();
                        durationSection.addView(timeRow);
                        childPanel.uiStyle.addSpacer(timeRow, 14.0f);
                        LinearLayout timeInputs = activity.createRow();
                        timeInputs.setGravity(17);
                        int pickerHeight = childPanel.uiStyle.dp(58.0f);
                        timeRow.addView(timeInputs, new LinearLayout.LayoutParams(-1, pickerHeight));
                        // The stored limit splits into hours and minutes of whole minutes, and
                        // integer division drops the seconds. For example, 90 minutes fills 1 and
                        // 30.
                        EditText hoursField = childPanel.uiStyle.createInputField(2, String.valueOf(rule.limitMillis / 60000L / 60L), "小时");
                        EditText minutesField = childPanel.uiStyle.createInputField(2, String.valueOf(rule.limitMillis / 60000L % 60L), "分钟");
                        hoursField.setTag("child-hours");
                        minutesField.setTag("child-minutes");
                        int hoursWidth = childPanel.uiStyle.dp(112.0f);
                        int hoursHeight = childPanel.uiStyle.dp(58.0f);
                        timeInputs.addView(hoursField, new LinearLayout.LayoutParams(hoursWidth, hoursHeight));
                        TextView hoursUnit = childPanel.uiStyle.createTitle(" 小时", 17.28f, 32.0f, -1275068417);
                        int hoursUnitWidth = childPanel.uiStyle.dp(65.0f);
                        timeInputs.addView(hoursUnit, new LinearLayout.LayoutParams(hoursUnitWidth, -1));
                        int minutesWidth = childPanel.uiStyle.dp(112.0f);
                        int minutesHeight = childPanel.uiStyle.dp(58.0f);
                        timeInputs.addView(minutesField, new LinearLayout.LayoutParams(minutesWidth, minutesHeight));
                        TextView minutesUnit = childPanel.uiStyle.createTitle(" 分钟", 17.28f, 32.0f, -1275068417);
                        int minutesUnitWidth = childPanel.uiStyle.dp(65.0f);
                        timeInputs.addView(minutesUnit, new LinearLayout.LayoutParams(minutesUnitWidth, -1));
                        childPanel.uiStyle.addSpacer(timeRow, 14.0f);
                        LinearLayout keypad = childPanel.uiStyle.buildKeypad(prompt, hoursField, minutesField);
                        timeRow.addView(keypad);
                        String[] durationLabels = {"30 分钟", "1 小时", "2 小时", "自定义"};
                        for (int durationIndex = 0; durationIndex < 4; durationIndex++) {
                            // Each duration button wraps a DispatchTask in a TaskRunnable variant
                            // 10 that also holds the index and hoursField; the bare DispatchTask
                            // goes to the focus listener.
                            Runnable prepare = new DispatchTask(durationIndex, limitFlags, rule, hoursField, minutesField, runnables);
                            DeviceRules style2 = childPanel.uiStyle;
                            final String durationLabel = durationLabels[durationIndex];
                            AlphaFadeView button = style2.createKey(new TaskRunnable(prepare, durationIndex, hoursField, 10), durationLabel, false);
                            button.setId(View.generateViewId());
                            button.setTag("child-duration-" + durationIndex);
                            button.setPadding(0, 0, 0, 0);
                            button.setTextSize(0, childPanel.uiStyle.scale(19.0f));
                            childPanel.uiStyle.styleKey(button);
                            button.setOnFocusChangeListener(new FocusChangeListener(2, prepare));
                            durationButtons.add(button);
                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -1, 1.0f);
                            if (durationIndex > 0) {
                                params.leftMargin = childPanel.uiStyle.dp(9.0f);
                            }
                            durationRow.addView(button, params);
                        }
                        LinearLayout hintRow = activity.createColumn();
                        childPanel.uiStyle.addSpacer(hintRow, 18.0f);
                        TextView hintText = childPanel.uiStyle.createTitle("", 15.5f, 32.0f, 1946157055);
                        hintText.setTag("child-time-hint");
                        hintText.setGravity(17);
                        hintText.setMaxLines(2);
                        hintRow.addView(hintText);
                        // The hint row is inserted at one less than the button row's index, ahead
                        // of the child just above the buttons.
                        contentGroup.addView(hintRow, contentGroup.indexOfChild(prompt.buttonRow) - 1, new LinearLayout.LayoutParams(-1, -2));
                        TvDialog dialog = prompt.dialog;
                        Objects.requireNonNull(dialog);
                        AlphaFadeView cancelButton = prompt.addButton(new DialogDismissTask2(dialog, 0), "取消", false);
                        // Save gets the live rule and the open-time copy, mask and credential,
                        // plus the day buttons, the flags, both fields, the hint view and the
                        // prompt.
                        AlphaFadeView saveButton = prompt.addButton(new UsageSaveTask(childPanel, rule, hintText, dayButtons, limitFlags, hoursField, minutesField, weekMask, credential, copiedRule, prompt), "保存", true);
                        cancelButton.setTag("child-time-cancel");
                        saveButton.setTag("child-time-save");
                        DeviceRules.linkFocusUp(prompt, keypad);
                        // The updater runs once here so the sheet has its first layout before
                        // show; after that the button tasks reach it through runnables[0].
                        Runnable update = new ScheduleOptionsUpdater(childPanel, modeButtons, modeLabels, rule, repeatSection, customSection, weekFlags, presetButtons, presetLabels, dayButtons, durationSection, availableTitle, divider, timeRow, limitFlags, keypad, durationButtons, durationLabels, hintRow, hintText, prompt, hoursField, cancelButton, saveButton, minutesField);
                        runnables[0] = update;
                        update.run();
                        // pendingDialog is set before the dismiss listener is attached. Per kind 7,
                        // a list refresh while this dialog is open then only touches the adapter.
                        childPanel.pendingDialog = dialog;
                        dialog.setOnDismissListener(new DismissHandler(childPanel, prompt, 4));
                        // Focus opens on the button of the rule's current mode, so rule.mode must
                        // index modeButtons, meaning 0, 1 or 2.
                        prompt.show((View) modeButtons.get(rule.mode));
                    }
                }
                return;
            }
            case 21: {
                ChildQrCard card = panel.networkMonitor;
                Objects.requireNonNull(card);
                // Unlike the other guarded kinds, this passes a DeferredAction3 built on the
                // panel's networkMonitor card.
                panel.verifyThenRun(new DeferredAction3(card, 1));
                return;
            }
            case 22:
                // Kind 22 passes kind 17 to the PIN dialog, 17 opens the recovery code dialog with
                // 24 as its follow-up, and 24 refocuses the recovery row.
                DialogRegistry.showPinDialog(panel.activity, new FallbackAction(panel, 17), false, null);
                return;
            case 23:
                if (panel.active) {
                    // The quiz data reloads before onPanelShow, and only while the panel is
                    // active.
                    panel.quizController.reload();
                    panel.onPanelShow();
                    return;
                }
                return;
            case 24:
                // settingsContainer is searched only while activeDialog is set; if no view has the
                // "child-recovery" tag, the action ends without effect.
                if (panel.activeDialog != null) {
                    View view = panel.settingsContainer.findViewWithTag("child-recovery");
                    if (view != null) {
                        view.requestFocusFromTouch();
                        return;
                    }
                    return;
                }
                return;
            default:
                // Any kind without its own case, 25 included, refreshes and moves focus back from
                // row 3, as kind 15 does.
                panel.refreshState();
                panel.focusPreviousRow(3);
                return;
        }
    }
}
