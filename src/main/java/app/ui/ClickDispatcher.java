/*
 * Routes every click to one of fifteen behaviors chosen by kind when the listener is built. Kinds
 * 0 to 13 each cast target and payload to their own types, and any other kind falls through to a
 * wallpaper preview on a WallpaperScreen. A kind paired with the wrong target or payload type
 * fails with a ClassCastException only when clicked. Several kinds run a payload Runnable only
 * while their owner is not busy, so clicks during work are dropped rather than queued. Others
 * update selection state on the target, or build and show SheetDialog sheets.
 */
package app.ui;

import android.app.Dialog;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.dialog.DispatchTask;

import home.quiet.tv.AppManagementActivity;
import home.quiet.tv.HomeAppActionsActivity;

import java.util.Objects;

import java.io.IOException;
import java.util.ArrayList;
import java.util.WeakHashMap;

public final class ClickDispatcher implements View.OnClickListener {

    /**
     * Selects the branch in onClick; values outside 0 to 13 take the wallpaper preview path.
     */
    public final int kind;

    public final Object target;

    public final Object payload;

    public ClickDispatcher(Object target, Object payload, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void onClick(View view) {
        int type = this.kind;
        Object target = this.target;
        Object payload = this.payload;
        switch(type) {
        case 0: {
            final CoverSheetController controller = (CoverSheetController) target;
            final FrameLayout preview = (FrameLayout) payload;
            // The preview takes focus first; chosen is then set before the background and
            // apply-button updates run.
            preview.requestFocusFromTouch();
            controller.chosen = true;
            controller.updateCandidateBackground();
            controller.updateApplyEnabled();
            return;
        }
        case 1: {
            final DesktopBackupSheet sheet = (DesktopBackupSheet) target;
            final Runnable action = (Runnable) payload;
            // Clicks while the sheet is busy are dropped, not deferred; kinds 3, 5 and 13 follow
            // the same pattern with saving, busy and busy.
            if (!sheet.busy)
                action.run();
            return;
        }
        case 2: {
            final MediaLibraryPanel panel = (MediaLibraryPanel) target;
            final ThemeInfo theme = (ThemeInfo) payload;
            // Removes the theme's id from the selection, then refreshes the info display.
            panel.selectionSource.remove(theme.themeId);
            panel.updateInfo();
            return;
        }
        case 3: {
            final WallpaperSettings settings = (WallpaperSettings) target;
            final Runnable action = (Runnable) payload;
            if (!settings.saving)
                action.run();
            return;
        }
        case 4: {
            final WeatherSection section = (WeatherSection) target;
            final AppManagementActivity activity = (AppManagementActivity) payload;
            WeatherRefresher refresher = section.weatherService;
            // Nothing happens while weather is disabled. A click during a running refresh only
            // shows a wait message.
            if (section.locationSettings.isWeatherEnabled()) {
                String message;
                String en;
                if (section.refreshing) {
                    message = "正在刷新天气，请稍候";
                    en = "Updating weather. Please wait.";
                }
                else {
                    // refreshing is set and refreshPending cleared before refresh(true), so the
                    // call can report back through them. If refreshing is still set, or
                    // refreshPending became set, the refresh counts as still running and the click
                    // ends here.
                    section.refreshing = true;
                    section.refreshPending = false;
                    refresher.refresh(true);
                    if (!section.refreshing || section.refreshPending)
                        return;
                    // Otherwise the refresh finished during the call: a non-empty statusMessage is
                    // shown as a warning, and if it is empty a retry hint is shown instead.
                    section.refreshing = false;
                    String status = refresher.statusMessage;
                    if (!status.isEmpty()) {
                        Toaster.showWarning(activity, status);
                        return;
                    }
                    message = "请稍后再次刷新";
                    en = "Please try refreshing again shortly.";
                }
                // Both language variants go to localize, and the chosen text goes to
                // requestThumbnail.
                activity.requestThumbnail(section.localize(message, en));
            }
            return;
        }
        case 5: {
            final FileToolsController controller = (FileToolsController) target;
            final Runnable action = (Runnable) payload;
            if (!controller.busy)
                action.run();
            return;
        }
        case 6: {
            final HomeAppActionsActivity activity = (HomeAppActionsActivity) target;
            final LaunchTarget launch = (LaunchTarget) payload;
            int defaultIndex = HomeAppActionsActivity.DEFAULT_FLAGS;
            DispatchRunnable runnable = new DispatchRunnable(activity, launch, 13);
            WeakHashMap states = KeyTracker.viewStates;
            // The dispatch runnable runs synchronously within the click, before the select key is
            // reported to KeyTracker.
            runnable.run();
            view.getContext();
            KeyTracker.reportSelectKey();
            return;
        }
        case 7: {
            final HomeButtonSheet sheet = (HomeButtonSheet) target;
            final String key = (String) payload;
            // Works on a copy; slotState.buttons stays unchanged until requestSave. An empty
            // replaceSlot appends; otherwise replaceSlot must be in the list, because indexOf
            // returns -1 for a missing entry and set then throws.
            ArrayList keys = new ArrayList(sheet.slotState.buttons);
            if (sheet.replaceSlot.isEmpty())
                keys.add(key);
            else
                keys.set(keys.indexOf(sheet.replaceSlot), key);
            String message;
            // The message follows replaceSlot in the same way as the list change: the replaced
            // text when a slot was targeted, the added text otherwise.
            if (!sheet.replaceSlot.isEmpty())
                message = "首页按钮已替换";
            else
                message = "已添加首页按钮";
            sheet.requestSave(keys, key, message);
            return;
        }
        case 8: {
            final QuickPanelView panel = (QuickPanelView) target;
            final String key = (String) payload;
            panel.callbacks.accept(key);
            return;
        }
        case 9: {
            final BatchIconDialog batch = (BatchIconDialog) target;
            final ChoiceItem choiceItem = (ChoiceItem) payload;
            java.util.Map<String, String> manualPicks = batch.manualPicks;
            String key = choiceItem.packageName;
            String label = choiceItem.name;
            java.util.List<?> options = choiceItem.candidates;
            String message;
            // Clicking an item that already has a manual pick clears it, and an item with exactly
            // one candidate gets that candidate picked without a dialog. Both cases rebuild
            // through populate with the tag prefix plus the package name.
            if (manualPicks.containsKey(key)) {
                manualPicks.remove(key);
                message = "batch-choice-";
            }
            else if (options.size() == 1) {
                manualPicks.put(key, (String) options.get(0));
                message = "batch-choice-";
            }
            else {
                // Several candidates open a chooser sheet instead, and populate is not called on
                // this path.
                AppManagementActivity activity = batch.activity;
                Objects.requireNonNull(activity);
                String title = batch.localize("为 " + label + " 选择图标", "Choose icon for " + label);
                SheetDialog chooseDialog = new SheetDialog(activity, title, null);
                batch.preview = chooseDialog;
                String backLabel = batch.localize("返回", "Back");
                Dialog dialog = chooseDialog.dialog;
                Objects.requireNonNull(dialog);
                chooseDialog.addCloseButton(backLabel, new DialogDismissTask2(dialog, 0));
                chooseDialog.setActionsVisible(false);
                chooseDialog.markLayoutPending(380.0F, 480.0F);
                android.widget.ImageView imageView = new android.widget.ImageView(activity);
                imageView.setScaleType(android.widget.ImageView.ScaleType.FIT_CENTER);
                int h = activity.toPixels(96.0F);
                android.widget.LinearLayout.LayoutParams params = new android.widget.LinearLayout.LayoutParams(-1, h);
                params.bottomMargin = activity.toPixels(12.0F);
                ScrollSizeView scrollView = chooseDialog.scrollView;
                android.view.ViewGroup root = chooseDialog.root;
                int index = root.indexOfChild(scrollView);
                // The preview image is inserted directly above the scroll view. The sheet height
                // then shrinks by 108 to make room but never goes below 120: 480 becomes 372, and
                // 200 becomes 120.
                root.addView(imageView, index, params);
                chooseDialog.sheetHeight = Math.max(120.0F, chooseDialog.sheetHeight - 108.0F);
                // A one-element array gives every focus listener and the dismiss listener one
                // shared mutable slot for the pending download handle.
                DownloadHandle[] pendingTasks = new DownloadHandle[1];
                Object tasks = null;
                pendingTasks[0] = null;
                java.util.List icons = (java.util.List) batch.catalog.candidates(choiceItem);
                for (int i = 0; i < icons.size(); i++) {
                    String iconKey = (String) icons.get(i);
                    IconSet icon = batch.catalog.findMatch(iconKey);
                    // Candidates the catalog cannot match get no button.
                    if (icon != null) {
                        String label2;
                        if (activity.useChineseText)
                            label2 = icon.name;
                        else
                            label2 = icon.englishName;
                        View button = chooseDialog.addContentButton(label2, new DispatchTask(batch, choiceItem, iconKey, chooseDialog, 13));
                        button.setTag("batch-icon-" + iconKey);
                        // The first button becomes the default focus, and the button whose key
                        // equals the current manual pick replaces it. With no matched candidate,
                        // show receives null.
                        if (tasks == null || iconKey.equals(manualPicks.get(key)))
                            tasks = button;
                        FocusPreviewListener listener = new FocusPreviewListener(batch, pendingTasks, imageView, icon, chooseDialog);
                        button.setOnFocusChangeListener(listener);
                    }
                }
                BatchDismissListener listener = new BatchDismissListener(batch, pendingTasks, chooseDialog, choiceItem);
                dialog.setOnDismissListener(listener);
                chooseDialog.show((View) tasks);
                return;
            }
            batch.populate(message + key);
            return;
        }
        case 10: {
            final AppListAdapter adapter = (AppListAdapter) target;
            final IconSet icon = (IconSet) payload;
            BatchModePanel page = (BatchModePanel) adapter.panel;
            // Selects the clicked icon only when it differs, then looks it up again in page.icons
            // by id; selectedIcon stays null if no entry matches.
            if (!page.selectedIcon.equals(icon.id))
                page.selectIcon(icon);
            IconSet selectedIcon = null;
            java.util.Iterator<IconSet> iterator = page.icons.iterator();
            IconSet candidate;
            do {
                if (!iterator.hasNext()) {
                    candidate = null;
                    break;
                }
                candidate = iterator.next();
            }
            while (!candidate.id.equals(page.selectedIcon));
            selectedIcon = candidate;
            AppEntry app = page.findSelectedApp();
            // The replace dialog opens only when the page is not busy, no upload dialog or options
            // popup is open, and both an icon and an app were found. Storing the dialog in
            // uploadDialog makes later clicks fail this check while it stays set.
            if (!page.busy && page.uploadDialog == null && page.optionsPopup == null && selectedIcon != null && app != null) {
                AppManagementActivity hostActivity = page.activity;
                AppManagementActivity activity = page.activity3;
                String packageName = page.selectedPackage;
                String tag = app.label;
                ResolveInfo resolveInfo = app.resolveInfo;
                String label = page.selectedShape;
                String shape = page.selectedForm;
                int mode = page.library.revision;
                IconActionRunner runnerA = new IconActionRunner(page, 4);
                IconActionRunner runnerB = new IconActionRunner(page, 5);
                AppActionDialog actionDialog = new AppActionDialog(hostActivity, activity, packageName, tag, resolveInfo, selectedIcon, label, shape, mode, runnerA, runnerB);
                page.uploadDialog = actionDialog;
                HostActivity pageActivity = actionDialog.activity;
                Objects.requireNonNull(pageActivity);
                String title = actionDialog.chooseText("替换图标", "Replace icon");
                SheetDialog replaceDialog = new SheetDialog(pageActivity, title, null);
                actionDialog.dialogHolder = replaceDialog;
                String closeLabel = actionDialog.chooseText("关闭", "Close");
                // The close and cancel buttons both use mode 0 of IconReplaceTask; confirm uses
                // mode 1 and the background preparation uses mode 2.
                IconReplaceTask closeTask = new IconReplaceTask(actionDialog, 0);
                actionDialog.panelThree = replaceDialog.addCloseButton(closeLabel, closeTask);
                actionDialog.dialogHolder.root.setTag("icon-replace-sheet");
                actionDialog.dialogHolder.dialog.setOnDismissListener(new DismissHandler3(11, actionDialog));
                actionDialog.dialogHolder.addMessage(actionDialog.label);
                LinearLayout iconRow = pageActivity.createRow();
                actionDialog.iconViewOne = actionDialog.addIconTile(iconRow, actionDialog.chooseText("当前图标", "Current icon"), "icon-replace-current");
                actionDialog.iconViewTwo = actionDialog.addIconTile(iconRow, actionDialog.chooseText("所选图标", "Selected icon"), "icon-replace-selected");
                LinearLayout contentLayout = actionDialog.dialogHolder.contentLayout;
                android.widget.LinearLayout.LayoutParams rowParams = new android.widget.LinearLayout.LayoutParams(-1, -2);
                contentLayout.addView(iconRow, rowParams);
                TextView statusView = pageActivity.createDimmedText(actionDialog.chooseText("正在读取图标…", "Loading icons…"), 12);
                actionDialog.titleView = statusView;
                actionDialog.titleView.setTag("icon-replace-status");
                TextView statusText = actionDialog.titleView;
                int topPadding = pageActivity.toPixels(12.0F);
                int pixels = pageActivity.toPixels(6.0F);
                statusText.setPadding(0, topPadding, 0, pixels);
                LinearLayout contentLayout2 = actionDialog.dialogHolder.contentLayout;
                TextView statusView2 = actionDialog.titleView;
                contentLayout2.addView(statusView2);
                String cancelLabel = actionDialog.chooseText("取消", "Cancel");
                IconReplaceTask cancelTask = new IconReplaceTask(actionDialog, 0);
                AlphaFadeView cancelButton = actionDialog.dialogHolder.addButtonToBar(cancelLabel, cancelTask);
                actionDialog.panelOne = cancelButton;
                actionDialog.panelOne.setTag("icon-replace-cancel");
                // Ids are generated and assigned before the focus links below, which refer to the
                // buttons by id.
                int generatedId = android.view.View.generateViewId();
                cancelButton.setId(generatedId);
                String confirmLabel = actionDialog.chooseText("确认替换", "Confirm replacement");
                IconReplaceTask confirmTask = new IconReplaceTask(actionDialog, 1);
                AlphaFadeView confirmButton = actionDialog.dialogHolder.addButtonToBar(confirmLabel, confirmTask);
                actionDialog.panelTwo = confirmButton;
                actionDialog.panelTwo.setTag("icon-replace-confirm");
                int confirmId = android.view.View.generateViewId();
                confirmButton.setId(confirmId);
                // Confirm starts disabled. The links keep D-pad focus on the button bar: left,
                // right and down from cancel or confirm stay on the bar. Up goes to the close
                // button, and down from close returns to cancel.
                actionDialog.panelTwo.setEnabled(false);
                actionDialog.panelOne.setNextFocusRightId(actionDialog.panelTwo.getId());
                actionDialog.panelTwo.setNextFocusLeftId(actionDialog.panelOne.getId());
                actionDialog.panelOne.setNextFocusLeftId(actionDialog.panelOne.getId());
                actionDialog.panelTwo.setNextFocusRightId(actionDialog.panelTwo.getId());
                actionDialog.panelThree.setNextFocusDownId(actionDialog.panelOne.getId());
                actionDialog.panelOne.setNextFocusUpId(actionDialog.panelThree.getId());
                actionDialog.panelTwo.setNextFocusUpId(actionDialog.panelThree.getId());
                actionDialog.panelOne.setNextFocusDownId(actionDialog.panelOne.getId());
                actionDialog.panelTwo.setNextFocusDownId(actionDialog.panelTwo.getId());
                // The sheet is shown with cancel focused before the preparation task is queued on
                // the dialog's executor.
                actionDialog.dialogHolder.show(actionDialog.panelOne);
                IconReplaceTask prepareTask = new IconReplaceTask(actionDialog, 2);
                actionDialog.executor.execute(prepareTask);
            }
            return;
        }
        case 11: {
            final SheetDialog dialog = (SheetDialog) target;
            final Runnable action = (Runnable) payload;
            // The action runs only while the sheet root is enabled.
            if (dialog.root.isEnabled())
                action.run();
            return;
        }
        case 12: {
            final ScreensaverPanel panel = (ScreensaverPanel) target;
            final Transformer mutator = (Transformer) payload;
            try {
                // An IOException from the edit becomes a warning toast with its message; unchecked
                // exceptions propagate.
                panel.applyEdit(mutator);
            }
            catch (IOException exception) {
                Toaster.showWarning(panel.activity, exception.getMessage());
            }
            return;
        }
        case 13: {
            final SourceSheet sheet = (SourceSheet) target;
            final Runnable action = (Runnable) payload;
            if (!sheet.busy)
                action.run();
            return;
        }
        }
        // Previews a wallpaper key. The preview flag and the current key are set first, even when
        // the key turns out to be missing from the catalog.
        final WallpaperScreen screen = (WallpaperScreen) target;
        final String previewKey = (String) payload;
        screen.weatherPreviewing = false;
        screen.currentKey = previewKey;
        boolean chinese = screen.chinese;
        final DailyWallpaperController controller = screen.playbackController;
        WallpaperStore store = screen.settings;
        WallpaperCatalog themes = store.copyCatalog();
        // The lookup uses a copy of the catalog. An unknown key does nothing beyond the select-key
        // report at the end.
        ThemeInfo previewTheme = themes.findEntry(screen.currentKey);
        if (previewTheme != null) {
            if (previewTheme.isVideo()) {
                screen.playVideo(screen.currentKey, true, 0, null);
            }
            else if ("daily".equals(screen.currentKey)) {
                WallpaperCommand command = new WallpaperCommand(screen, 3);
                WallpaperStore prefs = controller.prefs;
                String theme = DesktopBackupManager.wallpaperSource(prefs.copyCatalog());
                controller.requestLoad(theme, true, false, command);
            }
            else {
                String defaultMessage;
                String applied;
                try {
                    // Other keys are applied as a fixed wallpaper. The controller is cancelled
                    // before the store changes, then the wallpaper and picker are rebuilt and
                    // status level 1 is shown. An IOException from these steps is logged and shown
                    // with status level 2.
                    controller.cancel();
                    store.setFixed(screen.currentKey);
                    screen.showWallpaper(null, screen.currentKey, true);
                    screen.rebuildPicker(screen.currentKey, true);
                    if (chinese)
                        applied = "已应用壁纸";
                    else
                        applied = "Wallpaper applied";
                    screen.showStatus(applied, 1);
                }
                catch (IOException exception) {
                    DiagnosticLog2.logFailure("wallpaper.operation.failed", exception);
                    if (chinese)
                        defaultMessage = "操作失败，请检查电视存储后重试";
                    else
                        defaultMessage = "Operation failed. Check TV storage and retry.";
                    screen.showStatus(defaultMessage, 2);
                }
            }
        }
        KeyTracker.reportSelectKey();
        return;
    }
}
