/*
 * Runs the in-app software update sheet as a screen state machine keyed by the string field state.
 * Each screen method calls showState to clear and retitle the sheet, adds text and buttons, then
 * calls addActionRow, which attaches the button row, evens out margins and shows the dialog.
 * refresh compares the current screen with the shared UpdateManager's flags (checking,
 * downloading, verifying, readyToInstall, uiDirty and error strings), then either updates progress
 * views in place or switches screens. showInstallResult maps the installer's snapshot level to an
 * install hand-off or a result screen. reset tears the dialog down, so the next showState builds a
 * new one.
 */
package app.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import app.core.StatusCodes;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.WriterException;

public final class UpdateDialog {
    public final HostActivity activity;
    public final UpdateManager installer;
    /**
     * Width ratio against a 1920-pixel-wide screen; for example 1280 pixels gives about 0.667. dp
     * multiplies by it, so every size shrinks with the display width.
     */
    public final float scale;
    public SheetDialog builder;
    public FocusAwareDialog dialog;
    public LinearLayout contentLayout;
    public LinearLayout actionLayout;
    public TextView titleView;
    public TextView detailView;
    public ProgressBar progressBar;
    public TextView sizeView;
    public TextView percentView;
    /**
     * Key of the screen currently built. refresh, addButton tags and addActionRow styling all
     * branch on it, and the empty string means no screen.
     */
    public String state = "";
    /**
     * When set, reset skips its own dismiss, and onCloseClick and level 8 run onClose after reset.
     */
    public boolean runCallbackOnClose;
    public HelpAction onClose;
    public boolean permissionPending;
    /**
     * While true, refresh does nothing. reset and cancelTasks set it; showState, startCheck and
     * onResume clear it.
     */
    public boolean finished;
    /**
     * Copied from installer.awaitingReadback when a check finds no update. showCurrent uses it to
     * pick between the not-yet-checked and no-update wording and the button label.
     */
    public boolean lastChecked;
    /**
     * readyToInstall as it was when the pending screen was built. refresh and showInstallResult
     * rebuild that screen whenever the installer's flag has changed since.
     */
    public boolean pendingReady;
    /**
     * refresh does nothing while false; onResume sets it back to true.
     */
    public boolean active = true;
    public ApkMetadata updateInfo;
    /**
     * Focus owner captured just before the dialog is first created.
     */
    public View focusedView;
    /**
     * showGuide saves the screen it was opened from here before showState overwrites state.
     */
    public String previousState = "";
    /**
     * Last reason passed to showPermissionMissing; it starts at 2.
     */
    public int permissionState = 2;

    public UpdateDialog(HostActivity activity) {
        this.activity = activity;
        this.installer = UpdateManager.getInstance(activity);
        this.scale = activity.getResources().getDisplayMetrics().widthPixels / 1920f;
    }

    /**
     * Divides by 1,048,576 and keeps one decimal, so 1,572,864 bytes becomes "1.5 MB".
     * Locale.CHINA keeps a period as the decimal mark whatever the device locale.
     */
    public static String formatSize(long bytes) {
        return String.format(Locale.CHINA, "%.1f MB", bytes / 1_048_576d);
    }

    /**
     * Unknown keys, including null because equals is called on the literals, fall back to the same
     * label as "independent".
     */
    public static String channelName(String value) {
        if ("independent".equals(value)) return "测试版";
        if ("stable".equals(value)) return "正式版";
        if ("experimental".equals(value)) return "实验版";
        return "测试版";
    }

    /**
     * The dialog is built only on the first call after construction or reset. Every call clears
     * the content area, adds a fresh title and creates an empty actionLayout, so buttons from the
     * previous screen never carry over.
     */
    public final void showState(String value, String title) {
        finished = false;
        state = value;
        if (builder == null) {
            // Focus is read before the sheet exists, while it still belongs to the activity.
            focusedView = activity.getCurrentFocus();
            builder = new SheetDialog(activity, "软件更新", null);
            builder.addCloseButton("关闭", new UpdateAction(this, 10));
            dialog = builder.dialog;
            QuietTvUtils.setShowListener(dialog, new UpdateAction(this, 12));
            dialog.setOnDismissListener(new DismissHandler3(14, this));
        }
        builder.titleView.setText("软件更新");
        builder.markLayoutPending(450f, 450f);
        builder.setActionsVisible(false);
        contentLayout = builder.contentLayout;
        // detailView is dropped because its view was just removed with the rest of the content.
        contentLayout.removeAllViews();
        detailView = null;
        titleView = activity.createTextView(title, 12);
        QuickControlsPanel.applyBaseTextStyle(titleView, 17.28f, 25.92f, activity.uiScale, -1);
        QuickControlsPanel.applyTypeface(titleView, 500);
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(-1, -2);
        titleParams.bottomMargin = dp(10.24f);
        contentLayout.addView(titleView, titleParams);
        // Icon code 2 marks errors, 1 marks installed and ready, and 3 marks the busy states; any
        // other state gets no icon.
        if (value.equals("error")) {
            Toaster.applyStatusIcon(titleView, 2);
        } else if (value.equals("installed") || value.equals("ready")) {
            Toaster.applyStatusIcon(titleView, 1);
        } else if (Arrays.asList("checking", "download", "install").contains(value)) {
            Toaster.applyStatusIcon(titleView, 3);
        }
        // A new row is made for each screen; addActionRow attaches it to the content only once it
        // holds buttons.
        actionLayout = activity.createRow();
        // 8388613 is Gravity.END, so buttons line up at the end of the row.
        actionLayout.setGravity(8388613);
        actionLayout.setClipChildren(false);
        actionLayout.setClipToPadding(false);
        dialog.setOnKeyListener(new DialogKeyListener(15, this));
    }

    public final void refresh() {
        // Install-related changes win over everything else and go to showInstallResult, even
        // before a dialog exists.
        if (finished || !active || activity.isFinishing()) return;
        if (state.equals("install") || installer.uiDirty || (state.equals("pending") && pendingReady != installer.readyToInstall)) {
            showInstallResult();
            return;
        }
        // Everything below touches dialog views, so it needs a built dialog.
        if (dialog == null) return;
        // Once the check has ended, the screen moves to one of four outcomes. A set statusMessage
        // gives an error with retry. No update gives the current or incompatible screen, chosen by
        // whether manifestError is empty. An already downloaded package gives the ready screen,
        // and any other result gives the details screen.
        if (state.equals("checking") && !installer.checking) {
            if (!installer.statusMessage.isEmpty()) {
                showState("error", "检查更新失败");
                contentLayout.addView(createText(installer.statusMessage, 25));
                addActionRow(addButton("重试", new UpdateAction(this, 22)));
            } else if (installer.availableUpdate == null) {
                lastChecked = installer.awaitingReadback;
                if (installer.manifestError.isEmpty()) {
                    showCurrent();
                } else {
                    showIncompatible();
                }
            } else if (installer.readyToInstall) {
                showReady();
            } else {
                showDetails();
            }
            return;
        }
        if (state.equals("download")) {
            // Progress views are updated in place, not rebuilt. state becomes "download" only
            // through showDownloading, so progressBar, sizeView and percentView are set here.
            if (installer.downloading || installer.verifying) {
                TileStyle snapshot = installer.snapshotState();
                titleView.setText(installer.verifying ? "正在校验安装包" : "正在下载更新");
                // Integer percentage with a zero total treated as 0; for example 5,242,880 of
                // 10,485,760 bytes gives 50.
                int progress = installer.totalBytes == 0 ? 0 : (int) (installer.downloadedBytes * 100 / installer.totalBytes);
                progressBar.setProgress(progress);
                percentView.setText(progress + "%");
                // Snapshot phase 3 puts a route-switching notice in front of the size text.
                sizeView.setText((snapshot.phase == 3 ? "正在切换下载线路  " : "")
                        + formatSize(installer.downloadedBytes)
                        + " / "
                        + formatSize(installer.totalBytes));
                // The cancel row is GONE during verification and VISIBLE during download.
                actionLayout.setVisibility(installer.verifying ? 8 : 0);
            } else if (!installer.downloadError.isEmpty()) {
                showDownloadError();
            } else if (installer.readyToInstall) {
                showReady();
            }
        }
    }

    public final void showInstallResult() {
        // Each branch reads snapshotState() again instead of reusing one snapshot. Levels 3 and 7
        // hand off only when that snapshot's isWide or isSpecial flag is set. 4, 6 and 9 show the
        // pending screen, 8 closes, 2 and 5 show the preparing screen, 10 shows success, and every
        // other level shows an error.
        int level = installer.snapshotState().level;
        if (level == 3) {
            // Hand the downloaded package either to the open install session or to the system installer.
            if (installer.snapshotState().isWide) {
                // uiDirty is cleared first, so refresh does not route here again for the same
                // change.
                installer.uiDirty = false;
                // A non-negative installSessionId selects the session route. The phase is marked
                // committing and persisted, listeners are notified, and the session work runs on
                // the worker instead of the UI thread.
                if (installer.installSessionId >= 0) {
                    int sessionId = installer.installSessionId;
                    installer.installing = true;
                    installer.phase = 5;
                    installer.prefs.edit().putString("installPhase", "committing").apply();
                    installer.notifyStateChanged();
                    installer.worker.execute(new CleanupTask(installer, sessionId, 0));
                    return;
                }
                installer.phase = 4;
                // The marker is written with commit(), which blocks and reports success. The
                // installer is therefore launched only after the record is stored, and a failed
                // write fails the install instead.
                if (!installer.prefs.edit().putString("installPhase", "file_dispatched").commit()) {
                    installer.failWith("无法记录安装任务，请重试");
                    return;
                }
                File apk = installer.installFile;
                // Starts at 4 so an unexpected runtime exception leaves it there; a
                // SecurityException sets 3, and only 1 counts as dispatched.
                int launchResult = 4;
                ComponentName resolved = null;
                boolean legacy = false;
                try {
                    // Below API 24 the file URI is passed directly. From API 24 on, file URIs
                    // leaving the app are rejected, so a FileProvider content URI is built under
                    // the package name plus ".updates".
                    legacy = Build.VERSION.SDK_INT < 24;
                    Uri uri = legacy
                            ? Uri.fromFile(apk)
                            : androidx.core.content.FileProvider.getUriForFile(activity, activity.getPackageName() + ".updates", apk);
                    Intent intent = new Intent("android.intent.action.VIEW")
                            .setDataAndType(uri, "application/vnd.android.package-archive");
                    // EXTRA_RETURN_RESULT asks the package installer to report its outcome back to
                    // the launching activity.
                    intent.putExtra("android.intent.extra.RETURN_RESULT", true);
                    // For content URIs, the ClipData plus flag 1 (FLAG_GRANT_READ_URI_PERMISSION)
                    // let the receiving installer read the file.
                    if (!legacy) {
                        intent.setClipData(ClipData.newRawUri("Quiet TV update", uri));
                        intent.addFlags(1);
                    }
                    // The resolved component only feeds the diagnostic line, so a failure here is
                    // logged and the launch still goes ahead.
                    try {
                        resolved = intent.resolveActivity(activity.getPackageManager());
                    } catch (RuntimeException e) {
                        DiagnosticLog2.logFailure("update.install.resolve_failed", e);
                    }
                    DiagnosticLog2.logInfo("update.install.dispatch", "route=" + (legacy ? "legacy_file" : "content")
                            + " resolved=" + (resolved == null ? "none" : resolved.flattenToShortString())
                            + " permission=" + StatusCodes.getAccessName(UpdateInstaller.installPermissionState(activity)));
                    launchResult = UpdateInstaller.launchExternal("update.install", new ActivityLaunchTask(activity, intent, 1));
                } catch (SecurityException e) {
                    UpdateInstaller.logLaunchFailure("update.install", 3, e);
                    launchResult = 3;
                } catch (RuntimeException e) {
                    UpdateInstaller.logLaunchFailure("update.install", 4, e);
                }
                installer.logUpdateEvent(-1, "dispatch", "launchResult=" + StatusCodes.getDispatchName(launchResult));
                // Any result other than 1 becomes a user message through the status code mapping;
                // success only notifies listeners.
                if (launchResult != 1) {
                    installer.failWith(ComponentChecker.failureMessage(StatusCodes.getLaunchStatusCode(launchResult)));
                } else {
                    installer.notifyStateChanged();
                }
            }
        } else if (level == 7) {
            if (installer.snapshotState().isSpecial) {
                Activity host = activity;
                // The confirmation intent is taken and cleared before launching, so a later
                // refresh cannot start it a second time.
                Intent confirm = installer.pendingIntent;
                installer.pendingIntent = null;
                installer.uiDirty = false;
                installer.phase = 8;
                installer.logUpdateEvent(installer.installSessionId, "confirm", "");
                try {
                    host.startActivity(confirm);
                    installer.prefs.edit().putString("installPhase", "confirming").apply();
                    DiagnosticLog2.logInfo("update.install.session", "step=confirm session=" + installer.installSessionId);
                    installer.notifyStateChanged();
                } catch (ActivityNotFoundException e) {
                    // A missing confirmation activity is reported to parseLength with a reason
                    // key. Any other runtime failure abandons the session below.
                    installer.parseLength("confirmation_missing");
                } catch (RuntimeException e) {
                    // The id is read before clearInstallSession runs, so the cleanup task receives
                    // the session being dropped.
                    int sessionId = installer.installSessionId;
                    installer.clearInstallSession();
                    installer.worker.execute(new CleanupTask(installer, sessionId, 1));
                    installer.failWith(ComponentChecker.failureMessage(ComponentChecker.reasonCode(e)));
                    DiagnosticLog2.logError("update.install.confirm_failed", "reason=" + ComponentChecker.reasonCode(e), e);
                }
            }
        } else if (level == 4 || level == 6 || level == 9) {
            installer.uiDirty = false;
            // The pending screen is rebuilt only when it is not already shown or when
            // readyToInstall changed, so repeated refreshes leave it and its focus alone.
            if (!state.equals("pending") || pendingReady != installer.readyToInstall) {
                pendingReady = installer.readyToInstall;
                showState("pending", "安装结果待核对");
                contentLayout.addView(createText("请在系统安装器中完成安装，再核对已安装版本。", 25));
                addButton("稍后", new UpdateAction(this, 3));
                addActionRow(addButton("核对结果", new UpdateAction(this, 4)));
            }
        } else if (level == 8) {
            // Both values are copied first because reset clears them.
            HelpAction action = onClose;
            boolean shouldFinish = runCallbackOnClose;
            reset();
            if (shouldFinish && action != null) action.run();
        } else if (level == 2 || level == 5) {
            if (!state.equals("install")) {
                showState("install", "正在准备安装");
                // A null primary with no buttons attaches no row but still shows the dialog.
                addActionRow(null);
            }
        } else if (level == 10) {
            installer.uiDirty = false;
            showState("installed", "更新已安装");
            contentLayout.addView(createText("已核对 Quiet TV 2.0.6  构建 10103", 25));
            addActionRow(addButton("完成", new UpdateAction(this, 0)));
        } else {
            installer.uiDirty = false;
            // An empty lastError falls back to the result-pending title.
            showState("error", installer.lastError.isEmpty() ? "安装结果待核对" : installer.lastError);
            AlphaFadeView close = addButton("关闭", new UpdateAction(this, 5));
            if (level == 11 || level == 13) {
                addButton("通过电脑更新", new UpdateAction(this, 6));
            }
            // The highlighted button is retry when a package is ready; otherwise it is close.
            addActionRow(installer.readyToInstall ? addButton("重试", new UpdateAction(this, 7)) : close);
        }
    }

    public final void startCheck() {
        finished = false;
        showState("checking", "正在检查更新");
        addActionRow(addButton("取消", new UpdateAction(this, 1)));
        installer.checkForUpdate(true);
        // Refreshing right after starting lets a check that has already ended move straight to its
        // outcome.
        refresh();
    }

    public final void showCurrent() {
        showState("current", "Quiet TV 2.0.6");
        contentLayout.addView(createText(channelName("test") + "  构建 10103", 21));
        // Precedence runs from a status message, to an available update, to whether a check has
        // completed. For example, no message, no update and lastChecked false gives the
        // not-yet-checked line.
        String headline = !installer.statusMessage.isEmpty()
                ? "上次检查未完成"
                : installer.availableUpdate != null
                ? "发现可用更新"
                : lastChecked
                || installer.awaitingReadback ? "暂无可用更新" : "尚未检查更新";
        contentLayout.addView(createText(headline, 25));
        AlphaFadeView primary;
        // With a known update there are two buttons, and the view button is the highlighted one.
        if (installer.availableUpdate != null) {
            addButton("检查更新", new UpdateAction(this, 22));
            primary = addButton("查看更新", new UpdateAction(this, 23));
        } else {
            primary = addButton(lastChecked || installer.awaitingReadback ? "重新检查" : "检查更新", new UpdateAction(this, 22));
        }
        addActionRow(primary);
    }

    public final void showDetails() {
        updateInfo = installer.availableUpdate;
        // If the update has disappeared, the current-version screen is shown instead.
        if (updateInfo == null) { showCurrent(); return; }
        showState("details", "发现新版本");
        TextView summary = createText("当前版本 2.0.6  " + channelName("test") + "  构建 10103", 21);
        LinearLayout.LayoutParams summaryParams = (LinearLayout.LayoutParams) summary.getLayoutParams();
        summaryParams.topMargin = 0;
        summaryParams.bottomMargin = dp(16);
        // Index 0 puts the current-version summary above the title that showState added.
        contentLayout.addView(summary, 0);
        addVersionInfo();
        // Features come before fixes, and only the first three entries of the combined list are
        // previewed. For example, two features and four fixes show both features and the first
        // fix.
        List<String> notes = new ArrayList<>(updateInfo.owner.features);
        notes.addAll(updateInfo.owner.fixes);
        if (!notes.isEmpty()) {
            TextView heading = createText("更新内容", 25);
            heading.setTextColor(-1);
            QuickControlsPanel.applyTypeface(heading, 500);
            LinearLayout.LayoutParams headingParams = (LinearLayout.LayoutParams) heading.getLayoutParams();
            headingParams.topMargin = dp(12);
            headingParams.bottomMargin = dp(8);
            contentLayout.addView(heading);
            for (int i = 0; i < Math.min(3, notes.size()); i++) {
                TextView note = createText(notes.get(i), 25);
                QuickControlsPanel.applyBaseTextStyle(note, 17.28f, 26.88f, activity.uiScale, -1);
                // Each preview entry is capped at two lines with an ending ellipsis.
                note.setMaxLines(2);
                note.setEllipsize(TextUtils.TruncateAt.END);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) note.getLayoutParams();
                params.topMargin = 0;
                params.bottomMargin = dp(8);
                contentLayout.addView(note);
            }
            AlphaFadeView details = activity.createButton("完整更新说明  ›", new UpdateAction(this, 20));
            details.setTag("update-notes");
            details.setId(View.generateViewId());
            details.setTextSize(0, 11.712f * activity.uiScale);
            details.setPadding(dp(8), 0, dp(8), 0);
            details.setBackgroundDrawable(new RoundedDrawable(activity.uiScale, 12, 0, false));
            details.setTextColor(RoundedDrawable.buildStateList(-1275068417));
            contentLayout.addView(details, new LinearLayout.LayoutParams(-2, dp(32)));
        }
        addButton("稍后", new UpdateAction(this, 0));
        addActionRow(addButton("下载更新", new UpdateAction(this, 21)));
    }

    /**
     * Requires updateInfo to be set; each caller assigns it and checks it for null first.
     */
    public final void addVersionInfo() {
        TextView version = createText("Quiet TV " + updateInfo.owner.versionName, 25);
        QuickControlsPanel.applyBaseTextStyle(version, 28.8f, 40f, activity.uiScale, -1);
        QuickControlsPanel.applyTypeface(version, 500);
        LinearLayout.LayoutParams versionParams = (LinearLayout.LayoutParams) version.getLayoutParams();
        versionParams.topMargin = 0;
        versionParams.bottomMargin = dp(8);
        contentLayout.addView(version);
        // For example, channel "stable", build 10200 and 31,457,280 bytes show the stable label,
        // the build number and "30.0 MB".
        TextView meta = createText(channelName(updateInfo.owner.channel) + "  构建 " + updateInfo.versionCode + "  " + formatSize(updateInfo.bytes), 21);
        LinearLayout.LayoutParams metaParams = (LinearLayout.LayoutParams) meta.getLayoutParams();
        metaParams.topMargin = 0;
        metaParams.bottomMargin = dp(16);
        contentLayout.addView(meta);
    }

    public final void showNotes() {
        updateInfo = installer.availableUpdate;
        if (updateInfo == null) { showCurrent(); return; }
        showState("notes", "Quiet TV " + updateInfo.owner.versionName);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(1);
        // A list that is empty adds no section at all.
        addNoteSection(root, "新增功能", updateInfo.owner.features);
        addNoteSection(root, "问题修复", updateInfo.owner.fixes);
        ScrollSizeView scroll = new ScrollSizeView(this, activity, 6);
        scroll.setFillViewport(false);
        scroll.addView(root);
        scroll.setFocusable(true);
        scroll.setId(View.generateViewId());
        scroll.setTag("update-full-notes");
        scroll.setVerticalScrollBarEnabled(false);
        contentLayout.addView(scroll, new LinearLayout.LayoutParams(-1, -2));
        AlphaFadeView back = addButton("返回更新", new UpdateAction(this, 23));
        addActionRow(back);
        // These links let D-pad navigation move between the scroll view and the back button, which
        // sit in different parents.
        scroll.setNextFocusDownId(back.getId());
        back.setNextFocusUpId(scroll.getId());
    }

    public final void addNoteSection(LinearLayout root, String title, List<String> notes) {
        if (notes.isEmpty()) return;
        TextView heading = createText(title, 25);
        QuickControlsPanel.applyTypeface(heading, 500);
        LinearLayout.LayoutParams headingParams = new LinearLayout.LayoutParams(-1, -2);
        headingParams.topMargin = dp(12);
        headingParams.bottomMargin = dp(8);
        root.addView(heading, headingParams);
        // Unlike the details preview, every entry is shown with no line limit.
        for (String note : notes) {
            TextView row = createText(note, 25);
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, -2);
            rowParams.bottomMargin = dp(8);
            root.addView(row, rowParams);
        }
    }

    public final void showDownloading() {
        updateInfo = installer.availableUpdate;
        // The title already reflects verification if it started before this screen was built.
        showState("download", installer.verifying ? "正在校验安装包" : "正在下载更新");
        if (updateInfo != null) contentLayout.addView(createText("Quiet TV " + updateInfo.owner.versionName + "  " + channelName(updateInfo.owner.channel), 21));
        // The layer ids background and progress tell ProgressBar which drawable layer to clip by
        // the current level.
        progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        progressBar.setPadding(0, 0, 0, 0);
        progressBar.setContentDescription("更新下载进度");
        GradientDrawable barBackground = new GradientDrawable();
        barBackground.setColor(0x0dffffff);
        barBackground.setCornerRadius(dp(4.48f));
        GradientDrawable progress = new GradientDrawable();
        progress.setColor(-1);
        progress.setCornerRadius(dp(4.48f));
        // The ClipDrawable reveals the white fill from the left in proportion to progress.
        LayerDrawable drawable = new LayerDrawable(new Drawable[]{barBackground, new ClipDrawable(progress, Gravity.LEFT, ClipDrawable.HORIZONTAL)});
        drawable.setId(0, android.R.id.background);
        drawable.setId(1, android.R.id.progress);
        progressBar.setProgressDrawable(drawable);
        contentLayout.addView(progressBar, new LinearLayout.LayoutParams(-1, dp(6)));
        LinearLayout info = activity.createRow();
        info.setGravity(Gravity.CENTER_VERTICAL);
        // Shows nothing downloaded until refresh supplies the real counts.
        sizeView = createText("0.0 MB / " + formatSize(installer.totalBytes), 21);
        percentView = createText("0%", 28);
        percentView.setGravity(8388613);
        // Weight 1 gives the size text the remaining width, leaving the percent at the end.
        info.addView(sizeView, new LinearLayout.LayoutParams(0, -2, 1f));
        info.addView(percentView, new LinearLayout.LayoutParams(-2, -2));
        LinearLayout.LayoutParams infoParams = new LinearLayout.LayoutParams(-1, -2);
        infoParams.topMargin = dp(12);
        contentLayout.addView(info, infoParams);
        addActionRow(addButton("取消下载", new UpdateAction(this, 13)));
    }

    /**
     * Must run after showState for the screen, because the tag joins state with the button's
     * index. For example, the second button on the details screen gets "update-details-1".
     */
    public final AlphaFadeView addButton(String text, Runnable action) {
        AlphaFadeView button = activity.createButton(text, action);
        button.setTextSize(0, 11.712f * activity.uiScale);
        button.setPadding(dp(17.28f), dp(9.6f), dp(17.28f), dp(9.6f));
        button.setTag("update-" + state + "-" + actionLayout.getChildCount());
        button.setId(View.generateViewId());
        styleButton(button, false);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, dp(46.88f));
        // Only buttons after the first get a gap before them.
        if (actionLayout.getChildCount() > 0) params.leftMargin = dp(8);
        actionLayout.addView(button, params);
        return button;
    }

    /**
     * A primary button gets higher-alpha white values for its background drawable than a secondary
     * one.
     */
    public final void styleButton(Button button, boolean primary) {
        button.setTextColor(RoundedDrawable.buildStateList(-1));
        button.setBackgroundDrawable(new RoundedDrawable(activity.uiScale, 21.12f, 12, primary ? 0x29ffffff : 0x0dffffff, primary ? 0x4dffffff : 0x1fffffff, false, false));
    }

    public final void addActionRow(AlphaFadeView primary) {
        boolean progress = state.equals("checking");
        actionLayout.setGravity(8388613);
        // The primary button is highlighted except on the checking, download and installed
        // screens.
        if (primary != null && !state.equals("checking") && !state.equals("download") && !state.equals("installed")) styleButton(primary, true);
        // The row is attached only if it holds buttons. Its top gap is 0 for checking, 16 for
        // details and 24 otherwise, before the trimming below.
        if (actionLayout.getChildCount() > 0) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, dp(46.88f));
            params.topMargin = dp(progress ? 0 : state.equals("details") ? 16 : 24);
            contentLayout.addView(actionLayout, params);
        }
        // Subtract the previous child's bottom margin so adjacent spacing is not doubled.
        int spacing = 0;
        for (int i = 0; i < contentLayout.getChildCount(); i++) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) contentLayout.getChildAt(i).getLayoutParams();
            int bottomMargin = params.bottomMargin;
            // For example, at scale 1 a small text's bottom margin dp(19.2)=29 followed by a large
            // text's top margin dp(17.28)=26 leaves top 0. The gap is then 29 pixels, not 55.
            params.topMargin = Math.max(0, params.topMargin - spacing);
            spacing = bottomMargin;
        }
        // Only the first screen after a reset shows the sheet; later screens reuse the open
        // dialog.
        if (!dialog.isShowing()) builder.show(null);
        // Focus lands on the primary button so remote-control users start there.
        if (primary != null) primary.requestFocusFromTouch();
    }

    public final TextView createText(String text, int extraWeight) {
        // The int only picks between two styles: 23 or below (for example 21) is small text, and
        // above that (for example 25) is large text.
        boolean small = extraWeight <= 23;
        TextView view = activity.createTextView(text, 12);
        QuickControlsPanel.applyBaseTextStyle(view, small ? 14.464f : 17.28f, small ? 23.8656f : 29.376f, activity.uiScale, -1275068417);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dp(small ? 10.24f : 17.28f);
        params.bottomMargin = dp(small ? 19.2f : 17.28f);
        view.setLayoutParams(params);
        return view;
    }

    public final int dp(float value) {
        // Scales design units by 1.5 and the width ratio, then rounds; dp(10) is 15 pixels on a
        // 1920-wide screen and 10 on a 1280-wide one.
        return Math.round(value * 1.5f * scale);
    }

    public final void showCancelConfirm() {
        showState("cancel", "取消本次下载？");
        addButton("取消下载", new UpdateAction(this, 15));
        addActionRow(addButton("继续下载", new UpdateAction(this, 16)));
    }

    public final void reset() {
        // Marks finished so refresh stops, dismisses only when no close callback is pending, and
        // drops builder and dialog so the next showState creates a new sheet.
        finished = true;
        if (!runCallbackOnClose && dialog != null) dialog.dismiss();
        builder = null;
        dialog = null;
        state = "";
        runCallbackOnClose = false;
        onClose = null;
    }

    public final void cancelTasks() {
        finished = true;
        // Stops a running download or check before reset; unlike onCloseClick, this never runs
        // onClose.
        if (installer.downloading) installer.cancelDownload();
        if (state.equals("checking")) installer.checkCancelled();
        reset();
    }

    public final void handleInstallAction() {
        ApkMetadata assetState = updateInfo;
        // A missing update, an update whose SHA-256 no longer matches the one on screen, or a
        // package that is not ready all lead to a fresh check. Otherwise level 4 asks about
        // retrying, a permission state other than 1 shows the prompt, and 1 installs.
        if (assetState == null || installer.availableUpdate == null || !assetState.sha256.equals(installer.availableUpdate.sha256) || !installer.readyToInstall) {
            startCheck();
            return;
        }
        if (installer.snapshotState().level == 4) showRetry();
        else if (UpdateInstaller.installPermissionState(activity) != 1) showPermissionPrompt(false);
        else startInstall();
    }

    public final void showRetry() {
        showState("file_retry", "重新打开安装器？");
        contentLayout.addView(createText("请先确认上次安装器已关闭，避免重复安装。", 25));
        addButton("返回", new UpdateAction(this, 8));
        addActionRow(addButton("已关闭，重新安装", new UpdateAction(this, 9)));
    }

    public final void startInstall() {
        permissionPending = false;
        ApkMetadata assetState = updateInfo;
        // Repeats the guard, so a direct call also re-checks a stale or missing package before
        // installing.
        if (assetState == null || installer.availableUpdate == null || !assetState.sha256.equals(installer.availableUpdate.sha256) || !installer.readyToInstall) {
            startCheck();
            return;
        }
        showState("install", "正在准备安装");
        addActionRow(null);
        installer.startInstall();
    }

    public final void showPermissionPrompt(boolean denied) {
        // Permission state 3 has its own title; otherwise denied picks between the two remaining
        // titles, and onResume passes true.
        showState("permission", UpdateInstaller.installPermissionState(activity) == 3
                ? "无法读取安装授权状态"
                : denied ? "尚未允许安装更新" : "允许 Quiet TV 安装更新");
        contentLayout.addView(createText("可前往系统设置授权，或使用系统安装器确认安装。安装权限由电视系统检查。", 25));
        addButton("返回", new UpdateAction(this, 17));
        addButton("去系统设置", new UpdateAction(this, 18));
        addActionRow(addButton("使用系统安装器", new UpdateAction(this, 19)));
    }

    public final void showPermissionMissing(int reason) {
        // Stored before the title is chosen: 2 and 3 have their own titles, and any other reason
        // gets the generic one.
        permissionState = reason;
        showState("permissionMissing", reason == 2
                ? "系统未提供安装来源授权入口"
                : reason == 3 ? "系统限制了授权页访问" : "安装授权页打开失败");
        contentLayout.addView(createText("可尝试系统安装器，或通过电脑更新。", 25));
        addButton("通过电脑更新", new UpdateAction(this, 2));
        addActionRow(addButton("使用系统安装器", new UpdateAction(this, 19)));
    }

    public final void showGuide() {
        previousState = state;
        showState("guide", "通过电脑更新");
        // The title is hidden because the panel below carries its own heading.
        titleView.setVisibility(8);
        LinearLayout row = activity.createRow();
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(17.92f), dp(17.92f), dp(17.92f), dp(17.92f));
        row.setBackgroundDrawable(activity.createGradientBackground(12.8f, 0x06ffffff, 0x06ffffff, 0x20ffffff));
        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, -2);
        rowParams.topMargin = dp(14.08f);
        rowParams.bottomMargin = dp(19.2f);
        contentLayout.addView(row, rowParams);
        try {
            // At least 384 pixels: scale 1 gives 480, while a 960-wide screen gives 240, which is
            // raised to 384. The margin hint sets a 2-module quiet zone.
            int size = Math.max(384, Math.round(480 * scale));
            BitMatrix matrix = new QRCodeWriter().encode("https://project.example/quiet-tv/", BarcodeFormat.QR_CODE, size, size, Collections.singletonMap(EncodeHintType.MARGIN, 2));
            int[] pixels = new int[size * size];
            // Row-major pixels at index y*size+x, opaque black for set modules and opaque white
            // otherwise.
            for (int y = 0; y < size; y++) for (int x = 0; x < size; x++) pixels[y * size + x] = matrix.get(x, y) ? 0xff000000 : 0xffffffff;
            RoundedImageView qr = new RoundedImageView(activity, activity.uiScale);
            qr.setImageBitmap(Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888));
            qr.setContentDescription("更新安装指引二维码");
            qr.setScaleType(ImageView.ScaleType.FIT_CENTER);
            row.addView(qr, new LinearLayout.LayoutParams(dp(184), dp(184)));
        } catch (WriterException ignored) {
        }
        ViewGroup text = activity.createColumn();
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0, -2, 1);
        textParams.leftMargin = dp(24);
        row.addView(text, textParams);
        text.addView(createText("通过电脑更新", 25));
        text.addView(createText("扫码查看说明，在电脑上将请求复制给 AI 助手。", 21));
        text.addView(createText("project.example/quiet-tv/", 21));
        contentLayout.addView(createText("保留现有应用和配置，按本机系统选择适用的更新包。", 25));
        addActionRow(addButton("返回更新", new UpdateAction(this, 14)));
    }

    public final void onCloseClick() {
        // On the full notes screen, close goes back to the details screen instead of closing.
        if (state.equals("notes")) {
            showDetails();
            return;
        }
        boolean checking = state.equals("checking");
        // Stops any check or download before tearing down, and copies the callback and its flag
        // before reset clears them.
        if (checking) installer.checkCancelled();
        if (installer.downloading) installer.cancelDownload();
        HelpAction action = onClose;
        boolean shouldFinish = runCallbackOnClose;
        reset();
        if (shouldFinish && action != null) action.run();
    }

    public final void onDownloadState() {
        // Ready wins, then an active transfer, which builds the progress screen and fills it at
        // once; anything else is treated as a failure.
        if (installer.readyToInstall) showReady();
        else if (installer.downloading || installer.verifying) {
            showDownloading();
            refresh();
        } else showDownloadError();
    }

    public final void showDownloadError() {
        // If the package became ready meanwhile, the ready screen replaces the error.
        if (installer.readyToInstall) {
            showReady();
            return;
        }
        showState("error", "下载更新失败");
        contentLayout.addView(createText(installer.downloadError.isEmpty() ? "更新下载或校验失败" : installer.downloadError, 25));
        addActionRow(addButton("重新下载", new UpdateAction(this, 21)));
    }

    public final void showIncompatible() {
        showState("incompatible", "发现新版，暂无匹配安装包");
        contentLayout.addView(createText("当前版本 2.0.6  构建 10103", 25));
        contentLayout.addView(createText(installer.manifestError, 25));
        addButton("返回", new UpdateAction(this, 0));
        addActionRow(addButton("查看更新帮助", new UpdateAction(this, 2)));
    }

    public final void showReady() {
        updateInfo = installer.availableUpdate;
        // If the update has disappeared, the current-version screen is shown instead.
        if (updateInfo == null) { showCurrent(); return; }
        showState("ready", "更新已准备好");
        addVersionInfo();
        contentLayout.addView(createText("请在系统安装器中确认安装。", 21));
        addButton("稍后安装", new UpdateAction(this, 0));
        addActionRow(addButton("安装更新", new UpdateAction(this, 11)));
    }

    public final void onResume() {
        active = true;
        finished = false;
        // Calls onInstallResult with no intent and Integer.MIN_VALUE before refreshing, so refresh
        // sees the installer's state after that call.
        installer.onInstallResult(null, Integer.MIN_VALUE);
        refresh();
        // When permissionPending is set, permission is re-read once. Granted and ready shows the
        // ready screen, and not granted shows the denied prompt. Granted but not ready leaves
        // whatever refresh built.
        if (permissionPending) {
            permissionPending = false;
            int permission = UpdateInstaller.installPermissionState(activity);
            DiagnosticLog2.logInfo("update.permission", "phase=return state=" + StatusCodes.getAccessName(permission));
            if (installer.readyToInstall && permission == 1) showReady();
            else if (permission != 1) showPermissionPrompt(true);
        }
    }
}
