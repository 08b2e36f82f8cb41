/*
 * Coordinates a TV home-screen guard through process-wide static state. It decides when to hand
 * the user over to the app's own home activity, launches it, and closes the request when that
 * activity reports it has resumed. A handover flows from onHomeSourceEvent or onHomeTrigger
 * through eligibility checks into dispatchHomeRequest and launchHome. Those keep a single
 * pendingHomeRequest with a 5 second timeout runnable and a one-shot retry. Separately, it
 * rate-limits revival of the guard service, re-enables the accessibility service through secure
 * settings under a binding token, and reports permission gaps as user-facing text or JSON. Each
 * attempt carries an OperationTrace whose stages and outcome go to the diagnostic log.
 */
package app.ui;

import app.core.TaskRunner;
import app.tasks.BootDelayTask;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import home.quiet.tv.HomeActivity;
import home.quiet.tv.HomeGuardRevivalListener;
import home.quiet.tv.HomeGuardService;
import home.quiet.tv.HomeGuardUsageService;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class HomeGuardCoordinator {
    /**
     * Main-thread handler used for every delayed task in this class and for re-posting work that
     * arrives off the main thread.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Created lazily by requestRevival; destroy pauses, stops and drops it.
     */
    public static RecoveryWatchdog revivalController;
    public static boolean bootHandled;
    public static BootDelayTask bootDelayTask;
    public static TaskRunner bootCallback;
    public static AccessibilityRebindTask rebindTask;
    public static Runnable pendingRunnable;
    /**
     * Meaningful only while bindingTokenSet is true; getBindingToken reports 0 otherwise, and
     * reviveIfBound and cancelBinding treat 0 as no binding.
     */
    public static long bindingToken;
    public static boolean bindingTokenSet;
    /**
     * Secure-settings values captured for a pending rebind, which verifyBindingUnchanged compares
     * against the live settings.
     */
    public static int accessibilityEnabledSnapshot;
    public static String enabledServicesSnapshot;
    public static boolean revivalAttempted;
    /**
     * Elapsed-realtime mark set when enableAccessibilityService turns the service on, where -1
     * means unset; shouldRevive accepts revival for 60 seconds after it.
     */
    public static long revivalElapsedStart = -1L;
    /**
     * When true, shouldRevive skips both its rate limit and its post-boot timing checks; it is set
     * when the service is enabled with the screen off and cleared on home resume or cancel.
     */
    public static boolean revivalSuppressed;
    public static boolean revivalChecked;
    /**
     * The single in-flight handover; a new request is refused while its dispatch timeout or retry
     * runner is still queued.
     */
    public static SessionRecord pendingHomeRequest;
    public static String lastTriggerSource = "";

    /**
     * Per-channel dedupe keys and latest observation ids kept by logObservation; newHandoverRecord
     * attaches the ids to handover logs.
     */
    public static String lastObservationKey = "";
    public static String lastSourceObservation = "";
    public static String usageObservationKey = "";
    public static String usageObservation = "";

    public static long getBindingToken() {
        return bindingTokenSet ? bindingToken : 0L;
    }

    /**
     * Reads the persistent flag that verifyBindingUnchanged sets when secure settings changed
     * under a pending rebind; grantPermissions removes it.
     */
    public static boolean isBindingChanged(Context context) {
        return new HomeGuardController(context, false, 1).prefs.getBoolean("guardBindingChanged", false);
    }

    public static void destroy() {
        // Off the main thread the work is posted to the main handler and this call returns at
        // once, so teardown happens later on the main looper.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(new TaskRunnable3(4));
            return;
        }
        // Teardown order: the watchdog first, then any rebind queued under the current token, then
        // the pending handover.
        if (revivalController != null) {
            revivalController.paused = true;
            revivalController.stop("destroyed");
            revivalController = null;
        }
        // Passing the current token makes cancelBinding act; with no token set it receives 0 and
        // does nothing.
        cancelBinding(getBindingToken());
        cancelPendingHome();
    }

    public static boolean hasSecureSettingsPermission(Context context) {
        return context.checkCallingOrSelfPermission("android.permission.WRITE_SECURE_SETTINGS") == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Removes the queued boot delay, then clears the stored callback before running it, so the
     * callback runs at most once even if it re-enters this method.
     */
    public static void cancelBootTask() {
        if (bootDelayTask != null) {
            mainHandler.removeCallbacks(bootDelayTask);
        }
        bootDelayTask = null;
        final TaskRunner callback = bootCallback;
        bootCallback = null;
        if (callback != null) {
            callback.run();
        }
    }

    public static void cancelPendingHome() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(new TaskRunnable3(3));
            return;
        }
        // Cancelling a handover also abandons any boot delay, which runs the parked boot callback
        // immediately.
        cancelBootTask();
        if (pendingHomeRequest != null) {
            // The trace is closed as CANCELLED before both queued runnables are removed and the
            // request is dropped.
            recordOutcome(pendingHomeRequest.trace, "CANCELLED", "pending_handover_cancelled");
            if (pendingHomeRequest.dispatch != null) {
                mainHandler.removeCallbacks(pendingHomeRequest.dispatch);
            }
            if (pendingHomeRequest.runner != null) {
                mainHandler.removeCallbacks(pendingHomeRequest.runner);
            }
            pendingHomeRequest = null;
        }
        // Resets the revival overrides that enableAccessibilityService may have set.
        revivalSuppressed = false;
        revivalElapsedStart = -1L;
    }

    /**
     * Unlike cancelPendingHome, this keeps the request and its dispatch timeout. It only
     * deactivates the request and drops the retry runner, so launchHome's failure path will not
     * queue a new retry for it.
     */
    public static void clearHomeRequestCallbacks() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(new TaskRunnable3(5));
            return;
        }
        if (pendingHomeRequest == null) return;
        pendingHomeRequest.active = false;
        if (pendingHomeRequest.runner != null) {
            mainHandler.removeCallbacks(pendingHomeRequest.runner);
        }
        pendingHomeRequest.runner = null;
    }

    public static void onHomeResumed(Context context) {
        // A resumed home ends any queued retry and the revival overrides before the rest runs.
        clearHomeRequestCallbacks();
        revivalSuppressed = false;
        revivalElapsedStart = -1L;
        HomeGuardController controller = new HomeGuardController(context, true, 1);
        controller.recordOriginalVisitBoot(false);
        // Everything below runs only in automatic mode; otherwise only the retry, the overrides
        // and the original-visit record are updated.
        if (controller.isAutomaticMode()) {
            controller.prefs.edit().putBoolean("homeInFront", true).apply();
            // Pushes the foreground state directly into whichever guard services are live, so both
            // treat the app's own home as the current foreground from now on.
            if (HomeGuardUsageService.instance != null) {
                HomeGuardUsageService.instance.triggerPending = false;
                HomeGuardUsageService.instance.foregroundTracker.advanceLastShown(System.currentTimeMillis());
            }
            HomeGuardService service = HomeGuardService.instance;
            if (service != null) {
                service.setHomeInFront(false);
                service.foregroundComponent = new ComponentName(service, HomeActivity.class).flattenToString();
                service.lastEventTime = System.currentTimeMillis();
                service.foregroundTracker.reported = true;
                service.refreshStatus();
            }
            controller.setStatus("已进入 Quiet TV");
            SessionRecord request = pendingHomeRequest;
            if (request != null && request.dispatch != null) {
                // Time from launchHome's uptime stamp to this callback; for example, a request at
                // uptime 10,000 that resumes at 10,850 gives 850 ms.
                long elapsed = SystemClock.uptimeMillis() - request.elapsed;
                // 回调只能证明 HOME 窗口出现，不能证明画面已显示
                String pendingTarget = request.detail;
                // 目标仍是当前原桌面或本应用桌面时才算已进入
                boolean confirmedTarget = pendingTarget.equals(controller.getHome())
                        || pendingTarget.equals(new ComponentName(context, HomeActivity.class).flattenToString());
                DiagnosticLog2.logInfo("home_guard.visibility", "attempt=" + (pendingHomeRequest == null ? "" : pendingHomeRequest.trace.attemptId) + " requestToCallbackMs=" + elapsed
                        + " source=home_callback screenVerified=false");
                // A request whose target moved away from both homes while in flight is closed as
                // CANCELLED with reason target_changed, not as a visibility result.
                recordOutcome(request.trace, confirmedTarget ? "VISIBILITY_CALLBACK" : "CANCELLED",
                        confirmedTarget ? "home_callback_not_screen_proof" : "target_changed");
                // Closing the request and removing its dispatch stops the 5 second timeout from
                // firing after the callback arrived; elapsed is zeroed as a spent stamp.
                request.closed = true;
                if (request.dispatch != null) mainHandler.removeCallbacks(request.dispatch);
                request.dispatch = null;
                request.elapsed = 0L;
                if (confirmedTarget) {
                    controller.setStatus("已进入 Quiet TV");
                    Log.i("QuietTVGuard", "home visible after " + elapsed + "ms");
                }
            } else if (request != null && !request.closed) {
                request.closed = true;
                DiagnosticLog2.logInfo("home_guard.visibility", "attempt=" + request.trace.attemptId + " result=callback_without_pending_request causalityVerified=false screenVerified=false");
            }
        }
    }

    /**
     * The callback runs immediately on each early exit; otherwise it is parked in bootCallback and
     * runs when cancelBootTask is called.
     */
    public static void scheduleBootRevival(Context context, TaskRunner callback) {
        // bootHandled latches true, so only the first eligible call in the process reaches the
        // service or delay path.
        if (bootHandled || !new HomeGuardController(context, true, 1).canObserveHome()) {
            callback.run();
            return;
        }
        bootHandled = true;
        // With the service already running, its boot state is reset in place and no delay is
        // scheduled.
        if (HomeGuardService.isRunning()) {
            HomeGuardService service = HomeGuardService.instance;
            if (service != null) {
                service.setBootState("开机完成");
                service.cancelPauseTimeout();
                service.resetGuardState();
                service.syncButtonLock();
            }
            callback.run();
            return;
        }
        // On API 29 and later without overlay permission, no delayed task is queued.
        if (Build.VERSION.SDK_INT >= 29 && !Settings.canDrawOverlays(context)) {
            callback.run();
            return;
        }
        bootCallback = callback;
        bootDelayTask = new BootDelayTask(context, 4);
        // BootDelayTask runs on the main looper 1.5 seconds later unless cancelBootTask removes it
        // first.
        mainHandler.postDelayed(bootDelayTask, 1500L);
    }

    public static void onHomeSourceEvent(Context context, String source) {
        HomeGuardController controller = new HomeGuardController(context, true, 1);
        // The trace is created before the checks so every skip is recorded with its reason; the
        // target is the original home.
        OperationTrace trace = newHandoverRecord(source, controller.getHome());
        if (!controller.canObserveHome()) {
            // The skip reason names the first failing condition: observation off or paused, then
            // original home unavailable, and otherwise helper_active.
            recordOutcome(trace, "SKIPPED", !controller.isObserving() ? "disabled_or_paused" : !controller.isOriginalHomeAvailable() ? "invalid_home_or_firmware" : "helper_active");
            return;
        }
        if (!HomeGuardController.isUserPresent(context)) {
            recordOutcome(trace, "SKIPPED", "screen_or_unlock_unavailable");
            return;
        }
        dispatchHomeRequest(controller, trace, context, source, controller.getHome());
    }

    public static void onHomeTrigger(Context context, String source, String helperForeground) {
        HomeGuardService.drainPendingFlush();
        HomeGuardController controller = new HomeGuardController(context, true, 1);
        // Unlike onHomeSourceEvent, the target here is always the app's own home activity, and
        // readiness comes from isHomeActionReady, with the guard state as the skip reason.
        ComponentName launch = new ComponentName(context, HomeActivity.class);
        OperationTrace trace = newHandoverRecord(source, launch.flattenToString());
        DiagnosticLog2.logInfo("home_guard.home_trigger", "attempt=" + trace.attemptId + " observation=" + helperForeground + " direct=" + controller.isDirectHomeActive());
        if (!controller.isHomeActionReady()) {
            recordOutcome(trace, "SKIPPED", controller.getGuardState());
            return;
        }
        if (!HomeGuardController.isUserPresent(context)) {
            recordOutcome(trace, "SKIPPED", "screen_or_unlock_unavailable");
            return;
        }
        dispatchHomeRequest(controller, trace, context, source, launch.flattenToString());
    }

    public static void dispatchHomeRequest(HomeGuardController controller, OperationTrace trace, Context context, String source, String component) {
        // Check order: input suppression window, then an in-flight request, then an
        // already-resumed home; only when all pass is a new SessionRecord launched.
        if (HomeGuardService.isInSuppressWindow()) {
            recordOutcome(trace, "SKIPPED", "input_transition");
            return;
        }
        if (pendingHomeRequest != null
                && (pendingHomeRequest.dispatch != null || pendingHomeRequest.runner != null)) {
            // 已有请求在途：只把其目标提升为本应用桌面，不另发请求
            if (component.equals(new ComponentName(context, HomeActivity.class).flattenToString())) {
                // Only the target, source and start time change, and the in-flight timeout keeps
                // its original schedule; a request for the original home never replaces a pending
                // own-home target.
                pendingHomeRequest.detail = component;
                pendingHomeRequest.category = source;
                pendingHomeRequest.startMillis = System.currentTimeMillis();
                pendingHomeRequest.active = true;
            }
            recordOutcome(trace, "SKIPPED", "request_pending");
            return;
        }
        if (HomeGuardService.homeResumed) {
            recordOutcome(trace, "SKIPPED", "home_already_resumed");
            return;
        }
        launchHome(new SessionRecord(controller, trace, context, source, component));
    }

    /**
     * Moves an existing task of this app to the front instead of starting an activity; false means
     * nothing moved, so launchHome falls back to launchHomeActivity.
     */
    public static boolean bringOwnTaskToFront(Context context, String component) {
        // Proceeds only on API level 25, and only when the target component starts with one
        // specific launcher package prefix.
        if (Build.VERSION.SDK_INT < 23 || Build.VERSION.SDK_INT != 25
                || !component.startsWith("com.amazon.tv.launcher/")) {
            return false;
        }
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        try {
            if (activityManager != null)
                for (ActivityManager.AppTask task : activityManager.getAppTasks()) {
                    ActivityManager.RecentTaskInfo info = task.getTaskInfo();
                    if (info != null && new ComponentName(context, HomeActivity.class).equals(info.baseActivity)
                            && new ComponentName(context, HomeActivity.class).equals(info.topActivity)) {
                        task.moveToFront();
                        return true;
                    }
                }
        } catch (RuntimeException e) {
            // A RuntimeException from the task APIs is logged and treated as no matching task.
            DiagnosticLog2.logInfo("home_guard.task", "own_task_unavailable");
        }
        return false;
    }

    public static void launchHome(SessionRecord request) {
        Context context = request.context;
        // The request is published as pending before anything can fail, so dispatchHomeRequest
        // refuses overlapping requests and onHomeResumed can match the callback.
        pendingHomeRequest = request;
        request.closed = false;
        request.trace.enterStage("LAUNCH_REQUEST", SystemClock.elapsedRealtime());
        HomeGuardService service = HomeGuardService.instance;
        if (service != null) {
            service.foregroundTracker.advanceLastShown(System.currentTimeMillis());
        }
        // Uptime stamp that onHomeResumed reads back to compute requestToCallbackMs.
        request.elapsed = SystemClock.uptimeMillis();
        new HomeGuardController(context, true, 1).setStatus("已请求接管，等待桌面显示");
        Log.i("QuietTVGuard", "home requested: " + request.category + " uptime=" + request.elapsed);
        // 5 秒内未见桌面回调则由超时任务处理
        request.dispatch = new DispatchRunnable(request, context, 16);
        // The timeout is queued before the launch call, so a launch that returns normally but
        // never shows the home still gets handled after 5 seconds.
        mainHandler.postDelayed(request.dispatch, 5000L);
        Throwable failure;
        try {
            if (!bringOwnTaskToFront(context, request.detail)) {
                launchHomeActivity(context);
            }
            // This stage records only that the launch call returned, not that the screen changed.
            request.trace.enterStage("DISPATCHED_UNVERIFIED", SystemClock.elapsedRealtime());
            return;
        } catch (ActivityNotFoundException | SecurityException exception) {
            failure = exception;
        }
        // Failure path: the trace becomes FAILED with the exception's simple class name, and the
        // request is closed with its timeout removed.
        recordOutcome(request.trace, "FAILED", failure.getClass().getSimpleName());
        request.closed = true;
        mainHandler.removeCallbacks(request.dispatch);
        request.dispatch = null;
        request.elapsed = 0L;
        new HomeGuardController(context, true, 1).setStatus("系统拒绝启动桌面");
        // 首次失败且请求仍有效时 500ms 后重试一次
        if (request.attempt == 0 && request.active) {
            request.runner = new TaskRunner(29, request);
            mainHandler.postDelayed(request.runner, 500L);
        }
    }

    /**
     * Snapshot of permission and guard state. homeRequestPending uses the same in-flight test as
     * dispatchHomeRequest, backgroundLaunchAllowed is true below API 23 where
     * Settings.canDrawOverlays does not exist, and problem is the first item from
     * getPermissionProblem.
     */
    public static JSONObject buildStatusJson(Context context) throws JSONException {
        return new JSONObject()
                .put("recoveryWriteAllowed", hasSecureSettingsPermission(context))
                .put("bindingRecoveryPending", getBindingToken() != 0L)
                .put("homeRequestPending", pendingHomeRequest != null && (pendingHomeRequest.dispatch != null || pendingHomeRequest.runner != null))
                .put("recoverySettingsChanged", isBindingChanged(context))
                .put("keyFilterReason", HomeGuardService.instance == null ? "service_disconnected" : HomeGuardService.instance.lastDecision)
                .put("usageRequired", HomeGuardService.isUsageRequired(context))
                .put("usageAllowed", HomeGuardService.hasUsageAccess(context))
                .put("backgroundLaunchAllowed", Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context))
                .put("notificationSupported", isNotificationSupported(context))
                .put("notificationAllowed", isNotificationListenerEnabled(context))
                .put("notificationRequired", new HomeGuardController(context, false, 1).isMiTvHomeDevice())
                .put("notificationBound", HomeGuardRevivalListener.connected)
                .put("syncReady", SyncRecoveryHelper.isSyncEnabled(context))
                .put("problem", getPermissionProblem(context));
    }

    /**
     * Returns an empty string when nothing blocks recovery. Permission problems win, and the last
     * check passes when either the accessibility service is enabled or the usage service is
     * available.
     */
    public static String getRecoveryProblem(Context context) {
        String problem = getPermissionProblem(context);
        if (!problem.isEmpty()) {
            return problem;
        }
        return new HomeGuardController(context, false, 1).isAccessibilityServiceEnabled() || HomeGuardUsageService.isAvailable()
                ? "" : "无障碍权限未开启";
    }

    /**
     * Needs WRITE_SECURE_SETTINGS; without it the settings writes throw SecurityException, and a
     * rejected write raises IllegalStateException here, both of which reviveIfBound catches.
     */
    public static void enableAccessibilityService(Context context) {
        HomeGuardController controller = new HomeGuardController(context, true, 1);
        boolean wasEnabled = controller.isAccessibilityServiceEnabled();
        ComponentName component = new ComponentName(context, HomeGuardService.class);
        String current = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        String merged = ImpressionTracker.mergeEntries(current, component.flattenToString(), true);
        // The services list is written only when the merge changed it; if the component is already
        // listed, nothing is written.
        if (!merged.equals(current) && !Settings.Secure.putString(
                context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, merged)) {
            throw new IllegalStateException();
        }
        if (!Settings.Secure.putInt(context.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 1)) {
            throw new IllegalStateException();
        }
        // On one vendor's firmware the setting is read back, and a write that did not take effect
        // is reported as an error.
        if (ImpressionTracker.isXiaomiDevice() && !new HomeGuardController(context, false, 1).isAccessibilityServiceEnabled()) {
            throw new IllegalStateException("固件未接受无障碍配置，请连接 ADB 修复");
        }
        // Only a real off-to-on transition opens the 60 second window that shouldRevive reads, and
        // a screen that is off at that moment lifts its limits entirely.
        if (!wasEnabled) {
            revivalElapsedStart = SystemClock.elapsedRealtime();
            if (!HomeGuardController.isScreenInteractive(context)) {
                revivalSuppressed = true;
            }
        }
    }

    /** The home screen is in front: the guard is revived if it observes but isn't bound. */
    public static void ensureGuard(Context context) {
        requestRevival(context, "桌面可见");
    }

    public static void requestRevival(Context context, String source) {
        // The application context is taken before the thread hop, so the posted task never holds
        // an activity context.
        final Context appContext = context.getApplicationContext();
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(new MaintenanceTask(1, appContext, source));
            return;
        }
        HomeGuardController controller = new HomeGuardController(appContext, true, 1);
        // While observation is off, an existing watchdog is only asked to verify its state and
        // none is created.
        if (!controller.isObserving()) {
            if (revivalController != null) {
                revivalController.verifyState();
            }
            return;
        }
        lastTriggerSource = source;
        if (revivalController == null) {
            // Created on first use with a bridge bound to the application context.
            revivalController = new RecoveryWatchdog(new QuietTvBridge(9, appContext));
        }
        // A paused watchdog ignores the request, a running one makes another recovery attempt, and
        // an idle one is started.
        if (revivalController.paused) {
            return;
        } else if (revivalController.active) {
            revivalController.attemptRecovery();
        } else if (!revivalController.active && !revivalController.paused) {
            revivalController.start();
        }
    }

    /**
     * Decides whether the guard service may be revived now, by combining the persisted 10 minute
     * revival counter with boot-time and enable-time windows.
     */
    public static boolean shouldRevive(Context context) {
        HomeGuardController controller = new HomeGuardController(context, true, 1);
        // Both clocks are read once, so the trust test and the window arithmetic use the same
        // instant.
        final long wallNow = System.currentTimeMillis();
        final long elapsedNow = SystemClock.elapsedRealtime();
        SharedPreferences revivalPrefs = controller.prefs;
        // Trust example: with wall time 1,000,000 and elapsed 200,000, boot happened at wall
        // 800,000, so a stored start of 700,000, or one later than now, is ignored.
        long renewalWindowStart = revivalPrefs.getLong("revivalWallStart", -1L);
        // 窗口起点须落在本次开机以来的壁钟区间内才可信
        boolean renewalWindowTrustworthy = renewalWindowStart >= wallNow - elapsedNow
                && renewalWindowStart <= wallNow;
        // 10 分钟窗口内已复拉 3 次则不再复拉（抑制期除外）
        if (!revivalSuppressed
                && renewalWindowTrustworthy
                && wallNow - renewalWindowStart < 600_000L
                && revivalPrefs.getInt("revivalCount", 0) >= 3) {
            return false;
        }
        // For the first 3 minutes after boot, revival needs an unlocked user, no bootStockMs in
        // the observation record, and a boot id not already stored under boot-user-cycle; an empty
        // boot id never matches.
        if (elapsedNow < 180_000L) {
            if (!HomeGuardController.isUserUnlocked(context)) return false;
            JSONObject observation = controller.getObservationRecord();
            if ((observation == null ? 0 : observation.optInt("bootStockMs", 0)) != 0) return false;
            SharedPreferences bootPrefs = context.getSharedPreferences("boot-app", Context.MODE_PRIVATE);
            String bootId = ChildModeStore.bootId(context);
            if (!bootId.isEmpty() && bootId.equals(bootPrefs.getString("boot-user-cycle", ""))) return false;
        } else {
            // After that, revival requires that home was last recorded as being in front.
            if (!revivalPrefs.getBoolean("homeInFront", false)) {
                return false;
            }
            // Without suppression, the enable mark must be set, not in the future, and under 60
            // seconds old; for example, a mark at 300,000 passes at 350,000 and fails at 370,000.
            if (!revivalSuppressed && (revivalElapsedStart < 0L
                    || elapsedNow < revivalElapsedStart
                    || elapsedNow - revivalElapsedStart >= 60_000L)) {
                // Grace fallback: a counted revival whose window began under a minute ago still
                // allows revival.
                boolean graceActive = renewalWindowTrustworthy
                        && revivalPrefs.getInt("revivalCount", 0) > 0
                        && wallNow - renewalWindowStart < 60_000L;
                if (!graceActive) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Acts only for the current token, so a stale rebind callback does nothing.
     */
    public static void reviveIfBound(Context context, long token) {
        if (token == 0L || token != getBindingToken()) {
            return;
        }
        // The secure-settings write happens only while pendingRunnable is queued. A failed
        // precondition or a failed write returns with the binding still in place, unless
        // verifyBindingUnchanged already cancelled it.
        if (pendingRunnable != null) {
            if (!hasSecureSettingsPermission(context)
                    || !new HomeGuardController(context, true, 1).isHomeRouteUsable()
                    || !verifyBindingUnchanged(context, token)) {
                return;
            }
            try {
                enableAccessibilityService(context);
            } catch (SecurityException | IllegalStateException exception) {
                return;
            }
        }
        // Reached after a successful write or when nothing was queued, and then the binding is
        // retired.
        cancelBinding(token);
    }

    /**
     * Returns true only when both snapshots still match the live settings. A mismatch cancels the
     * binding and stores the changed flag with commit, so the flag is on disk before returning. A
     * read error cancels the binding without setting the flag.
     */
    public static boolean verifyBindingUnchanged(Context context, long token) {
        if (token != getBindingToken()) {
            return false;
        }
        try {
            // TextUtils.equals treats two nulls as equal, and the default of 0 makes a missing
            // ACCESSIBILITY_ENABLED match a snapshot of 0.
            if (TextUtils.equals(enabledServicesSnapshot,
                    Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES))
                    && accessibilityEnabledSnapshot == Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.ACCESSIBILITY_ENABLED, 0)) {
                return true;
            }
        } catch (SecurityException | IllegalStateException exception) {
            cancelBinding(token);
            DiagnosticLog2.logFailure("home_guard.rebind.settings_unavailable", exception);
            return false;
        }
        cancelBinding(token);
        new HomeGuardController(context, false, 1).prefs.edit().putBoolean("guardBindingChanged", true).commit();
        DiagnosticLog2.logInfo("home_guard.rebind", "decision=cancelled secure_settings_changed");
        return false;
    }

    /**
     * Removes both queued runnables for the binding and clears the token, so getBindingToken then
     * returns 0; for example, with current token 42, a call with 41 leaves everything queued.
     */
    public static void cancelBinding(long token) {
        if (token == 0L || token != getBindingToken()) return; // 过期令牌不删当前排队
        if (rebindTask != null) {
            mainHandler.removeCallbacks(rebindTask);
        }
        if (pendingRunnable != null) {
            mainHandler.removeCallbacks(pendingRunnable);
        }
        rebindTask = null;
        pendingRunnable = null;
        bindingTokenSet = false;
    }

    /**
     * A failed precondition is thrown as an IOException carrying user-facing text. After that,
     * removing guardBindingChanged lets isBindingChanged report false again.
     */
    public static void grantPermissions(Context context) throws IOException {
        HomeGuardController controller = new HomeGuardController(context, true, 1);
        if (!controller.isHomeRouteUsable()) throw new IOException(controller.getGuardStatusMessage());
        if (!hasSecureSettingsPermission(context)) throw new IOException("写安全设置权限未授予");
        controller.prefs.edit().remove("guardBindingChanged").apply();
        AdbGuard.registerAdbObserver(context);
        // The listener is written only below API 27 or on devices the controller flags, and only
        // when listeners are supported and not already enabled. grantedListener is stored only if
        // the write returned true, and write errors are logged while setup continues.
        if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1 || controller.isMiTvHomeDevice())
                && isNotificationSupported(context) && !isNotificationListenerEnabled(context)) {
            String value = ImpressionTracker.mergeEntries(Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners"),
                    new ComponentName(context, HomeGuardRevivalListener.class).flattenToString(), true);
            try {
                if (Settings.Secure.putString(context.getContentResolver(), "enabled_notification_listeners", value)) {
                    controller.prefs.edit().putBoolean("grantedListener", true).apply();
                }
            } catch (SecurityException | IllegalStateException exception) {
                DiagnosticLog2.logInfo("home_guard.notification", "configuration_unavailable");
            }
        }
        SyncRecoveryHelper.enableSync(context);
        requestRevival(context, "授权配置完成");
    }

    /**
     * Low-RAM devices at API 29 or below count as unable to host a notification listener; a
     * missing ActivityManager counts as supported.
     */
    public static boolean isNotificationSupported(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        return Build.VERSION.SDK_INT > Build.VERSION_CODES.Q || manager == null || !manager.isLowRamDevice();
    }

    public static boolean isNotificationListenerEnabled(Context context) {
        // isNotificationListenerAccessGranted exists from API 27. Older releases parse the
        // colon-separated setting and compare each entry as a ComponentName, so short and full
        // class-name forms both match.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            return manager != null && manager.isNotificationListenerAccessGranted(
                    new ComponentName(context, HomeGuardRevivalListener.class));
        }
        String value = Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners");
        if (value == null) return false;
        for (String item : value.split(":")) if (new ComponentName(context, HomeGuardRevivalListener.class).equals(ComponentName.unflattenFromString(item))) return true;
        return false;
    }

    /**
     * Returns the first blocking problem in a fixed priority, or an empty string when there is
     * none. The notification checks come last, and sync recovery can stand in for notification
     * access on devices that support it.
     */
    public static String getPermissionProblem(Context context) {
        if (!hasSecureSettingsPermission(context)) return "写安全设置权限未授予";
        if (HomeGuardService.isUsageRequired(context) && !HomeGuardService.hasUsageAccess(context))
            return "桌面前台检测未授权";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(context)) return "后台启动权限未确认";
        if (new HomeGuardController(context, false, 1).isMiTvHomeDevice() && !isNotificationListenerEnabled(context))
            return "此小米机型的待机恢复需要通知访问";
        if (isNotificationSupported(context) && !isNotificationListenerEnabled(context)
                && !SyncRecoveryHelper.isSyncEnabled(context)) return "通知访问未授予";
        // 不支持通知访问的设备改由同步恢复保底
        if (!isNotificationSupported(context) && SyncRecoveryHelper.isSyncSupported() && !SyncRecoveryHelper.isSyncEnabled(context))
            return "同步恢复：" + new HomeGuardController(context, false, 1).prefs.getString("syncRecoveryStatus", "尚未配置");
        return "";
    }

    public static OperationTrace newHandoverRecord(String source, String target) {
        // Every handover trace carries both wall-clock and elapsed-realtime start times.
        OperationTrace trace = new OperationTrace("home_guard.handover",
                System.currentTimeMillis(), SystemClock.elapsedRealtime(), new ChildRecordAction("", 11));
        // 按来源类别带上对应的最近一次观测编号，其余来源为空
        String sourceObservation = "原主页事件".equals(source) ? lastSourceObservation
                : "用量统计原主页".equals(source) || "HOME 后原主页前台证据".equals(source) ? usageObservation
                : "已确认的厂商开机页面".equals(source) || "开机目标被原桌面覆盖".equals(source) ? lastSourceObservation
                : "";
        DiagnosticLog2.logInfo("home_guard.source", "attempt=" + trace.attemptId + " source=" + source
                + " observation=" + sourceObservation + " target=" + target
                + " " + AppHelpers.describeTransition());
        // Each trace starts at ELIGIBILITY; launchHome later adds LAUNCH_REQUEST and
        // DISPATCHED_UNVERIFIED.
        trace.enterStage("ELIGIBILITY", SystemClock.elapsedRealtime());
        return trace;
    }

    /**
     * Counts a revival toward the 10 minute window read by shouldRevive. It runs only while
     * observing, with the screen interactive, more than 2 minutes after boot, and not within 2
     * minutes of a package update; once revivalAttempted is set, later calls return early.
     */
    public static void recordRevivalAttempt(Context context) {
        HomeGuardController controller = new HomeGuardController(context, true, 1);
        if (!controller.isObserving()) return;
        long packageUpdatedAt = 0L;
        try {
            packageUpdatedAt = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).lastUpdateTime;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        boolean screenAwake = HomeGuardController.isScreenInteractive(context);
        long elapsed = SystemClock.elapsedRealtime();
        boolean recentlyUpdated = revivalAttempted;
        long updateAge = System.currentTimeMillis() - packageUpdatedAt;
        // A negative update age, meaning the update time is ahead of the wall clock, does not
        // block. If the package lookup fails, the update time stays 0, so the age is large and
        // never blocks.
        if (!screenAwake || elapsed < 120_000L || recentlyUpdated || (updateAge >= 0L && updateAge < 120_000L)) return;
        revivalAttempted = true;
        long wallNow = System.currentTimeMillis();
        SharedPreferences prefs = controller.prefs;
        long windowStart = prefs.getLong("revivalWallStart", -1L);
        // 窗口起点不在本次开机以来的壁钟区间内时视为作废，重新开窗
        boolean countTrustworthy = windowStart >= wallNow - SystemClock.elapsedRealtime()
                && windowStart <= wallNow;
        // Example: the first counted attempt opens the window with count 1; an attempt 4 minutes
        // later keeps the start and writes 2; one 11 minutes after the start reopens the window at
        // count 1.
        int count = countTrustworthy && wallNow - windowStart < 600_000L
                ? prefs.getInt("revivalCount", 0) : 0;
        prefs.edit().putLong("revivalWallStart", count == 0 ? wallNow : windowStart).putInt("revivalCount", count + 1).apply();
    }

    public static boolean isVendorSupported() {
        return ImpressionTracker.isSkyworthOrCoocaa();
    }

    public static void launchHomeActivity(Context context) {
        Intent intent = DesktopBackupManager.launcherIntent(context);
        // 旧系统的部分机型经 PendingIntent 启动，失败时退回直接启动
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M && ImpressionTracker.isXiaomiLollipopOrLater(Build.VERSION.SDK_INT)) {
            // FLAG_IMMUTABLE exists from API 23, so it is added only there; FLAG_ONE_SHOT lets the
            // PendingIntent be sent once.
            int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT
                    : PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT;
            try {
                // Sending a cancelled PendingIntent throws CanceledException, which falls through
                // to a direct startActivity; exceptions from startActivity propagate to
                // launchHome.
                PendingIntent.getActivity(context, 0, intent, flags).send();
                DiagnosticLog2.logInfo("home_guard.dispatch", "route=pending_intent screenVerified=false");
                return;
            } catch (PendingIntent.CanceledException exception) {
                DiagnosticLog2.logInfo("home_guard.dispatch", "pending_intent_cancelled fallback=activity");
            }
        }
        context.startActivity(intent);
    }

    public static void logObservation(String source, String observation, String decision, long ageMs) {
        // Usage observations and all other sources keep separate dedupe keys, so one channel
        // cannot suppress the other.
        String previousObservation = "usage".equals(source)
                ? usageObservationKey
                : lastObservationKey;
        String transition;
        // transitionStamp is read under the AppHelpers class lock.
        synchronized (AppHelpers.class) {
            transition = AppHelpers.transitionStamp;
        }
        // For example, decision skip, observation pkg/.Main and stamp t1 give the key
        // skip|pkg/.Main|t1, and a repeat of the same three values on that channel is dropped.
        String key = decision + "|" + observation + "|" + transition;
        // 与上次同源观测相同则不重复记录
        if (previousObservation.equals(key)) return;
        // The new id is stored per channel so that newHandoverRecord can attach it to later
        // handovers.
        String observationId = OperationTrace.makeAttemptId(System.currentTimeMillis());
        if ("usage".equals(source)) {
            usageObservationKey = key;
            usageObservation = observationId;
        } else {
            lastObservationKey = key;
            lastSourceObservation = observationId;
        }
        String transitionDescription = AppHelpers.describeTransition();
        long uptime = SystemClock.uptimeMillis();
        HomeGuardService service = HomeGuardService.instance;
        // Remaining times are clamped at 0, and the guard fields read unknown when no service
        // instance exists.
        DiagnosticLog2.logInfo("home_guard.observation", "observation=" + observationId
                + " source=" + source + " target=" + observation + " decision=" + decision
                + " ageMs=" + ageMs + " " + transitionDescription
                + " savedInputRemainingMs=" + Math.max(0L, HomeGuardService.inputWindowUntil - uptime)
                + " guardInputRemainingMs=" + (service == null ? "unknown"
                        : service.foregroundTracker.getRemainingCooldown(uptime))
                + " guardSettleRemainingMs=" + (service == null ? "unknown"
                        : Math.max(0L, service.settleUntil - uptime)));
    }

    /**
     * A null trace is ignored, so callers need no null check.
     */
    public static void recordOutcome(OperationTrace trace, String outcome, String reason) {
        if (trace != null)
            trace.complete(outcome, reason, System.currentTimeMillis(), SystemClock.elapsedRealtime());
    }
}
