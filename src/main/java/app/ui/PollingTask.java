/*
 * One Runnable type serves many periodic pollers: taskType chooses which class the target is cast
 * to and which branch runs. Most branches re-arm themselves by posting this same instance back
 * onto the target's handler, so a branch that returns without posting ends that poll. The owner
 * stops a poll through the flags checked at the top of each branch. Several branches watch a LAN
 * sharing session and tear it down when the session expires or the device's local IP address no
 * longer matches the one the session started on.
 */
package app.ui;

import android.app.usage.UsageEvents;
import android.content.ComponentName;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;

import home.quiet.tv.ChildBlockActivity;
import home.quiet.tv.ChildQuizActivity;
import home.quiet.tv.ChildUsageService;
import home.quiet.tv.HomeGuardService;
import home.quiet.tv.HomeGuardUsageService;

import java.io.IOException;
import java.util.Calendar;
import java.util.concurrent.CopyOnWriteArrayList;

// 周期轮询：按 taskType 处理不同页面的状态刷新。
public final class PollingTask implements Runnable {
    /**
     * Selects the branch in run(). Any value without its own case falls to the default, which
     * casts target to WeatherRefresher, so the caller must pair taskType with the matching target
     * type.
     */
    public final int taskType;
    /**
     * Object the selected branch works on; a type that does not match the branch throws
     * ClassCastException in run().
     */
    public final Object target;

    public PollingTask(int taskType, Object target) {
        this.taskType = taskType;
        this.target = target;
    }

    @Override public final void run() {
        switch (taskType) {
            case 0: {
                // Cover sheet: while its dialog and task exist, the session is checked every 2
                // seconds. Expiry or an IP change clears host, code and QR, then shows a status
                // saying that covers already received can still be applied.
                CoverSheetController c = (CoverSheetController) target;
                if (c.dialogHolder != null && c.task != null) {
                    if (c.task.isExpired()
                            || !c.localAddress.equals(DeviceInfo.findLocalIpAddress(c.context))) {
                        c.cancelTask();
                        c.host = "";
                        c.code = "";
                        c.clearQr();
                        c.statusMessage = "连接已结束，已收到的封面仍可应用";
                        c.refreshStatus();
                        return;
                    }
                    // Reposted only while the session is still valid, so the 2-second cycle ends
                    // with the teardown above.
                    c.mainHandler.postDelayed(this, 2000L);
                }
                return;
            }
            case 4: {
                // Child usage timer: each second it adds foreground time for the current package
                // and blocks the package once its allowance is used up.
                ChildUsageService s = (ChildUsageService) target;
                // Stops polling when no package is tracked or the foreground package changed since
                // the last check; tracking resumes only if the task is posted again.
                if (s.currentPackage.isEmpty() || !s.currentPackage.equals(s.lastPackage)) {
                    return;
                }
                // Screen off: the start mark is reset so time spent off is not counted, pending
                // time is flushed, and the task is not reposted.
                if (!s.isScreenInteractive()) {
                    s.sessionStartMillis = 0L;
                    s.flushUsage();
                    return;
                }
                long now = SystemClock.elapsedRealtime();
                // Adds the time elapsed since the last tick and moves the mark forward; for
                // example, a start of 10000 and a now of 11000 adds 1000 ms. Math.max keeps a
                // negative delta from reducing the total.
                s.pendingMillis += Math.max(0L, now - s.sessionStartMillis);
                s.sessionStartMillis = now;
                try {
                    ChildModeRule rule = s.childModeStore.getRuleOrDefault(s.currentPackage);
                    // Either flag flushes usage and shows the block page with false, whatever time
                    // remains.
                    if (rule.bypassed || rule.locked) {
                        s.flushUsage();
                        s.showBlockPage(false);
                        return;
                    }
                    QuizSettingsStore store = s.getUsageRecords();
                    // If isRuleActive returns false, state resets and polling stops.
                    if (!s.childModeStore.isRuleActive(s.currentPackage,
                            store.isAppAllowed(s.currentPackage)
                                    || store.getSession() != null && store.isSessionForPackage(s.currentPackage))) {
                        s.resetState();
                        return;
                    }
                    // Unlike the check above, any existing session counts here, not only one for
                    // this package.
                    boolean questionRequired = store.isAppAllowed(s.currentPackage)
                            || store.getSession() != null;
                    // With no limit and no quiz requirement there is nothing to time, so tracking
                    // ends.
                    if (!rule.isLimited() && !questionRequired) {
                        s.resetState();
                        return;
                    }
                    // Blocks once pending time reaches the rule's remaining allowance; for
                    // example, 61000 ms pending against 60000 ms remaining blocks.
                    if (s.pendingMillis >= rule.remainingMillis()) {
                        s.flushUsage();
                        s.showBlockPage(false);
                        return;
                    }
                    // Because && binds tighter than ||, this reads as (under 5 s pending and, when
                    // a quiz applies, under the quiz time left) or flushUsage(). For example, 3000
                    // ms pending with no quiz continues without writing, while 6000 ms forces a
                    // flush and continues only if it returns true.
                    if (s.pendingMillis < 5_000L
                            && (!questionRequired || s.pendingMillis < store.remainingTime(s.currentPackage))
                            || s.flushUsage()) {
                        // When a quiz applies and a session still exists after the flush, the
                        // block page with true replaces further polling.
                        if (questionRequired && s.getUsageRecords().getSession() != null) {
                            s.showBlockPage(true);
                        } else {
                            s.handler.postDelayed(this, 1000L);
                        }
                    }
                } catch (IOException ignored) {
                    // A read failure shows the block page with a learning-data fault and stops
                    // polling. Any other runtime failure records a timer fault and resets state
                    // instead.
                    s.childModeStore.setTimerFault("学习数据无法读取，请检查儿童模式设置");
                    s.showBlockPage(true);
                } catch (RuntimeException ignored) {
                    s.childModeStore.setTimerFault("计时数据无法读取，请检查儿童模式设置");
                    s.resetState();
                }
                return;
            }
            case 1: {
                // Block screen: each second it refreshes when the date, the store revision or
                // timer readiness differs from the values it last showed. The repost below is
                // unconditional, even while closing, so the owner must remove this callback to
                // stop it.
                ChildBlockActivity a = (ChildBlockActivity) target;
                if (!a.closing && (!ChildModeStore.todayDate().equals(a.day)
                        || a.store.getRevision() != a.revision
                        || ChildUsageService.isTimerReady(a) != a.timerReady))
                    a.refreshBlockState();
                a.handler.postDelayed(this, 1000L);
                return;
            }
            case 2: {
                // Child mode panel: while active, it polls every second and refreshes once
                // whenever the date string changes.
                ChildModePanel p = (ChildModePanel) target;
                if (!p.active) return;
                String today = ChildModeStore.todayDate();
                if (!today.equals(p.sessionDate)) {
                    p.sessionDate = today;
                    p.refreshState();
                }
                p.mainHandler.postDelayed(this, 1000L);
                return;
            }
            case 3: {
                ChildQuizActivity a = (ChildQuizActivity) target;
                // Quiz screen: polling ends when the activity is not resumed, is finishing, or
                // enforceUsageRules returns true.
                if (!a.resumed || a.finishing || a.enforceUsageRules()) return;
                // Time in the parent view or while the device is asleep is not counted. Setting
                // the start to 0 makes the next awake tick only set a new start, without adding
                // time.
                if (a.quizParent || !a.isDeviceAwake()) {
                    a.sessionStartMillis = 0L;
                } else {
                    long now = SystemClock.elapsedRealtime();
                    if (a.sessionStartMillis > 0L) {
                        a.pendingStudyMillis += Math.max(0L, now - a.sessionStartMillis);
                    }
                    a.sessionStartMillis = now;
                    // Study time is written in batches of at least one second.
                    if (a.pendingStudyMillis >= 1_000L) a.flushStudyTime();
                }
                a.mainHandler.postDelayed(this, 1000L);
                return;
            }
            case 5: {
                // Daily wallpaper: this branch does not repost itself; scheduleRefresh arranges
                // the next run.
                DailyWallpaperController c = (DailyWallpaperController) target;
                if (!c.active) return;
                c.refresh();
                c.scheduleRefresh();
                return;
            }
            case 6: {
                // Desktop backup sheet: expiry or an IP change calls restartSession and ends this
                // loop instead of reposting.
                DesktopBackupSheet s = (DesktopBackupSheet) target;
                if (s.session == null || !s.canShowSheet()) return;
                if (s.session.isExpired()
                        || !s.hostAddress.equals(DeviceInfo.findLocalIpAddress(s.activity))) {
                    s.restartSession();
                    return;
                }
                s.mainHandler.postDelayed(this, 2000L);
                return;
            }
            case 7: {
                MediaImportDialog d = (MediaImportDialog) target;
                // Media import: the expiry and IP checks are skipped while saving, so polling
                // simply continues every 2 seconds during a save.
                if (d.dialog == null || d.session == null) return;
                if (!d.saving && (d.session.isExpired()
                        || !d.localAddress.equals(DeviceInfo.findLocalIpAddress(d.activity)))) {
                    d.sessionExpired = true;
                    d.resetSession();
                    d.readNameField();
                    d.rebuildViews();
                    return;
                }
                d.handler.postDelayed(this, 2000L);
                return;
            }
            case 8: {
                // Diagnostic panel: on expiry or an IP change, pending work is cancelled, loading
                // is cleared and the panel is rebuilt with a link-expired message.
                DiagnosticPanel p = (DiagnosticPanel) target;
                if (p.panelView == null || p.diagnosticBundle == null) return;
                if (p.diagnosticBundle.isExpired()
                        || !p.networkAddress.equals(DeviceInfo.findLocalIpAddress(p.activity))) {
                    p.cancelPending();
                    p.loading = false;
                    p.statusMessage = "下载链接已失效，请重新生成";
                    p.rebuildPanel();
                    return;
                }
                p.mainHandler.postDelayed(this, 2000L);
                return;
            }
            case 9: {
                DiagnosticExportPanel p = (DiagnosticExportPanel) target;
                if (!p.active || p.logTask == null) return;
                // logPath is compared with the current local IP address; a mismatch or expiry
                // cancels the export and shows an error.
                if (p.logTask.isExpired()
                        || !p.logPath.equals(DeviceInfo.findLocalIpAddress(p.activity2))) {
                    p.cancelExport();
                    p.showError2("下载链接已失效，请重试");
                    return;
                }
                p.mainHandler.postDelayed(this, 2000L);
                return;
            }
            case 10: {
                FileTransferPage p = (FileTransferPage) target;
                if (p.session == null) return;
                if (p.session.stopped
                        || (System.nanoTime() - p.session.startedAt) / 1_000_000L >= 600_000L
                        || !p.session.baseUrl().startsWith("http://" + DeviceInfo.findLocalIpAddress(p.activity) + ":")) {
                    p.stopServer();
                    p.statusView.setText("传输已结束，请重新开启");
                    return;
                }
                p.mainHandler.postDelayed(this, 2000L);
                return;
            }
            case 11: {
                UploadController c = (UploadController) target;
                if (c.overlay == null || c.task == null) return;
                // On expiry or an IP change the overlay switches to a reconnect prompt; 8 is the
                // value of View.GONE, so the status text is hidden.
                if (c.task.isExpired()
                        || !c.uploadAddress.equals(DeviceInfo.findLocalIpAddress(c.activity))) {
                    c.cancelUpload(false);
                    c.overlay.showUploadingState();
                    c.overlay.statusText.setVisibility(8);
                    c.overlay.hintText.setText(c.localize("会话已结束，请重新连接", "Session ended. Reconnect to continue."));
                    c.overlay.hintText.setVisibility(View.VISIBLE);
                    c.overlay.reconnectButton.setVisibility(View.VISIBLE);
                    return;
                }
                c.handler.postDelayed(this, 2000L);
                return;
            }
            case 12: {
                GreetingDialog d = (GreetingDialog) target;
                if (d.previewPanel == null || d.pendingTask == null) return;
                // Same expiry and IP check as the other sessions; on failure the avatar and
                // network label are cleared and a reconnect prompt is shown.
                if (d.pendingTask.isExpired()
                        || !d.networkName.equals(DeviceInfo.findLocalIpAddress(d.activity))) {
                    d.cancelPending(false);
                    d.avatarImage.setImageDrawable(null);
                    d.networkLabel.setText("");
                    d.hintText.setText(d.localize("会话已结束，请重新连接", "Session ended. Reconnect to continue."));
                    d.reconnectButton.setVisibility(View.VISIBLE);
                    return;
                }
                d.mainHandler.postDelayed(this, 2000L);
                return;
            }
            case 13: {
                // Home guard: each second it reads the latest foreground usage event from the past
                // 10 seconds and may hand the home screen over. The repost comes before the
                // presence checks, so those checks skip only one tick; only shouldObserveBoot
                // returning false ends polling.
                HomeGuardService service = (HomeGuardService) target;
                if (!service.shouldObserveBoot()) return;
                service.mainHandler.postDelayed(this, 1_000L);
                if (!HomeGuardController.isUserPresent(service) || !service.canHandleHome()) return;
                long now = System.currentTimeMillis();
                UsageEvents.Event event = HomeGuardService.findLatestForegroundEvent(service, 10_000L);
                // Events older than lastWakeUntil are ignored.
                if (!HomeGuardService.isForegroundEvent(event) || event.getTimeStamp() < service.lastWakeUntil) return;
                String pkg = event.getPackageName();
                String cls = event.getClassName();
                if (pkg == null || cls == null) return;
                // A class name starting with a dot is relative and gets the package prepended; for
                // example, package a.b with class .Main flattens to a.b/a.b.Main. Only events not
                // older than lastEventTime are offered to the handler, and a true result ends the
                // tick.
                if (event.getTimeStamp() >= service.lastEventTime
                        && service.handleForegroundTarget(new ComponentName(pkg, cls.startsWith(".") ? pkg + cls : cls).flattenToString(), event.getTimeStamp())) return;
                ComponentName.unflattenFromString(service.guardPrefs.getHome());
                // While home is suppressed, a foreground app that is neither a boot target nor
                // this app triggers setHomeInFront(false).
                if (service.homeSuppressed && !service.guardPrefs.isBootTarget(pkg) && !pkg.equals(service.getPackageName())) {
                    service.setHomeInFront(false);
                }
                // Rechecked after the call above; while still suppressed, observation targets are
                // only logged as allow_original.
                if (service.homeSuppressed) {
                    if (ImpressionTracker.containsComponent(service.guardPrefs.getObservationTargets(), pkg, cls)) {
                        HomeGuardCoordinator.logObservation("usage", new ComponentName(pkg, cls.startsWith(".") ? pkg + cls : cls).flattenToString(),
                                "allow_original", now - event.getTimeStamp());
                    }
                    return;
                }
                String previous = service.lastPackage;
                service.lastPackage = pkg;
                if (ImpressionTracker.containsComponent(service.guardPrefs.getObservationTargets(), pkg, cls)) {
                    // Arriving from that specific package opens a 1.5-second settling window on
                    // the uptime clock, during which target events are only logged.
                    if ("com.tianci.tv".equals(previous)) service.settleUntil = SystemClock.uptimeMillis() + 1_500L;
                    if (SystemClock.uptimeMillis() < service.settleUntil) {
                        HomeGuardCoordinator.logObservation("usage", new ComponentName(pkg, cls.startsWith(".") ? pkg + cls : cls).flattenToString(),
                                "settling", now - event.getTimeStamp());
                        return;
                    }
                    // tryRecord returns true once per fresh event, which triggers the
                    // takeover; stale or repeated events are only logged.
                    if (service.foregroundTracker.tryRecord(service.guardPrefs.getObservationTargets(), pkg, cls, event.getTimeStamp(), now)) {
                        HomeGuardCoordinator.logObservation("usage", new ComponentName(pkg, cls.startsWith(".") ? pkg + cls : cls).flattenToString(),
                                "handover", now - event.getTimeStamp());
                        DiagnosticLog2.logInfo("home_guard.usage_takeover", "原主页");
                        HomeGuardCoordinator.onHomeSourceEvent(service, "用量统计原主页");
                    } else {
                        HomeGuardCoordinator.logObservation("usage", new ComponentName(pkg, cls.startsWith(".") ? pkg + cls : cls).flattenToString(),
                                "stale_or_consumed", now - event.getTimeStamp());
                    }
                }
                return;
            }
            case 14: {
                // Usage-based home monitor: the service stops itself when monitoring is not needed
                // or HomeGuardService is running. Otherwise it reposts every second before the
                // remaining checks.
                HomeGuardUsageService service = (HomeGuardUsageService) target;
                if (!HomeGuardUsageService.isAmazonHomeMonitorNeeded(service) || HomeGuardService.isRunning()) {
                    service.stopSelf();
                    return;
                }
                service.handler.postDelayed(this, 1_000L);
                if (!HomeGuardController.isUserPresent(service)) return;
                if (HomeGuardService.topologyOverride) return;
                // A new controller is built on each tick to read the home component and the
                // observation targets.
                HomeGuardController controller = new HomeGuardController(service, false, 1);
                UsageEvents.Event event = HomeGuardService.findLatestForegroundEvent(service, 10_000L);
                if (!HomeGuardService.isForegroundEvent(event)) return;
                ComponentName.unflattenFromString(controller.getHome());
                // started is cleared once a foreground app other than a boot target or this app
                // appears, which lets tryRecord trigger a takeover again.
                if (service.started && !controller.isBootTarget(event.getPackageName())
                        && !service.getPackageName().equals(event.getPackageName()))
                    service.started = false;
                if (!service.started && service.foregroundTracker.tryRecord(controller.getObservationTargets(),
                        event.getPackageName(), event.getClassName(), event.getTimeStamp(), System.currentTimeMillis()))
                    HomeGuardCoordinator.onHomeSourceEvent(service, "Fire OS 原主页事件");
                return;
            }
            case 15: {
                HomeClockView view = (HomeClockView) target;
                if (!view.shouldTick()) return;
                // Reposts aligned to the next whole second; for example, at 350 ms past a second
                // it waits 650 ms.
                view.updateClock(Calendar.getInstance());
                view.postDelayed(this, 1_000L - System.currentTimeMillis() % 1_000L);
                return;
            }
            case 16: {
                HomePreview p = (HomePreview) target;
                if (!p.attached) return;
                p.updateViews();
                // Aligned to the next whole minute; for example, 15000 ms into a minute gives a
                // wait of 45000 ms.
                p.mainHandler.postDelayed(this, 60_000L - System.currentTimeMillis() % 60_000L);
                return;
            }
            case 17: {
                AvatarUploadSession s = (AvatarUploadSession) target;
                if (s.pendingUpload == null) return;
                if (s.pendingUpload.isExpired()
                        || !s.sessionToken.equals(DeviceInfo.findLocalIpAddress(s.activity))) {
                    s.cancel();
                    return;
                }
                s.mainHandler.postDelayed(this, 2000L);
                return;
            }
            case 18: {
                AdbLink link = (AdbLink) target;
                // Runs the dispatch task and repeats each second only while the link is waiting
                // and has at least one listener; otherwise the loop ends.
                if (link.isWaiting()
                        && !((CopyOnWriteArrayList) link.listeners).isEmpty()) {
                    ((EventDispatchTask) link.dispatchTask).run();
                    ((Handler) link.handler).postDelayed(this, 1_000L);
                }
                return;
            }
            case 19: {
                PairingManager m = (PairingManager) target;
                if (m.session == null) return;
                // An IP change restarts connecting and ends this loop; otherwise the session state
                // is queried every 5 seconds.
                if (!m.pairedId.equals(DeviceInfo.findLocalIpAddress(m.context))) {
                    m.startConnecting();
                    return;
                }
                m.session.currentState();
                m.mainHandler.postDelayed(this, 5000L);
                return;
            }
            case 20: {
                DiagnosticsController p = (DiagnosticsController) target;
                // Refreshes every 400 ms while searching, but reposts only while a result is
                // pending.
                if (!p.searching) return;
                p.refreshStatus();
                if (p.pending) p.mainHandler.postDelayed(this, 400L);
                return;
            }
            case 21: {
                SourceSheet s = (SourceSheet) target;
                // Refreshes every 400 ms for as long as the sheet is showing and attached.
                if (!s.isShowing() || !s.attached) return;
                s.refreshState();
                s.handler.postDelayed(this, 400L);
                return;
            }
            case 22: {
                WallpaperScreen s = (WallpaperScreen) target;
                if (!s.active) return;
                s.checkDayChange();
                s.handler.postDelayed(this, 60_000L - System.currentTimeMillis() % 60_000L);
                return;
            }
            case 23: {
                WallpaperUploadController c = (WallpaperUploadController) target;
                if (c.dialog == null || c.session == null) return;
                if (c.session.isExpired()
                        || !c.lanUrl.equals(DeviceInfo.findLocalIpAddress(c.activity))) {
                    c.server.showStarting();
                    c.statusText.setVisibility(View.GONE);
                    c.watchStartLink.setText(c.chineseUi ? "会话已结束，请重新连接" : "Session ended. Reconnect to upload.");
                    c.watchStartLink.setVisibility(View.VISIBLE);
                    c.watchLabel.setVisibility(View.VISIBLE);
                    // The close reason records which check failed: idle_expired when the session
                    // has expired, otherwise lan_address_changed.
                    c.closeSession(c.session.isExpired() ? "idle_expired" : "lan_address_changed");
                    return;
                }
                c.mainHandler.postDelayed(this, 2000L);
                return;
            }
            case 24: {
                RegionPicker p = (RegionPicker) target;
                if (p.connectionAdapter == null || p.pendingTask == null) return;
                // Same session check; on failure the image is released, the detail text cleared
                // and a reconnect hint and error view shown.
                if (p.pendingTask.isExpired()
                        || !p.networkId.equals(DeviceInfo.findLocalIpAddress(p.activity))) {
                    p.cancelPending(false);
                    p.releaseImage();
                    p.detailView.setText("");
                    p.hintView.setText(p.localize("会话已结束，请重新连接", "Session ended. Reconnect to continue."));
                    p.errorView.setVisibility(View.VISIBLE);
                    return;
                }
                p.mainHandler.postDelayed(this, 2000L);
                return;
            }
            default: {
                // Weather: publishes state every 60 seconds while started. This branch handles
                // every taskType without its own case.
                WeatherRefresher w = (WeatherRefresher) target;
                if (!w.started) return;
                w.publishState();
                w.handler.postDelayed(this, 60_000L);
            }
        }
    }
}
