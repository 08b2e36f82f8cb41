/*
 * Runnable that runs one of eleven home-guard jobs for a HomeGuardService; the action code given
 * at construction selects the job, with codes 0 to 9 mapped to distinct jobs and any other code
 * running the settle job. The jobs read and write fields shared on the service, such as the cached
 * foreground component, last event time, wake floor and suppression flags, as well as static
 * coordinator state. Several of them re-derive the foreground activity from recent usage events,
 * falling back to the cached values when no event qualifies. Most then either ask
 * HomeGuardCoordinator to hand over to the stock home source or schedule further work on a main
 * handler.
 */
package app.ui;

import android.app.usage.UsageEvents;
import android.content.ComponentName;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;

import home.quiet.tv.HomeGuardService;

import java.util.Collection;

import org.json.JSONException;
import org.json.JSONObject;

public final class HomeGuardAction implements Runnable {
    public final HomeGuardService service;
    public final int action;

    public HomeGuardAction(HomeGuardService service, int action) {
        this.service = service;
        this.action = action;
    }

    @Override
    public void run() {
        switch (action) {
            case 0:
                task(service);
                break;
            case 1:
                timeoutTask(service);
                break;
            case 2:
                topologyTask(service);
                break;
            case 3:
                bootSourceTask(service);
                break;
            case 4:
                wakeTask(service);
                break;
            case 5:
                logWakeTask(service);
                break;
            case 6:
                bootTask(service);
                break;
            case 7:
                bootCheckTask(service);
                break;
            case 8:
                guardWakeTask(service);
                break;
            case 9:
                homeActionTask(service);
                break;
            default:
                homeGuardSettleTask(service);
                break;
        }
    }

    private static void task(HomeGuardService S) {
        S.updateServiceFlags();
    }

    private static void timeoutTask(HomeGuardService S) {
        // A pending home action is cancelled before the service's queued callbacks are cleared.
        S.cancelHomeAction();
        S.cancelAllCallbacks();
    }

    private static void topologyTask(HomeGuardService S) {
        // Any pending copy is removed first, so the conditional repost at the end leaves at most
        // one instance queued.
        S.mainHandler.removeCallbacks(S.topologyTask);
        S.updateServiceFlags();
        final ConfigTask calibrator = new ConfigTask(S, 0);
        long remaining;
        try {
            final JSONObject state = calibrator.loadSession();
            // Only a running capture or preview keeps this task rescheduled.
            if (("capture".equals(state.optString("phase")) || "preview".equals(state.optString("phase")))
                    && ConfigTask.isWindowOpen(state)) {
                // Delay left until the session's "until" deadline on the elapsed-realtime clock.
                // For example, until=50_000 at now=42_000 reposts after 8_000 ms. A deadline that
                // has already passed gives a non-positive value and stops the loop.
                remaining = state.getLong("until") - SystemClock.elapsedRealtime();
            } else {
                remaining = 0;
            }
        } catch (JSONException e) {
            // A missing "until" key or an unreadable session stops the rescheduling rather than
            // failing.
            remaining = 0;
        }
        if (remaining > 0) S.mainHandler.postDelayed(S.topologyTask, remaining);
    }

    private static void bootSourceTask(HomeGuardService S) {
        if (S.isBootObserving() && S.filterActive
                && HomeGuardController.isUserPresent(S)
                && !S.homeSuppressed && !HomeGuardService.topologyOverride) {
            final SessionRecord p = HomeGuardCoordinator.pendingHomeRequest;
            // A pending home request that already has a dispatch or a runner blocks this boot
            // path.
            if (p == null || (p.dispatch == null && p.runner == null)) {
                final TimedGate boot = S.sourceBootState;
                final long now = SystemClock.elapsedRealtime();
                final String fg = S.foregroundComponent;
                // Because && binds tighter than ||, the non-persistent test applies only to an
                // unknown (empty) foreground. The single named activity passes whenever the gate
                // is eligible.
                if (boot.isEligible(now)
                        && (!boot.persistent && fg.isEmpty()
                        || "com.skyworth.tv/com.skyworth.tv.activity.SkyTVMainActivity".equals(fg))) {
                    // The attempt is counted and persisted before the done check, so an attempt
                    // made after the gate is done still uses up a count but only refreshes flags.
                    boot.count++;
                    S.persistSourceBoot();
                    if (!S.sourceBootState.done) {
                        DiagnosticLog2.logInfo("home_guard.boot_source",
                                "decision=handover attempt=" + S.sourceBootState.count
                                        + " foreground=" + (fg.isEmpty()
                                        ? "unknown" : "input_player"));
                        HomeGuardCoordinator.onHomeSourceEvent(S, "\u5f00\u673a\u4fe1\u53f7\u6e90\u6062\u590d");
                    }
                    S.updateServiceFlags();
                }
            }
        }
    }

    private static void wakeTask(HomeGuardService S) {
        S.mainHandler.removeCallbacks(S.keyFilterTask);
        S.updateServiceFlags();
    }

    private static void logWakeTask(HomeGuardService S) {
        // Post-boot recheck. It runs only inside the tracker's time window, and only while home
        // handling is allowed, the user is present and home is not suppressed.
        if (!ImpressionTracker.isWithinWindow(SystemClock.elapsedRealtime())
                || !S.canHandleHome() || !HomeGuardController.isUserPresent(S)
                || S.homeSuppressed)
            return;
        String component = S.foregroundComponent;
        long eventTime = S.lastEventTime;
        if (HomeGuardService.hasUsageAccess(S)) {
            try {
                UsageEvents.Event e = HomeGuardService.findLatestForegroundEvent(S, 180_000L);
                // An event from the last 180_000 ms replaces the cached component only if it is no
                // older than both the wake floor and the cached event time. A non-foreground event
                // sets the component to empty.
                if (e != null && e.getTimeStamp() >= S.lastWakeUntil
                        && e.getTimeStamp() >= eventTime
                        && e.getPackageName() != null && e.getClassName() != null) {
                    // A class name that starts with "." is relative to its package. For example,
                    // package a.b with class .Main flattens to "a.b/a.b.Main".
                    component = HomeGuardService.isForegroundEvent(e) ? new ComponentName(e.getPackageName(),
                            e.getClassName().startsWith(".") ? e.getPackageName() + e.getClassName()
                                    : e.getClassName()).flattenToString() : "";
                    eventTime = e.getTimeStamp();
                }
            } catch (final SecurityException | IllegalStateException ignored) {
                // Keep the last known foreground component.
            }
        }
        final boolean handover = ImpressionTracker.isRecentlyRecorded(S.guardPrefs.getObservationTargets(),
                component, eventTime, System.currentTimeMillis());
        DiagnosticLog2.logInfo("home_guard.boot_recheck", "decision=" + (handover ? "handover" : "foreground_not_stock"));
        // handleForegroundTarget always runs first. A recent stock sighting triggers the handover
        // only when that call returns false.
        if (!S.handleForegroundTarget(component, eventTime) && handover) {
            HomeGuardCoordinator.onHomeSourceEvent(S, "\u5f00\u673a\u540e\u539f\u4e3b\u9875\u590d\u67e5");
        }
        // The watch is rescheduled on every path that passes the opening guard, whether or not a
        // handover happened.
        S.scheduleWatch();
    }

    private static void bootTask(HomeGuardService S) {
        // Runs the service's own bootCheckTask runnable rather than calling the local
        // bootCheckTask method.
        S.bootCheckTask.run();
    }

    private static void guardWakeTask(HomeGuardService S) {
        // The recheck proceeds only when a wake floor is set and still equals the stored
        // guard-wake floor, so a later wake that rewrote the stored value makes this run exit.
        if (S.lastWakeUntil == 0 || AppHelpers.readGuardWakeFloor(S) != S.lastWakeUntil
                || !S.canHandleHome()
                || !HomeGuardController.isUserPresent(S) || S.homeSuppressed
                || HomeGuardService.isInSuppressWindow()) return;

        // The stored wake marker is cleared before any decision, so it is consumed whether or not
        // a handover follows.
        AppHelpers.clearGuardWake(S);
        String fg = S.foregroundComponent;
        long fgTime = S.lastEventTime;
        // Uses a short 10_000 ms lookback for the event that followed the wake.
        UsageEvents.Event e = HomeGuardService.findLatestForegroundEvent(S, 10_000L);
        if (e != null && e.getTimeStamp() >= fgTime && e.getPackageName() != null
                && e.getClassName() != null) {
            fg = HomeGuardService.isForegroundEvent(e) ? new ComponentName(e.getPackageName(),
                    e.getClassName().startsWith(".") ? e.getPackageName() + e.getClassName()
                            : e.getClassName()).flattenToString() : "";
            fgTime = e.getTimeStamp();
        }
        // Evidence must be at or after the wake floor and recently recorded among the vendor boot
        // candidates. For example, a sighting at 5_000 against a floor of 6_000 gives no handover.
        final boolean handover = fgTime >= S.lastWakeUntil
                && ImpressionTracker.isRecentlyRecorded(S.guardPrefs.getVendorBootCandidates(),
                fg, fgTime, System.currentTimeMillis());
        DiagnosticLog2.logInfo("home_guard.wake_recheck", "decision="
                + (handover ? "handover" : "no_current_stock_evidence"));
        if (handover) HomeGuardCoordinator.onHomeSourceEvent(S, "\u5f85\u673a\u5524\u9192\u539f\u4e3b\u9875\u590d\u67e5");
    }

    private static void homeActionTask(HomeGuardService S) {
        // The flag is cleared first, so a later home action can be scheduled even when this one
        // ends early.
        S.homeActionPending = false;
        if (!S.hasConfig() || !HomeGuardController.isUserPresent(S) || S.homeSuppressed) {
            DiagnosticLog2.logInfo("home_guard.home_action_end", "observation="
                    + S.observation + " result=conditions_changed");
        } else {
            // Conditions are rechecked at run time because they may have changed since the action
            // was posted.
            HomeGuardCoordinator.onHomeTrigger(S, "HOME \u52a8\u4f5c", S.observation);
        }
    }

    private static void homeGuardSettleTask(HomeGuardService S) {
        final ImpressionTracker tracker = S.foregroundTracker;
        final boolean wasDeferred = S.homeDeferred;
        // The deferred flag is read and reset together, so each deferral leads to one recovery
        // pass.
        S.homeDeferred = false;
            if (!S.canHandleHome() || !HomeGuardController.isUserPresent(S) || S.homeSuppressed) {
                DiagnosticLog2.logInfo("home_guard.settle", "source=" + S.pendingReason
                        + " decision=conditions_unavailable allowOriginal=" + S.homeSuppressed);
                return;
            }

            // A deferred settle only recovers: it checks the foreground over three minutes and
            // hands over on a recent sighting of a vendor boot candidate.
            if (wasDeferred) {
                String fg = S.foregroundComponent;
                long fgTime = S.lastEventTime;
                UsageEvents.Event e = HomeGuardService.findLatestForegroundEvent(S, 180_000L);
                if (e != null && e.getTimeStamp() >= fgTime) {
                    fgTime = e.getTimeStamp();
                    // Unlike the other paths, the timestamp advances even when the event lacks
                    // names, and the component is then left empty.
                    fg = HomeGuardService.isForegroundEvent(e) && e.getPackageName() != null
                            && e.getClassName() != null ? new ComponentName(e.getPackageName(),
                            e.getClassName().startsWith(".") ? e.getPackageName() + e.getClassName()
                                    : e.getClassName()).flattenToString() : "";
                }
                final boolean recentSource = ImpressionTracker.isRecentlyRecorded(
                        S.guardPrefs.getVendorBootCandidates(), fg, fgTime, System.currentTimeMillis());
                DiagnosticLog2.logInfo("home_guard.patchwall_recovery", "source=" + S.pendingReason
                        + " decision=" + (recentSource ? "handover"
                        : "foreground_not_stock"));
                if (recentSource) HomeGuardCoordinator.onHomeSourceEvent(S, S.pendingReason);
                return;
            }

            final long floor = S.lastEventTime;
            // The lookback is 180_000 ms inside the tracker window and 10_000 ms outside it.
            final long window = !ImpressionTracker.isWithinWindow(SystemClock.elapsedRealtime())
                    ? 10_000L : 180_000L;
            UsageEvents.Event candidate = HomeGuardService.findLatestForegroundEvent(S, window);
            // Events older than the wake floor are discarded, so a pre-wake activity cannot drive
            // the decision.
            if (candidate != null && candidate.getTimeStamp() < S.lastWakeUntil) candidate = null;
            // A candidate counts only if it is no older than the cached event time and has both a
            // package name and a class name.
            final boolean foundForeground = candidate != null
                    && candidate.getTimeStamp() >= floor
                    && candidate.getPackageName() != null && candidate.getClassName() != null;

            if (foundForeground && HomeGuardService.isForegroundEvent(candidate)) {
                String className = candidate.getClassName();
                if (className.startsWith(".")) className = candidate.getPackageName() + className;
                // A resolved foreground target ends the settle. Otherwise the event's key is
                // recorded against the observation targets, using uptime as its clock.
                if (S.handleForegroundTarget(new ComponentName(
                                candidate.getPackageName(), className).flattenToString(),
                        candidate.getTimeStamp())) return;
                tracker.trackKey(S.guardPrefs.getObservationTargets(),
                        candidate.getPackageName(), candidate.getClassName(), SystemClock.uptimeMillis());
            }

            final String manufacturer = Build.MANUFACTURER;
            final String brand = Build.BRAND;
            // Check mode, which makes no handover, applies when the found event is not a
            // foreground event or is outside the observation targets. It also applies when the
            // device-family test in ImpressionTracker holds, no candidate was found and the
            // tracker has no key.
            final boolean shouldCheck = (foundForeground
                    && (!HomeGuardService.isForegroundEvent(candidate)
                    || !ImpressionTracker.containsComponent(S.guardPrefs.getObservationTargets(),
                    candidate.getPackageName(), candidate.getClassName())))
                    || (ImpressionTracker.isXiaomiDevice() && candidate == null
                    && tracker.lastKey.isEmpty());

            // Each tracker state may trigger at most one handover.
            boolean report = false;
            if (!shouldCheck) {
                final Collection<String> stock = S.guardPrefs.getObservationTargets();
                // The fallback needs no wake floor and the coordinator's revive decision.
                final boolean fallbackWindow = S.lastWakeUntil == 0
                        && HomeGuardCoordinator.shouldRevive(S);
                // With no tracked key, the handover fires once per tracker activation. With a key,
                // it fires once, and only if that key is a stock observation target.
                if (tracker.lastKey.isEmpty()) {
                    if (fallbackWindow && !tracker.active) {
                        tracker.active = true;
                        report = true;
                    }
                } else if (stock.contains(tracker.lastKey) && !tracker.reported) {
                    tracker.reported = true;
                    report = true;
                }
            }

            DiagnosticLog2.logInfo("home_guard.settle", "source=" + S.pendingReason
                    + " decision=" + (report ? "handover" : "policy_skip")
                    + " windowUnknown=" + tracker.lastKey.isEmpty());
            if (report) HomeGuardCoordinator.onHomeSourceEvent(S, S.pendingReason);
    }

    private static void bootCheckTask(HomeGuardService S) {
        // Skipped when boot handling is ignored, when direct home keys are enabled, or when home
        // cannot be handled now.
        if (S.ignoreBoot) return;
        HomeGuardController childMode = S.guardPrefs;
        if (childMode != null && childMode.isDirectHomeKeysEnabled()) return;
        if (!S.canHandleHome() || !HomeGuardController.isUserPresent(S) || S.homeSuppressed) return;
        final String manufacturer = Build.MANUFACTURER;
        final String brand = Build.BRAND;
        final int sdk = Build.VERSION.SDK_INT;
        // The restart path requires the device-family and API level test through Marshmallow (API
        // 23), no prior revival in this process, unchanged bindings, working observation,
        // secure-settings permission and global accessibility turned on.
        if (ImpressionTracker.isXiaomiLollipopOrLater(sdk)
                && !HomeGuardCoordinator.revivalChecked && ImpressionTracker.isXiaomiLollipopOrLater(sdk) && sdk <= Build.VERSION_CODES.M
                && !HomeGuardCoordinator.isBindingChanged(S)
                && new HomeGuardController(S, true, 1).canObserveHome()
                && HomeGuardController.isUserPresent(S)
                && HomeGuardCoordinator.hasSecureSettingsPermission(S)
                && Settings.Secure.getInt(S.getContentResolver(), "accessibility_enabled", 0) == 1) {
            try {
                final String previous = Settings.Secure.getString(S.getContentResolver(),
                        "enabled_accessibility_services");
                final String own = new ComponentName(S, HomeGuardService.class).flattenToString();
                final String merged = ImpressionTracker.mergeEntries(previous, own, false);
                // A non-empty merge result is logged as other services being enabled, and the
                // global switch is left untouched.
                if (!merged.isEmpty()) {
                    DiagnosticLog2.logInfo("home_guard.accessibility_restart", "skipped=true reason=other_services_enabled");
                } else if (Settings.Secure.putInt(S.getContentResolver(), "accessibility_enabled", 0)) {
                    HomeGuardCoordinator.revivalChecked = true;
                    HomeGuardCoordinator.mainHandler.postDelayed(new MaintenanceTask(S, previous), 1_500);
                    DiagnosticLog2.logInfo("home_guard.accessibility_restart",
                            "reason=no_window_events once_per_process=true");
                    return;
                }
            } catch (final SecurityException | IllegalStateException failure) {
                DiagnosticLog2.logFailure("home_guard.accessibility_restart.failed", failure);
            }
        }

        // Otherwise rebind only this service, at most once per boot.
        final Handler h = HomeGuardCoordinator.mainHandler;
        final HomeGuardController cfg = new HomeGuardController(S, true, 1);
        final SharedPreferences prefs = cfg.prefs;
        S.getSharedPreferences("boot-app", 0);
        final String bootId = ChildModeStore.bootId(S);
        // The current boot id is compared with, then committed under, silentRebindBoot before any
        // settings change. An id that matches or fails to commit returns early, and an empty id
        // returns as well.
        if (HomeGuardCoordinator.bindingTokenSet || HomeGuardCoordinator.isBindingChanged(S) || !cfg.canObserveHome()
                || !HomeGuardCoordinator.hasSecureSettingsPermission(S)
                || bootId.isEmpty() || bootId.equals(prefs.getString("silentRebindBoot", ""))
                || !prefs.edit().putString("silentRebindBoot", bootId).commit())
            return;
        HomeGuardCoordinator.bindingTokenSet = true;
        // Each attempt increments the coordinator's token and hands the new value to its rebind
        // task.
        final long token = ++HomeGuardCoordinator.bindingToken;
        try {
            final String previous = Settings.Secure.getString(S.getContentResolver(),
                    "enabled_accessibility_services");
            final String own = new ComponentName(S, HomeGuardService.class).flattenToString();
            final String merged = ImpressionTracker.mergeEntries(previous, own, false);
            // A rejected write is turned into IllegalStateException so that it shares the failure
            // path below.
            if (!Settings.Secure.putString(S.getContentResolver(),
                    "enabled_accessibility_services", merged)) {
                throw new IllegalStateException();
            }
            // The written list and the global switch value are kept on the coordinator, and the
            // task is stored as pending before it is posted 1_500 ms later.
            HomeGuardCoordinator.enabledServicesSnapshot = merged;
            HomeGuardCoordinator.accessibilityEnabledSnapshot = Settings.Secure.getInt(
                    S.getContentResolver(), "accessibility_enabled", 0);
            final AccessibilityRebindTask rebindTask = new AccessibilityRebindTask(S, token, 2);
            HomeGuardCoordinator.pendingRunnable = rebindTask;
            HomeGuardCoordinator.mainHandler.postDelayed(rebindTask, 1_500);
            DiagnosticLog2.logInfo("home_guard.rebind", "source=no_window_events scope=own_service");
        } catch (final SecurityException | IllegalStateException e) {
            // The in-progress flag is reset, but the boot id stays committed, so this boot makes
            // no further attempt.
            HomeGuardCoordinator.bindingTokenSet = false;
            cfg.setStatus("\u65e0\u969c\u788d\u91cd\u65b0\u7ed1\u5b9a\u672a\u5b8c\u6210");
        }
    }
}
