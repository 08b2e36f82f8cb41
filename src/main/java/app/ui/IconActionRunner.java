/*
 * Runs one of the batch-mode panel's actions, chosen by the integer passed at construction, so
 * this single Runnable class can serve as the callback for many buttons and events. Some codes
 * refresh or restore panel state and button enablement. Codes 3, 6 and 11 build and show sheet
 * dialogs for batch replacement, phone upload and restoring a default icon. Each of these stores
 * its dialog or session on the panel so that later actions can see it is open. Codes 7 to 10 open
 * option menus, and any code not matched starts an icon library refresh.
 */
package app.ui;

import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.reflect.ReflectionCache;

import home.quiet.tv.AppManagementActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

/** Runs one of the icon panel's actions, selected by {@code action}. */
public final class IconActionRunner implements Runnable {
    /**
     * Codes 0 to 11 have their own branches. Any other value reaches the default branch, which
     * refreshes the icon library.
     */
    public final int action;
    public final BatchModePanel owner;

    public IconActionRunner(BatchModePanel owner, int action) {
        this.action = action;
        this.owner = owner;
    }

    @Override public final void run() {
        int actionId = this.action;
        BatchModePanel panel = owner;
        switch (actionId) {
            case 0:
                if (panel.active) {
                    // While the panel is busy, replacing, or has a dropdown, upload dialog or
                    // options popup open, the reload is not run now. It is only recorded in
                    // pendingRestore.
                    if (panel.busy || panel.pendingReplace || panel.dropdownWindow != null
                            || panel.uploadDialog != null || panel.optionsPopup != null) {
                        panel.pendingRestore = true;
                    } else {
                        // Focus state is saved before scheduleLoad, so it is captured before the
                        // load rebuilds the views.
                        panel.saveFocusState();
                        panel.scheduleLoad();
                    }
                }
                break;
            case 1:
                if (panel.active) panel.updateButtonStates();
                break;
            case 2:
                // Code 2 is the completion callback that code 3 hands to BatchIconDialog. It also
                // checks destroyed because it can arrive after the panel has been torn down.
                if (!panel.destroyed && panel.active) {
                    panel.updateButtonStates();
                    panel.statusView.setText(panel.localize("已替换图标", "Icon replaced"));
                }
                break;
            case 3:
                if (!panel.busy) {
                    // Any earlier batch dialog is closed before the new one replaces batchTask, so
                    // the panel references only one at a time.
                    if (panel.batchTask != null) panel.batchTask.close();
                    BatchIconDialog dialog = new BatchIconDialog(panel.activity, panel.activity3, panel.selectedStyle, panel.selectedShape, panel.selectedForm,
                            new IconActionRunner(panel, 2));
                    panel.batchTask = dialog;
                    AppManagementActivity host = dialog.activity;
                    String title = dialog.localize("一键替换图标", "Replace matching icons");
                    dialog.custom = new SheetDialog(host, title, null);
                    dialog.custom.addCloseButton(dialog.localize("关闭", "Close"), new IconLoadTask(dialog, 0));
                    // This first size is provisional. It is replaced by the second applyFixedSize
                    // call once the header and toolbar have been added.
                    dialog.custom.applyFixedSize(420.0F, 640.0F);
                    // The summary text sits next to the title in the sheet's header row.
                    ViewGroup header = (LinearLayout) dialog.custom.titleView.getParent();
                    // The title is switched to wrap content with weight 0. The summary, given
                    // width 0 and weight 1, then takes the rest of the header row and ellipsizes
                    // at the end.
                    LinearLayout.LayoutParams titleParams = (LinearLayout.LayoutParams) dialog.custom.titleView.getLayoutParams();
                    titleParams.width = LinearLayout.LayoutParams.WRAP_CONTENT;
                    titleParams.weight = 0.0F;
                    dialog.custom.titleView.setLayoutParams(titleParams);
                    dialog.summaryText = host.createDimmedText("", 12);
                    dialog.summaryText.setTag("batch-summary");
                    dialog.summaryText.setSingleLine(true);
                    dialog.summaryText.setEllipsize(TextUtils.TruncateAt.END);
                    LinearLayout.LayoutParams summaryParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0F);
                    summaryParams.leftMargin = host.toPixels(12.0F);
                    // Index 1 places the summary directly after the title in the header row.
                    header.addView(dialog.summaryText, 1, summaryParams);
                    dialog.contentRoot = host.createRow();
                    dialog.contentRoot.setTag("batch-toolbar");
                    // The toolbar starts hidden. It is inserted at the scroll view's current
                    // index, which puts it directly above the list.
                    dialog.contentRoot.setVisibility(View.GONE);
                    int toolbarHeight = host.toPixels(28.0F);
                    LinearLayout.LayoutParams toolbarParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, toolbarHeight);
                    toolbarParams.bottomMargin = host.toPixels(8.0F);
                    SheetDialog sheet = dialog.custom;
                    ViewGroup root = sheet.root;
                    root.addView(dialog.contentRoot, root.indexOfChild(sheet.scrollView), toolbarParams);
                    dialog.custom.scrollView.setClipToPadding(false);
                    // The sheet height loses 36 and is capped at 320.5. For example, 400 gives
                    // min(364, 320.5) = 320.5, while 300 gives 264.
                    dialog.custom.sheetHeight = Math.min(dialog.custom.sheetHeight - 36.0F, 320.5F);
                    // The final size is 480 wide when Chinese text is used and 640 otherwise, with
                    // a height of 430 in both cases.
                    dialog.custom.applyFixedSize(host.useChineseText ? 480.0F : 640.0F, 430.0F);
                    dialog.custom.dialog.setOnDismissListener(new DismissHandler3(10, dialog));
                    dialog.custom.addMessage(dialog.localize("正在匹配已安装应用…", "Matching installed apps…"));
                    dialog.custom.show(dialog.custom.root.findViewWithTag("sheet-close"));
                    // Matching runs on the dialog's worker after the sheet is shown, so the
                    // "Matching installed apps" message is visible while it works.
                    dialog.worker.execute(new IconLoadTask(dialog, 2));
                }
                break;
            case 4:
                // Unlike code 1, this refreshes button states without checking whether the panel
                // is active.
                owner.updateButtonStates();
                break;
            case 5:
                // The upload dialog reference is cleared before the active check, so it is
                // released even when the panel is inactive.
                panel.uploadDialog = null;
                if (panel.active) {
                    panel.updateButtonStates();
                    panel.focusCurrentItem();
                    panel.restoreFocusIfPending();
                }
                break;
            case 6:
                BatchModePanel panel2 = owner;
                AppEntry entry = panel2.findSelectedApp();
                // This runs only when the panel is not busy and an app is selected. A previous
                // upload session is cancelled and its executor shut down before the new session
                // replaces it.
                if (!panel2.busy && entry != null) {
                    if (panel2.uploadSession != null) { panel2.uploadSession.cancel(); panel2.uploadSession.executor.shutdown(); }
                    AvatarUploadSession session = new AvatarUploadSession(panel2.activity, panel2.selectedPackage, entry.label,
                            panel2.selectedShape, new DispatchRunnable(panel2, entry, 25));
                    panel2.uploadSession = session;
                    HostActivity host = session.activity;
                    String title = session.pickLocalized("扫码上传图标", "Upload icon from phone");
                    session.dialog = new SheetDialog(host, title, null);
                    session.dialog.addCloseButton(session.pickLocalized("关闭", "Close"), new UploadTask(session, 0));
                    session.dialog.applyFixedSize(420.0F, 560.0F);
                    session.dialog.setScrollable(false);
                    session.dialog.dialog.setOnDismissListener(new DismissHandler3(12, session));
                    LinearLayout card = host.createRow();
                    card.setGravity(Gravity.CENTER_VERTICAL);
                    card.setPadding(host.toPixels(16.0F), host.toPixels(16.0F), host.toPixels(16.0F), host.toPixels(16.0F));
                    card.setBackgroundDrawable(host.createGradientBackground(12.0F, 0x0DFFFFFF, 0x0DFFFFFF, 0x1FFFFFFF));
                    session.avatarView = new RoundedImageView(host, host.uiScale);
                    session.avatarView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    session.avatarView.setPadding(host.toPixels(4.0F), host.toPixels(4.0F), host.toPixels(4.0F), host.toPixels(4.0F));
                    session.avatarView.setContentDescription(session.pickLocalized("图标上传二维码", "Icon upload QR code"));
                    session.avatarView.setTag("icon-upload-qr");
                    RoundedImageView qrView = session.avatarView;
                    // The QR image is a fixed 118 by 118 dp square, converted to pixels.
                    int qrWidth = host.toPixels(118.0F);
                    int qrHeight = host.toPixels(118.0F);
                    card.addView(qrView, new LinearLayout.LayoutParams(qrWidth, qrHeight));
                    ViewGroup column = host.createColumn();
                    // Width 0 with weight 1 lets the text column fill the card's remaining width,
                    // 20 dp to the right of the QR image.
                    LinearLayout.LayoutParams columnParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0F);
                    columnParams.leftMargin = host.toPixels(20.0F);
                    card.addView(column, columnParams);
                    TextView labelView = host.createTextView(session.sessionId, 16);
                    labelView.setSingleLine(true);
                    labelView.setEllipsize(TextUtils.TruncateAt.END);
                    column.addView(labelView);
                    TextView hintView = host.createTextView(session.pickLocalized("手机与电视连接同一局域网\n扫码选图，在手机确认替换",
                            "Connect your phone to the same network\nScan, choose an image and confirm on your phone"), 12);
                    hintView.setTextColor(0xB3FFFFFF);
                    hintView.setPadding(0, host.toPixels(10.0F), 0, host.toPixels(8.0F));
                    column.addView(hintView);
                    session.detailText = host.createTextView("", 10);
                    session.detailText.setTag("icon-upload-connection");
                    session.detailText.setTextColor(0xB3FFFFFF);
                    column.addView(session.detailText);
                    session.dialog.contentLayout.addView(card, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                    session.statusText = host.createTextView(session.pickLocalized("正在开启上传…", "Starting upload…"), 12);
                    session.statusText.setTag("icon-upload-status");
                    session.statusText.setTextColor(0xB3FFFFFF);
                    session.dialog.contentLayout.addView(session.statusText);
                    SheetDialog sheet = session.dialog;
                    sheet.show(sheet.root.findViewWithTag("sheet-close"));
                    // The sheet is already showing at this point. The local address is stored in
                    // sessionToken, and when none is found the status text asks the user to join
                    // the same network and no upload task is started.
                    if ((session.sessionToken = DeviceInfo.findLocalIpAddress(host)) == null) {
                        session.statusText.setText(session.pickLocalized("请先让手机与电视连接同一个局域网，再重新打开扫码上传",
                                "Connect both devices to the same network, then reopen upload"));
                    } else {
                        // UploadTask code 1 runs on the session's own executor, which is the
                        // executor that code 6 shuts down when a session is replaced.
                        session.executor.execute(new UploadTask(session, 1));
                    }
                }
                break;
            case 7:
                BatchModePanel panel3 = owner;
                ArrayList apps = panel3.installedApps;
                // With no installed apps, only the status message changes and no menu opens.
                if (apps.isEmpty()) {
                    panel3.statusView.setText(panel3.localize(
                            "没有可替换图标的应用",
                            "No eligible apps"));
                } else {
                    String[] labels = new String[apps.size()];
                    // The checked index defaults to 0 when the selected package is absent, and the
                    // last match wins if a package repeats. For example, with packages [a, b, c]
                    // and b selected, checked is 1.
                    int checked = 0;
                    for (int i = 0; i < apps.size(); i++) {
                        labels[i] = ((AppEntry) apps.get(i)).label;
                        if (((AppEntry) apps.get(i)).packageName.equals(panel3.selectedPackage)) checked = i;
                    }
                    // The app menu is anchored to the first choice button.
                    Button appChoice = (Button) panel3.choiceButtons.get(0);
                    panel3.showOptionsMenu(appChoice, labels, checked, new ListSelectionBridge(panel3));
                }
                break;
            case 8:
                BatchModePanel panel4 = owner;
                // The style menu opens only when a library is loaded and has at least one style.
                // Otherwise nothing happens.
                if (panel4.library != null && !panel4.library.styles.isEmpty()) {
                    String[] styles = panel4.library.getStyleIds();
                    // The ids and labels are parallel arrays, filled index by index.
                    String[] labels = new String[styles.length];
                    for (int i = 0; i < styles.length; i++)
                        labels[i] = panel4.library.getStyleLabel(styles[i], panel4.activity.useChineseText);
                    panel4.showMenuFor(1, styles, labels);
                }
                break;
            case 9:
                BatchModePanel panel5 = owner;
                panel5.showMenuFor(2, IconPackManifest.shapes,
                        panel5.activity.useChineseText ? BatchModePanel.SHAPE_LABELS_ZH : BatchModePanel.SHAPE_LABELS_EN);
                break;
            case 10:
                BatchModePanel panel6 = owner;
                String[] formLabels = panel6.activity.useChineseText ? BatchModePanel.FORM_LABELS_ZH : BatchModePanel.FORM_LABELS_EN;
                // Only the rectangle shape keeps the full form label list. For any other shape the
                // first label is dropped, so labels [A, B, C] become [B, C].
                panel6.showMenuFor(3, IconPackManifest.modesForShape(panel6.selectedShape),
                        "rectangle".equals(panel6.selectedShape) ? formLabels : Arrays.copyOfRange(formLabels, 1, formLabels.length));
                break;
            case 11:
                BatchModePanel panel7 = owner;
                CoverStore store = panel7.settings;
                AppEntry entry2 = panel7.findSelectedApp();
                // Restoring needs the panel to be idle, with no upload dialog or options popup
                // open, an app selected, and a stored cover for its package.
                if (!panel7.busy && panel7.uploadDialog == null && panel7.optionsPopup == null && entry2 != null && store.hasCover(panel7.selectedPackage)) {
                    String pkg = panel7.selectedPackage;
                    String coverName = store.getCoverName(pkg);
                    String appName = entry2.label;
                    SheetDialog dialog = new SheetDialog(panel7.activity, panel7.localize("恢复默认图标", "Restore default icon"), null);
                    // While optionsPopup holds this sheet, code 0 defers reloads and this branch
                    // will not open a second restore sheet.
                    panel7.optionsPopup = dialog;
                    View close = dialog.addCloseButton(panel7.localize("关闭", "Close"), new DispatchRunnable(panel7, dialog, 24));
                    dialog.root.setTag("icon-restore-sheet");
                    dialog.addMessage(panel7.localize("恢复「" + appName + "」的原始图标或横幅？", "Restore the original icon or banner for " + appName + "?"));
                    View cancel = dialog.addButtonToBar(panel7.localize("取消", "Cancel"), new DialogDismissTask(dialog, 0));
                    cancel.setTag("icon-restore-cancel");
                    // Reads the helper's cached field; the value is not used.
                    Field cachedField = ReflectionCache.cachedField;
                    // Generated ids are needed because the focus links below are set by id.
                    cancel.setId(View.generateViewId());
                    View confirm = dialog.addButtonToBar(panel7.localize("恢复默认", "Restore default"),
                            new IconRestoreTask(panel7, dialog, close, cancel, pkg, coverName, appName, 0));
                    confirm.setTag("icon-restore-confirm");
                    confirm.setId(View.generateViewId());
                    // Cancel and confirm are each other's left and right neighbors. Left from
                    // cancel and right from confirm point back to themselves, so focus cannot
                    // slide sideways out of the bar. Up from either goes to close, and down from
                    // close goes to cancel.
                    cancel.setNextFocusRightId(confirm.getId());
                    confirm.setNextFocusLeftId(cancel.getId());
                    cancel.setNextFocusLeftId(cancel.getId());
                    confirm.setNextFocusRightId(confirm.getId());
                    close.setNextFocusDownId(cancel.getId());
                    cancel.setNextFocusUpId(close.getId());
                    confirm.setNextFocusUpId(close.getId());
                    // DismissHandler code 12 is registered on dismissal of the sheet held in
                    // optionsPopup.
                    dialog.dialog.setOnDismissListener(new DismissHandler(panel7, dialog, 12));
                    dialog.show(cancel);
                }
                break;
            default:
                // pendingReplace blocks a second refresh while one is running, and it is set
                // before the refresh starts.
                if (!owner.pendingReplace) {
                    // The focus state is saved and statusText is cleared before the button and
                    // status labels switch to the refreshing text.
                    owner.saveFocusState(); owner.pendingReplace = true; owner.statusText = "";
                    owner.refreshButton.setText(owner.localize("刷新中…", "Refreshing…"));
                    owner.statusView.setText(owner.localize("正在刷新图标库…", "Refreshing icon library…"));
                    owner.updateButtonStates();
                    IconLibrary.getInstance(owner.activity3).refresh(true, new ListSelectionBridge(owner));
                }
        }
    }

}
