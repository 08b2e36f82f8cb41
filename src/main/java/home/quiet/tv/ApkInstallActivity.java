/*
 * Runs the install flow for one APK inside a sheet dialog: it finds the source file, checks
 * install permission, hands work to the shared single-thread executor, and reports progress
 * through the status line and one action button. Installs take a package-session route when
 * ComponentChecker allows it and no fallback has happened; otherwise a file route sends an install
 * intent, retrying as ACTION_VIEW. Installer results return under request code 7410 and permission
 * returns under 7411. Session progress is read from the "received-apk-install" preferences. Flags,
 * the diagnostic attempt and the prepared file path survive recreation through the saved-instance
 * bundle.
 */
package home.quiet.tv;

import app.core.DispatchRunnable;

import app.util.KeyCodeNames;

import app.ui.Toaster;
import app.ui.AppHelpers;
import app.ui.TransferSupport;
import app.ui.QuietTvUtils;
import app.ui.QuickControlsPanel;
import app.ui.UpdatePreparationException;
import app.ui.DiagnosticLog2;
import app.ui.AlphaFadeView;
import app.ui.UpdateInstaller;
import app.ui.ClickAction2;
import app.ui.SheetDialog;
import app.ui.HostActivity;
import app.ui.DismissHandler3;
import app.ui.ApkInstallTask;
import app.ui.ComponentChecker;
import app.ui.ServerIoException;
import app.ui.ApkInfo;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ApkInstallActivity extends HostActivity {
    /**
     * Static, so it is shared by every instance of this activity and outlives recreation; with one
     * thread, queued tasks run one at a time in submission order.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();
    public Bitmap backdropBitmap2;
    public SheetDialog dialog;
    public TextView progressText, statusText;
    public AlphaFadeView actionButton;
    public File preparedFile;
    public ApkInfo session;
    public String fileId;
    /**
     * Volatile because it is set in onDestroy and may be read on the executor thread;
     * showPermissionPrompt checks it before touching the dialog.
     */
    public volatile boolean destroyed2;
    /**
     * Every flag here except resumed is written in onSaveInstanceState and restored in onCreate;
     * busy uses the key "waiting".
     */
    public boolean busy, resumed, viewRouted, fallbackUsed, installerOpened, autoBeginPending, installationVerified;
    /**
     * -1 means no baseline is known; the value is passed unchanged to logInstallReadback.
     */
    public long baseline = -1L;
    /**
     * Stays "unknown" until beginInstall assigns a random UUID, which later log calls reuse to
     * group one attempt's stages.
     */
    public String diagnosticAttempt = "unknown";
    public long diagnosticStarted = -1L;

    /**
     * A ServerIoException's own message is shown as is. A null UpdatePreparationException reason
     * reaches the generic directory message, because equals is called on the literals. Any other
     * exception is turned into a reason code and text by ComponentChecker.
     */
    public static String describeError(final Exception error) {
        if (error instanceof ServerIoException) return error.getMessage();
        if (error instanceof UpdatePreparationException) {
            final String reason = ((UpdatePreparationException) error).reason;
            if ("storage_full".equals(reason)) return "电视存储空间不足，无法准备安装文件";
            if ("copy_mismatch".equals(reason)) return "安装文件副本校验失败";
            return "安装文件目录不可用或读写失败";
        }
        return ComponentChecker.describeReason(ComponentChecker.reasonCode(error));
    }

    /**
     * Re-enables the button and replaces its click listener, so the action set by the previous
     * call is dropped.
     */
    public final void setActionButton(final String text, final Runnable action) {
        actionButton.setText(text);
        actionButton.setEnabled(true);
        actionButton.setOnClickListener(new ClickAction2(action, 1));
    }

    /**
     * Does nothing until a session is loaded or while another step is running. The route label
     * logged here is "session" only when the SDK supports sessions and no fallback has been used.
     */
    public final void beginInstall() {
        if (session == null || busy) return;
        autoBeginPending = false;
        installationVerified = false;
        diagnosticAttempt = UUID.randomUUID().toString();
        diagnosticStarted = SystemClock.elapsedRealtime();
        QuietTvUtils.logInstallStage("received_apk", diagnosticAttempt,
                ComponentChecker.isSessionInstallSupported(Build.VERSION.SDK_INT) &&
                        !fallbackUsed ? "session" : "file", "begin", -1,
                diagnosticStarted, QuietTvUtils.buildDiagnosticIdentity(session),
                "receivedTransfer=" + fileId);
        // Without permission, no work is queued: busy stays false and the user is sent to the
        // settings prompt.
        if (!canInstallPackages()) {
            QuietTvUtils.logInstallStage("received_apk", diagnosticAttempt,
                    "unknown", "permission_required", -1, diagnosticStarted,
                    QuietTvUtils.buildDiagnosticIdentity(session), "");
            busy = false;
            statusText.setText("尚未获得安装授权");
            setActionButton("去系统设置授权", new ApkInstallTask(this, 1));
            showPermissionPrompt();
            return;
        }
        // The button stays disabled while busy; a later state update must re-enable it.
        busy = true;
        actionButton.setEnabled(false);
        statusText.setText("正在检查并准备安装…");
        Toaster.applyStatusIcon(statusText, 3);
        executor.execute(new ApkInstallTask(this, 2));
    }

    /**
     * Clears busy but keeps the button disabled; the message is handed to a DispatchRunnable on
     * the executor instead of being shown here.
     */
    public final void showResultMessage(final String message) {
        busy = false;
        actionButton.setEnabled(false);
        executor.execute(new DispatchRunnable(this, message, 17));
    }

    public final void retryVerification() {
        actionButton.setEnabled(false);
        executor.execute(new ApkInstallTask(this, 12));
    }

    /**
     * Takes the installer intent held in QuietTvUtils and clears it first, so one intent is
     * launched at most once. It runs only while resumed.
     */
    public final void launchInstaller() {
        final Intent intent = QuietTvUtils.lastExternalIntent;
        if (!resumed || intent == null) return;
        QuietTvUtils.lastExternalIntent = null;
        // Writing -4 before launching makes resolveInstallState read state 4 if the activity comes
        // back without a result, which lands in the "waiting for system result" branch.
        getSharedPreferences("received-apk-install", 0).edit()
                .putInt("status", -4).apply();
        busy = true;
        actionButton.setEnabled(false);
        // The attempt id and session number come from the preferences, falling back to this
        // instance's attempt id and -1.
        QuietTvUtils.logInstallStage("received_apk", getSharedPreferences("received-apk-install", 0).getString("diagnosticAttempt",
                diagnosticAttempt), "session", "confirm", getSharedPreferences("received-apk-install", 0).getInt("session", -1),
                diagnosticStarted, QuietTvUtils.buildDiagnosticIdentity(session), "");
        try {
            startActivityForResult(intent, 7410);
            // Set only after the launch call returns normally, so a thrown launch leaves it
            // unchanged.
            installerOpened = true;
        } catch (ActivityNotFoundException ignored) {
            // No activity can handle the session confirmation, so the file route is tried (once,
            // see fallbackToFile).
            fallbackToFile();
        } catch (RuntimeException ignored) {
            showError("系统限制了安装，请检查安装授权");
        }
    }

    /**
     * On the session route the attempt id is read from the preferences rather than this field. It
     * dereferences session, so it must not be called before a session is loaded.
     */
    public final void logReadback(final boolean firstVisibleFrame) {
        final String attempt = ComponentChecker.isSessionInstallSupported(Build.VERSION.SDK_INT) &&
                !fallbackUsed ? getSharedPreferences("received-apk-install",
                Context.MODE_PRIVATE).getString("diagnosticAttempt",
                diagnosticAttempt) : diagnosticAttempt;
        final String source = ComponentChecker.isSessionInstallSupported(Build.VERSION.SDK_INT) &&
                !fallbackUsed ? "session" : viewRouted ? "view" : "file";
        QuietTvUtils.logInstallReadback(this, "received_apk", attempt,
                source, session.packageName, session.versionName,
                session.versionCode, session.signatures, baseline,
                firstVisibleFrame, "readback");
    }

    /**
     * Always returns RESULT_OK; the caller learns the outcome only from the two boolean extras.
     */
    @Override public final void finish() {
        setResult(RESULT_OK, new Intent()
                .putExtra("installer-opened", installerOpened)
                .putExtra("installation-verified", installationVerified));
        super.finish();
    }

    /**
     * Leaves the action button disabled, so after an error only the dialog's other buttons stay
     * usable.
     */
    public final void showError(final String message) {
        busy = false;
        statusText.setText(message);
        Toaster.applyStatusIcon(statusText, 2);
        actionButton.setEnabled(false);
    }

    /**
     * Falls back at most once: a second call shows the installer error. Setting fallbackUsed
     * switches every later route check in this class to "file".
     */
    public final void fallbackToFile() {
        if (fallbackUsed) {
            showError("系统安装器不可用，无法安装应用");
            return;
        }
        QuietTvUtils.logInstallStage("received_apk", diagnosticAttempt,
                "session", "fallback", -1, diagnosticStarted,
                QuietTvUtils.buildDiagnosticIdentity(session), "to=file");
        fallbackUsed = true;
        actionButton.setEnabled(false);
        executor.execute(new ApkInstallTask(this, 6));
    }

    public final void onUserClose() { finish(); }

    /**
     * From API 26 the answer comes from UpdateInstaller's permission state, where only 1 counts as
     * allowed. Earlier APIs read the legacy unknown-sources setting, treating a missing value or a
     * RuntimeException as allowed.
     */
    public final boolean canInstallPackages() {
        if (Build.VERSION.SDK_INT >= 26) {
            return UpdateInstaller.installPermissionState(this) == 1;
        }
        try {
            return Settings.Secure.getInt(getContentResolver(),
                    "install_non_market_apps", 1) != 0;
        } catch (RuntimeException ignored) { return true; }
    }

    /**
     * Runs only while resumed and after a prepared copy exists.
     */
    public final void dispatchInstall() {
        if (!resumed || preparedFile == null) return;
        try {
            // From API 24 a content URI under the authority "<package>.updates" is used.
            // FileProvider throws IllegalArgumentException for a file outside its configured
            // paths, which reaches the RuntimeException catch below.
            final Uri uri = Build.VERSION.SDK_INT >= 24
                    ? FileProvider.getUriForFile(this,
                    getPackageName() + ".updates", preparedFile)
                    : Uri.fromFile(preparedFile);
            // RETURN_RESULT asks the installer to send its outcome back, which onActivityResult
            // reads from EXTRA_INSTALL_RESULT.
            final Intent intent = new Intent("android.intent.action.INSTALL_PACKAGE")
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .putExtra("android.intent.extra.RETURN_RESULT", true);
            // Content URIs need an explicit read grant; the ClipData carries the URI so the grant
            // reaches the installer.
            if (Build.VERSION.SDK_INT >= 24) {
                intent.setClipData(ClipData.newRawUri("APK", uri));
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            busy = true;
            viewRouted = false;
            actionButton.setEnabled(false);
            statusText.setText("请在系统安装器中确认");
            QuietTvUtils.logInstallStage("received_apk", diagnosticAttempt,
                    "file", "dispatch", -1, diagnosticStarted,
                    QuietTvUtils.buildDiagnosticIdentity(session),
                    "action=" + intent.getAction());
            try {
                startActivityForResult(intent, 7410);
                installerOpened = true;
            } catch (ActivityNotFoundException ignored) {
                // Set before the second launch, so it stays true even if the ACTION_VIEW launch
                // also fails.
                viewRouted = true;
                intent.setAction(Intent.ACTION_VIEW);
                QuietTvUtils.logInstallStage("received_apk", diagnosticAttempt,
                        "view", "dispatch", -1, diagnosticStarted,
                        QuietTvUtils.buildDiagnosticIdentity(session),
                        "action=" + intent.getAction());
                startActivityForResult(intent, 7410);
                installerOpened = true;
            }
        } catch (ActivityNotFoundException ignored) {
            QuietTvUtils.logInstallStage("received_apk", diagnosticAttempt,
                    "file", "failed", -1, diagnosticStarted,
                    QuietTvUtils.buildDiagnosticIdentity(session),
                    "reason=installer_missing");
            showError("系统安装器不可用，无法安装应用");
        } catch (RuntimeException error) {
            QuietTvUtils.logInstallStage("received_apk", diagnosticAttempt,
                    "file", "failed", -1, diagnosticStarted,
                    QuietTvUtils.buildDiagnosticIdentity(session),
                    "type=" + error.getClass().getSimpleName());
            showError("系统限制了安装，请检查安装授权");
        }
    }

    /**
     * After verification the button stays disabled and the status reads as installed. Otherwise
     * the button label depends on whether the package is already installed.
     */
    public final void showInstallAction() {
        busy = false;
        if (installationVerified) {
            statusText.setText("应用已安装");
            Toaster.applyStatusIcon(statusText, 1);
            actionButton.setEnabled(false);
            return;
        }
        statusText.setText("确认后由系统安装器完成安装");
        statusText.setCompoundDrawables(null, null, null, null);
        setActionButton(session.installed ? "更新应用" : "安装",
                new ApkInstallTask(this, 10));
    }

    /**
     * Runs only when QuietTvUtils reports a pending install for this file id. A missing status
     * reads as -3, which maps to state 1 (preparation interrupted).
     */
    public final void resolveInstallState(final boolean autoResume) {
        if (session == null || !QuietTvUtils.hasPendingInstall(this, this.fileId)) return;
        final int stored = getSharedPreferences("received-apk-install",
                Context.MODE_PRIVATE).getInt("status", -3);
        int status;
        // Positive stored values skip the lookup and become state 6, the failure branch.
        if (stored <= 0) {
            // Map the stored status code back to its install state; unmatched codes fall to state 7.
            status = 7;
            // Worked case: a stored -1 matches candidate 3, while Integer.MIN_VALUE and unlisted
            // codes end at state 7.
            for (final int candidate : KeyCodeNames.values(7)) {
                final int code;
                switch (candidate) {
                    case 1:
                        code = -3;
                        break;
                    case 2:
                        code = -2;
                        break;
                    case 3:
                        code = -1;
                        break;
                    case 4:
                        code = -4;
                        break;
                    case 5:
                        code = 0;
                        break;
                    case 6:
                        code = 1;
                        break;
                    case 7:
                        code = Integer.MIN_VALUE;
                        break;
                    default:
                        // Any candidate outside 1..7 throws a NullPointerException here.
                        throw null;
                }
                if (code == stored) {
                    status = candidate;
                    break;
                }
            }
        } else {
            status = 6;
        }
        // State 3 offers "continue" only while QuietTvUtils still holds an installer intent;
        // otherwise the earlier confirmation is treated as interrupted.
        if (status == 3) {
            if (QuietTvUtils.lastExternalIntent == null) {
                busy = false;
                statusText.setText("上次安装确认已中断，可重新选择安装");
                setActionButton("重新安装", new ApkInstallTask(this, 10));
                return;
            }
            statusText.setText("请在系统安装器中确认");
            setActionButton("继续安装", new ApkInstallTask(this, 13));
            // onResume passes false, so only callers passing true relaunch the installer
            // automatically.
            if (autoResume && resumed) launchInstaller();
            return;
        }
        if (status == 5 || status == 6) {
            if (status == 5) {
                showResultMessage("系统报告安装成功，实际安装结果待核对");
                return;
            }
            busy = false;
            // The failure text comes from the stored reason, defaulting to "install_failed" when
            // none was saved.
            statusText.setText(ComponentChecker.describeReason(
                    getSharedPreferences("received-apk-install",
                            Context.MODE_PRIVATE).getString("reason",
                            "install_failed")));
            setActionButton("重试", new ApkInstallTask(this, 10));
            return;
        }
        if (status == 1) {
            busy = false;
            statusText.setText("上次安装准备已中断，可重新选择安装");
            setActionButton("重新安装", new ApkInstallTask(this, 10));
            return;
        }
        // States 2, 4 and 7 all land here: busy stays set and the button queues a result check.
        busy = true;
        statusText.setText("等待系统安装结果");
        setActionButton("核对结果", new ApkInstallTask(this, 14));
    }

    /**
     * Acts only below API 24, where a plain file URI was handed to the installer. A failed delete
     * is logged and otherwise ignored.
     */
    public final void deleteStaleCopy() {
        if (preparedFile != null && Build.VERSION.SDK_INT < 24 &&
                preparedFile.isFile() && !preparedFile.delete()) {
            DiagnosticLog2.logInfo("received_apk.copy_retained",
                    "reason=delete_failed");
        }
    }

    /**
     * Skipped once the activity is destroyed or finishing. The text differs from API 26, where
     * permission is granted per app, and focus moves to the button for remote-control navigation.
     */
    public final void showPermissionPrompt() {
        if (destroyed2 || isFinishing()) return;
        dialog.titleView.setText("允许安装应用");
        statusText.setText(Build.VERSION.SDK_INT >= 26
                ? "安装应用需要授权，请在系统设置中允许 Quiet TV 安装应用。"
                : "安装应用需要授权，请在系统安全设置中允许未知来源。");
        setActionButton("去系统设置授权",
                new ApkInstallTask(this, 3));
        actionButton.requestFocusFromTouch();
    }

    /**
     * Without a "source-file" extra, the file is "<fileId>.data" in the files directory's
     * received-files folder, which is created on demand. The id must pass
     * TransferSupport.isValidId.
     */
    public final File resolveSourceFile() throws IOException {
        final String sourcePath = getIntent().getStringExtra("source-file");
        if (sourcePath == null) {
            final File receivedDirectory = new File(getFilesDir(), "received-files");
            new AtomicBoolean();
            if (!receivedDirectory.isDirectory() && !receivedDirectory.mkdirs()) {
                throw new IOException("文件接收目录不可用");
            }
            final String fileId = this.fileId;
            if (!TransferSupport.isValidId(fileId)) {
                throw new IOException("文件标识无效");
            }
            final File received = new File(receivedDirectory, fileId + ".data");
            if (!received.isFile()) {
                throw new FileNotFoundException("文件不存在或已移除");
            }
            return received;
        }
        // Both paths are canonicalized before comparison, so a path such as "selected-apks/../x"
        // resolves outside the folder and fails the parent check.
        final File source = new File(sourcePath).getCanonicalFile();
        final File directory = new File(getCacheDir(), "selected-apks")
                .getCanonicalFile();
        // The file must sit directly in the cache's selected-apks folder, have a name matching
        // selected-apk-*.apk, and be a regular file.
        if (!directory.equals(source.getParentFile()) ||
                !source.getName().matches("selected-apk-.*\\.apk") ||
                !source.isFile()) {
            throw new IOException("安装文件无法读取");
        }
        return source;
    }

    @Override public final void onActivityResult(final int requestCode, final int resultCode,
                                              final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results that arrive before a session is loaded are ignored.
        if (session == null) return;
        if (requestCode == 7411) {
            // The permission state is checked again rather than trusting resultCode, since the
            // settings screen need not return a meaningful result.
            final boolean allowed = canInstallPackages();
            DiagnosticLog2.logInfo("received_apk.permission",
                    "phase=return allowed=" + allowed + " result=" + resultCode);
            if (allowed) {
                showInstallAction();
                // Overwrites the text set by showInstallAction, so the user is asked to select
                // install again rather than starting automatically.
                statusText.setText("已获得安装授权，请再次选择安装");
            } else {
                busy = false;
                statusText.setText("尚未获得安装授权");
                setActionButton("去系统设置授权", new ApkInstallTask(this, 1));
                statusText.setText("尚未获得安装授权。系统没有 Quiet TV 入口时，请通过电脑安装。");
            }
            return;
        }
        if (requestCode != 7410) return;
        // Integer.MIN_VALUE stands in when no data or install-result extra came back.
        final int installResult = data == null
                ? Integer.MIN_VALUE
                : data.getIntExtra("android.intent.extra.INSTALL_RESULT",
                Integer.MIN_VALUE);
        QuietTvUtils.logInstallStage("received_apk", diagnosticAttempt,
                viewRouted ? "view" : ComponentChecker.isSessionInstallSupported(Build.VERSION.SDK_INT)
                        && !fallbackUsed ? "session" : "file", "file_return",
                -1, diagnosticStarted, QuietTvUtils.buildDiagnosticIdentity(session),
                "statusNamespace=activity_result result=" + resultCode +
                        " legacyStatus=" + QuietTvUtils.formatStatus(installResult) +
                        " platformReason=" + ComponentChecker.platformReason(null, installResult));
        // On the session route the activity result is only logged; the outcome is checked through
        // retryVerification.
        if (ComponentChecker.isSessionInstallSupported(Build.VERSION.SDK_INT) && !fallbackUsed) {
            retryVerification();
            return;
        }
        if (!viewRouted) {
            // Queued before showResultMessage's task, so the single-thread executor runs it first.
            ApkInstallTask task = new ApkInstallTask(this, 0);
            executor.execute(task);
        }
        // Worked case: a non-view return with RESULT_CANCELED shows "cancelled"; any result code
        // other than OK or CANCELED shows the failure text.
        showResultMessage(viewRouted ? "安装结果待核对，请检查应用列表"
                : resultCode == RESULT_OK ? "系统报告安装成功，实际安装结果待核对"
                : resultCode == RESULT_CANCELED ? "已取消安装"
                : "系统安装失败，请检查安装包或系统限制");
    }

    @Override public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A backdrop bitmap passed in the intent replaces the root frame's children and is drawn
        // by drawContent instead.
        mainLayout.setVisibility(View.GONE);
        backdropBitmap2 = getIntent().getParcelableExtra("backdrop");
        if (backdropBitmap2 != null) {
            rootFrame.removeAllViews();
            rootFrame.setBackgroundColor(0);
        }
        dialog = new SheetDialog(this, "安装应用", null);
        final AlphaFadeView closeButton = dialog.addCloseButton("关闭",
                new ApkInstallTask(this, 5));
        dialog.setActionsVisible(true);
        dialog.dialog.setOnDismissListener(new DismissHandler3(1, this));
        progressText = createTextView("正在读取安装包…", 14);
        QuickControlsPanel.applyBaseTextStyle(progressText, 19.2f,
                28.8f, uiScale, Color.WHITE);
        progressText.setMaxLines(5);
        progressText.setEllipsize(TextUtils.TruncateAt.END);
        dialog.contentLayout.addView(progressText, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        statusText = createTextView("", 13);
        QuickControlsPanel.applyBaseTextStyle(statusText, 17.28f, 28.288f,
                uiScale, 0xB3FFFFFF);
        final LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        statusParams.topMargin = toPixels(12.96f);
        dialog.contentLayout.addView(statusText, statusParams);
        dialog.addButtonToBar("返回文件", new ApkInstallTask(this, 9));
        actionButton = dialog.addButtonToBar("安装",
                new ApkInstallTask(this, 10));
        // Disabled until a session is loaded and a state update enables it.
        actionButton.setEnabled(false);
        dialog.show(closeButton);
        // The file id always comes from the intent, so it is not written to the saved bundle.
        fileId = getIntent().getStringExtra("file");
        busy = savedInstanceState != null && savedInstanceState.getBoolean("waiting");
        viewRouted = savedInstanceState != null && savedInstanceState.getBoolean("viewRoute");
        fallbackUsed = savedInstanceState != null && savedInstanceState.getBoolean("fallback");
        baseline = savedInstanceState == null ? -1L
                : savedInstanceState.getLong("baseline", -1L);
        installerOpened = savedInstanceState != null &&
                savedInstanceState.getBoolean("installer-opened");
        autoBeginPending = savedInstanceState != null &&
                savedInstanceState.getBoolean("auto-begin-pending");
        if (savedInstanceState != null) {
            diagnosticAttempt = savedInstanceState.getString("diagnosticAttempt",
                    "unknown");
            diagnosticStarted = savedInstanceState.getLong("diagnosticStarted", -1L);
            installationVerified = savedInstanceState.getBoolean("installation-verified");
        }
        if (savedInstanceState != null && savedInstanceState.getString("prepared") != null) {
            preparedFile = new File(savedInstanceState.getString("prepared"));
        }
        // Loading continues on the executor with the saved bundle, or null on a fresh start.
        executor.execute(new DispatchRunnable(this, savedInstanceState, 20));
    }

    @Override public final void onDestroy() {
        destroyed2 = true;
        if (dialog != null) {
            // The listener is cleared first so this dismissal does not run the DismissHandler3
            // path.
            dialog.dialog.setOnDismissListener(null);
            dialog.dialog.dismiss();
        }
        super.onDestroy();
    }

    @Override public final void onPause() {
        resumed = false;
        if (ComponentChecker.isSessionInstallSupported(Build.VERSION.SDK_INT)) {
            // Together with onResume, only a resumed instance stays registered in
            // QuietTvUtils.pendingResource on session-capable devices.
            QuietTvUtils.pendingResource = null;
        }
        super.onPause();
    }

    @Override public final void onResume() {
        super.onResume();
        resumed = true;
        if (ComponentChecker.isSessionInstallSupported(Build.VERSION.SDK_INT)) {
            QuietTvUtils.pendingResource = new ApkInstallTask(this, 11);
            // Passes false, so returning to the activity refreshes the state without relaunching
            // the installer by itself.
            if (session != null) resolveInstallState(false);
        }
        // Starts an install deferred by autoBeginPending once a session is loaded and nothing else
        // is running; the flag is cleared first so it fires only once.
        if (resumed && autoBeginPending && session != null && !busy) {
            autoBeginPending = false;
            beginInstall();
        }
    }

    @Override public final void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("waiting", busy);
        outState.putBoolean("installation-verified", installationVerified);
        outState.putString("diagnosticAttempt", diagnosticAttempt);
        outState.putLong("diagnosticStarted", diagnosticStarted);
        outState.putBoolean("installer-opened", installerOpened);
        outState.putBoolean("auto-begin-pending", autoBeginPending);
        outState.putLong("baseline", baseline);
        outState.putBoolean("viewRoute", viewRouted);
        outState.putBoolean("fallback", fallbackUsed);
        // Only the path is saved; onCreate rebuilds the File from it without checking that it
        // still exists.
        if (preparedFile != null) outState.putString("prepared", preparedFile.getAbsolutePath());
    }

    @Override public final void drawContent(final Canvas canvas) {
        if (backdropBitmap2 == null) {
            super.drawContent(canvas);
            return;
        }
        // Stretches the bitmap to the full display size with filtering, ignoring its aspect ratio.
        canvas.drawBitmap(backdropBitmap2, null, new RectF(0, 0, getResources()
                .getDisplayMetrics().widthPixels, getResources().getDisplayMetrics()
                .heightPixels), new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
    }
}
