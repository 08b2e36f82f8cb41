/*
 * Runs one child-usage step on ChildUsageService, chosen by kind. Kind 0 checks whether a block
 * page was left unconfirmed; kind 1 syncs timing for the last foreground package; any other value
 * resets the service state. Kind 1 reads the rule and usage records, then resets, starts a
 * one-second usageTick, or shows the block page. Read failures become a timer fault in the store
 * rather than an exception.
 */
package app.ui;

import android.os.SystemClock;

import home.quiet.tv.ChildUsageService;

import java.io.IOException;

/** 儿童模式计时的后台步骤：核对限制页是否已确认、同步前台应用计时，或重置状态。 */
public final class UsageTask implements Runnable {
    public final int kind;
    public final ChildUsageService service;

    public UsageTask(ChildUsageService service, int i) {
        this.kind = i;
        this.service = service;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                ChildUsageService service = this.service;
                // A blockedPackage still set when this runs means the block page was not
                // confirmed. The fault is recorded and the field cleared, so a later run does not
                // report it again unless it is set anew.
                if (!service.blockedPackage.isEmpty()) {
                    service.childModeStore.setTimerFault("系统未确认到时限制页，请检查儿童模式服务");
                    service.blockedPackage = "";
                    return;
                }
                return;
            case 1:
                ChildUsageService service2 = this.service;
                ChildModeStore childModeStore = service2.childModeStore;
                if (childModeStore != null) {
                    // Turning child mode off resets everything. Nothing is tracked for apps that
                    // are not restrictable, or while the screen is not interactive.
                    if (!childModeStore.isChildModeOn()) {
                        service2.resetState();
                        return;
                    }
                    String str = service2.lastEventPackage;
                    if (childModeStore.isRestrictableApp(str) && service2.isScreenInteractive()) {
                        // While any timer fault is recorded, kind 1 leaves timing untouched.
                        if (!childModeStore.prefs.getString("timerFault", "").isEmpty()) {
                            return;
                        }
                        try {
                            ChildModeRule ruleOrDefault = childModeStore.getRuleOrDefault(str);
                            QuizSettingsStore usageRecords = service2.getUsageRecords();
                            // Resets when the rule is not active, or when the app is not
                            // limited, bypassed, locked or allowed and no session exists.
                            if (!childModeStore.isRuleActive(str, usageRecords.isAppAllowed(str) || usageRecords.getSession() != null && usageRecords.isSessionForPackage(str)) || (!ruleOrDefault.isLimited() && !ruleOrDefault.bypassed && !ruleOrDefault.locked && !usageRecords.isAppAllowed(str) && usageRecords.getSession() == null)) {
                                service2.resetState();
                                return;
                            }
                            // A new foreground package pauses the previous timing first, then
                            // records the package and todayDate() as lastCheckTime.
                            if (!str.equals(service2.currentPackage)) {
                                service2.pauseTiming();
                                service2.currentPackage = str;
                                service2.lastCheckTime = ChildModeStore.todayDate();
                            }
                            service2.lastPackage = str;
                            // Any queued tick is removed before deciding, so this path never
                            // leaves two ticks queued.
                            service2.handler.removeCallbacks(service2.usageTick);
                            // With time left and no bypass or lock, an existing session shows the
                            // block page with true, and no session starts a tick after 1000 ms. A
                            // bypassed or locked rule, or one with no time left, shows the page
                            // with false.
                            if (!ruleOrDefault.bypassed && !ruleOrDefault.locked && ruleOrDefault.remainingMillis() > 0) {
                                if (usageRecords.getSession() != null) {
                                    service2.showBlockPage(true);
                                    return;
                                }
                                service2.sessionStartMillis = SystemClock.elapsedRealtime();
                                service2.handler.postDelayed(service2.usageTick, 1000L);
                                return;
                            }
                            service2.showBlockPage(false);
                            return;
                        } catch (IOException | RuntimeException unused) {
                            childModeStore.setTimerFault("儿童模式状态无法读取，请检查设置");
                            return;
                        }
                    }
                    return;
                }
                return;
            default:
                ChildUsageService service3 = this.service;
                service3.resetState();
                return;
        }
    }
}
