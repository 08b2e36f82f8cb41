package app.ui;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.SystemClock;

import app.config.ConfigHolder;
import home.quiet.tv.BootHomeActivity;
import home.quiet.tv.HomeGuardService;

/**
 * Kind 0 refreshes guard state. Other kinds handle system broadcasts: home-key dialog closes,
 * screen off, and every other action, with USER_UNLOCKED given extra work.
 */
public final class HomeGuardReceiver extends BroadcastReceiver {
    public final int kind;
    public final HomeGuardService service;

    public HomeGuardReceiver(HomeGuardService service, int kind) {
        this.kind = kind;
        this.service = service;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        HomeGuardService service = this.service;
        final int i = kind;
        switch (i) {
            case 0: {
                HomeGuardController controller = service.guardPrefs;
                if (controller != null) {
                    ComponentName.unflattenFromString(controller.getHome());
                }
                BootHomeActivity.refreshState(context);
                // guardPrefs is read again after refreshState. getClass() below throws if store is
                // null.
                controller = service.guardPrefs;
                if (controller != null) {
                    ((ConfigHolder) controller.rules).getClass();
                    service.cancelHomeAction();
                    service.foregroundTracker.reset();
                    service.foregroundComponent = "";
                    service.lastEventTime = 0L;
                    service.scheduleKeyFilter();
                    service.updateServiceFlags();
                }
                return;
            }
            default: {
                Handler handler = service.mainHandler;
                ImpressionTracker tracker = service.foregroundTracker;

                String action = intent.getAction();
                AppHelpers.onScreenStateChanged(context, action);
                // Every action except CLOSE_SYSTEM_DIALOGS is logged with elapsed time. Dialog
                // closes are logged only for the home key.
                if (!"android.intent.action.CLOSE_SYSTEM_DIALOGS".equals(action)) {
                    DiagnosticLog2.logInfo("home_guard.lifecycle", new StringBuilder("action=").append(action).append(" elapsedRealtimeMs=")
                            .append(SystemClock.elapsedRealtime())
                            .toString());
                }
                if ("android.intent.action.CLOSE_SYSTEM_DIALOGS".equals(action)) {
                    // Only the "homekey" reason is acted on. Other dialog closes are ignored.
                    if ("homekey".equals(intent.getStringExtra("reason"))) {
                        HomeGuardService.clearInputTransition();
                        boolean received = true;
                        boolean available = service.hasConfig() && HomeGuardController.isUserPresent(service);
                        String observation = OperationTrace.makeAttemptId(System.currentTimeMillis());
                        String observedReason = HomeGuardController.isUserPresent(service)
                                ? service.guardPrefs.getGuardState() : "screen_or_unlock_unavailable";
                        // An empty guard state is logged as "eligible". The broadcast cannot
                        // confirm a physical key press, so that field is always false.
                        if (observedReason.isEmpty()) {
                            observedReason = "eligible";
                        }
                        DiagnosticLog2.logInfo("home_guard.home_action", new StringBuilder()
                                .append("observation=").append(observation)
                                .append(" received=").append(received)
                                .append(" conditionsAvailable=").append(available)
                                .append(" reason=").append(observedReason)
                                .append(" physicalKeyVerified=false")
                                .toString());
                        // When conditions hold, home is requested and tracking reset. The
                        // observation id is kept and the action marked pending, and guardWakeTask
                        // runs 250 ms later.
                        if (available) {
                            HomeGuardService.requestHome(context, "home_action");
                            service.setHomeInFront(false);
                            service.cancelHomeAction();
                            tracker.reset();
                            service.settleUntil = 0L;
                            service.observation = observation;
                            service.homeActionPending = true;
                            handler.postDelayed(service.guardWakeTask, 250L);
                        }
                    }
                } else if ("android.intent.action.SCREEN_OFF".equals(action)) {
                    // Screen off clears the wake window, pending callbacks and foreground
                    // tracking, so nothing is left to fire while the screen is off.
                    service.lastWakeUntil = 0L;
                    service.onHomeAction("screen_off");
                    handler.removeCallbacks(service.homeCheckTask);
                    service.cancelHomeAction();
                    service.cancelAllCallbacks();
                    HomeGuardCoordinator.cancelPendingHome();
                    tracker.reset();
                    service.lastPackage = "";
                    service.foregroundComponent = "";
                    service.lastEventTime = 0L;
                    service.updateServiceFlags();
                } else {
                    HomeGuardService revived = HomeGuardService.instance;
                    // scheduleGuardWake runs for every remaining action. Its result decides
                    // settling on devices not matched by isMiTvHomeDevice().
                    boolean settleReEnabled = service.scheduleGuardWake();
                    if ("android.intent.action.USER_UNLOCKED".equals(action)) {
                        // On unlock guardPrefs is replaced before the line below dereferences it.
                        // For other actions it must already be non-null.
                        service.guardPrefs = new HomeGuardController((android.content.Context) service, true, 1);
                        BootCoverState.onUserUnlocked(service);
                        service.loadSourceBoot();
                    }
                    HomeGuardCoordinator.requestRevival(context, "屏幕或解锁");
                    if (service.guardPrefs.isMiTvHomeDevice()) {
                        service.scheduleHomeSettle("亮屏或解锁");
                        HomeGuardController controller = service.guardPrefs;
                        service.homeDeferred = controller != null && controller.isObserving()
                                && service.guardPrefs.isMiTvHomeDevice();
                    } else if (settleReEnabled
                            || ("android.intent.action.USER_UNLOCKED".equals(action)
                            && ImpressionTracker.isWithinWindow(SystemClock.elapsedRealtime()))) {
                        service.scheduleHomeSettle("亮屏或解锁");
                    }
                    service.scheduleKeyFilter();
                    service.scheduleBootCheck();
                    service.scheduleAndroid23Check();
                    service.updateServiceFlags();
                }
            }
        }
    }
}
