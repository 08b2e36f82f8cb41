/*
 * Bundles a target, an argument and an integer kind into one Runnable so that many unrelated
 * deferred actions can share one class; run() switches on kind and casts target and argument to
 * whatever that branch expects. The branches cover playback state and metrics, network-type
 * probing, deferred closing, the APK install screen, and app-panel, settings and child-mode UI
 * updates. Several branches hand a follow-up task to another thread (a Handler, a LooperHost or
 * runOnUiThread) instead of finishing the work inline. All three fields are final, so an instance
 * always runs the same branch, and any kind not listed falls to the default keypad branch.
 */
package app.core;

import app.action.AppNameCache;
import app.action.DispatchTask;
import app.action.IntArgAction;
import app.action.ItemConsumer;
import app.action.Looper2;
import app.action.PeriodHolder;
import app.action.PlaybackController;
import app.action.PlaybackUpdate;

import app.dialog.DialogHost;
import app.dialog.EventDispatcher;
import app.dialog.StatusInfo;
import app.dialog.StatusTask;

import app.dispatch.MetricsReporter;
import app.dispatch.NoOpCallback;
import app.dispatch.Snapshot;
import app.dispatch.MetricsService;
import app.dispatch.SwitchDispatcher;


import app.input.KeyListener;

import app.io.SeekResult;

import app.media.DataChannel;

import app.ui.TagKeys;

import app.timeline.DownloadManager;
import app.player.ItemHolder;
import app.timeline.Timeline;

import app.channel.DataListener;

import app.ui.ApkInfo;
import app.ui.AppsPanel;
import app.ui.AppManagementPanel;
import app.ui.BootSettingsController;
import app.ui.CatalogStore;
import app.ui.ChildModePanel;
import app.ui.ChildModeStore;
import app.ui.DelayedCloser;
import app.ui.DiagnosticLog2;
import app.ui.InstallErrorRunnable;
import app.ui.LoadTask2;
import app.ui.QuietTvUtils;
import app.ui.ResultListener2;
import app.ui.TimedList;

import home.quiet.tv.ApkInstallActivity;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.metrics.NetworkEvent;
import android.media.metrics.PlaybackErrorEvent;
import android.media.metrics.PlaybackMetrics;
import android.media.metrics.PlaybackStateEvent;
import android.media.metrics.TrackChangeEvent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;

public final class DispatchRunnable implements Runnable {

    /**
     * Selects the branch in run(); the caller must pair it with a target and argument of the types
     * that branch casts to, or run() throws ClassCastException.
     */
    public final int kind;
    public final Object target;
    public final Object argument;

    public DispatchRunnable(Object target, Object argument, int kind) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    /**
     * Runs exactly one branch per call; nothing is returned, so each branch reports its outcome
     * only through side effects on its target or by posting another task.
     */
    @Override
    public final void run() {
        switch (kind) {
            case 0:
                // Applies the action to the current value, stores the result back on the target,
                // and passes that same result to a follow-up CounterReleaseTask.
                ReleaseTarget releaseTarget = (ReleaseTarget) target;
                Object mutateOutcome = ((IntArgAction) argument).apply(releaseTarget.value);
                releaseTarget.value = mutateOutcome;
                CounterReleaseTask releaseTask = new CounterReleaseTask(
                        releaseTarget, mutateOutcome, 1);
                LooperHost host = (LooperHost) releaseTarget.host;
                // The release task is posted only while the host handler's looper thread is alive;
                // otherwise it is dropped, but the new value has already been stored.
                if (host.handler.getLooper().getThread().isAlive()) {
                    host.post(releaseTask);
                }
                break;
            case 1:
                // Registers a ScreenOffReceiver built with kind 0 for connectivity changes, so the
                // watcher hears about later network switches; this branch does no probing itself.
                NetworkTypeMonitor watcher = (NetworkTypeMonitor) target;
                Context context = (Context) argument;
                IntentFilter networkFilter = new IntentFilter();
                networkFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
                context.registerReceiver(
                        new ScreenOffReceiver(0, watcher),
                        networkFilter);
                break;
            case 2:
                ScreenOffReceiver receiver = (ScreenOffReceiver) target;
                Context probeContext = (Context) argument;
                NetworkTypeMonitor detector = (NetworkTypeMonitor) receiver.watcher;
                // Probes the active network: 0 when no ConnectivityManager is available or access
                // is denied, 1 when nothing is connected, otherwise a code from the transport type
                // and, for mobile, the radio subtype.
                ConnectivityManager manager = (ConnectivityManager) probeContext.getSystemService(Context.CONNECTIVITY_SERVICE);
                // Maps the active network to the watcher's type codes.
                int networkType = 0;
                if (manager != null) {
                    try {
                        NetworkInfo networkInfo = manager.getActiveNetworkInfo();
                        if (networkInfo != null && networkInfo.isConnected()) {
                            switch (networkInfo.getType()) {
                                case ConnectivityManager.TYPE_WIFI:
                                    networkType = 2;
                                    break;
                                case ConnectivityManager.TYPE_MOBILE:
                                case ConnectivityManager.TYPE_MOBILE_DUN:
                                case ConnectivityManager.TYPE_MOBILE_HIPRI: {
                                    int radioType = networkInfo.getSubtype();
                                    switch (radioType) {
                                        case TelephonyManager.NETWORK_TYPE_GPRS:
                                        case TelephonyManager.NETWORK_TYPE_EDGE:
                                            networkType = 3;
                                            break;
                                        case TelephonyManager.NETWORK_TYPE_UMTS:
                                        case TelephonyManager.NETWORK_TYPE_CDMA:
                                        case TelephonyManager.NETWORK_TYPE_EVDO_0:
                                        case TelephonyManager.NETWORK_TYPE_EVDO_A:
                                        case TelephonyManager.NETWORK_TYPE_1xRTT:
                                        case TelephonyManager.NETWORK_TYPE_HSDPA:
                                        case TelephonyManager.NETWORK_TYPE_HSUPA:
                                        case TelephonyManager.NETWORK_TYPE_HSPA:
                                        case TelephonyManager.NETWORK_TYPE_IDEN:
                                        case TelephonyManager.NETWORK_TYPE_EVDO_B:
                                        case TelephonyManager.NETWORK_TYPE_EHRPD:
                                        case TelephonyManager.NETWORK_TYPE_HSPAP:
                                        case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                                            networkType = 4;
                                            break;
                                        case TelephonyManager.NETWORK_TYPE_LTE:
                                            networkType = 5;
                                            break;
                                        case TelephonyManager.NETWORK_TYPE_IWLAN:
                                            networkType = 2;
                                            break;
                                        case TelephonyManager.NETWORK_TYPE_NR:
                                            // NR yields 9 only on Android Q or newer; older
                                            // releases get 0 here, the same code used when the
                                            // type is unknown.
                                            networkType = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                                                    ? 9 : 0;
                                            break;
                                        default:
                                            // Any mobile subtype not listed above, including ones
                                            // added in later platform releases, lands on 6.
                                            networkType = 6;
                                            break;
                                    }
                                    break;
                                }
                                case ConnectivityManager.TYPE_WIMAX:
                                    networkType = 5;
                                    break;
                                case ConnectivityManager.TYPE_ETHERNET:
                                    networkType = 7;
                                    break;
                                default:
                                    // Any transport not listed, such as Bluetooth or VPN, gets 8.
                                    networkType = 8;
                                    break;
                            }
                        } else {
                            networkType = 1;
                        }
                    } catch (SecurityException exception) {
                        networkType = 0;
                    }
                }
                // On Android S and newer a code of 5 (LTE or WiMAX) is not reported directly; a
                // telephony display listener is registered and left to report the type, so
                // updateNetworkType is skipped on this path.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && networkType == 5) {
                    TelephonyCallbacks.registerDisplayListener(probeContext, detector);
                } else {
                    detector.updateNetworkType(networkType);
                }
                break;
            case 3:
                PlaybackController controller = (PlaybackController) target;
                SeekResult sessionSource = (SeekResult) argument;
                // Each seek result carries how many pending operations it answers; for example,
                // pendingCount 2 with delta 1 leaves 1 and defers, and the next delta of 1 reaches
                // 0 and applies the update.
                controller.pendingCount -= sessionSource.delta;
                // A new position is remembered even while other operations are still pending, so
                // the last one reported wins when the count reaches zero.
                if (sessionSource.hasNewPosition) {
                    controller.pendingPosition = sessionSource.newPosition;
                    controller.pendingSeek = true;
                }
                if (controller.pendingCount == 0) {
                    Timeline timeline = ((PlaybackUpdate)sessionSource.update).timeline;
                    // Reset the current window and position only on a non-empty to empty
                    // transition; an empty timeline that stays empty leaves them alone.
                    if (!controller.currentPeriod.timeline.isEmpty() && timeline.isEmpty()) {
                        // The player is switching to an empty timeline.
                        controller.currentWindowIndex = -1;
                        controller.currentPositionUs = 0;
                    }
                    boolean positionDiscontinuity = false;
                    // Keeps this initial value unless a seek produced a position discontinuity
                    // below.
                    long discontinuityPositionUs = -9223372036854775807L;
                    if (!timeline.isEmpty()) {
                        List<?> newPeriods = Arrays.asList(((AppNameCache) timeline).windows);
                        // Validate that the number of periods has not changed.
                        Logger.require(newPeriods.size() == controller.periods.size());
                        for (int i = 0; i < newPeriods.size(); i++) {
                             ((PeriodHolder) controller.periods.get(i)).timeline = (Timeline) newPeriods.get(i);
                        }
                    }
                    if (controller.pendingSeek) {
                        // A pending seek counts as a discontinuity when the update's period id
                        // differs from the current period or its position differs.
                        positionDiscontinuity = !((PlaybackUpdate)sessionSource.update).periodId.equals(controller.currentPeriod.periodId)
                                || ((PlaybackUpdate)sessionSource.update).positionUs != controller.currentPeriod.positionUs;
                        if (positionDiscontinuity) {
                            // Empty timelines and ad periods use the raw update position; content
                            // periods add the window's default position looked up through the
                            // timeline.
                            if (timeline.isEmpty() || ((PlaybackUpdate)sessionSource.update).periodId.isAd()) {
                                discontinuityPositionUs = ((PlaybackUpdate)sessionSource.update).positionUs;
                            } else {
                                // The controller's shared window object is filled in by getPeriod
                                // and then read, so it holds data for this period only until the
                                // next lookup.
                                DownloadManager window = controller.window;
                                timeline.getPeriod(((PlaybackUpdate)sessionSource.update).periodId.uid, window);
                                discontinuityPositionUs = ((PlaybackUpdate)sessionSource.update).positionUs + window.defaultPositionUs;
                            }
                        }
                    }
                    // Cleared before applyUpdate, so a seek flag cannot carry over into the next
                    // batch of pending operations.
                    controller.pendingSeek = false;
                    controller.applyUpdate(((PlaybackUpdate)sessionSource.update), 1, positionDiscontinuity, controller.pendingPosition, discontinuityPositionUs);
                }
                break;
            case 4:
                // Kinds 4 to 8 forward one platform media-metrics event each to the matching
                // static handler on MetricsService.
                MetricsService.onTrackChange((MetricsService)target, ((TrackChangeEvent)argument));
                break;
            case 5:
                MetricsService.onNetworkEvent((MetricsService)target, ((NetworkEvent)argument));
                break;
            case 6:
                MetricsService.onPlaybackError((MetricsService)target, ((PlaybackErrorEvent)argument));
                break;
            case 7:
                MetricsService.onPlaybackMetrics((MetricsService)target, ((PlaybackMetrics)argument));
                break;
            case 8:
                MetricsService.onPlaybackState((MetricsService)target, ((PlaybackStateEvent)argument));
                break;
            case 9:
                EventDispatcher dispatcher0 = (EventDispatcher)target;
                String text = (String)argument;
                Looper2 looper20 = dispatcher0.callback;
                String label0 = LibraryInfo.tag;
                MetricsReporter reporter0 = looper20.player.reporter;
                // Kinds 9, 14 and 15 follow the same pattern: take the reporter's current snapshot
                // and send it with a fixed event code and a NoOpCallback wrapping the payload.
                Snapshot stamp0 = reporter0.currentSnapshot();
                reporter0.sendEvent(stamp0, 1012, new NoOpCallback(stamp0, text, 21));
                break;
            case 10:
                KeyListener emitter = (KeyListener)target;
                StatusInfo info = (StatusInfo)argument;
                DialogHost host1 = (DialogHost)emitter.host;
                EventDispatcher dispatcher = host1.eventDispatcher;
                Handler handler = dispatcher.handler;
                // Without a handler the status update is silently dropped; with one, the
                // StatusTask runs later on that handler's thread.
                if (handler != null) {
                    handler.post(new StatusTask(dispatcher, info, 0));
                }
                break;
            case 11:
                ((Consumer)target).accept(argument);
                break;
            case 12:
                ((DataChannel)target).handleData(((DataListener)argument));
                break;
            case 13:
                EventDispatcher dispatcher1 = (EventDispatcher)target;
                ItemHolder proposal = (ItemHolder)argument;
                Looper2 looper2 = dispatcher1.callback;
                String label1 = LibraryInfo.tag;
                // Sends the holder to every player listener under event id 25, wrapped in an
                // ItemConsumer.
                looper2.player.listeners.send(25, new ItemConsumer(proposal));
                break;
            case 14:
                EventDispatcher dispatcher2 = (EventDispatcher)target;
                Exception error3 = (Exception)argument;
                Looper2 looper21 = dispatcher2.callback;
                String label2 = LibraryInfo.tag;
                MetricsReporter reporter2 = looper21.player.reporter;
                Snapshot stamp2 = reporter2.currentSnapshot();
                reporter2.sendEvent(stamp2, 1030, new NoOpCallback(stamp2, error3, 11));
                break;
            case 15:
                EventDispatcher dispatcher3 = (EventDispatcher)target;
                String message = (String)argument;
                Looper2 looper22 = dispatcher3.callback;
                String label3 = LibraryInfo.tag;
                MetricsReporter reporter3 = looper22.player.reporter;
                Snapshot stamp3 = reporter3.currentSnapshot();
                reporter3.sendEvent(stamp3, 1019, new NoOpCallback(stamp3, message, 19));
                break;
            case 16:
                DelayedCloser owner = (DelayedCloser)target;
                Closeable target2 = (Closeable)argument;
                boolean proceed = false;
                // The closed check and set happen under the owner's lock, so only one run that
                // finds closed false goes on to close; a second run sees closed true and does
                // nothing.
                synchronized (owner) {
                    if (!owner.closed) {
                        owner.finished = true;
                        proceed = true;
                        owner.closed = true;
                    }
                }
                if (proceed) {
                    // close() runs outside the lock, and an IOException from it is ignored;
                    // finished and closed are already true either way.
                    try {
                        target2.close();
                    } catch (IOException ignored) {
                    }
                }
                break;
            case 17:
                ApkInstallActivity self = (ApkInstallActivity) target;
                String fileId = (String) argument;
                // Compares the installed package against the recorded baseline; a match deletes
                // the stale copy before the result is handed to the UI thread through LoadTask2.
                boolean matched = self.session.isInstalledNewer(self, self.baseline);
                self.logReadback(matched);
                if (matched) {
                    self.deleteStaleCopy();
                }
                self.runOnUiThread(new LoadTask2(self, matched, fileId, 0));
                break;
            case 18:
                ApkInstallActivity self2 = (ApkInstallActivity) target;
                ApkInfo info1 = (ApkInfo) argument;
                // Results that arrive after the activity is destroyed are ignored, for this branch
                // and the error branch below.
                if (!self2.destroyed2) {
                    // Storing the installed update time first gives the later comparison in kind
                    // 17 its baseline.
                    self2.baseline = info1.installedUpdateTime;
                    self2.resolveInstallState(self2.resumed);
                }
                break;
            case 19:
                ApkInstallActivity self3 = (ApkInstallActivity) target;
                IOException error2 = (IOException) argument;
                if (!self3.destroyed2) {
                    self3.showError(error2.getMessage());
                }
                break;
            case 20:
                ApkInstallActivity self4 = (ApkInstallActivity) target;
                Bundle resume = (Bundle) argument;
                ExecutorService service = ApkInstallActivity.executor;
                try {
                    File apk = self4.resolveSourceFile();
                    // The source name comes from the intent extra when present; otherwise it is
                    // read from the catalog record for this file id under the app's received-files
                    // directory.
                    String claimedName = self4.getIntent().getStringExtra("source-name");
                    String sourceName;
                    if (claimedName == null) {
                        CatalogStore store = new CatalogStore(
                                new File(self4.getFilesDir(), "received-files"));
                        sourceName = store.readRecord(self4.fileId).name;
                    } else {
                        sourceName = claimedName;
                    }
                    ApkInfo info2 = ApkInfo.fromApk(self4, apk, sourceName);
                    // Success hands the parsed info and saved state to the UI thread as a
                    // DispatchTask of kind 6.
                    self4.runOnUiThread(new DispatchTask(self4, info2, resume, 6));
                } catch (IOException | RuntimeException error) {
                    DiagnosticLog2.logInfo("install.evidence.inspect_failed", "source=received_apk attempt=unknown stage=inspect type=" + error.getClass().getSimpleName());
                    self4.runOnUiThread(new InstallErrorRunnable(self4, error, 0));
                }
                break;
            case 21:
                AppsPanel panel = (AppsPanel) target;
                Bundle extras = (Bundle) argument;
                // A bundle without a package key selects the empty string, and the detail view is
                // redrawn either way.
                panel.selectedPackage = extras.getString("package", "");
                panel.renderDetail();
                break;
            case 22:
                AppsPanel panel2 = (AppsPanel) target;
                View source = (View) argument;
                // requestFocusFromTouch is evaluated last, so focus moves only when every other
                // check passes. focusDetailsOnLoad is cleared only when focus was actually taken.
                if (panel2.focusDetailsOnLoad
                        && !QuietTvUtils.isActivityDestroyed(panel2.activity)
                        && !panel2.loading
                        && source == panel2.focusTarget
                        && source.requestFocusFromTouch()) {
                    // Once focus is taken, later loads leave focus where the user put it.
                    panel2.focusDetailsOnLoad = false;
                }
                break;
            case 23:
                AppManagementPanel panel3 = (AppsPanel) target;
                Runnable update1 = (Runnable) argument;
                Activity activity = panel3.activity;
                // The update is skipped when the activity is destroyed or finishing, so it never
                // touches views of a dead screen.
                if (!QuietTvUtils.isActivityDestroyed(activity)
                        && !activity.isFinishing()) {
                    update1.run();
                }
                break;
            case 24:
                AppManagementPanel panel4 = (AppsPanel) target;
                Intent confirmation = (Intent) argument;
                // The confirmation result comes back through the activity's onActivityResult with
                // request code 7412.
                panel4.activity.startActivityForResult(confirmation, 7412);
                break;
            case 25:
                BootSettingsController controller1 = (BootSettingsController) target;
                TimedList timedList = (TimedList) argument;
                // The pin button changes only while the sheet is showing.
                if (controller1.isSheetShowing()) {
                    // A null list means the slots are not known yet, so the button is disabled
                    // whatever inSlot is; otherwise it is enabled only when boot is not already in
                    // the list.
                    boolean inSlot = timedList != null && timedList.items.contains("boot");
                    controller1.pinButton.setText(inSlot ? "\u5df2\u56fa\u5b9a" : "\u56fa\u5b9a\u5230\u5feb\u6377\u63a7\u5236");
                    controller1.pinButton.setEnabled(timedList != null && !inSlot);
                }
                break;
            case 26:
                ResultListener2 listener2 = (ResultListener2)target;
                ChildModeStore authentication = (ChildModeStore)argument;
                // Reads the stored credential and passes it straight to the listener.
                String credential = authentication.getCredential();
                listener2.onResult(credential);
                break;
            case 27:
                EditText field = (EditText)target;
                String key = (String)argument;
                String current = field.getText().toString();
                String updated;
                // One key string empties the field and another deletes the last character;
                // backspace on an empty field stays empty.
                if (key.equals("\u6e05\u7a7a")) {
                    updated = "";
                } else if (key.equals("\u9000\u683c")) {
                    updated = current.isEmpty() ? "" : current.substring(0, current.length() - 1);
                } else {
                    String appended = TagKeys.concat(current, key);
                    // Any other key is appended and the text is cut to at most current length plus
                    // one and never more than six characters; for example a field of length 6 gets
                    // min(6, 7) = 6, so it stops growing at six.
                    updated = appended.substring(0, Math.min(6, current.length() + 1));
                }
                field.setText(updated);
                // Moves the cursor to the end after every edit, since setText would otherwise
                // leave it at the start.
                field.setSelection(field.length());
                break;
            case 28:
                ChildModePanel panel7 = (ChildModePanel)target;
                Runnable update = (Runnable)argument;
                // Does nothing once the panel is inactive; otherwise it marks the lock verified,
                // records the current credential, resumes the quiz and runs the update.
                if (panel7.active) {
                    panel7.lockVerified = true;
                    panel7.lastAccount = panel7.prefs.getCredential();
                    panel7.quizController.resume();
                    update.run();
                }
                break;
            default:
                ((SwitchDispatcher)target).editKeypad(((String)argument));
                break;
        }
    }

}
