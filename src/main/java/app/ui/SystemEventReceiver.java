package app.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import home.quiet.tv.BootHomeActivity;
import home.quiet.tv.HomeActivity;
import home.quiet.tv.HomeGuardService;
import home.quiet.tv.HomeGuardUsageService;

/**
 * Mode 0 tracks dream and screen events for sleep state. Any other mode runs screen-off shutdown
 * and screen-on or unlock recovery.
 */
public final class SystemEventReceiver extends BroadcastReceiver {
    public final int mode;

    public SystemEventReceiver(int mode) {
        this.mode = mode;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        switch (mode) {
            case 0:
                {
                    ChildModeStore store = new ChildModeStore(context, 0);
                    String action = intent.getAction();
                    if (!"android.intent.action.DREAMING_STARTED".equals(action)
                            && !"android.intent.action.DREAMING_STOPPED".equals(action)) {
                        if ("android.intent.action.SCREEN_OFF".equals(action)) {
                            HomeGuardService.requestHome(context, "screen_off");
                            boolean homeVisible = HomeGuardService.homeResumed;
                            // Record whether the screen went off while home was in front.
                            synchronized (ChildModeStore.class) {
                                store.markWakeBoot(ChildModeStore.bootId(context));
                                // Locking on the class serialises this read-then-write with other
                                // code holding the same lock. It writes only when the current home
                                // is a target, targets are saved, and the sleeping flag differs or
                                // a wake time is set. commit() is synchronous, so the log line
                                // follows a stored write only.
                                if (store.isHomeTarget(ChildModeStore.currentHome(context))
                                        && !store.savedTargets().isEmpty()
                                        && ((store.prefs.getBoolean("sleeping", false) != homeVisible
                                                || store.prefs.getLong("wake-at", -1L) >= 0L)
                                                && store.prefs.edit()
                                                        .putBoolean("sleeping", homeVisible)
                                                        .putLong("wake-at", -1L)
                                                        .putLong("handled-wake", store.prefs.getLong("wake-generation", 0L))
                                                        .commit())) {
                                    Log.i("QuietTVBootApp", homeVisible ? "sleep recorded" : "sleep outside home");
                                }
                            }
                        } else {
                            if ("android.intent.action.SCREEN_ON".equals(action)) {
                                store.recordWake();
                            }
                            // Posting to the decor view runs the task on the UI thread. Nothing is
                            // posted when the reference holds no activity.
                            HomeActivity activity = (HomeActivity) HomeActivity.activeInstance.get();
                            if (activity != null) {
                                activity.getWindow().getDecorView().post(new HomeActivityTask(activity, 9));
                            }
                        }
                    } else {
                        // Only DREAMING_STARTED sets dreaming. Both dream actions cancel pending
                        // recovery and refresh the guard services' state.
                        HomeGuardService.dreaming = "android.intent.action.DREAMING_STARTED".equals(action);
                        HomeGuardCoordinator.cancelPendingHome();
                        HomeGuardService service = HomeGuardService.instance;
                        if (service != null) {
                            service.logEvent("dream_changed");
                            service.checkState();
                            service.foregroundTracker.advanceLastShown(System.currentTimeMillis());
                            service.scheduleCheck();
                            service.updateNotification();
                        }
                        if (HomeGuardUsageService.instance != null) {
                            HomeGuardUsageService.instance.foregroundTracker.advanceLastShown(System.currentTimeMillis());
                        }
                    }
                    return;
                }
            default:
                DiagnosticLog2.logInfo("screen", intent.getAction());
                AppHelpers.onScreenStateChanged(context, intent.getAction());
                // Screen off pauses the overlay, display watching and playback, and ends the TV's
                // source pairing if one exists.
                if ("android.intent.action.SCREEN_OFF".equals(intent.getAction())) {
                    HomeGuardCoordinator.cancelPendingHome();
                    SoundEffects.stopSound();
                    SettingsCapture.stopCapture("screen_off");
                    InputObservationSession.finish("screen_off");
                    InputPairingManager session = InputPairingManager.getInstance();
                    if (session != null) {
                        session.cancel("tv", true);
                    }
                }
                if ("android.intent.action.USER_UNLOCKED".equals(intent.getAction())) {
                    BackupExecutor.getInstance(context);
                    SoundEffects.init(context);
                    UpdateManager checker = UpdateManager.getInstance(context);
                    if (!checker.prefs.getString("pendingVersion", "").isEmpty()) {
                        checker.reconcileInstall();
                    }
                }
                // Every action except SCREEN_OFF forces the home route upgrade and may launch the
                // boot home. It then restores volume, checks the launcher and runs recovery.
                if (!"android.intent.action.SCREEN_OFF".equals(intent.getAction())) {
                    if (HomeGuardController.isUserUnlocked(context)) {
                        new HomeGuardController(context, true, 0).upgradeRoute(true);
                    }
                    BootHomeActivity.launchIfNeeded(context);
                }
                if (!"android.intent.action.SCREEN_OFF".equals(intent.getAction())) {
                    VolumeGuard.restore(context);
                    LauncherGuard.check(context);
                    HomeGuardCoordinator.requestRevival(context, "\u4eae\u5c4f\u6216\u89e3\u9501\u6062\u590d");
                    // Once the user is unlocked, the local ADB link reconnects after recovery.
                    if (HomeGuardController.isUserUnlocked(context)) {
                        ((ToggleControl) AdbLink.getInstance(context).connector).connect(false);
                    }
                }
                return;
        }
    }
}
