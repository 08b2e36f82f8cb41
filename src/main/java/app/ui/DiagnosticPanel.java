/*
 * Drives the diagnostics export sheet: it attaches to a SheetDialog, collects diagnostic text on
 * the main thread and hands the rest of the export to a single worker thread. rebuildPanel redraws
 * the whole sheet from the current fields on every call. Every start and every cancel bumps
 * requestId, so each queued job carries the id of its own run. cancelPending stops any export
 * servers on the worker and frees the QR bitmap. release does the same, then unregisters the
 * screen-off receiver and shuts the worker down, after which startExport and rebuildPanel do
 * nothing.
 */
package app.ui;

import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.core.ScreenOffReceiver;
import app.core.TaskRunner;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import compat.IconLoader;

public final class DiagnosticPanel {
	public final HostActivity activity;
	/**
	 * Posts to the main thread; cancelPending removes timeoutTask from it.
	 */
	public final Handler mainHandler = new Handler(Looper.getMainLooper());
        /**
         * A single thread, so export jobs and server stops run one after another in the order they
         * were submitted.
         */
        public final ExecutorService worker = Executors.newSingleThreadExecutor();
        public final PollingTask timeoutTask = new PollingTask(8, this);
	public SheetDialog panelView;
        /**
         * cancelPending stops and clears both bundle fields; rebuildPanel shows the QR block only
         * when diagnosticBundle and qrBitmap are both set.
         */
        public volatile DiagnosticExportServer pendingBundle;
        public DiagnosticExportServer diagnosticBundle;
        public Bitmap qrBitmap;
        /**
         * True for the signal-source export and false for the app export; it decides which notes
         * and buttons rebuildPanel shows.
         */
        public boolean signalSource;
        public boolean loading;
        public String statusMessage = "";
        /**
         * Read across threads, hence volatile; each worker job receives the value taken when it
         * was queued.
         */
        public volatile int requestId;
        public String networkAddress = "";
        /**
         * Set by attachPanel and never cleared in this class; startExport does nothing until it is
         * set.
         */
        public boolean attached;
        public String warningMessage = "";
        public boolean released;
        public final ScreenOffReceiver screenOffReceiver = new ScreenOffReceiver(10, this);

        public DiagnosticPanel(HostActivity activity) {
          this.activity = activity;
          // Registered here and unregistered in release, so release must be called exactly once
          // per panel.
          IconLoader.registerReceiver(activity, screenOffReceiver, new IntentFilter("android.intent.action.SCREEN_OFF"), 4);
        }

        public static void requestBluetoothPermission(DiagnosticPanel panel) {
          // 206 is the request code under which the activity receives the result.
          panel.activity.requestPermissions(new String[]{"android.permission.BLUETOOTH_CONNECT"}, 206);
        }

        public final void release() {
          // reset runs first so that its server stops are queued before shutdown, which still lets
          // queued tasks finish but refuses new ones.
          reset();
          released = true;
          activity.unregisterReceiver(screenOffReceiver);
          worker.shutdown();
        }

        public final void reset() {
                // reset leaves attached and released untouched; it clears the sheet and messages
                // after cancelling any export.
                cancelPending();
		panelView = null;
                statusMessage = "";
                warningMessage = "";
                signalSource = false;
	}

        public final void attachPanel(SheetDialog panel, boolean customSource) {
          // Re-attaching the same sheet keeps the running or finished export; a different sheet
          // starts over.
          if (panelView == panel) return;
          reset();
          panelView = panel;
          signalSource = customSource;
          attached = true;
          startExport();
        }

        public final int dpToPx(float value) {
          // The value is scaled by 0.75 first, so 17.28 becomes 12.96 before toPixels.
          return activity.toPixels(value * 0.75f);
        }

       public final void startExport() {
          // Earlier jobs and shown bundles are cancelled before the checks, so a call that returns
          // early still clears old results.
          cancelPending();
          if (panelView == null || released || !attached) return;
          statusMessage = "";
          loading = true;
          // Shows the loading text at once, before the blocking steps below.
          rebuildPanel();
          String ip = DeviceInfo.findLocalIpAddress(activity);
          // Without a local IP address there is nothing to serve on, so loading ends with a
          // message asking the user to join a network.
          if (ip == null) {
            loading = false;
            statusMessage = "未连接局域网，请连接 Wi-Fi 或网线后重试";
            rebuildPanel();
            return;
          }
          networkAddress = ip;
          SettingsCapture.stopCapture("export");
          InputObservationSession.finish("export");
          // These reads touch the activity and its view tree, so they stay on the main thread;
          // only the resulting text goes to the worker.
          String adbState = DeviceReport.describeAdbState(activity);
          DeviceRules diagnostic = new DeviceRules();
          diagnostic.appendDiagnostics(activity, activity.getWindow().getDecorView());
          String diagnosticText = ((StringBuilder) diagnostic.output).toString();
          // The mode is copied now, so a later change to signalSource does not alter the running
          // job.
          boolean measurement = signalSource;
          // The incremented id marks this run; any later cancelPending or startExport moves
          // requestId past it.
          int currentRequest = ++requestId;
          worker.execute(new BackgroundJob(this, measurement, currentRequest, adbState, diagnosticText, ip));
        }

        public final void cancelPending() {
          requestId++;
          loading = false;
          mainHandler.removeCallbacks(timeoutTask);
          DiagnosticExportServer pending = pendingBundle;
          // Each field is cleared before its server is marked stopped, and the stop itself runs on
          // the worker rather than here.
          pendingBundle = null;
          if (pending != null) {
            pending.stopped = true;
            worker.execute(new TaskRunner(24, pending));
          }
          DiagnosticExportServer ready = diagnosticBundle;
          diagnosticBundle = null;
          if (ready != null) {
            ready.stopped = true;
            worker.execute(new TaskRunner(24, ready));
          }
          if (qrBitmap != null) {
            // After recycling, the next rebuildPanel shows the not-yet-generated note instead of
            // the QR block.
            qrBitmap.recycle();
            qrBitmap = null;
          }
        }

	public final void rebuildPanel() {
                if (panelView == null || released) return;
		panelView.titleView.setText("导出诊断");
                // The sheet is rebuilt from scratch on every call, and the dialog's own action
                // buttons stay hidden.
                panelView.contentLayout.removeAllViews();
                panelView.setActionsVisible(false);
                // While loading, only the progress line is shown, with no notes or buttons.
                if (loading) {
                  TextView text = createText("正在生成诊断包…", 17.28f, 29.376f, 0xFFFFFFFF);
                  Toaster.applyStatusIcon(text, 3);
                  addRow(text, 17.28f, 17.28f);
                  return;
                }
                addNote(signalSource
                        ? "导出本次信号源配对与测试记录。"
                        : "导出应用日志与设备信息，后台记录无需手动开启。", true);
                DiagnosticExportServer bundle = diagnosticBundle;
                if (bundle != null && qrBitmap != null) {
                  LinearLayout qrContainer = activity.createRow();
                  qrContainer.setGravity(16);
                  qrContainer.setPadding(dpToPx(17.92f), dpToPx(17.92f), dpToPx(17.92f), dpToPx(17.92f));
                  qrContainer.setBackgroundDrawable(activity.createGradientBackground(9.6f, 234881023, 234881023, 536870911));
                  addRow(qrContainer, 14.08f, 19.2f);
                  RoundedImageView qrView = new RoundedImageView(activity, activity.uiScale);
                  qrView.setImageBitmap(qrBitmap);
                  qrView.setContentDescription("诊断包下载二维码");
                  qrView.setPadding(dpToPx(5.12f), dpToPx(5.12f), dpToPx(5.12f), dpToPx(5.12f));
                  qrContainer.addView(qrView, new LinearLayout.LayoutParams(dpToPx(115.2f), dpToPx(115.2f)));
                  ViewGroup copy = activity.createColumn();
                  LinearLayout.LayoutParams copyParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
                  copyParams.leftMargin = dpToPx(25.6f);
                  qrContainer.addView(copy, copyParams);
                  TextView copyTitle = createText("手机扫码下载诊断包", 19.2f, 26.88f, -1);
                  QuickControlsPanel.applyTypeface(copyTitle, 500);
                  copy.addView(copyTitle);
                  TextView copySub = createText("手机与电视连接同一局域网", 14.72f, 25.024f, 0xB3FFFFFF);
                  LinearLayout.LayoutParams subParams = new LinearLayout.LayoutParams(-1, -2);
                  subParams.topMargin = subParams.bottomMargin = dpToPx(14.72f);
                  copy.addView(copySub, subParams);
                  copy.addView(createText("离开此页、息屏或网络变化后链接失效", 12.16f, 17.024f, 0xB3FFFFFF));
                } else {
                  addNote("诊断包尚未生成。", false);
                }
                addNote(
                                "下载后可选择附在反馈中，不会自动发送。备忘录正文和传输文件不包含在内。",
                                true);
                LinearLayout actionRow = activity.createRow();
                actionRow.setGravity(8388613);
                actionRow.setClipChildren(false);
                actionRow.setClipToPadding(false);
                addRow(actionRow, 24.0f, 0.0f);
                actionRow.getLayoutParams().height = dpToPx(46.08f);
                // The primary button reads retry until a bundle exists and regenerate afterwards;
                // it runs ActionTask kind 0.
                actionRow.addView(createButton(diagnosticBundle == null ? "重试" : "重新生成",
                                "diagnostic-retry", new ActionTask(this, 0), true),
                                new LinearLayout.LayoutParams(-2, -1));
		// The mark button, ActionTask kind 1, exists only for the app export.
		if (!signalSource) {
                        AlphaFadeView mark = createButton("标记刚才的问题", "diagnostic-mark",
                                        new ActionTask(this, 1), false);
                        LinearLayout.LayoutParams markParams = new LinearLayout.LayoutParams(-2, -1);
                        markParams.leftMargin = dpToPx(8f);
			actionRow.addView(mark, markParams);
		}
                // BLUETOOTH_CONNECT is a runtime permission from API 31 on, so this button appears
                // only there, only for the app export, and only while the permission is not
                // granted.
                if (!signalSource && Build.VERSION.SDK_INT >= 31
                                && !BluetoothObserver.hasBluetoothPermission(activity)) {
                        AlphaFadeView bluetooth = createButton("允许读取蓝牙状态", "diagnostic-bluetooth",
                                        new ActionTask(this, 2), false);
                        LinearLayout.LayoutParams bluetoothParams = new LinearLayout.LayoutParams(
                                        -2, -1);
                        bluetoothParams.leftMargin = dpToPx(8f);
			actionRow.addView(bluetooth, bluetoothParams);
		}
                // The warning note comes after the action row, and so does the status line below.
                if (!warningMessage.isEmpty()) addNote(warningMessage, true);
                // The switch to the other export kind is always offered from the signal-source
                // export, but from the app export only when saved input evidence exists.
                if (signalSource || InputObservationSession.hasSavedEvidence(activity)) {
                  AlphaFadeView kind = createButton(signalSource ? "应用诊断包" : "信号源诊断包", "diagnostic-kind",
                                  new ActionTask(this, 3), false);
                  LinearLayout.LayoutParams kindParams = new LinearLayout.LayoutParams(-2, -1);
                  kindParams.leftMargin = dpToPx(8f);
                  actionRow.addView(kind, kindParams);
                }
                // The status line is added directly with a fixed 16 dp top margin, bypassing
                // addRow's margin collapsing.
                if (!statusMessage.isEmpty()) {
                        TextView status = createText(statusMessage, 15.36f, 23.04f, 0xFFFFFFFF);
                        Toaster.applyStatusIcon(status, 2);
                        LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(-1, -2);
                        statusParams.topMargin = dpToPx(16f);
			panelView.contentLayout.addView(status, statusParams);
		}
	}

       public final void addNote(String note, boolean secondary) {
          // Secondary notes use smaller text and tighter spacing than primary ones.
          TextView view = createText(note, secondary ? 14.464f : 17.28f,
                secondary ? 23.8656f : 29.376f, 0xB3FFFFFF);
          addRow(view, secondary ? 10.24f : 17.28f, secondary ? 19.2f : 17.28f);
        }

       // Collapses the new top margin against the previous row's bottom margin.
       public final void addRow(View row, float topDp, float bottomDp) {
          LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
          // The last child's params are read as LinearLayout params, so every row must be added
          // with that params type; panelView must be non-null.
          int previousBottom = panelView.contentLayout.getChildCount() == 0 ? 0
              : ((LinearLayout.LayoutParams) panelView.contentLayout
                  .getChildAt(panelView.contentLayout.getChildCount() - 1).getLayoutParams()).bottomMargin;
          // A previous bottom of 19.2 and a new top of 14.08, both passed through dpToPx, give a
          // negative difference, so the margin clamps to 0.
          params.topMargin = Math.max(0, dpToPx(topDp) - previousBottom);
          params.bottomMargin = dpToPx(bottomDp);
          panelView.contentLayout.addView(row, params);
        }

        public final AlphaFadeView createButton(String label, String tag, Runnable action, boolean primary) {
          AlphaFadeView button = activity.createButton(label, action);
          button.setTag(tag);
          // Each rebuild gives its buttons fresh generated ids, while the tags stay fixed.
          button.setId(View.generateViewId());
          button.setFocusableInTouchMode(true);
          // Unit 0 is pixels, so the size is scaled by uiScale here rather than by the system.
          button.setTextSize(0, activity.uiScale * 11.712f);
          button.setPadding(dpToPx(17.28f), dpToPx(9.6f), dpToPx(17.28f), dpToPx(9.6f));
          // Primary and secondary buttons get different fill and stroke colors.
          button.setBackgroundDrawable(new RoundedDrawable(activity.uiScale, 21.12f, 12.0f,
              primary ? 704643071 : 234881023, primary ? 1308622847 : 536870911,
              false, false));
          return button;
        }

        public final TextView createText(String text, float size, float line, int color) {
          TextView result = activity.createTextView(text, 12);
          QuickControlsPanel.applyBaseTextStyle(result, size, line, activity.uiScale, color);
          return result;
        }
}
