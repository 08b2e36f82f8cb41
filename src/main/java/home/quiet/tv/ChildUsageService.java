/*
 * An accessibility service that times how long restrictable apps stay in the foreground while the
 * screen is on and unlocked, and opens a quiz or limit page when the rules require it.
 * Window-state events drive onAccessibilityEvent, which closes the previous segment through
 * pauseTiming, checks the app's rule and either calls showBlockPage or starts a new segment and
 * schedules usageTick. Finished segment time goes into pendingMillis, and flushUsage saves it
 * through ChildModeStore and the learning record. The static instance lets other components check
 * readiness, start timing, start a quiz session or reset state; state changes are routed onto the
 * main looper. Readiness depends on the "timerFault" preference being empty, and each save or
 * display failure calls setTimerFault.
 */
package home.quiet.tv;

import app.core.ScreenOffReceiver;

import app.dispatch.SwitchDispatcher;

import app.ui.ValidationException;
import app.ui.ChildModeRule;
import app.ui.ChildModeStore;
import app.ui.DiagnosticLog2;
import app.ui.DesktopBackupManager;
import app.ui.TaskDispatcher;
import app.ui.UsageTask;
import app.ui.PollingTask;
import app.ui.ChildUsageWriter;
import app.ui.QuizSettingsStore;

import android.accessibilityservice.AccessibilityService;
import android.app.KeyguardManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.accessibility.AccessibilityEvent;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 监测前台应用与亮屏状态并累计使用时长。
 */
public final class ChildUsageService extends AccessibilityService {
    /**
     * Set in onServiceConnected and cleared in onUnbind or onDestroy only while it still points to
     * this service; volatile because the static helpers may read it from other threads.
     */
    public static volatile ChildUsageService instance;
    /**
     * Listeners run on the main thread by notifyCallbacks; the copy-on-write list lets them be
     * iterated while other threads add or remove entries.
     */
    public static final CopyOnWriteArrayList<Runnable> pendingCallbacks
            = new CopyOnWriteArrayList<>();
    /**
     * Used by notifyCallbacks to reach the main thread even when no service is connected.
     */
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public ChildModeStore childModeStore;
    public DesktopBackupManager recordStore;
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The app being timed; empty means nothing is timed, and flushUsage then saves nothing.
     */
    public String currentPackage = "";
    /**
     * The last foreground package that closed a segment; time is counted only while it equals
     * currentPackage, so clearing it makes the next event for the current app start a new segment.
     */
    public String lastPackage = "";
    public String blockedPackage = "";
    /**
     * Date string from todayDate, compared with the next flush's date to detect a day change;
     * empty means no rollover check.
     */
    public String lastCheckTime = "";
    /**
     * Written on every accepted event and read by startQuizSession on the caller's thread, hence
     * volatile.
     */
    public volatile String lastEventPackage = "";
    /**
     * elapsedRealtime at the start of the running segment; 0 means no segment is running.
     */
    public long sessionStartMillis;
    public long pendingMillis;
    /**
     * elapsedRealtime of the last block page that was opened, used for the 1,500 ms debounce.
     */
    public long lastBlockMillis;
    public boolean screenReceiverRegistered;

    /**
     * Posted 2 s after a block page opens and removed by resetState.
     */
    public final UsageTask resetBlockedTask = new UsageTask(this, 0);
    /**
     * Posted 1 s after a segment starts; every pause, block page or failed save removes it.
     */
    public final PollingTask usageTick = new PollingTask(4, this);
    /**
     * Callers remove it before posting, so repeated requests leave at most one pending copy.
     */
    public final UsageTask refreshTask = new UsageTask(this, 1);

    public final ScreenOffReceiver screenReceiver = new ScreenOffReceiver(8, this);

    /** 安全轮询开关状态；读取失败时不立刻判断是否被关闭。 */
    public static Boolean isAccessibilityEnabled(Context context) {
        // Returns null rather than false when the setting is missing or unreadable, so callers can
        // tell "unknown" from "switched off".
        try {
            String enabled = Settings.Secure.getString(
                    context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
            if (enabled == null) return null;
            ComponentName component = new ComponentName(context, ChildUsageService.class);
            // The setting holds colon-separated flattened component names; a malformed entry
            // unflattens to null and simply fails the equals check.
            for (String item : enabled.split(":")) {
                if (component.equals(ComponentName.unflattenFromString(item))) return true;
            }
            return false;
        } catch (SecurityException e) {
            return null;
        }
    }

    /** 在主线程上结束当前计时片段并清空状态。 */
    public static void resetServiceState() {
        // The instance is copied once so a concurrent clear cannot turn it null between the check
        // and the use.
        ChildUsageService service = instance;
        if (service == null) return;
        if (Looper.myLooper() == Looper.getMainLooper()) {
            service.resetState();
        } else {
            service.handler.post(() -> service.resetState());
        }
    }

    /** 在主线程刷新服务状态并通知所有监听者。 */
    public static void notifyCallbacks() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // Re-posts itself to the main looper, so the refresh and every listener always run on
            // the main thread.
            mainHandler.post(ChildUsageService::notifyCallbacks);
            return;
        }
        ChildUsageService service = instance;
        if (service != null) {
            service.handler.removeCallbacks(service.refreshTask);
            service.handler.post(service.refreshTask);
        }
        // Listeners run even when no service is connected, so they also learn about disconnection.
        for (Runnable callback : pendingCallbacks) callback.run();
    }

    /** 服务已连接且没有计时故障时才算就绪。 */
    public static boolean isTimerReady(Context context) {
        return instance != null && context.getApplicationContext()
                .getSharedPreferences("child-mode", Context.MODE_PRIVATE)
                .getString("timerFault", "").isEmpty();
    }

    /** 无障碍事件不是应用进入答题页的充分证据；只有服务确认当前观看应用后才允许发起。 */
    public static void startQuizSession(Context context, String quizId, String expectedPackage)
            throws IOException {
        // Each failed check throws a ValidationException with a user-facing message, in this
        // order: child mode off, service not ready or screen off, no restrictable app, rule
        // inactive, app already restricted.
        ChildUsageService service = instance;
        ChildModeStore store = new ChildModeStore(context, 1);
        if (!store.isChildModeOn()) {
            throw new ValidationException("请先开启儿童模式", 0);
        }
        if (service == null || !isTimerReady(context) || !service.isScreenInteractive()) {
            throw new ValidationException("计时服务尚未就绪，或电视当前未亮屏", 0);
        }
        String packageName = expectedPackage;
        // expectedPackage must not be null; an empty value falls back to the last event's package,
        // but only if that package is restrictable.
        if (packageName.isEmpty()) {
            ChildUsageService current = instance;
            packageName = current != null
                    && new ChildModeStore(context, 1).isRestrictableApp(current.lastEventPackage)
                    ? current.lastEventPackage : "";
        }
        if (packageName.isEmpty() || !store.isRestrictableApp(packageName)) {
            throw new ValidationException("当前没有可发起答题的观看应用", 0);
        }
        if (!store.isRuleActive(packageName, true)) {
            throw new ValidationException("请先为此应用开启儿童模式", 0);
        }
        ChildModeRule rule = store.getRule(packageName);
        if (rule.bypassed || rule.locked || rule.remainingMillis() <= 0L) {
            throw new ValidationException("此应用当前受使用限制，请先处理限制", 0);
        }
        // The quiz session is saved to the learning record first; the dispatcher and the refresh
        // run after it on the main thread.
        DesktopBackupManager.get(context).updateLearning(new SwitchDispatcher(packageName, quizId, 7));
        service.handler.post(new TaskDispatcher(service, packageName, 6));
        notifyCallbacks();
    }

    /** 按连接、无障碍开关与计时故障返回服务状态码。 */
    public static int getBlockReason(Context context) {
        Boolean accessibilityEnabled = isAccessibilityEnabled(context);
        boolean connected = instance != null;
        String timerFault = context.getApplicationContext()
                .getSharedPreferences("child-mode", Context.MODE_PRIVATE)
                .getString("timerFault", "");
        // A connected service gives 3, or 4 with a stored fault; when disconnected, a switched-off
        // setting gives 1 even if a fault is stored, then a fault gives 4, an enabled switch gives
        // 2, and an unreadable switch gives 5.
        if (connected) {
            return timerFault.isEmpty() ? 3 : 4;
        }
        if (Boolean.FALSE.equals(accessibilityEnabled)) return 1;
        if (!timerFault.isEmpty()) return 4;
        if (Boolean.TRUE.equals(accessibilityEnabled)) return 2;
        return 5;
    }

    /** 把指定应用设为当前计时应用。 */
    public static void startTiming(String packageName) {
        ChildUsageService service = instance;
        if (service != null && service.childModeStore.isChildModeOn()) {
            // resetState saves the previous app's segment before currentPackage changes, and
            // clearing lastPackage keeps the next event for packageName from being dropped as a
            // duplicate.
            service.resetState();
            service.currentPackage = packageName;
            service.lastPackage = "";
            service.lastCheckTime = ChildModeStore.todayDate();
        }
    }

    /**
     * 打开答题页或到时限制页；1.5 秒内不重复打开。
     */
    public final void showBlockPage(boolean quiz) {
        // Timing stops before the debounce check, so even a skipped request ends the running
        // segment.
        handler.removeCallbacks(usageTick);
        long now = SystemClock.elapsedRealtime();
        // Example: a page opened at 10,000 ms makes a request at 11,200 ms return early, while one
        // at 11,600 ms goes through.
        if (now - lastBlockMillis < 1500L) return;
        lastBlockMillis = now;
        // Logged only when the app differs from the last blocked one, so repeated requests for the
        // same app log once.
        if (!currentPackage.equals(blockedPackage)) {
            DiagnosticLog2.logInfo("child.block.request",
                    "app=" + DiagnosticLog2.hashedKey("app", currentPackage) + " kind=" + (quiz ? "quiz" : "limit"));
        }
        blockedPackage = currentPackage;
        try {
            if (quiz) {
                // 答题页使用当前题目记录中的应用包名。
                QuizSettingsStore records = getUsageRecords();
                if (records.getSession() != null) {
                    blockedPackage = records.getSession().optString("package", currentPackage);
                }
            }
        } catch (IOException e) {
            // An unreadable record still opens the quiz page for the current app, and a fault
            // stored by the caller is kept.
            if (childModeStore.prefs.getString("timerFault", "").isEmpty()) {
                childModeStore.setTimerFault("本轮题目无法读取");
            }
        }
        // Only the quiz page uses the session's package; the limit page always uses
        // currentPackage.
        try {
            Intent intent = quiz
                    ? ChildQuizActivity.createIntent(this, blockedPackage)
                    : ChildBlockActivity.createIntent(this, currentPackage);
            startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP));
            DiagnosticLog2.logInfo("child.block.dispatched", "kind=" + (quiz ? "quiz" : "limit")
                    + " visualVerified=false");
            handler.removeCallbacks(resetBlockedTask);
            handler.postDelayed(resetBlockedTask, 2_000L);
        } catch (SecurityException | ActivityNotFoundException e) {
            // When the page cannot start, blockedPackage is cleared, so the next request for the
            // same app is logged again.
            childModeStore.setTimerFault("系统不允许显示到时限制页");
            blockedPackage = "";
        }
    }

    public final boolean flushUsage() {
        // Nothing is pending or no app is timed: counts as success, and lastCheckTime stays
        // unchanged.
        if (pendingMillis == 0 || currentPackage.isEmpty()) return true;
        long milliseconds = pendingMillis;
        // The pending time is taken and zeroed before saving, so a second call does not count it
        // again.
        pendingMillis = 0;
        String today = ChildModeStore.todayDate();
        boolean rolledOver = !lastCheckTime.isEmpty()
                && today.compareTo(lastCheckTime) > 0;
        lastCheckTime = today;
        try {
            ChildModeRule rule = childModeStore.getRule(currentPackage);
            // Capped at the rule's remaining time; example: 90,000 pending with 60,000 remaining
            // saves 60,000.
            long available = Math.min(milliseconds, rule.remainingMillis());
            if (rule.mode == 2 && rolledOver) {
                // 模式 2 跨天时最多只计入当天零点之后的时长。
                long newDayMillis = Math.min(available, Math.max(0,
                        ChildModeStore.millisSinceMidnight()));
                // Usage is written only for limited rules; a failed write sets a fault, stops the
                // tick and returns false.
                if (rule.isLimited() && !childModeStore.recordUsage(currentPackage, newDayMillis)) {
                    childModeStore.setTimerFault("使用时长保存失败，请检查存储空间");
                    handler.removeCallbacks(usageTick);
                    return false;
                }
            } else if (rule.isLimited() && !childModeStore.recordUsage(currentPackage, available)) {
                childModeStore.setTimerFault("使用时长保存失败，请检查存储空间");
                handler.removeCallbacks(usageTick);
                return false;
            }
            // The usage is already saved at this point; the learning record changes only when
            // child mode, the rule and the allowed-app list all still apply.
            if (!childModeStore.isChildModeOn() || rule.bypassed || rule.locked
                    || !getUsageRecords().isAppAllowed(currentPackage)
                    || !childModeStore.isRuleActive(currentPackage, true)) {
                return true;
            }
            // The rule is read again so hasRemaining reflects the time that was just recorded.
            boolean hasRemaining = childModeStore.getRule(currentPackage).remainingMillis() > 0L;
            recordStore.updateLearning(new ChildUsageWriter(this, available, today, hasRemaining));
            return true;
        } catch (IOException | RuntimeException e) {
            childModeStore.setTimerFault("学习或计时记录保存失败，请检查存储空间");
            handler.removeCallbacks(usageTick);
            return false;
        }
    }

    /** 亮屏且未锁屏时才算正在观看。 */
    public final boolean isScreenInteractive() {
        PowerManager power = (PowerManager) getSystemService(POWER_SERVICE);
        KeyguardManager keyguard
                = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        // A missing PowerManager counts as not watching; a missing KeyguardManager counts as
        // unlocked.
        return power != null && power.isInteractive()
                && (keyguard == null || !keyguard.isKeyguardLocked());
    }

    public final void pauseTiming() {
        handler.removeCallbacks(usageTick);
        // Time counts only if the timed app was the last foreground app, a segment was running and
        // the screen is still on, so a segment ending with the screen off is dropped.
        if (!currentPackage.isEmpty() && currentPackage.equals(lastPackage)
                && sessionStartMillis > 0 && isScreenInteractive()) {
            // 把本段前台时长计入待保存时长。
            pendingMillis += Math.max(0, SystemClock.elapsedRealtime() - sessionStartMillis);
        }
        sessionStartMillis = 0;
        // childModeStore is null before the service connects, so no flush happens then.
        if (childModeStore != null) flushUsage();
    }

    public final QuizSettingsStore getUsageRecords() throws IOException {
        if (recordStore == null) recordStore = DesktopBackupManager.get(this);
        // Loads the record anew on each call, so every check sees the saved state at that moment.
        return recordStore.loadLearningRecord();
    }

    public final void resetState() {
        // Must come before currentPackage is cleared, because flushUsage saves nothing once the
        // package is empty.
        pauseTiming();
        currentPackage = "";
        lastPackage = "";
        pendingMillis = 0;
        blockedPackage = "";
        handler.removeCallbacks(resetBlockedTask);
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        // Events arriving before onServiceConnected has created the store are ignored.
        if (childModeStore == null) return;
        if (event == null || event.getEventType() != AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED
                || event.getPackageName() == null) return;
        // 只处理 3 秒内派送的事件，延迟补发的旧事件直接忽略。
        long eventAge = SystemClock.uptimeMillis() - event.getEventTime();
        // Event time uses the uptimeMillis clock; a negative age means a clock mismatch and is
        // dropped like an old event.
        if (eventAge < 0 || eventAge > 3_000L) return;
        String packageName = event.getPackageName().toString();
        // Recorded before the child-mode check, so startQuizSession can see the latest app even
        // while child mode is off.
        lastEventPackage = packageName;
        if (!childModeStore.isChildModeOn()) {
            resetState();
            return;
        }
        // Reads as: no app is timed, or a different restrictable app came forward; either way the
        // segment closes and a refresh is queued. A different app that is not restrictable falls
        // through below.
        if (currentPackage.isEmpty() || !packageName.equals(currentPackage)
                && childModeStore.isRestrictableApp(packageName)) {
            pauseTiming();
            handler.removeCallbacks(refreshTask);
            handler.post(refreshTask);
            return;
        }
        // Repeated events for the same window are ignored, so a segment is not restarted.
        if (packageName.equals(lastPackage)) return;

        pauseTiming();
        lastPackage = packageName;
        // Switching to a non-restrictable app stops timing here; returning to the timed app later
        // no longer matches lastPackage, so a new segment starts.
        if (!packageName.equals(currentPackage)
                || !isScreenInteractive()) return;
        try {
            QuizSettingsStore records = getUsageRecords();
            boolean quizTarget = records.isAppAllowed(currentPackage)
                    || records.getSession() != null && records.isSessionForPackage(currentPackage);
            // Inactive rules clear all timing state, so the next event goes through the refresh
            // branch above.
            if (!childModeStore.isRuleActive(currentPackage, quizTarget)) {
                resetState();
                return;
            }
            ChildModeRule rule = childModeStore.getRule(currentPackage);
            if (rule.bypassed || rule.locked || rule.remainingMillis() <= 0) {
                // 已受限制时直接打开到时限制页。
                showBlockPage(false);
                return;
            }
            QuizSettingsStore immediateRecords = getUsageRecords();
            if (immediateRecords.getSession() != null) {
                showBlockPage(true);
                return;
            }
        } catch (IOException e) {
            childModeStore.setTimerFault("学习数据无法读取");
            showBlockPage(true);
            return;
        } catch (RuntimeException e) {
            childModeStore.setTimerFault("计时数据无法读取");
            return;
        }
        sessionStartMillis = SystemClock.elapsedRealtime();
        handler.postDelayed(usageTick, 1_000L);
    }

    @Override
    public void onInterrupt() {
        DiagnosticLog2.logInfo("child.timer.service", "state=interrupted");
        // Clearing lastPackage afterwards makes the next event for the timed app start a fresh
        // segment.
        pauseTiming();
        lastPackage = "";
        if (childModeStore != null) childModeStore.setTimerFault("计时服务已中断，请重新启用");
    }

    @Override
    public void onServiceConnected() {
        super.onServiceConnected();
        // The store is created before the instance is published, so static helpers such as
        // startTiming always find it non-null.
        childModeStore = new ChildModeStore(this, 1);
        instance = this;
        DiagnosticLog2.logInfo("child.timer.service", "state=connected");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        // The flag keeps a repeated connection from registering the receiver twice; API 33 and
        // later need an explicit export flag.
        if (!screenReceiverRegistered) {
            if (Build.VERSION.SDK_INT >= 33) {
                registerReceiver(screenReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(screenReceiver, filter);
            }
            screenReceiverRegistered = true;
        }
        // A reconnect clears any earlier fault, so isTimerReady becomes true again.
        childModeStore.setTimerFault("");
    }

    @Override
    public void onDestroy() {
        DiagnosticLog2.logInfo("child.timer.service", "state=destroyed");
        resetState();
        // Drops every task still queued on the handler, including refresh and tick tasks that
        // resetState does not remove.
        handler.removeCallbacksAndMessages(null);
        if (screenReceiverRegistered) unregisterReceiver(screenReceiver);
        if (instance == this) instance = null;
        // Runs after instance is cleared, so listeners see the service as disconnected.
        notifyCallbacks();
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        DiagnosticLog2.logInfo("child.timer.service", "state=unbound");
        // Clears timing and the instance as onDestroy does, but leaves queued handler tasks and
        // the screen receiver in place.
        resetState();
        if (instance == this) instance = null;
        notifyCallbacks();
        return super.onUnbind(intent);
    }
}
