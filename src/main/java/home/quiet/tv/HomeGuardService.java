/*
 * Watches which activity comes to the front through accessibility window events, decides when the
 * configured original home screen has appeared, and schedules a delayed home action on the main
 * looper in response. Window-state events pass through onAccessibilityEvent, then
 * handleForegroundTarget and the ImpressionTracker, which choose between ignoring the window,
 * logging it, settling it through scheduleHomeSettle, or handing it over to HomeGuardCoordinator.
 * updateServiceFlags derives from screen state, configuration, input devices and calibration
 * sessions whether key events are filtered and click events requested, and writes the result back
 * through setServiceInfo. The connected object is published in the static field instance, and the
 * static helpers act through it. guardPrefs stays null until onServiceConnected runs, so that
 * callback must come first.
 */
package home.quiet.tv;

import compat.IconLoader;

import app.dispatch.SwitchDispatcher;

import app.ui.AppHelpers;
import app.ui.AdbGuard;
import app.ui.PollingTask;
import app.ui.BootCoverState;
import app.ui.ImpressionTracker;
import app.ui.ChildModeStore;
import app.ui.TimedGate;
import app.ui.HomeGuardCoordinator;
import app.ui.RecoveryWatchdog;
import app.ui.HomeGuardAction;
import app.ui.HomeGuardReceiver;
import app.ui.ParentAuthGrant;
import app.ui.DiagnosticLog2;
import app.ui.ConfigTask;
import app.ui.InputDeviceWatcher;
import app.ui.SyncTimes;
import app.ui.ProbeDiagnostics;
import app.ui.InputEventLogger;
import app.ui.DesktopBackupManager;
import app.ui.HomeGuardController;
import app.ui.ComponentChecker;

import android.accessibilityservice.AccessibilityService;
import android.accessibilityservice.AccessibilityServiceInfo;
import android.app.AppOpsManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.input.InputManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.accessibility.AccessibilityEvent;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class HomeGuardService extends AccessibilityService implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Set in onServiceConnected and cleared in onUnbind and onDestroy only while it still points
     * to this object. Static callers copy it into a local once, because it can become null between
     * two reads.
     */
    public static volatile HomeGuardService instance;
    /**
     * When true, isTopologySupported and updateServiceFlags treat the foreground as an observation
     * target, so an attached external input no longer produces the gamepad_outside_home outcome.
     * shouldFilterKeys also accepts it as one way to enable filtering.
     */
    public static volatile boolean topologyOverride;
    /**
     * Uptime deadline in milliseconds. noteSavedInput sets it 8000 ms ahead, clearInputTransition
     * zeroes it, and isInSuppressWindow reports true until it passes.
     */
    public static long inputWindowUntil;
    /**
     * Every delayed task of this class is posted on this handler. The tasks therefore run on the
     * main thread, and removeCallbacks on this same handler is what cancels them.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Holds the last window key, its start time, a reported flag and a cooldown. It is reset
     * whenever the route or the configuration changes.
     */
    public final ImpressionTracker foregroundTracker = new ImpressionTracker();
    /**
     * lastUpdate and lastAttempt are set back to -1 whenever filtering turns off or the service
     * goes away. While isLastUpdateSet holds, updateServiceFlags keeps filtering on regardless of
     * the other checks.
     */
    public final SyncTimes transitionState = new SyncTimes();
    /**
     * Null until onServiceConnected. loadSourceBoot, persistSourceBoot, isBootObserving (once a
     * gate exists) and onSharedPreferenceChanged dereference it without a null check.
     */
    public HomeGuardController guardPrefs;
    /**
     * Created only by loadSourceBoot. Its name, count and done fields are mirrored to the
     * preferences sourceBoot, sourceBootAttempts and sourceBootStopped. While it is eligible,
     * isBootObserving can return true.
     */
    public TimedGate sourceBootState;
    /**
     * Created once, on the first connect. Its scanned, hasMouse and hasExternalInput flags feed
     * the topology decision. Unbinding clears scanned, so the decision reads
     * input_topology_unknown until the next scan.
     */
    public InputDeviceWatcher inputMonitor;
    /**
     * While true, an original-home window is let through and logged as allow_original, and
     * handleForegroundTarget does nothing. setHomeInFront keeps it and the preference record in
     * step.
     */
    public boolean homeSuppressed;
    /**
     * Set by the first window event that passes the checks. After that, scheduleAndroid23Check
     * stops posting its delayed check.
     */
    public boolean ignoreBoot;
    public boolean receiversRegistered;
    public String foregroundComponent = "";
    /**
     * Keeps scheduleBootCheck from posting its checks a second time. cancelAllCallbacks clears it
     * so the checks can be posted again.
     */
    public boolean bootScheduled;
    public int retryCount = 3;
    public String lastPackage = "";
    public String pendingReason = "";
    public String lastBootReason = "";
    public boolean filterActive;
    public String observation = "";
    /**
     * Last key-filter reason that was logged. updateServiceFlags logs only when the reason or the
     * flags change, and this starting value matches the reason it gives while guardPrefs is null.
     */
    public String lastDecision = "service_not_ready";
    /**
     * Uptime before which a matching home window counts as settling and is rescheduled instead of
     * acted on. Zero means no settle period is running.
     */
    public long settleUntil;
    /**
     * cancelHomeAction logs a cancelled action only while this is true, and it always clears it.
     */
    public boolean homeActionPending;
    /**
     * Set after reconnecting on devices where the controller's home-device check holds. While
     * true, a window listed among the vendor boot candidates is ignored. Each cancel or reschedule
     * of the home action clears it.
     */
    public boolean homeDeferred;
    /**
     * Last non-zero guard-wake floor seen by scheduleGuardWake. onAccessibilityEvent drops window
     * events whose wall-clock time lies before it.
     */
    public long lastWakeUntil;
    public long lastEventTime;
    /**
     * Receivers and actions are told apart by the integer passed to a shared class. Each lives in
     * a single field, so removeCallbacks with that field cancels exactly what was posted from it.
     */
    public final HomeGuardReceiver packageReceiver = new HomeGuardReceiver(this, 0);
    public final HomeGuardAction topologyTask = new HomeGuardAction(this, 0);
    public final HomeGuardAction keyFilterTask = new HomeGuardAction(this, 3);
    public final HomeGuardAction settleTask = new HomeGuardAction(this, 4);
    public final HomeGuardAction bootCheckTask = new HomeGuardAction(this, 5);
    public final HomeGuardAction bootRetryTask = new HomeGuardAction(this, 6);
    public final HomeGuardAction androidCheckTask = new HomeGuardAction(this, 7);
    public final HomeGuardAction wakeTask = new HomeGuardAction(this, 8);
    /**
     * scheduleKeyFilter posts this task at once while shouldObserveBoot holds, and only removes it
     * otherwise.
     */
    public final PollingTask homeCheckTask = new PollingTask(13, this);
    public final HomeGuardAction guardWakeTask = new HomeGuardAction(this, 9);
    public final HomeGuardAction homeActionTask = new HomeGuardAction(this, 10);
    /**
     * Registered in onServiceConnected for the screen, user-present, close-dialogs and, on SDK 24
     * and up, user-unlocked broadcasts.
     */
    public final HomeGuardReceiver screenReceiver = new HomeGuardReceiver(this, 1);

    /** Set while this app's home screen is resumed; a home request then has nothing to do. */
    public static volatile boolean homeResumed;
    /** Set while the system dream (screensaver) runs. */
    public static volatile boolean dreaming;

    /**
     * True from onServiceConnected until the connected object unbinds or is destroyed.
     */
    public static boolean isRunning() {
        return instance != null;
    }

    /**
     * Usage access is needed where boot observation reads usage events: SDK 23 or lower, the
     * listed home packages, or silentUsage in the observation record, while the guard observes.
     */
    public static boolean isUsageRequired(Context context) {
        if (!isGuardEnabled(context)) {
            return false;
        }
        HomeGuardController controller = new HomeGuardController(context, false, 1);
        if (!controller.isObserving()) {
            return false;
        }
        String home = controller.getHome();
        JSONObject observation = controller.getObservationRecord();
        // Same route test as shouldObserveBoot, but without the user-presence and usage-access
        // checks. Callers can therefore ask whether the permission is needed before it has been
        // granted.
        return Build.VERSION.SDK_INT <= 23 || home.startsWith("com.jamdeo.tv.vod/")
                || Build.VERSION.SDK_INT == 25 && home.startsWith("com.amazon.tv.launcher/")
                || observation != null && observation.optBoolean("silentUsage");
    }

    /** The guard can act on home requests: connected, configured and unlocked. */
    public static boolean isGuardReady() {
        // Reads the volatile field once, so a disconnect between the null check and the call
        // cannot hand hasConfig a null receiver.
        HomeGuardService service = instance;
        return service != null && service.hasConfig();
    }

    /**
     * The observed route changed: forget what was seen, drop pending actions and recompute the
     * requested events and key filtering. Runs on the main looper.
     */
    public static void resetObservation() {
        HomeGuardService service = instance;
        if (service == null) {
            return;
        }
        // Calls from other threads re-enter through a post to the main looper, which is where the
        // tracker fields and handler callbacks are otherwise changed.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            service.mainHandler.post(HomeGuardService::resetObservation);
            return;
        }
        service.foregroundTracker.reset();
        service.lastPackage = "";
        service.foregroundComponent = "";
        // Pending actions are dropped before the flags are recomputed, so updateServiceFlags sees
        // an empty foreground and no pending home work.
        service.cancelHomeAction();
        service.cancelAllCallbacks();
        service.updateServiceFlags();
    }

    /**
     * Writes queued with apply() reach the guard preferences before a caller reads them: an empty
     * commit is queued behind them and waits for them.
     */
    public static void drainPendingFlush() {
        HomeGuardService service = instance;
        if (service != null && service.guardPrefs != null) {
            service.guardPrefs.prefs.edit().commit();
        }
    }

    /** Boot revival finished: the boot state is recorded and logged. */
    public final void setBootState(String state) {
        this.lastBootReason = state;
        DiagnosticLog2.logInfo("home_guard.boot", "state=" + state);
    }

    /** Drops a pending settle period, so a home request is not held back any longer. */
    public final void cancelPauseTimeout() {
        // settleTask is removed and the deadline zeroed together; clearing only the deadline would
        // leave the posted task to run later.
        this.mainHandler.removeCallbacks(this.settleTask);
        this.settleUntil = 0L;
    }

    /** Clears the tracked foreground and any pending home action. */
    public final void resetGuardState() {
        cancelHomeAction();
        this.foregroundTracker.reset();
        this.lastPackage = "";
        // Also records false in the preferences through recordOriginalVisitBoot, so the restored
        // homeSuppressed value stays off after a reconnect.
        setHomeInFront(false);
    }

    /** Brings the key-filter request in line with the current route. */
    public final void syncButtonLock() {
        // Reposts or drops homeCheckTask first, then recomputes the flags with the current route.
        scheduleKeyFilter();
        updateServiceFlags();
    }

    /** Own home came up: the requested events and key filtering are recomputed. */
    public final void refreshStatus() {
        updateServiceFlags();
    }

    public final void logEvent(String event) {
        DiagnosticLog2.logInfo("home_guard.service", "event=" + event + " foreground=" + this.foregroundComponent);
    }

    /** A dream started or stopped: nothing pending may act on what was in front before. */
    public final void checkState() {
        // Zeroes the settle deadline but leaves any posted settleTask in place. Only the pending
        // home action and its retries are cancelled.
        cancelHomeAction();
        this.settleUntil = 0L;
    }

    /** Reschedules the boot and usage checks after a state change. */
    public final void scheduleCheck() {
        scheduleKeyFilter();
        scheduleBootCheck();
        scheduleAndroid23Check();
    }

    /** Publishes the current guard state: service flags and the user-visible status. */
    public final void updateNotification() {
        updateServiceFlags();
        if (this.guardPrefs != null && this.guardPrefs.isObserving()) {
            // The status is written only while observing, and the text depends on whether the
            // screen is on and the user present.
            this.guardPrefs.setStatus(HomeGuardController.isUserPresent(this) ? "守护已连接，等待原主页" : "屏幕关闭或待机，守护暂停");
        }
    }

    /**
     * An input source was chosen from a saved entry. This opens an 8 s suppress window, restarts
     * the tracker's start time so the 3000 ms handover window counts from now, and drops pending
     * home work; only a manual choice also calls requestHome. Example: chosen at uptime 100000, so
     * inputWindowUntil becomes 108000 and isInSuppressWindow stays true until then.
     */
    public static void noteSavedInput(Context context, boolean automatic) {
        AppHelpers.noteInputSelected(automatic ? "automatic_saved_input" : "saved_input");
        inputWindowUntil = SystemClock.uptimeMillis() + 8000L;
        if (!automatic) {
            requestHome(context, "saved_input_selection");
        }
        HomeGuardService service = instance;
        if (service != null) {
            service.foregroundTracker.startTime = SystemClock.uptimeMillis();
            service.cancelHomeAction();
        }
        HomeGuardCoordinator.cancelPendingHome();
    }

    /**
     * Same steps as a manual saved-input choice, except that no suppress window is opened; only
     * the tracker cooldown can still hold home actions back.
     */
    public static void onInputSelected(Context context) {
        AppHelpers.noteInputSelected("input_callback");
        requestHome(context, "input_selection");
        HomeGuardService service = instance;
        if (service != null) {
            service.foregroundTracker.startTime = SystemClock.uptimeMillis();
            service.cancelHomeAction();
        }
        HomeGuardCoordinator.cancelPendingHome();
    }

    /**
     * Ends an input transition. suppressed is read before inputWindowUntil is zeroed, because
     * isInSuppressWindow reads that field; the pending home action is cancelled only if a window
     * was open.
     */
    public static void clearInputTransition() {
        synchronized (AppHelpers.class) {
            DiagnosticLog2.logInfo("input.transition.cancelled", AppHelpers.describeTransition());
            AppHelpers.stabilityUntilMs = 0L;
        }
        boolean suppressed = isInSuppressWindow();
        inputWindowUntil = 0L;
        HomeGuardService service = instance;
        if (service != null) {
            // A start time of -1 makes the handover age equal uptime plus one. Once the device has
            // run three seconds that exceeds 3000 ms, so no handover is reported from the old
            // window.
            service.foregroundTracker.startTime = -1L;
            service.settleUntil = 0L;
            if (suppressed) {
                service.cancelHomeAction();
            }
        }
    }

    /**
     * Runs the refresh action inline on the main thread and posts it from any other thread. The
     * action is created only when a service is connected.
     */
    public static void scheduleRefresh() {
        HomeGuardService service = instance;
        if (service != null) {
            HomeGuardAction refresh = new HomeGuardAction(service, 1);
            if (Looper.myLooper() == Looper.getMainLooper()) {
                refresh.run();
            } else {
                service.mainHandler.post(refresh);
            }
        }
    }

    // True when the connected input devices do not rule out key filtering.
    public final boolean isTopologySupported() {
        boolean hasForegroundTarget;
        // With the override on, the foreground counts as an observation target without consulting
        // guardPrefs, so a missing configuration does not block it.
        if (!topologyOverride) {
            HomeGuardController guardPrefs = this.guardPrefs;
            hasForegroundTarget = guardPrefs != null && guardPrefs.getObservationTargets().contains(this.foregroundComponent);
        } else {
            hasForegroundTarget = true;
        }
        if (this.inputMonitor != null) {
            boolean scanned = this.inputMonitor.scanned;
            String manufacturer = Build.MANUFACTURER;
            String brand = Build.BRAND;
            boolean isXiaomi = ImpressionTracker.isXiaomiDevice();
            boolean hasHdmi = this.inputMonitor.hasMouse;
            boolean hasExternal = this.inputMonitor.hasExternalInput;
            // Checks run in order: an unfinished scan blocks first, then the ImpressionTracker
            // device check combined with a mouse, then external input outside a target. An empty
            // result means no objection. A null inputMonitor returns false.
            String topology = !scanned ? "input_topology_unknown"
                    : isXiaomi && hasHdmi ? "xiaomi_mouse"
                    : hasExternal && !hasForegroundTarget ? "gamepad_outside_home" : "";
            if (topology.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Requires configuration, user presence, the filter capability and a supported topology, and
     * then own home not being the default or direct home keys being ready. An observation with
     * filterHome on SDK 30 or lower then returns true directly. Otherwise the result needs the
     * ImpressionTracker device check plus direct keys, the override, or SDK 30 or lower with own
     * home not default. Example: SDK 28, own home not default, no filterHome: false unless the
     * device check holds.
     */
    public final boolean shouldFilterKeys() {
        if (hasConfig() && HomeGuardController.isUserPresent(this) && canFilterKeys() && isTopologySupported()) {
            boolean directHomeKeys = this.guardPrefs.isDirectHomeKeysReady();
            boolean homeActivityDefault = isHomeActivityDefault();

            if (!homeActivityDefault || directHomeKeys) {
                JSONObject observation = this.guardPrefs.getObservationRecord();
                if (observation == null || !observation.optBoolean("filterHome") || Build.VERSION.SDK_INT > 30) {
                    String manufacturer = Build.MANUFACTURER;
                    String brand = Build.BRAND;
                    boolean isXiaomi = ImpressionTracker.isXiaomiDevice();
                    int currentSdk = Build.VERSION.SDK_INT;
                    boolean override = topologyOverride;

                    if (!isXiaomi || !directHomeKeys && !override && (currentSdk > 30 || homeActivityDefault)) {
                        return false;
                    }
                }
                return true;
            }
        }
        return false;
    }

    // Capability 8 is the permission to request key event filtering.
    public static boolean canFilterKeys() {
        AccessibilityService service = instance;
        AccessibilityServiceInfo info = (service == null) ? null : service.getServiceInfo();
        
        // Reads the live service info, so the result is false while no service is connected or its
        // info is unavailable.
        return info != null && (info.getCapabilities() & 8) != 0;
    }

    public static boolean isGuardEnabled(Context context) {
        new HomeGuardController(context, false, 1);
        // The guard counts as disabled once direct home keys are ready, so isUsageRequired and
        // hasUsageAccess then both report false.
        return HomeGuardController.isSupportedDevice() && !new HomeGuardController(context, false, 1).isDirectHomeKeysReady();
    }

    public static boolean hasUsageAccess(Context context) {
        if (!isGuardEnabled(context)) {
            return false;
        }
        AppOpsManager appOps = (AppOpsManager) context.getSystemService("appops");
        if (appOps != null) {
            try {
                // Mode 0 is AppOpsManager.MODE_ALLOWED. Any other mode, including the default
                // mode, counts as no access, as does a SecurityException.
                int mode = appOps.checkOpNoThrow("android:get_usage_stats", android.os.Process.myUid(), context.getPackageName());
                if (mode == 0) {
                    return true;
                }
            } catch (SecurityException e) { }
        }
        return false;
    }

    /**
     * Cancels the coordinator's pending home, marks the usage service started and clears the guard
     * wake. It then records home as in front and drops pending actions, so later original-home
     * windows are logged as allow_original.
     */
    public static void armGuard() {
        HomeGuardCoordinator.cancelPendingHome();
        if (HomeGuardUsageService.instance != null) {
            HomeGuardUsageService.instance.started = true;
        }
        HomeGuardService service = instance;
        if (service != null) {
            AppHelpers.clearGuardWake(service);
            service.setHomeInFront(true);
            service.cancelHomeAction();
        }
    }

    /**
     * Any stored home-request callbacks are cleared first, and screen_off keeps the guard wake. An
     * unlocked user with a reason other than desktop_navigation cancels the pending user boot and
     * goes to onHomeAction when connected. With no service, execution falls through to the
     * fixed-build branch.
     */
    public static void requestHome(Context context, String reason) {
        HomeGuardCoordinator.clearHomeRequestCallbacks();
        if (!"screen_off".equals(reason)) {
            AppHelpers.clearGuardWake(context);
        }
        
        if (HomeGuardController.isUserUnlocked(context) && !"desktop_navigation".equals(reason)) {
            ChildModeStore store = new ChildModeStore(context, 0);
            store.cancelUserBoot(reason);
            
            if (instance != null) {
                instance.onHomeAction(reason);
                return;
            }
        }
        
        if (isSkyworthDevice() && HomeGuardController.isUserUnlocked(context)
                && ImpressionTracker.isWithinWindow(SystemClock.elapsedRealtime())) {
            HomeGuardService service = instance;
            // With a gate present the connected service stops it. Without a service, or without a
            // gate, a non-empty boot id is stored with the stopped flag, so a later loadSourceBoot
            // reads sourceBootStopped as true for this boot.
            if (service != null && service.sourceBootState != null) {
                service.onHomeAction(reason);
                return;
            }
            context.getSharedPreferences("boot-app", 0);
            String bootId = ChildModeStore.bootId(context);
            if (!bootId.isEmpty()) {
                HomeGuardController controller = new HomeGuardController(context, false, 1);
                controller.prefs.edit().putString("sourceBoot", bootId).putBoolean("sourceBootStopped", true).commit();
            }
        }
    }

    public static boolean isInSuppressWindow() {
        long now = SystemClock.uptimeMillis();
        HomeGuardService service = instance;
        
        // Either an open input window or a running tracker cooldown suppresses. Example:
        // inputWindowUntil passed but 1200 ms of cooldown left gives true.
        return now < inputWindowUntil || (service != null && service.foregroundTracker.getRemainingCooldown(now) > 0L);
    }

    public static boolean isForegroundEvent(UsageEvents.Event event) {
        // Event type 1 is UsageEvents.Event.MOVE_TO_FOREGROUND; a null event is never a foreground
        // event.
        return event != null && event.getEventType() == 1;
    }

    /**
     * Scans usage events from now minus lookbackMs up to now and keeps the last one that
     * storeCredential accepts. Returns null without usage access, without a match, or when the
     * query throws SecurityException or IllegalStateException.
     */
    public static UsageEvents.Event findLatestForegroundEvent(Context context, long lookbackMs) {
        if (hasUsageAccess(context)) {
            long now = System.currentTimeMillis();
            try {
                UsageStatsManager usageStats = (UsageStatsManager) context.getSystemService("usagestats");
                UsageEvents events = (usageStats == null) ? null : usageStats.queryEvents(now - lookbackMs, now);
                
                if (events != null) {
                    UsageEvents.Event current = new UsageEvents.Event();
                    ParentAuthGrant authManager = new ParentAuthGrant();
                    authManager.credential = "";
                    authManager.expiresAt = Long.MIN_VALUE;
                    UsageEvents.Event result = null;
                    
                    while (events.hasNextEvent()) {
                        events.getNextEvent(current);
                        if (authManager.storeCredential(current.getPackageName(), current.getClassName(), current.getEventType(), current.getTimeStamp(), now)) {
                            // getNextEvent overwrites the object passed in, so a kept event is
                            // swapped for a fresh one; reusing it would let later events overwrite
                            // the result.
                            UsageEvents.Event next = new UsageEvents.Event();
                            result = current;
                            current = next;
                        }
                    }
                    return result;
                }
            } catch (SecurityException | IllegalStateException e) { }
        }
        return null;
    }

    public static boolean isSkyworthDevice() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        String device = Build.DEVICE;
        String fingerprint = Build.FINGERPRINT;
        
        // Matches only on SDK 26 with a case-insensitive manufacturer match and one of two exact
        // model, device and fingerprint triples; any other build returns false.
        return Build.VERSION.SDK_INT == 26 && "Skyworth".equalsIgnoreCase(manufacturer) && 
               (("8N32_S81".equals(model) && "nt72671D_a32".equals(device) && "Skyworth/sky8N30/nt72671D_a32:8.0.0/OPR6.170623.012/022.009.010:user/dev-keys".equals(fingerprint)) || 
                ("9S63_H6".equals(model) && "sky848_9s60".equals(device) && "Skyworth/full_sky848_9s60/sky848_9s60:8.0.0/020.012.180:user/dev-keys".equals(fingerprint)));
    }

    public static boolean isPassThroughKey(int keyCode) {
        // False for KEYCODE_UNKNOWN (0), POWER (26), SLEEP (223), WAKEUP (224), VOLUME_UP (24),
        // VOLUME_DOWN (25) and VOLUME_MUTE (164); every other code passes through.
        return keyCode != 0 && keyCode != 26 && keyCode != 223 && keyCode != 224 && keyCode != 24 && keyCode != 25 && keyCode != 164;
    }

    public static void postRefresh() {
        HomeGuardService service = instance;
        if (service == null) {
            return;
        }
        // Unlike scheduleRefresh, this always posts, even when called on the main thread, so the
        // action runs after the current callback returns.
        service.mainHandler.post(new HomeGuardAction(service, 2));
    }

    /**
     * Posts the same task for the 30 s and 45 s marks of elapsed realtime, and posts it 1500 ms
     * ahead once both marks have passed. Example: at 20000 ms it posts after 10000 and 25000 ms;
     * at 40000 ms only after 5000 ms; at 50000 ms after 1500 ms.
     */
    public final void scheduleBootCheck() {
        if (!this.bootScheduled && this.guardPrefs != null && this.guardPrefs.isObserving()) {
            if (ImpressionTracker.isWithinWindow(SystemClock.elapsedRealtime())) {
                this.bootScheduled = true;
                long elapsed = SystemClock.elapsedRealtime();
                long[] thresholds = {30000L, 45000L};
                
                for (long threshold : thresholds) {
                    if (elapsed < threshold) {
                        this.mainHandler.postDelayed(this.bootCheckTask, threshold - elapsed);
                    }
                }
                if (elapsed >= 45000L) {
                    this.mainHandler.postDelayed(this.bootCheckTask, 1500L);
                }
            }
        }
    }

    /**
     * Each task is removed before it is reposted, so one copy of each stays pending. The settle
     * task is aimed at 180 s of elapsed realtime: at 60000 ms it waits 120000 ms, and past 180 s
     * it runs at once.
     */
    public final void scheduleWatch() {
        if (isBootObserving()) {
            this.mainHandler.removeCallbacks(this.keyFilterTask);
            this.mainHandler.postDelayed(this.keyFilterTask, 1500L);
            this.mainHandler.removeCallbacks(this.settleTask);
            this.mainHandler.postDelayed(this.settleTask, Math.max(0L, 180000L - SystemClock.elapsedRealtime()));
        }
    }

    public final void scheduleAndroid23Check() {
        // Always removed first; reposted for 20 s later only on SDK 23 or lower, while observing,
        // and before any window event has set ignoreBoot.
        this.mainHandler.removeCallbacks(this.androidCheckTask);
        
        if (Build.VERSION.SDK_INT <= 23 && this.guardPrefs != null && this.guardPrefs.isObserving() && !this.ignoreBoot) {
            this.mainHandler.postDelayed(this.androidCheckTask, 20000L);
        }
    }

    public final boolean isBootObserving() {
        // Needs a gate that is eligible now, a home that can be observed, and capability bit 8.
        // That bit is the same key-filter capability canFilterKeys checks, read here from this
        // object instead of instance.
        if (this.sourceBootState != null && this.sourceBootState.isEligible(SystemClock.elapsedRealtime()) && this.guardPrefs.canObserveHome()) {
            AccessibilityServiceInfo info = getServiceInfo();
            
            return info != null && (info.getCapabilities() & 8) != 0;
        }
        return false;
    }

    /**
     * Two independent steps. For an unlocked user with any reason but desktop_navigation, pending
     * work is cancelled and the foreground forgotten. The tracker's last-shown time moves to now,
     * so the next window starts a fresh comparison. Separately, a gate that has not finished is
     * stopped once, saved, and all callbacks are dropped before the flags are recomputed.
     */
    public final void onHomeAction(String reason) {
        if (HomeGuardController.isUserUnlocked(this) && !"desktop_navigation".equals(reason)) {
            ChildModeStore store = new ChildModeStore(this, 0);
            store.cancelUserBoot(reason);
            cancelHomeAction();
            
            this.foregroundComponent = "";
            this.lastEventTime = System.currentTimeMillis();
            foregroundTracker.advanceLastShown(this.lastEventTime);
        }
        
        if (this.sourceBootState != null && !this.sourceBootState.done) {
            this.sourceBootState.done = true;
            persistSourceBoot();
            cancelHomeAction();
            cancelAllCallbacks();
            
            DiagnosticLog2.logInfo("home_guard.boot_source", "decision=stop reason=" + reason);
            updateServiceFlags();
        }
    }

    public final boolean shouldObserveBoot() {
        if (this.guardPrefs != null && this.guardPrefs.isObserving() && HomeGuardController.isUserPresent(this)) {
            int sdk = Build.VERSION.SDK_INT;
            String home = this.guardPrefs.getHome();
            
            // Same route test as isUsageRequired, and this one also requires usage access to have
            // been granted.
            if ((sdk <= 23 || home.startsWith("com.jamdeo.tv.vod/")
                    || sdk == 25 && home.startsWith("com.amazon.tv.launcher/")
                    || this.guardPrefs.getObservationRecord() != null && this.guardPrefs.getObservationRecord().optBoolean("silentUsage"))
                    && hasUsageAccess(this)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps the in-memory flag and the stored visit record in step; the record is skipped while
     * guardPrefs is null.
     */
    public final void setHomeInFront(boolean inFront) {
        this.homeSuppressed = inFront;
        if (this.guardPrefs != null) {
            this.guardPrefs.recordOriginalVisitBoot(inFront);
        }
    }

    /**
     * Only one home action stays pending: earlier action and retry posts are removed and the defer
     * flag cleared. The delay is at least 1500 ms or the remaining tracker cooldown if larger.
     * Example: 4000 ms cooldown gives 4000 ms; no cooldown gives 1500 ms. When not observing, only
     * the cancellation happens.
     */
    public final void scheduleHomeSettle(String reason) {
        this.mainHandler.removeCallbacks(this.homeActionTask);
        this.mainHandler.removeCallbacks(this.bootRetryTask);
        this.homeDeferred = false;
        
        if (this.guardPrefs != null && this.guardPrefs.isObserving()) {
            long suppressDelay = foregroundTracker.getRemainingCooldown(SystemClock.uptimeMillis());
            suppressDelay = Math.max(1500L, suppressDelay);
            
            this.pendingReason = reason;
            this.settleUntil = SystemClock.uptimeMillis() + suppressDelay;
            this.mainHandler.postDelayed(this.homeActionTask, suppressDelay);
            scheduleWatch();
        }
    }

    public final boolean scheduleGuardWake() {
        boolean foundWake;
        long wakeFloor = AppHelpers.readGuardWakeFloor(this);
        
        // Reacts only to a non-zero floor it has not seen before. Repeated calls with the same
        // floor leave the posted task alone and return false.
        if (wakeFloor != 0L && this.lastWakeUntil != wakeFloor) {
            this.lastWakeUntil = wakeFloor;
            this.mainHandler.removeCallbacks(this.wakeTask);
            
            HomeGuardController controller = new HomeGuardController(this, false, 1);
            // The wait until guardWakeUntil is capped at 5000 ms: 12000 ms ahead posts after 5000
            // ms, and a deadline already passed posts with no delay.
            long delay = Math.max(0L, controller.prefs.getLong("guardWakeUntil", 0L) - SystemClock.elapsedRealtime());
            this.mainHandler.postDelayed(this.wakeTask, Math.min(5000L, delay));
            foundWake = true;
        } else {
            foundWake = false;
        }
        return foundWake;
    }

    /**
     * The gate is built only on the fixed build, within the ImpressionTracker window, and when the
     * activity below is installed. It takes the current boot id and the stored name, attempts and
     * stopped flag, and the last argument is true only on one model.
     */
    public final void loadSourceBoot() {
        if (isSkyworthDevice() && this.guardPrefs.canObserveHome() && ImpressionTracker.isWithinWindow(SystemClock.elapsedRealtime())) {
            if (ComponentChecker.isComponentAvailable(this, ComponentName.unflattenFromString("com.skyworth.tv/com.skyworth.tv.activity.SkyTVMainActivity"))) {
                getSharedPreferences("boot-app", 0);
                String bootId = ChildModeStore.bootId(this);
                
                this.sourceBootState = new TimedGate(bootId, this.guardPrefs.prefs.getString("sourceBoot", ""), 
                                                     this.guardPrefs.prefs.getInt("sourceBootAttempts", 0), 
                                                     this.guardPrefs.prefs.getBoolean("sourceBootStopped", false), 
                                                     "9S63_H6".equals(Build.MODEL));
                // Writes the gate's values straight back, so the preferences hold what the gate
                // now carries.
                persistSourceBoot();
            }
        }
    }

    /**
     * Uses a blocking commit. A failed write marks the gate done, which stops boot observation
     * instead of leaving its state only in memory.
     */
    public final void persistSourceBoot() {
        if (this.sourceBootState != null) {
            if (!this.guardPrefs.prefs.edit().putString("sourceBoot", this.sourceBootState.name)
                    .putInt("sourceBootAttempts", this.sourceBootState.count)
                    .putBoolean("sourceBootStopped", this.sourceBootState.done).commit()) {
                this.sourceBootState.done = true;
            }
        }
    }

    /**
     * Decides key filtering in priority order. Nothing is filtered while the user is absent. A set
     * transition state turns it on; otherwise topology and capability are required first. Then
     * shouldFilterKeys or boot observation, an open capture session, the fixed build with an
     * observable home, an open preview session with a custom-home candidate, or any custom-home
     * binding in the current profile.
     */
    public final void updateServiceFlags() {
        AccessibilityServiceInfo info = getServiceInfo();
        if (info != null) {
            int originalFlags = info.flags;
            boolean hasFilterKeys = false;
            boolean observingBoot = isBootObserving();
            ConfigTask calibrator = new ConfigTask(this, 0);
            
            if (HomeGuardController.isUserPresent(this)) {
                if (this.transitionState.isLastUpdateSet()) {
                    hasFilterKeys = true;
                } else if (isTopologySupported() && canFilterKeys()) {
                    boolean hasCalibration = shouldFilterKeys() || observingBoot;
                    long calibrationExpiry = 0L;
                    
                    if (!hasCalibration) {
                        try {
                            JSONObject session = calibrator.loadSession();
                            // Remaining capture time is until minus elapsed realtime: until 50000
                            // at 42000 ms leaves 8000 ms, which turns filtering on. A missing
                            // until throws JSONException and leaves it at zero.
                            if ("capture".equals(session.optString("phase")) && ConfigTask.isWindowOpen(session)) {
                                calibrationExpiry = session.getLong("until") - SystemClock.elapsedRealtime();
                            }
                        } catch (JSONException e) { }
                        hasCalibration = calibrationExpiry > 0L;
                    }
                    
                    if (hasCalibration) {
                        hasFilterKeys = true;
                    } else if (this.guardPrefs != null && this.guardPrefs.canObserveHome()) {
                        if (isSkyworthDevice()) {
                            hasFilterKeys = true;
                        } else {
                            try {
                                JSONObject session = calibrator.loadSession();
                                if ("preview".equals(session.optString("phase")) && ConfigTask.isWindowOpen(session) && 
                                    ConfigTask.isCustomHome(session.getJSONObject("candidate"))) {
                                    hasFilterKeys = true;
                                } else {
                                    JSONObject profile = calibrator.currentProfile();
                                    JSONArray bindings = profile.optJSONArray("bindings");
                                    boolean hasCustomHome = false;
                                    
                                    if (bindings != null) {
                                        // The first custom-home binding is enough; an absent
                                        // bindings array leaves filtering off.
                                        for (int i = 0; i < bindings.length(); i++) {
                                            if (ConfigTask.isCustomHome(bindings.getJSONObject(i))) {
                                                hasCustomHome = true;
                                                break;
                                            }
                                        }
                                    }
                                    hasFilterKeys = hasCustomHome;
                                }
                            } catch (JSONException e) { }
                        }
                    }
                }
            }
            
            // 0x20 requests key event filtering, event type 1 is view clicks.
            int newFlags = (hasFilterKeys) ? (info.flags | 32) : (info.flags & -33);
            // Click events are requested only during boot observation, and onAccessibilityEvent
            // turns any click into onHomeAction.
            int newEventTypes = (observingBoot) ? (info.eventTypes | 1) : (info.eventTypes & -2);
            // Starts as the same topology outcome isTopologySupported computes. An empty string
            // means topology is not what blocks filtering.
            String decision = "input_topology_unknown";
            
            if (this.inputMonitor != null) {
                boolean scanned = this.inputMonitor.scanned;
                String manufacturer = Build.MANUFACTURER;
                String brand = Build.BRAND;
                boolean isXiaomi = ImpressionTracker.isXiaomiDevice();
                boolean hasHdmi = this.inputMonitor.hasMouse;
                boolean hasExternal = this.inputMonitor.hasExternalInput;
                boolean override = topologyOverride;
                boolean hasFg = false;
                
                if (!override && this.guardPrefs != null && this.guardPrefs.getObservationTargets().contains(this.foregroundComponent)) {
                    hasFg = true;
                } else if (override) {
                    hasFg = true;
                }
                
                if (scanned) {
                    if (isXiaomi && hasHdmi) {
                        decision = "xiaomi_mouse";
                    } else if (hasExternal && !hasFg) {
                        decision = "gamepad_outside_home";
                    } else {
                        decision = "";
                    }
                }
            }
            
            // The logged reason is chosen in priority order; the topology reason survives only
            // when none of the checks before it applies.
            if (hasFilterKeys) {
                if (this.transitionState.isLastUpdateSet()) {
                    decision = "finish_pressed_home";
                } else {
                    decision = "eligible";
                }
            } else if (!HomeGuardController.isUserPresent(this)) {
                decision = "screen_or_unlock_unavailable";
            } else if (!hasConfig()) {
                decision = (this.guardPrefs == null) ? "service_not_ready" : this.guardPrefs.getGuardState();
            } else if (!canFilterKeys()) {
                decision = "filter_capability_unavailable";
            } else if (decision.isEmpty()) {
                if (isHomeActivityDefault() && !this.guardPrefs.isDirectHomeKeysReady()) {
                    decision = "native_home";
                } else {
                    decision = "route_not_eligible";
                }
            }
            
            // setServiceInfo is called only when flags or event types actually change.
            if (newFlags != info.flags || newEventTypes != info.eventTypes) {
                info.flags = newFlags;
                info.eventTypes = newEventTypes;
                setServiceInfo(info);
            }
            
            if (!decision.equals(this.lastDecision) || originalFlags != newFlags) {
                String actualFlagsStr = "unknown";
                // Reads the info back after the write so the log shows what getServiceInfo reports
                // next to the requested value; a RuntimeException logs unknown.
                try {
                    AccessibilityServiceInfo actualInfo = getServiceInfo();
                    if (actualInfo != null) {
                        actualFlagsStr = Integer.toString(actualInfo.flags);
                    }
                } catch (RuntimeException e) { }
                
                DiagnosticLog2.logInfo("home_guard.key_filter", "enabled=" + hasFilterKeys + 
                        " previousFlags=" + originalFlags + " requestedFlags=" + newFlags + 
                        " actualFlags=" + actualFlagsStr + " bootObserve=" + observingBoot + 
                        " reason=" + decision);
                this.lastDecision = decision;
            }
            
            this.filterActive = hasFilterKeys;
            // Clearing the transition state whenever filtering is off keeps an old isLastUpdateSet
            // from turning it back on later.
            if (!hasFilterKeys) {
                this.transitionState.lastUpdate = -1L;
                this.transitionState.lastAttempt = -1L;
            }
        }
    }

    @Override
    public final void onAccessibilityEvent(AccessibilityEvent event) {
        // Type 1 is TYPE_VIEW_CLICKED. Any click counts as user activity and stops the source-boot
        // gate through onHomeAction.
        if (event != null && event.getEventType() == 1) {
            HomeGuardCoordinator.clearHomeRequestCallbacks();
            AppHelpers.clearGuardWake(this);
            onHomeAction("view_click");
            return;
        }
        
        // Only type 32, TYPE_WINDOW_STATE_CHANGED, goes on to foreground tracking.
        if (event == null || event.getEventType() != 32 || this.guardPrefs == null) {
            return;
        }
        
        // When not observing or the user is not present, pending home work is dropped and the
        // window is not recorded.
        if (!this.guardPrefs.isObserving() || !HomeGuardController.isUserPresent(this)) {
            cancelHomeAction();
            return;
        }
        
        String packageName = (event.getPackageName() == null) ? null : event.getPackageName().toString();
        String className = (event.getClassName() == null) ? null : event.getClassName().toString();
        
        if (packageName == null || className == null) {
            return;
        }
        
        try {
            // A leading dot in the class name is expanded with the package. Classes that are not
            // activities of that package throw NameNotFoundException and are dropped, so dialogs
            // and plain views never count as foreground.
            ComponentName resolvedComponent = new ComponentName(packageName, className.startsWith(".") ? packageName + className : className);
            getPackageManager().getActivityInfo(resolvedComponent, 0);
        } catch (PackageManager.NameNotFoundException | SecurityException e) {
            return;
        }
        
        long uptimeMillis = SystemClock.uptimeMillis();
        long eventTime = event.getEventTime();
        long delta = uptimeMillis - eventTime;
        
        // Event time is uptime. Events more than 3000 ms old, or stamped in the future, are
        // ignored, and only those for observed targets are logged as stale.
        boolean staleEvent = delta < 0 || delta > 3000;
        
        if (staleEvent) {
            if (ImpressionTracker.containsComponent(this.guardPrefs.getObservationTargets(), packageName, className)) {
                String compStr = new ComponentName(packageName, className.startsWith(".") ? packageName + className : className).flattenToString();
                HomeGuardCoordinator.logObservation("accessibility", compStr, "stale_event", delta);
            }
            return;
        }
        
        // now minus delta turns the event into wall-clock time. Events before the latest
        // guard-wake floor are dropped.
        if (System.currentTimeMillis() - delta < this.lastWakeUntil) {
            return;
        }
        
        this.ignoreBoot = true;
        this.foregroundComponent = new ComponentName(packageName, className.startsWith(".") ? packageName + className : className).flattenToString();
        this.lastEventTime = System.currentTimeMillis() - delta;
        
        // Flags are recomputed before routing, because the topology check depends on the
        // foreground just stored.
        updateServiceFlags();
        
        boolean isDeferredVendor = false;
        if (this.homeDeferred) {
            isDeferredVendor = this.guardPrefs.getVendorBootCandidates().contains(this.foregroundComponent);
        }
        
        // While deferred, a vendor boot candidate is swallowed. A true result from
        // handleForegroundTarget means the window was already handled as a boot-time window.
        if (isDeferredVendor || handleForegroundTarget(this.foregroundComponent, this.lastEventTime)) {
            return;
        }
        
        if ("com.skyworth.tv/com.skyworth.tv.activity.SkyTVMainActivity".equals(this.foregroundComponent)) {
            scheduleWatch();
        }
        
        long adjustedTime = System.currentTimeMillis() - delta;
        ImpressionTracker tracker = this.foregroundTracker;
        tracker.advanceLastShown(adjustedTime);
        
        // Own HomeActivity, or an observed original home while it is available, marks home in
        // foreground, but only while the screen is interactive. Any other window cancels the
        // pending wake.
        boolean isOwnOrDefaultHome = (packageName.equals(getPackageName()) && className.equals(HomeActivity.class.getName())) || 
                                     (this.guardPrefs.isOriginalHomeAvailable() && ImpressionTracker.containsComponent(this.guardPrefs.getObservationTargets(), packageName, className));
        if (HomeGuardController.isScreenInteractive(this)) {
            BootCoverState.homeInForeground = isOwnOrDefaultHome;
            if (!isOwnOrDefaultHome) {
                new ChildModeStore(this, 0).cancelWake("other foreground");
            }
        }
        
        String oldPackage = this.lastPackage;
        this.lastPackage = packageName;
        
        if (isSkyworthDevice()) {
            boolean isSkyActivity = "com.skyworth.tv/com.skyworth.tv.activity.SkyTVMainActivity".equals(this.foregroundComponent);
            // On the fixed build, the vendor activity arriving from a different package counts as
            // an input selection, unless the source-boot gate is still eligible.
            if (isSkyActivity && !packageName.equals(oldPackage)) {
                boolean shouldDispatchHome = this.sourceBootState == null || !this.sourceBootState.isEligible(SystemClock.elapsedRealtime());
                if (shouldDispatchHome) {
                    onInputSelected(this);
                }
            }
        }
        
        LinkedHashSet<String> observationTargets = this.guardPrefs.getObservationTargets();
        // trackKey returning false marks a repeated window, later logged as duplicate_window.
        boolean passedFilter = this.foregroundTracker.trackKey(observationTargets, packageName, className, uptimeMillis);
        ComponentName.unflattenFromString(this.guardPrefs.getHome());
        
        // A window from any package that is neither a boot target nor this app ends the
        // home-in-front state.
        if (this.homeSuppressed && !this.guardPrefs.isBootTarget(packageName) && !packageName.equals(getPackageName())) {
            setHomeInFront(false);
        }
        
        // A non-target window cancels pending home work. Unless it is this app's own window, the
        // stored homeInFront flag is also cleared.
        if (!ImpressionTracker.containsComponent(this.guardPrefs.getObservationTargets(), packageName, className)) {
            this.mainHandler.removeCallbacks(this.homeActionTask);
            this.mainHandler.removeCallbacks(this.bootRetryTask);
            this.homeDeferred = false;
            
            if (!packageName.equals(getPackageName())) {
                this.guardPrefs.prefs.edit().putBoolean("homeInFront", false).apply();
            }
        } else if (!canHandleHome() || this.homeSuppressed || !passedFilter) {
            String routeDecision = !passedFilter ? "duplicate_window" : "configuration_unavailable";
            if (this.homeSuppressed) {
                routeDecision = "allow_original";
            }
            String compStr = new ComponentName(packageName, className.startsWith(".") ? packageName + className : className).flattenToString();
            HomeGuardCoordinator.logObservation("accessibility", compStr, routeDecision, delta);
        } else {
            long remainingCooldown = tracker.getRemainingCooldown(uptimeMillis);
            
            // A running input-transition cooldown reschedules the home action for when the
            // cooldown ends, instead of acting now.
            if (remainingCooldown > 0L) {
                String compStr = new ComponentName(packageName, className.startsWith(".") ? packageName + className : className).flattenToString();
                HomeGuardCoordinator.logObservation("accessibility", compStr, "input_transition", delta);
                scheduleHomeSettle("信号源切换");
            } else if ("com.tianci.tv".equals(oldPackage) || "com.tianci.tv".equals(packageName) || (isSkyworthDevice() && "com.skyworth.tv".equals(oldPackage)) || uptimeMillis < this.settleUntil) {
                String compStr = new ComponentName(packageName, className.startsWith(".") ? packageName + className : className).flattenToString();
                HomeGuardCoordinator.logObservation("accessibility", compStr, "settling", delta);
                scheduleHomeSettle("主页稳定期");
            } else {
                Collection<String> targets = this.guardPrefs.getObservationTargets();
                long windowAge = uptimeMillis - tracker.startTime;
                
                // A handover needs an unreported window whose last key is a target and that
                // started 0 to 3000 ms ago. Example: startTime 10000 and uptime 12500 gives 2500
                // ms and a handover; at 13500 it is logged as stale_or_consumed. Setting reported
                // allows only one handover per window.
                boolean isHandover = !tracker.reported && targets.contains(tracker.lastKey) && !targets.isEmpty() && !tracker.lastKey.isEmpty() && windowAge >= 0L && windowAge <= 3000L;
                
                if (isHandover) {
                    tracker.reported = true;
                    String compStr = new ComponentName(packageName, className.startsWith(".") ? packageName + className : className).flattenToString();
                    HomeGuardCoordinator.logObservation("accessibility", compStr, "handover", delta);
                    HomeGuardCoordinator.onHomeSourceEvent(this, "原主页事件");
                } else {
                    String compStr = new ComponentName(packageName, className.startsWith(".") ? packageName + className : className).flattenToString();
                    HomeGuardCoordinator.logObservation("accessibility", compStr, "stale_or_consumed", delta);
                }
            }
        }
    }

    /**
     * Returns true when a window was handled as a boot-time window. This needs a non-empty
     * component, the ImpressionTracker window, an actionable home, user presence and home not
     * suppressed.
     */
    public final boolean handleForegroundTarget(String componentString, long timestamp) {
        if (!componentString.isEmpty() && ImpressionTracker.isWithinWindow(SystemClock.elapsedRealtime()) && canHandleHome() && HomeGuardController.isUserPresent(this) && !this.homeSuppressed) {
            boolean isTarget = this.guardPrefs.getObservationTargets().contains(componentString);
            HomeGuardController controller = this.guardPrefs;
            LinkedHashSet<String> targets = new LinkedHashSet<>();
            controller.collectTargets(targets, controller.getObservationRecord(), "bootTargets");
            boolean inBootTargets = targets.contains(componentString);
            ChildModeStore store = new ChildModeStore(this, 0);
            String homeAlias = new ComponentName(this, HomeActivity.class).flattenToString();
            
            synchronized (ChildModeStore.class) {
                // Cover bookkeeping runs under the ChildModeStore lock. A missing cover-wall
                // defaults to Long.MAX_VALUE, so it never matches.
                if (store.prefs.getBoolean("cover-armed", false) && store.isCoverFresh() && timestamp >= store.prefs.getLong("cover-wall", Long.MAX_VALUE)) {
                    String secure = store.prefs.getString("cover-foreground", "");
                    // The stored cover matches exactly, or as a prefix when it ends in a slash. A
                    // match is marked seen once with its time; any other window that is not a
                    // target or own home cancels the user boot.
                    boolean matchesCover = componentString.equals(secure) || (secure.endsWith("/") && componentString.startsWith(secure));
                    
                    if (matchesCover) {
                        if (!store.prefs.getBoolean("cover-seen", false)) {
                            store.prefs.edit().putBoolean("cover-seen", true).putLong("cover-seen-at", timestamp).commit();
                        }
                    } else if (!isTarget && !inBootTargets && !componentString.equals(homeAlias)) {
                        store.cancelUserBoot("other_foreground");
                    }
                }
            }
            
            // Windows that are neither observation targets nor boot targets are not handled here,
            // and any pending boot retry is dropped.
            if (!isTarget && !inBootTargets) {
                this.mainHandler.removeCallbacks(this.bootRetryTask);
                return false;
            }
            
            if (ImpressionTracker.isRecentlyRecorded(Collections.singleton(componentString), componentString, timestamp, System.currentTimeMillis())) {
                // Inside the suppress window the check is retried after 8 s instead of acting now.
                if (isInSuppressWindow()) {
                    this.mainHandler.removeCallbacks(this.bootRetryTask);
                    this.mainHandler.postDelayed(this.bootRetryTask, 8000L);
                    return true;
                }
                
                JSONObject observation = this.guardPrefs.getObservationRecord();
                // bootStockMs comes from the observation record, 0 when absent. Example: a 5000 ms
                // hold with 2000 ms left reposts the retry after 2000 ms.
                long stockHoldMs = (observation == null) ? 0L : (long) observation.optInt("bootStockMs", 0);
                long remainingHold = store.stockHoldRemaining(stockHoldMs);
                
                if (remainingHold > 0L) {
                    this.mainHandler.removeCallbacks(this.homeActionTask);
                    this.mainHandler.removeCallbacks(this.bootRetryTask);
                    this.mainHandler.postDelayed(this.bootRetryTask, remainingHold);
                    return true;
                }
                
                // markCoverUsed returning true allows one confirmed cover handover.
                if (store.markCoverUsed(timestamp)) {
                    HomeGuardCoordinator.logObservation("boot", componentString, "confirmed_stock_cover", System.currentTimeMillis() - timestamp);
                    DiagnosticLog2.logInfo("home.autostart.cover", "event=confirmed_stock_cover retry=once");
                    HomeGuardCoordinator.onHomeSourceEvent(this, "开机目标被原桌面覆盖");
                    return true;
                }
                
                // Plain observation targets that are not boot targets fall through and return
                // false, so onAccessibilityEvent continues with its own route checks.
                if (inBootTargets) {
                    HomeGuardCoordinator.logObservation("boot", componentString, "handover", System.currentTimeMillis() - timestamp);
                    HomeGuardCoordinator.onHomeSourceEvent(this, "已确认的厂商开机页面");
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public final void onInterrupt() {
        // An interrupt drops stored home requests, pending actions and all timed checks, but
        // leaves the flags and the instance as they are.
        DiagnosticLog2.logInfo("home_guard.service", "interrupted");
        HomeGuardCoordinator.clearHomeRequestCallbacks();
        cancelHomeAction();
        cancelAllCallbacks();
    }

    /**
     * Returns false when not observing or locked. When the original home is unavailable or the
     * helper is active, it also writes a status text, so each failed check updates what the user
     * sees.
     */
    public final boolean canHandleHome() {
        if (this.guardPrefs != null && this.guardPrefs.isObserving()) {
            if (!HomeGuardController.isUserUnlocked(this)) {
                return false;
            }
            if (!this.guardPrefs.isOriginalHomeAvailable()) {
                this.guardPrefs.setStatus("原主页不可用，请重新配置");
                return false;
            }
            if (this.guardPrefs.isHelperActive()) {
                this.guardPrefs.setStatus("独立中转助手正在接管");
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Covers only the home action, its boot retry and the guard wake. The settle and boot-check
     * tasks are left to cancelAllCallbacks.
     */
    public final void cancelHomeAction() {
        this.mainHandler.removeCallbacks(this.homeActionTask);
        this.mainHandler.removeCallbacks(this.bootRetryTask);
        this.homeDeferred = false;
        this.mainHandler.removeCallbacks(this.guardWakeTask);
        
        if (this.homeActionPending) {
            DiagnosticLog2.logInfo("home_guard.home_action_end", "observation=" + this.observation + " result=cancelled_by_state_or_home");
        }
        this.homeActionPending = false;
    }

    /**
     * Leaves homeActionTask, guardWakeTask and homeCheckTask alone. bootScheduled is cleared so
     * scheduleBootCheck can post again.
     */
    public final void cancelAllCallbacks() {
        this.mainHandler.removeCallbacks(this.bootCheckTask);
        this.mainHandler.removeCallbacks(this.androidCheckTask);
        this.mainHandler.removeCallbacks(this.keyFilterTask);
        this.mainHandler.removeCallbacks(this.settleTask);
        this.mainHandler.removeCallbacks(this.bootRetryTask);
        this.mainHandler.removeCallbacks(this.wakeTask);
        this.bootScheduled = false;
    }

    public final boolean isHomeActivityDefault() {
        // 65536 is PackageManager.MATCH_DEFAULT_ONLY. The result is true only when the home intent
        // resolves to this app's HomeActivity.
        ResolveInfo resolveInfo = getPackageManager().resolveActivity(DesktopBackupManager.homeIntent(), 65536);
        
        return resolveInfo != null && resolveInfo.activityInfo != null && 
               getPackageName().equals(resolveInfo.activityInfo.packageName) && 
               HomeActivity.class.getName().equals(resolveInfo.activityInfo.name);
    }

    @Override
    public final boolean onKeyEvent(KeyEvent event) {
        // Filter state and foreground are captured before dispatch, so the logs show the state
        // when the key arrived, not after handling.
        boolean filterWasActive = this.filterActive;
        String currentForeground = this.foregroundComponent;
        SwitchDispatcher dispatcher = new SwitchDispatcher(this, event, 17);
        int keyCount = InputEventLogger.keyCount;
        
        // The extra probe line is written only for navigation keys while probing is active and a
        // probe slot is acquired.
        if (ProbeDiagnostics.isActive() && event != null && DiagnosticLog2.isNavigationKey(event.getKeyCode()) && 
            ProbeDiagnostics.tryAcquireProbe("input.accessibility_extra", 0L)) {
            ProbeDiagnostics.log("input.accessibility.extra", 
                "key=" + InputEventLogger.describeKeyEvent(event) + " flags=" + event.getFlags() + 
                " repeatCount=" + event.getRepeatCount() + " cancelled=" + event.isCanceled() + 
                " longPress=" + event.isLongPress());
        }
        
        if (!InputEventLogger.isLoggableKey(event)) {
            // Keys that are not loggable are dispatched without any route logging.
            return dispatcher.dispatchKey();
        }
        
        String keyDescription = InputEventLogger.describeKeyEvent(event);
        String foregroundValue = currentForeground;
        
        // Anything not shaped like package/class, including an empty foreground, is logged as
        // unknown.
        if (foregroundValue == null || !foregroundValue.matches("[A-Za-z0-9_.$]+/[A-Za-z0-9_.$]+")) {
            foregroundValue = "unknown";
        }
        
        String logInfo = new StringBuilder("filterRequestedAtReceive=").append(filterWasActive)
                .append(" foregroundAtReceive=").append(foregroundValue).toString();
        InputEventLogger.logRoute(keyDescription, "accessibility", "received", event, logInfo);
        
        boolean dispatchResult;
        try {
            // A throwing dispatch is logged with completed=false and then rethrown. Otherwise the
            // dispatcher's result decides whether the key is consumed.
            dispatchResult = dispatcher.dispatchKey();
        } catch (Throwable e) {
            InputEventLogger.logRoute(keyDescription, "accessibility", "result", event, "completed=false consumed=unknown " + logInfo);
            throw e;
        }
        
        InputEventLogger.logRoute(keyDescription, "accessibility", "result", event, "completed=true consumed=" + Boolean.toString(dispatchResult) + " " + logInfo);
        return dispatchResult;
    }

    @Override
    public final void onServiceConnected() {
        super.onServiceConnected();
        DiagnosticLog2.logInfo("home_guard.service", "connected");
        // Publishing instance first lets the static helpers called below reach this object.
        instance = this;
        this.guardPrefs = new HomeGuardController(this, true, 1);
        String bootId = ChildModeStore.bootId(this.guardPrefs.appContext);
        
        // Suppression is restored only on devices where the controller's home-device check holds,
        // and only when the stored visit boot equals the current non-empty boot id.
        this.homeSuppressed = this.guardPrefs.isMiTvHomeDevice() && !bootId.isEmpty() && bootId.equals(this.guardPrefs.prefs.getString("originalVisitBoot", ""));
        BootCoverState.initialize(this);
        AdbGuard.registerAdbObserver(this);
        this.guardPrefs.prefs.registerOnSharedPreferenceChangeListener(this);
        
        // Receivers are registered once per object, and onDestroy unregisters them only when this
        // flag is set.
        if (!this.receiversRegistered) {
            IntentFilter screenFilter = new IntentFilter("android.intent.action.SCREEN_OFF");
            screenFilter.addAction("android.intent.action.SCREEN_ON");
            screenFilter.addAction("android.intent.action.USER_PRESENT");
            screenFilter.addAction("android.intent.action.CLOSE_SYSTEM_DIALOGS");
            
            if (Build.VERSION.SDK_INT >= 24) {
                screenFilter.addAction("android.intent.action.USER_UNLOCKED");
            }
            
            IconLoader.registerReceiver(this, this.screenReceiver, screenFilter, 4);
            
            IntentFilter packageFilter = new IntentFilter("android.intent.action.PACKAGE_CHANGED");
            packageFilter.addAction("android.intent.action.PACKAGE_REPLACED");
            packageFilter.addAction("android.intent.action.PACKAGE_REMOVED");
            packageFilter.addAction("android.intent.action.PACKAGE_ADDED");
            packageFilter.addDataScheme("package");
            IconLoader.registerReceiver(this, this.packageReceiver, packageFilter, 4);
            
            this.receiversRegistered = true;
        }
        
        if (this.inputMonitor == null) {
            this.inputMonitor = new InputDeviceWatcher(this, new HomeGuardAction(this, 0));
        }
        InputDeviceWatcher monitor = this.inputMonitor;
        InputManager inputManager = monitor.inputManager;
        if (inputManager != null) {
            try {
                // The listener is registered once. On a RuntimeException, the watcher is marked
                // unscanned and its callback runs, so topology falls back to unknown. A null
                // InputManager skips both steps.
                if (!monitor.listening) {
                    inputManager.registerInputDeviceListener(monitor, this.mainHandler);
                    monitor.listening = true;
                }
                monitor.scanDevices();
            } catch (RuntimeException e) {
                monitor.scanned = false;
                monitor.callback.run();
            }
        }
        
        scheduleGuardWake();
        // The gate is loaded before the flags are computed, because isBootObserving depends on it.
        loadSourceBoot();
        scheduleKeyFilter();
        scheduleBootCheck();
        updateServiceFlags();
        postRefresh();
        
        HomeGuardCoordinator.cancelBootTask();
        HomeGuardCoordinator.reviveIfBound(this, HomeGuardCoordinator.getBindingToken());
        
        RecoveryWatchdog watchdog = HomeGuardCoordinator.revivalController;
        if (watchdog != null) {
            watchdog.verifyState();
        }
        
        scheduleAndroid23Check();
        
        if (this.guardPrefs.isObserving()) {
            this.guardPrefs.setStatus(this.guardPrefs.isDirectHomeKeysReady() ? "HOME 按键补偿已连接，实体效果待验证" : "守护已连接，等待原主页");
        }
        
        // Devices passing the controller's home-device check always get a settle after reconnect.
        // Others get one only during the first 180 s of elapsed realtime or when the coordinator
        // asks for revival.
        if (this.guardPrefs.isMiTvHomeDevice()) {
            scheduleHomeSettle("服务恢复后原桌面复查");
            // Set after scheduleHomeSettle, because that call clears homeDeferred.
            this.homeDeferred = this.guardPrefs != null && this.guardPrefs.isObserving() && this.guardPrefs.isMiTvHomeDevice();
        } else if (SystemClock.elapsedRealtime() < 180000L || HomeGuardCoordinator.shouldRevive(this)) {
            scheduleHomeSettle("服务连接");
        }
    }

    /**
     * True only when prefs exist, the user is unlocked, and the controller reports the home action
     * ready.
     */
    public final boolean hasConfig() {
        return this.guardPrefs != null && HomeGuardController.isUserUnlocked(this) && this.guardPrefs.isHomeActionReady();
    }

    public final void scheduleKeyFilter() {
        // The task is always removed and posted again with no delay only while shouldObserveBoot
        // holds, so at most one copy is pending.
        this.mainHandler.removeCallbacks(this.homeCheckTask);
        if (shouldObserveBoot()) {
            this.mainHandler.post(this.homeCheckTask);
        }
    }

    @Override
    public final void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Only these keys reset the guard; changes to any other preference are ignored.
        if ("mode".equals(key) || "home".equals(key) || "firmware".equals(key) || "configured".equals(key) || 
            "observeHome".equals(key) || "directHomeKeys".equals(key) || "routeHome".equals(key) || 
            "routeRevision".equals(key) || "observationRulesRevision".equals(key)) {
            
            HomeGuardCoordinator.cancelPendingHome();
            RecoveryWatchdog watchdog = HomeGuardCoordinator.revivalController;
            if (watchdog != null) {
                watchdog.verifyState();
            }
            
            AppHelpers.clearGuardWake(this);
            if (HomeGuardController.isUserUnlocked(this)) {
                new ChildModeStore(this, 0).cancelUserBoot("guard_configuration");
            }
            
            // Everything pending is dropped and the tracker cleared before anything is
            // rescheduled, so no task posted under the old route survives.
            cancelHomeAction();
            cancelAllCallbacks();
            this.foregroundTracker.reset();
            this.lastPackage = "";
            setHomeInFront(false);
            
            // Settle and boot checks are reposted only while observing. homeCheckTask and the
            // flags are refreshed in every case.
            if (this.guardPrefs.isObserving()) {
                scheduleHomeSettle("配置恢复");
                scheduleBootCheck();
                scheduleAndroid23Check();
            }
            
            scheduleKeyFilter();
            updateServiceFlags();
        }
    }

    @Override
    public final boolean onUnbind(Intent intent) {
        // Stored home-request callbacks are cleared only when this is still the published
        // instance.
        if (instance == this) {
            HomeGuardCoordinator.clearHomeRequestCallbacks();
        }
        
        this.mainHandler.removeCallbacks(this.topologyTask);
        InputDeviceWatcher monitor = this.inputMonitor;
        if (monitor != null) {
            if (monitor.listening) {
                monitor.inputManager.unregisterInputDeviceListener(monitor);
                monitor.listening = false;
            }
            // scanned is cleared so topology reads unknown until the next scan after a reconnect.
            monitor.scanned = false;
        }
        
        this.transitionState.lastUpdate = -1L;
        this.transitionState.lastAttempt = -1L;
        
        DiagnosticLog2.logInfo("home_guard.service", "unbound");
        cancelHomeAction();
        cancelAllCallbacks();
        this.mainHandler.removeCallbacks(this.homeCheckTask);
        
        if (instance == this) {
            instance = null;
        }
        
        if (this.guardPrefs != null && this.guardPrefs.isObserving()) {
            this.guardPrefs.setStatus("无障碍已断开，等待系统恢复");
        }
        
        // Unlike onDestroy, the receivers and the preference listener stay registered here.
        return super.onUnbind(intent);
    }

    @Override
    public final void onDestroy() {
        // Repeats the unbind cleanup, because destroy can arrive without an unbind on this object
        // first.
        if (instance == this) {
            HomeGuardCoordinator.clearHomeRequestCallbacks();
        }
        
        this.mainHandler.removeCallbacks(this.topologyTask);
        InputDeviceWatcher monitor = this.inputMonitor;
        if (monitor != null) {
            if (monitor.listening) {
                monitor.inputManager.unregisterInputDeviceListener(monitor);
                monitor.listening = false;
            }
            monitor.scanned = false;
        }
        
        this.transitionState.lastUpdate = -1L;
        this.transitionState.lastAttempt = -1L;
        cancelHomeAction();
        cancelAllCallbacks();
        this.mainHandler.removeCallbacks(this.homeCheckTask);
        
        if (instance == this) {
            instance = null;
        }
        
        if (this.guardPrefs != null) {
            this.guardPrefs.prefs.unregisterOnSharedPreferenceChangeListener(this);
        }
        
        // Unregisters the two receivers registered in onServiceConnected; receiversRegistered
        // itself is not cleared.
        if (this.receiversRegistered) {
            unregisterReceiver(this.screenReceiver);
            unregisterReceiver(this.packageReceiver);
        }
        
        super.onDestroy();
    }
}
