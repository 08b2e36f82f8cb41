/*
 * Runs one of many small jobs, picked by the integer kind fixed at construction, each of which
 * casts the shared target to the type that job expects. A caller pairs a kind with a matching
 * target and hands the runner to a handler or executor, and run() does the job once per call. Most
 * cases stop a server, notify observers or finish a result; the larger ones re-seed a bitrate
 * estimator after a network change, count down a shared task, open a media import dialog and
 * decide whether to retry a home launch.
 */
package app.core;

import app.action.AudioNoisyReceiver;
import app.action.ControllerHolder;
import app.action.DeliveryException;
import app.action.PlayerCore;
import app.action.RefreshRunnable;
import app.audio.AudioServices;
import app.common.IndexedCallback;
import app.dialog.DialogState;
import app.dialog.IdleTimer;
import app.dialog.ProbeTask;
import app.dispatch.MetricsReporter;
import app.dispatch.NoOpCallback;
import app.dispatch.Snapshot;
import app.dispatch.TokenCallback;
import app.io.CancelCheck;
import app.paging.BitrateEstimator;
import app.paging.BitrateListener;
import app.paging.SlidingPercentileTracker;
import app.strings.PackageNames;
import app.tasks.RefCountedTask;
import app.ui.ToggleControl;
import app.ui.AdbLink;
import app.ui.AdbSession;
import app.ui.AvatarStore;
import app.ui.BackupServer;
import app.ui.ChannelSession;
import app.ui.CoverStore;
import app.ui.BackupExecutor;
import app.ui.TvClient;
import app.ui.DiagnosticExportServer;
import app.ui.DiagnosticLog2;
import app.ui.FileTransferServer;
import app.ui.HomeGuardController;
import app.ui.HomeGuardCoordinator;
import app.ui.InputEventLogger;
import app.ui.KeyTracker;
import app.ui.MediaDraft;
import app.ui.MediaImportDialog;
import app.ui.MediaLibraryPanel;
import app.ui.PackageChangeMonitor;
import app.ui.PairingManager;
import app.ui.ProbeDiagnostics;
import app.ui.PromptDialog;
import app.ui.ReadTaskRunnable;
import app.ui.SessionRecord;
import app.ui.SettingsRow;
import app.ui.TagKeys;
import app.ui.CatalogStore;
import app.ui.UploadServer;
import app.ui.WeatherSection;
import app.work.PendingCounter;
import app.work.WorkScheduler;

import android.app.usage.UsageEvents;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import home.quiet.tv.HomeActivity;
import home.quiet.tv.HomeGuardService;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/** Runs one of several small tasks on its target, chosen by {@code kind}. */
public final class TaskRunner implements Runnable {
    /**
     * Values 0 to 28 have their own case in run(); every other value runs the home-launch retry.
     */
    public final int kind;
    /**
     * Object the selected job acts on; its runtime type must match what that case casts it to, or
     * run() throws ClassCastException.
     */
    public final Object target;

    public TaskRunner(int i, Object obj) {
        this.kind = i;
        this.target = obj;
    }

    /**
     * Counts a RefCountedTask down by one under its lock and settles it when the count stops being
     * positive: exactly zero completes it, below zero fails it with IllegalStateException. For
     * example a count of 1 becomes 0 and completes, while a count already at 0 becomes -1 and
     * fails. A task already finished is left untouched.
     */
    private final void decrementCounter() {
        RefCountedTask task;
        task = (RefCountedTask) target;
        synchronized (task.lock) {
            if (!task.finished) {
                long remaining = task.count - 1;
                task.count = remaining;
                if (remaining > 0) {
                    return;
                }
                if (task.count < 0) {
                    task.fail(new IllegalStateException());
                    return;
                } else {
                    task.complete();
                    return;
                }
            }
            return;
        }
    }

    /**
     * Starts a one-second input probe window for the incident named by target, and does nothing if
     * that incident is no longer the current one.
     */
    private final void beginInputProbe() {
        long uptimeMillis;
        LinkedHashMap map;
        LinkedHashMap map2;
        String str = (String) target;
        if (!ProbeDiagnostics.incident.equals(str)) {
            return;
        }
        // Clears the logger's history and both sample maps, each map under its own monitor, so the
        // new window holds no samples from an earlier one.
        InputEventLogger.scratch.clearHistory();
        map = InputEventLogger.axisSamples;
        synchronized (map) {
            map.clear();
        }
        map2 = InputEventLogger.deviceDescriptions;
        synchronized (map2) {
            map2.clear();
        }
        ProbeDiagnostics.log("input.probe.begin", "scope=navigation_and_joystick callbacks_only");
        ProbeDiagnostics.scheduleResourceCheck("window_begin");
        uptimeMillis = SystemClock.uptimeMillis();
        // The ProbeTask is posted one second out and also carries the matching deadline, current
        // uptime plus 1000 ms.
        ProbeDiagnostics.mainHandler.postDelayed(new ProbeTask(1, uptimeMillis + 1000, str), 1000L);
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                PlayerHolder playerHolder = (PlayerHolder) target;
                // The listener is weakly held, so once it has been collected the network change is
                // dropped.
                BitrateListener listener = (BitrateListener) playerHolder.playerRef.get();
                if (listener != null) {
                    NetworkTypeMonitor monitor = playerHolder.owner;
                    int networkType = monitor.getNetworkType();
                    BitrateEstimator estimator = listener.estimator;
                    synchronized (estimator) {
                        // The estimator reacts on its first network type, while the stored type is
                        // still 0, or when set to reset on network changes, and then only if the
                        // type is new or the country code is still unknown.
                        if (estimator.networkType == 0 || estimator.resetOnNetworkChange) {
                            if (estimator.networkType != networkType || estimator.countryCode == null) {
                                estimator.networkType = networkType;
                                // Types 0, 1 and 8 are stored but leave the estimate and samples
                                // unchanged.
                                if (networkType != 1 && networkType != 0 && networkType != 8) {
                                    // The country code is worked out once: the telephony network
                                    // country when the manager exists and reports a non-empty
                                    // value, else the default locale's country, either one passed
                                    // through PackageNames.normalize.
                                    if (estimator.countryCode == null) {
                                        Context context = estimator.context;
                                        String networkCountryIso = TimeScaler.DEVICE_INFO;
                                        boolean useLocale = true;
                                        if (context != null) {
                                            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService("phone");
                                            String networkCountryIso2 = telephonyManager != null ? telephonyManager.getNetworkCountryIso() : "";
                                            if (!TextUtils.isEmpty(networkCountryIso2)) {
                                                networkCountryIso = networkCountryIso2;
                                                useLocale = false;
                                            }
                                        }
                                        if (!useLocale) {
                                            networkCountryIso = PackageNames.normalize(networkCountryIso);
                                        } else {
                                            networkCountryIso = PackageNames.normalize(Locale.getDefault().getCountry());
                                        }
                                        estimator.countryCode = networkCountryIso;
                                    }
                                    // Re-seeds the estimate from the new type, then reports the
                                    // sample in progress; its elapsed time counts only while
                                    // streamCount is positive and is 0 otherwise.
                                    estimator.bitrateEstimate = estimator.initialBitrate(networkType);
                                    estimator.clock.getClass();
                                    long elapsedRealtime = SystemClock.elapsedRealtime();
                                    estimator.report(estimator.streamCount > 0 ? (int) (elapsedRealtime - estimator.sampleStartMs) : 0, estimator.sampleBytes, estimator.bitrateEstimate);
                                    // All sampling totals and the percentile tracker are reset, so
                                    // later estimates come only from samples taken on the new
                                    // network.
                                    estimator.sampleStartMs = elapsedRealtime;
                                    estimator.sampleBytes = 0L;
                                    estimator.totalBytes = 0L;
                                    estimator.totalElapsedMs = 0L;
                                    SlidingPercentileTracker slidingPercentileTracker = estimator.tracker;
                                    slidingPercentileTracker.samples.clear();
                                    slidingPercentileTracker.sortState = -1;
                                    slidingPercentileTracker.sampleCount = 0;
                                    slidingPercentileTracker.totalWeight = 0;
                                    return;
                                }
                                return;
                            }
                            return;
                        }
                        return;
                    }
                }
                return;
            case 1:
                // Unregisters the AudioNoisyReceiver kept in indexFile from the Context kept in
                // coverDir.
                CoverStore coverStore = (CoverStore) target;
                Context context2 = (Context) coverStore.coverDir;
                AudioNoisyReceiver audioNoisyReceiver = (AudioNoisyReceiver) coverStore.indexFile;
                context2.unregisterReceiver(audioNoisyReceiver);
                return;
            case 2:
                AudioNoisyReceiver audioNoisyReceiver2 = (AudioNoisyReceiver) target;
                // The follow-up task runs synchronously here, and only while the receiver's
                // appContext is flagged stale.
                if (audioNoisyReceiver2.appContext.stale) {
                    new B.v_2(2, audioNoisyReceiver2).run();
                    return;
                }
                return;
            case 3:
                PlayerCore playerCore = (PlayerCore) target;
                EventQueue audioSession = ((app.action.PlayerEngine) playerCore).events;
                Context sessionContext = playerCore.context;
                String deviceInfo = TimeScaler.DEVICE_INFO;
                // A fresh audio session id is stored on the event queue and then passed to its
                // handler thread in a CounterReleaseTask.
                Integer sessionId = (Integer) (audioSession.value = AudioServices.getAudioManager(sessionContext).generateAudioSessionId());
                CounterReleaseTask update = new CounterReleaseTask(audioSession, sessionId, 0);
                HandlerWrapper sessionHandler = (HandlerWrapper) audioSession.handler;
                // Posting is skipped once the handler's looper thread has ended, so the id stays
                // stored but the task is not run.
                if (sessionHandler.handler.getLooper().getThread().isAlive()) {
                    sessionHandler.post(update);
                }
                return;
            case 4:
                final ControllerHolder controllerHolder = (ControllerHolder) target;
                try {
                    RefreshRunnable.deliverMessage(controllerHolder);
                    return;
                } catch (DeliveryException e) {
                    Logger.error("ExoPlayerImplInternal", "Unexpected error delivering message on external thread.", e);
                    throw new RuntimeException(e);
                }
            case 5:
                MetricsReporter metricsReporter = (MetricsReporter) target;
                Snapshot snapshot = metricsReporter.currentSnapshot();
                // Event 1028 goes out with the current snapshot before the listeners are cleared,
                // so the listeners present now still receive it.
                metricsReporter.sendEvent(snapshot, 1028, new NoOpCallback(snapshot));
                metricsReporter.listeners.clear();
                return;
            case 6:
                IdleTimer idleTimer = (IdleTimer) target;
                long idleMillis = idleTimer.idleMillis;
                // 300000 ms is five minutes of counted idle time; reaching it flags the dialog
                // state and restarts the count at zero.
                if (idleMillis >= 300000) {
                    ((DialogState) idleTimer.host.state).idleExpired = true;
                    idleTimer.idleMillis = 0L;
                }
                return;
            case 7:
                decrementCounter();
                return;
            case 8:
                ((WorkScheduler) target).worker.trigger();
                return;
            case 9:
                ((PendingCounter) target).pending--;
                return;
            case 10:
                ((HttpURLConnection) target).disconnect();
                return;
            case 11:
                ((AdbSession) ((AdbLink) ((CatalogStore) target).backing).session).close();
                return;
            case 12:
                ((ToggleControl) target).connect(false);
                return;
            case 13:
                ((UploadServer) target).stop();
                return;
            case 14:
                // Iterating a CopyOnWriteArrayList walks a snapshot, so listeners added or removed
                // by a callback do not affect this pass.
                for (Runnable runnable : (CopyOnWriteArrayList<Runnable>) ((PackageChangeMonitor) target).listeners) {
                    runnable.run();
                }
                return;
            case 15:
                PairingManager.getInstance(((ChannelSession) target).host.context).notifyObservers();
                return;
            case 16:
                PromptDialog promptDialog = (PromptDialog) target;
                promptDialog.dialog.dismiss();
                Object task = promptDialog.host.task;
                KeyTracker.reportPendingKey();
                return;
            case 17:
                ((BackupServer) target).stop();
                return;
            case 18:
                BackupExecutor desktopBackupManager2 = (BackupExecutor) target;
                // The request counter is read, not incremented, and its value goes as the token
                // with the callback to a read task queued on the backup executor.
                long requestId = desktopBackupManager2.requestCount.get();
                TokenCallback chain = new TokenCallback(requestId, desktopBackupManager2);
                IndexedCallback clock = new IndexedCallback(19);
                desktopBackupManager2.executor.execute(new ReadTaskRunnable(desktopBackupManager2, chain, clock, 0));
                return;
            case 19:
                ((MediaDraft) target).discard();
                return;
            case 20:
                MediaLibraryPanel mediaLibraryPanel = (MediaLibraryPanel) target;
                MediaImportDialog importDialog = mediaLibraryPanel.mediaStore;
                String panelTarget = mediaLibraryPanel.target;
                String libraryType = mediaLibraryPanel.libraryType;
                CancelCheck cancelCheck = new CancelCheck(23, mediaLibraryPanel);
                // The import dialog opens only when it has neither a session nor a dialog, so a
                // request while one is shown does nothing.
                if (importDialog.session == null && importDialog.dialog == null) {
                    // Every field left from an earlier import is reset before resetSession and
                    // show, with the source set to phone and the panel's target and library type
                    // copied in.
                    importDialog.mode = panelTarget;
                    importDialog.mediaType = libraryType;
                    importDialog.server = cancelCheck;
                    importDialog.sourceType = "phone";
                    importDialog.fileName = "";
                    importDialog.nameEdited = false;
                    importDialog.noticeText = "";
                    importDialog.lastNotice = "";
                    importDialog.saving = false;
                    importDialog.selectedMedia = null;
                    importDialog.savedIds.clear();
                    importDialog.sessionExpired = false;
                    importDialog.pickedFile = null;
                    importDialog.localFile = null;
                    importDialog.fileSelected = false;
                    importDialog.resetSession();
                    importDialog.show();
                }
                return;
            case 21:
                TvClient desktopIconManager = (TvClient) target;
                PairingManager.getInstance(desktopIconManager.context).notifyObservers();
                // Observers are notified before the pendingMatch runnables run, each over a
                // snapshot of the list.
                for (Runnable runnable : (CopyOnWriteArrayList<Runnable>) desktopIconManager.pendingMatch) {
                    runnable.run();
                }
                return;
            case 22:
                ((SettingsRow) target).requestFocusFromTouch();
                return;
            case 23:
                WeatherSection weatherSection = (WeatherSection) target;
                // A refresh is forced only once the section is ready.
                if (weatherSection.ready) {
                    weatherSection.weatherService.forceRefresh();
                    return;
                }
                return;
            case 24:
                ((DiagnosticExportServer) target).stop();
                return;
            case 25:
                beginInputProbe();
                return;
            case 26:
                ((FileTransferServer) target).stop();
                return;
            case 27:
                AvatarStore.deleteQuietly((File) target);
                return;
            // Finishing the PendingResult ends a broadcast that was kept alive with goAsync.
            case 28:
                ((BroadcastReceiver.PendingResult) target).finish();
                return;
            default:
                SessionRecord record = (SessionRecord) target;
                // The runner reference is cleared before any check, so it is cleared whichever way
                // the decision goes.
                record.runner = null;
                Context context3 = record.context;
                HomeGuardController homeGuardController = new HomeGuardController(context3, true, 1);
                // Whether the record targets this app's HomeActivity picks the readiness check
                // below and whether the usage-event check may be skipped.
                boolean isHomeActivity = record.detail.equals(new ComponentName(context3, HomeActivity.class).flattenToString());
                // A retry needs this record to still be the pending request, to be active, and the
                // current home to match the one recorded.
                if (HomeGuardCoordinator.pendingHomeRequest == record && record.active && record.home.equals(homeGuardController.getHome()) && (isHomeActivity ? homeGuardController.isHomeActionReady() : homeGuardController.canObserveHome())) {
                    long requestTime = record.startMillis;
                    HomeGuardService service = HomeGuardService.instance;
                    // The guard service must exist, pass its config or handling check, see the
                    // user present, and be neither suppressed, in a suppress window, under
                    // topology override, nor facing a changed binding.
                    if (service != null && (isHomeActivity ? service.hasConfig() : service.canHandleHome()) && HomeGuardController.isUserPresent(service) && !service.homeSuppressed && !HomeGuardService.isInSuppressWindow() && !HomeGuardService.topologyOverride && !HomeGuardCoordinator.isBindingChanged(service)) {
                        String str = service.foregroundComponent;
                        long lastEventTime = service.lastEventTime;
                        // Starts from the service's cached foreground component and time, and
                        // replaces them with the newest usage event from the last 10000 ms when
                        // that event is no older.
                        UsageEvents.Event latestEvent = HomeGuardService.findLatestForegroundEvent(service, 10000L);
                        if (latestEvent != null && latestEvent.getTimeStamp() >= lastEventTime) {
                            long timeStamp = latestEvent.getTimeStamp();
                            // A non-foreground event leaves the component empty; a foreground one
                            // is flattened from its package and class.
                            if (!HomeGuardService.isForegroundEvent(latestEvent)) {
                                str = "";
                            } else {
                                // A class name starting with "." is relative to the package.
                                ComponentName componentName = new ComponentName(latestEvent.getPackageName(), latestEvent.getClassName().startsWith(".") ? latestEvent.getPackageName() + latestEvent.getClassName() : latestEvent.getClassName());
                                str = componentName.flattenToString();
                            }
                            lastEventTime = timeStamp;
                        }
                        // For the HomeActivity target, an event at or before the request time
                        // skips the freshness check and goes straight to retry; other targets are
                        // always checked.
                        if (!isHomeActivity || lastEventTime > requestTime) {
                            long currentTimeMillis = System.currentTimeMillis();
                            // Cancels when the event predates lastWakeUntil, is not positive, lies
                            // in the future or is over 10 s old, or its component is not an
                            // observation target: at now 50000, an event at 38000 is 12000 ms old
                            // and cancels.
                            if (lastEventTime < service.lastWakeUntil || lastEventTime <= 0 || currentTimeMillis < lastEventTime || currentTimeMillis - lastEventTime > 10000 || !service.guardPrefs.getObservationTargets().contains(str)) {
                                DiagnosticLog2.logInfo("home_guard.retry", "decision=cancelled conditions_changed");
                                return;
                            }
                        }
                        DiagnosticLog2.logInfo("home_guard.retry", "decision=retry attempt=1");
                        // The attempt count goes up and a fresh handover record is built from the
                        // category with the suffix appended before home is launched again.
                        record.attempt++;
                        record.trace = HomeGuardCoordinator.newHandoverRecord(TagKeys.concat(record.category, "有限补偿"), record.detail);
                        HomeGuardCoordinator.launchHome(record);
                        return;
                    }
                }
                DiagnosticLog2.logInfo("home_guard.retry", "decision=cancelled conditions_changed");
                return;
        }
    }

    /**
     * Always builds a kind-4 task that delivers messages for the given holder.
     */
    public TaskRunner(RefreshRunnable refreshRunnable, ControllerHolder controllerHolder) {
        this.kind = 4;
        this.target = controllerHolder;
    }
}
