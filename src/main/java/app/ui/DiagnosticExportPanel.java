/*
 * Builds a diagnostic export panel and runs a single background export at a time, with a row of
 * buttons whose clicks run BackupRecordTask actions. Each refresh or Bluetooth permission result
 * calls startExport, which builds a report on the main thread and hands it, with the local IP, to
 * a one-thread executor. finishExport re-enables the buttons and replays a refresh that arrived
 * mid-export. The busy, resumePending and generation fields coordinate this. cancelExport stops
 * the DiagnosticExportServer tasks and frees the preview bitmap.
 */
package app.ui;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.core.TaskRunner;
import app.core.ScreenOffReceiver;
import app.ui.AppHelpers;

import home.quiet.tv.AppManagementActivity;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import compat.IconLoader;

public final class DiagnosticExportPanel extends AppManagementPanel {

    /**
     * Request code used by requestBluetoothPermission and matched in onLevelChanged to reread the
     * Bluetooth state.
     */
    public static final int REQUEST_NEARBY_MEDIA = 206;

    public RoundedImageView iconView;

    public TextView statusView;

    public LinearLayout logLayout;

    /**
     * Holds the local IP address found by the latest startExport that passed the network check.
     */
    public String logPath;

    /**
     * Bitmap shown through iconView; showError2 and cancelExport detach it from the view before
     * recycling it.
     */
    public Bitmap cachedBitmap;

    public AlphaFadeView retryButton;

    public AlphaFadeView fullPackButton;

    public AlphaFadeView signalButton;

    public AlphaFadeView recordButton;

    public AlphaFadeView bluetoothButton;

    public final AppManagementActivity activity2;

    /**
     * Core size 0, at most one thread and an unbounded queue, so tasks run one at a time in
     * submission order and the idle worker exits after 5 seconds. Exports and the stop requests
     * queued by cancelExport share this queue, so a stop never runs ahead of work queued before
     * it.
     */
    public final ThreadPoolExecutor executor = new ThreadPoolExecutor(
            0,
            1,
            5,
            TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>()
    );

    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public final PollingTask refreshTask = new PollingTask(9, this);

    /**
     * Registered for screen-off broadcasts in onPanelRefresh and unregistered in onPanelDestroy.
     */
    public final ScreenOffReceiver screenOffReceiver = new ScreenOffReceiver(11, this);

    /**
     * Guards unregisterReceiver, which throws IllegalArgumentException for a receiver that is not
     * registered.
     */
    public boolean receiverRegistered;

    public volatile DiagnosticExportServer activeTask;

    /**
     * Bumped by every cancelExport and startExport, so an id taken earlier stops matching after
     * any later start or cancel. Example: 4 becomes 5 in cancelExport, then 6 as the exportId.
     */
    public volatile int generation;

    public DiagnosticExportServer logTask;

    /**
     * True from the moment a job is queued until finishExport; while set, startExport returns at
     * once and refreshes only set resumePending.
     */
    public boolean busy;

    /**
     * Marks a refresh or permission result that arrived during an export, so finishExport starts a
     * fresh one if the panel is still active.
     */
    public boolean resumePending;

    public boolean exportQueued;

    public DiagnosticExportPanel(AppManagementActivity activity) {
        super(activity);
        this.activity2 = activity;
    }

    @Override
    public void onPanelInit(Bundle savedInstanceState) {
        AppManagementActivity activity = activity2;
        // The root column is centred on the bottom bar; an inner column stacks the log area above
        // the button row.
        rootLayout = activity.createColumn();
        rootLayout.setGravity(Gravity.CENTER);
        activity.attachToBottomBar(rootLayout);

        LinearLayout context = activity.createColumn();
        context.setGravity(Gravity.CENTER);
        rootLayout.addView(
                context,
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                )
        );

        // The log area has a fixed height, so replacing its content does not move the button row.
        logLayout = activity.createColumn();
        logLayout.setGravity(Gravity.CENTER);
        context.addView(logLayout, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                activity.toPixels(300)
        ));

        LinearLayout buttons = activity.createRow();
        buttons.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams buttonsParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                activity.toPixels(36)
        );
        buttonsParams.topMargin = activity.toPixels(18);
        context.addView(buttons, buttonsParams);

        // Each click runs a BackupRecordTask whose second argument picks the action; generated ids
        // let the focus links below refer to the buttons.
        retryButton = activity.createButton(
                "重新生成",
                new BackupRecordTask(this, 0)
        );
        retryButton.setId(View.generateViewId());
        retryButton.setFocusableInTouchMode(true);
        buttons.addView(retryButton, new LinearLayout.LayoutParams(
                activity.toPixels(110),
                LinearLayout.LayoutParams.MATCH_PARENT
        ));

        recordButton = activity.createButton(
                "记录刚才问题",
                new BackupRecordTask(this, 4)
        );
        recordButton.setId(View.generateViewId());
        buttons.addView(recordButton, new LinearLayout.LayoutParams(
                activity.toPixels(140),
                LinearLayout.LayoutParams.MATCH_PARENT
        ));

        fullPackButton = activity.createButton(
                "完整诊断包",
                new BackupRecordTask(this, 5)
        );
        fullPackButton.setId(View.generateViewId());
        buttons.addView(fullPackButton, new LinearLayout.LayoutParams(
                activity.toPixels(130),
                LinearLayout.LayoutParams.MATCH_PARENT
        ));

        signalButton = activity.createButton(
                "信号源诊断包",
                new BackupRecordTask(this, 6)
        );
        buttons.addView(signalButton, new LinearLayout.LayoutParams(
                activity.toPixels(140),
                LinearLayout.LayoutParams.MATCH_PARENT
        ));
        // These focus links are only a starting point; updateFocusChain rewrites them from the
        // visible buttons on every refresh and permission result.
        signalButton.setId(View.generateViewId());
        signalButton.setNextFocusUpId(this.activity.getSelectedButton().getId());
        retryButton.setNextFocusRightId(signalButton.getId());
        signalButton.setNextFocusLeftId(retryButton.getId());
        retryButton.setNextFocusUpId(this.activity.getSelectedButton().getId());
        retryButton.setOnKeyListener(new KeyHandler(3, this));
        bluetoothButton = activity.createButton(
                "允许读取蓝牙状态",
                new BackupRecordTask(this, 7)
        );
        bluetoothButton.setId(View.generateViewId());
        buttons.addView(bluetoothButton, new LinearLayout.LayoutParams(
                activity.toPixels(160),
                LinearLayout.LayoutParams.MATCH_PARENT
        ));
        bluetoothButton.setNextFocusUpId(this.activity.getSelectedButton().getId());
    }

    @Override
    public void onPanelShow() {
        // While an export runs, retry is disabled and focus stays where it was.
        if (retryButton.isEnabled()) {
            retryButton.requestFocus();
        }
    }

    @Override
    public void handleBack() {
        // When hasFocusedButton reports false, focus goes back to the activity's selected button;
        // otherwise the activity is closed.
        if (!hasFocusedButton()) {
            activity.getSelectedButton().requestFocus();
        } else {
            closeActivity();
        }
    }

    @Override
    public void onPanelRefresh() {
        active = true;
        // receiverRegistered is set right after, so onPanelDestroy knows to unregister.
        IconLoader.registerReceiver(
                activity2,
                screenOffReceiver,
                new IntentFilter(Intent.ACTION_SCREEN_OFF),
                4
        );
        receiverRegistered = true;
        // Ends the settings capture and input observation under the "export" tag before checking
        // for saved input evidence for the signal button.
        SettingsCapture.stopCapture("export");
        InputObservationSession.finish("export");
        signalButton.setVisibility(
                InputObservationSession.hasSavedEvidence(activity2)
                        ? View.VISIBLE
                        : View.GONE
        );
        BluetoothObserver.start(activity2);
        // Shown only on Android 12 (Build.VERSION_CODES.S) and later while BLUETOOTH_CONNECT is
        // not granted; earlier releases have no such runtime permission.
        bluetoothButton.setVisibility(
                Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                        || BluetoothObserver.hasBluetoothPermission(activity2)
                        ? View.GONE
                        : View.VISIBLE
        );
        // Runs after both visibility changes because the focus chain skips hidden buttons.
        updateFocusChain();
        // A refresh during an export is deferred, not dropped; finishExport replays it.
        if (busy) {
            resumePending = true;
        } else {
            startExport();
        }
    }

    @Override
    public void onPanelResume() {
        // Nothing is left to stop here: onPanelDestroy has already cancelled the export.
    }

    @Override
    public void onPanelPause() {
        // shutdown still runs the stop tasks that cancelExport just queued, but the executor
        // accepts no new tasks after it.
        cancelExport();
        mainHandler.removeCallbacks(refreshTask);
        executor.shutdown();
    }

    @Override
    public void onPanelDestroy() {
        // Clearing active and resumePending first keeps a later finishExport from starting a new
        // export.
        active = false;
        resumePending = false;
        cancelExport();
        if (receiverRegistered) {
            activity2.unregisterReceiver(screenOffReceiver);
            receiverRegistered = false;
        }
    }

    @Override
    public void onLevelChanged(int requestCode) {
        // After the permission result, the observer restarts and the button hides once permission
        // is held; the export reruns, or is deferred while busy, only if the panel is active.
        if (requestCode == REQUEST_NEARBY_MEDIA) {
            Context context = activity2;
            BluetoothObserver.start(context);
            if (BluetoothObserver.hasBluetoothPermission(context)) {
                bluetoothButton.setVisibility(View.GONE);
            }
            updateFocusChain();
            if (active) {
                if (busy) {
                    resumePending = true;
                } else {
                    startExport();
                }
            }
        }
    }

    public static void requestBluetoothPermission(DiagnosticExportPanel host) {
        // Below Android 12 nothing is requested, matching onPanelRefresh, which keeps the button
        // hidden there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            host.activity2.requestPermissions(
                    new String[]{Manifest.permission.BLUETOOTH_CONNECT},
                    REQUEST_NEARBY_MEDIA
            );
        }
    }

    // Re-enables the buttons after a background export and runs a queued export if the panel is still shown.
    public static void finishExport(DiagnosticExportPanel host) {
        // Cleared before startExport, which returns at once while busy is set.
        host.busy = false;
        host.retryButton.setEnabled(true);
        host.fullPackButton.setEnabled(true);
        host.signalButton.setEnabled(true);
        if (host.active && host.resumePending) {
            host.startExport();
        }
    }

    public void startExport() {
        if (busy) {
            return;
        }
        // This run serves any deferred request, so the flag is cleared.
        resumePending = false;
        // cancelExport stops the old tasks and bumps generation before exportId is taken, so the
        // new id is newer than any cancelled one.
        cancelExport();
        int exportId = ++generation;
        retryButton.setText("重新生成");
        // Retry, full pack and signal stay disabled until finishExport or showError2; record and
        // Bluetooth stay usable.
        retryButton.setEnabled(false);
        fullPackButton.setEnabled(false);
        signalButton.setEnabled(false);
        logLayout.removeAllViews();
        statusView = activity2.createCenteredText("正在生成日志…", 14);
        statusView.setTextColor(-4406065);
        logLayout.addView(statusView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));

        // With no local IP the method returns before busy is set, so showError2 sees busy false
        // and re-enables the buttons.
        String localIp = DeviceInfo.findLocalIpAddress(activity2);
        if (localIp == null) {
            showError2("未连接局域网，请连接 Wi-Fi 或网线后重试");
            return;
        }

        logPath = localIp;
        DiagnosticLog2.logInfo("diagnostic.export", "requested");
        boolean nearbyMediaPermissionGranted = exportQueued;
        String nearbyMediaBlockReason =
                DeviceReport.describeAdbState(activity2);
        DeviceRules report = new DeviceRules();
        // The report is assembled on the main thread because it reads the window's decor view;
        // only its text goes to the worker.
        report.appendDiagnostics(activity2, activity2.getWindow().getDecorView());
        String display = ((StringBuilder) report.text).toString();
        busy = true;
        executor.execute(new BackgroundJob(
                this,
                exportId,
                nearbyMediaPermissionGranted,
                nearbyMediaBlockReason,
                display,
                localIp
        ));
    }

    public void showError2(String message) {
        // Frees the preview bitmap the same way cancelExport does, then replaces the log area with
        // the message.
        if (iconView != null) {
            iconView.setImageDrawable(null);
            iconView = null;
        }
        if (cachedBitmap != null) {
            cachedBitmap.recycle();
            cachedBitmap = null;
        }
        logLayout.removeAllViews();
        statusView = activity2.createCenteredText(message, 14);
        statusView.setTextColor(-3748908);
        logLayout.addView(statusView, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        ));
        retryButton.setText("重试");
        // If a job is still running, the buttons stay disabled for finishExport to re-enable.
        boolean enabled = !busy;
        retryButton.setEnabled(enabled);
        fullPackButton.setEnabled(enabled);
        signalButton.setEnabled(enabled);
    }

    public void cancelExport() {
        // Bumping generation first makes any exportId captured before this call stale.
        ++generation;
        DiagnosticExportServer task = activeTask;
        // The field is nulled before the stop, so a later call cannot stop the same server again;
        // the stop itself runs on the worker through TaskRunner.
        activeTask = null;
        if (task != null) {
            task.stopped = true;
            executor.execute(new TaskRunner(24, task));
        }
        mainHandler.removeCallbacks(refreshTask);
        DiagnosticExportServer logTaskLocal = logTask;
        logTask = null;
        if (logTaskLocal != null) {
            logTaskLocal.stopped = true;
            executor.execute(new TaskRunner(24, logTaskLocal));
        }
        // The image is removed from the view before recycle, since drawing a recycled bitmap
        // throws.
        if (iconView != null) {
            iconView.setImageDrawable(null);
            iconView = null;
        }
        if (cachedBitmap != null) {
            cachedBitmap.recycle();
            cachedBitmap = null;
        }
    }

    public void updateFocusChain() {
        // Buttons are listed in on-screen order; hidden ones are skipped, so only visible buttons
        // are linked.
        AlphaFadeView[] visible = new AlphaFadeView[]{
                retryButton,
                recordButton,
                fullPackButton,
                signalButton,
                bluetoothButton
        };
        View previous = null;
        for (View current : visible) {
            if (current.getVisibility() != View.VISIBLE) {
                continue;
            }
            // Up goes to the activity's selected button, left to the previous visible button (the
            // first points to itself), right to itself until the next one overwrites it. Example:
            // with signal and Bluetooth hidden, retry, record and full pack link in a row, and
            // full pack's right stays on itself.
            current.setNextFocusUpId(activity.getSelectedButton().getId());
            current.setNextFocusLeftId(previous == null ? current.getId() : previous.getId());
            current.setNextFocusRightId(current.getId());
            if (previous != null) {
                previous.setNextFocusRightId(current.getId());
            }
            previous = current;
        }
    }
}
