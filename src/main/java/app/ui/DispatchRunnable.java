/*
 * Runs one of several unrelated callbacks, chosen by caseId, after casting owner and arg to the
 * types that branch expects. Most branches continue work posted back to a screen or request. They
 * first check that the target is still open, current or not released, then update views, report a
 * launch result to the home activity, reset its launch watchdog on failure and show a toast or
 * dialog. Case 11 chains into case 7 through runAfterInput. Case 4 rebuilds a route list and
 * checks a digest before it dispatches. If caseId does not match the objects passed in, a
 * ClassCastException is thrown only when run executes.
 */
package app.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.media.tv.TvInputInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import androidx.activity.ComponentActivity;

import app.core.TaskRunner;
import app.ui.TagKeys;

import home.quiet.tv.AppManagementActivity;
import home.quiet.tv.ChildBlockActivity;
import home.quiet.tv.DesktopSettingsActivity;
import home.quiet.tv.HomeActivity;
import home.quiet.tv.HomeAppActionsActivity;
import home.quiet.tv.HomeGuardService;
import home.quiet.tv.HomeToolsActivity;
import home.quiet.tv.MaintenanceHelpActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

// Shared runnable for many UI callbacks; caseId selects which one runs.
public final class DispatchRunnable
implements Runnable {
    /**
     * Values 0 through 28 pick a named branch. Any other value falls to the default branch, which
     * expects a HostActivity owner and a View arg.
     */
    public final int caseId;
    public final Object owner;
    public final Object arg;

    /**
     * The constructor takes owner, arg and caseId in that order, which differs from the order the
     * fields are declared in.
     */
    public DispatchRunnable(Object object, Object object2, int n) {
        this.caseId = n;
        this.owner = object;
        this.arg = object2;
    }

    @Override
    public final void run() {
        switch (this.caseId) {
            case 0: {
                HelpSheet helpSheet = (HelpSheet) this.owner;
                String string = (String) this.arg;
                // The branch does nothing unless the help sheet is open.
                if (helpSheet.isSheetOpen()) {
                    View view = helpSheet.sheet.root.findViewWithTag(string);
                    // Falls back to the close button when the tagged view is missing, hidden or
                    // disabled, so focus always lands on something usable.
                    if (view == null || !view.isShown() || !view.isEnabled()) {
                        view = helpSheet.closeButton;
                    }
                    // requestFocusFromTouch takes focus even in touch mode. Passing the view's own
                    // drawing rect with immediate=false then asks scrolling parents to bring the
                    // whole view into sight.
                    view.requestFocusFromTouch();
                    Rect rect = new Rect();
                    view.getDrawingRect(rect);
                    view.requestRectangleOnScreen(rect, false);
                }
                return;
            }
            case 1: {
                DeferredValue bridge = (DeferredValue) this.owner;
                Context context = (Context) this.arg;
                try {
                    // Vendor source manager is looked up by reflection; it only exists on some TVs.
                    Class<?> tvManagerClass = Class.forName("com.jamdeo.tv.TvManager");
                    // getInstance is invoked with a null receiver because it is called as a static
                    // method.
                    Object tvManager = tvManagerClass.getMethod("getInstance").invoke(null);
                    bridge.value = tvManagerClass.getMethod("getSourceManager", Context.class).invoke(tvManager, context);
                } catch (Exception | LinkageError error) {
                    DiagnosticLog2.logFailure("input.hisense.connect_failed", error);
                } finally {
                    // Counting down in finally releases any thread waiting on the latch whether
                    // the lookup succeeded or not. On failure, value is left unchanged.
                    bridge.ready.countDown();
                }
                return;
            }
            case 2: {
                HomeActivity home = (HomeActivity) this.owner;
                RuntimeException error = (RuntimeException) this.arg;
                // Clears the active task so another catalog load can start, and blanks the stored
                // signature. The tiles already shown are kept, as the log line says.
                home.catalogLoad.activeTask = null;
                home.catalogSignature = "";
                // Focus is recomputed only when the activity is started and a focus update was
                // pending.
                if (home.started && home.focusPending) {
                    home.updateFocus(false);
                }
                Log.w("QuietTV", "App refresh failed; retaining current tiles", error);
                DiagnosticLog2.logFailure("app.catalog.failed", error);
                return;
            }
            case 3: {
                HomeActivity home = (HomeActivity) this.owner;
                KeyEvent event = (KeyEvent) this.arg;
                // Replays the deferred key only if one is still pending (keyCode -1 means none),
                // home is in the foreground, and focus has not moved since the key was held back.
                boolean bl = home.pendingKey.keyCode != -1 && home.isHomeForeground() && home.pendingFocusKey.equals(home.focusKey());
                // Pending key state is cleared before dispatch in every case, so a key is replayed
                // at most once.
                home.clearPendingKeys();
                if (bl) {
                    KeyTracker.dispatch(home.getWindow().getDecorView(), event, new HomeCallbacks(home));
                }
                return;
            }
            case 4: {
                HomeActivity home = (HomeActivity) this.owner;
                MaintenanceEntry item = (MaintenanceEntry) this.arg;
                boolean stillPending;
                // Under the ComponentChecker lock, stale requests are expired and the item must
                // still be the active request in PREPARING state. Otherwise nothing is dispatched,
                // but the result is still reported below.
                synchronized (ComponentChecker.class) {
                    ComponentChecker.expireStale();
                    stillPending = ComponentChecker.activeRequest == item && "PREPARING".equals(item.title);
                }
                boolean dispatched = false;
                if (stillPending) {
                    try {
                        String kind = item.kind;
                        ArrayList<RouteInfo> routes = new ArrayList<>();
                        JSONArray failures = new JSONArray();
                        // The fingerprint starts with the build fingerprint, SDK level and kind.
                        // Non-input kinds then add the ethernet flag, and every route adds a line.
                        // Its SHA-256 hex must equal item.group, so any change in build, routes or
                        // route order gives entry_changed.
                        StringBuilder fingerprint = new StringBuilder(Build.FINGERPRINT + "\n" + Build.VERSION.SDK_INT + "\n" + kind);
                        if ("inputs".equals(kind)) {
                            ChoiceTracker scan = new TvInputPanels(home).loadProfiles();
                            // Only READY records become routes. Each other record adds a failure
                            // entry holding its component, taken from the short component name or
                            // else from the session, and the availability name as its reason.
                            for (Object entry : (ArrayList) scan.items) {
                                LaunchRecord record = (LaunchRecord) entry;
                                if (record.config == Availability.READY) {
                                    routes.add(new RouteInfo(home, record));
                                    continue;
                                }
                                JSONObject failure = new JSONObject();
                                ComponentName componentName = record.component;
                                failures.put(failure.put("component",
                                        componentName == null ? record.session.component : componentName.flattenToShortString())
                                        .put("reason", record.config.name()));
                            }
                            if (scan.frozen) {
                                failures.put(new JSONObject().put("reason", "PROFILES_UNAVAILABLE"));
                            }
                        } else {
                            String action = ComponentChecker.resolveAction(kind);
                            boolean ethernet = false;
                            if ("network".equals(kind)) {
                                ConnectivityManager connectivity = (ConnectivityManager) home.getSystemService("connectivity");
                                NetworkInfo info = connectivity == null ? null : connectivity.getActiveNetworkInfo();
                                // Type 9 is ConnectivityManager.TYPE_ETHERNET. For any kind other
                                // than network, the flag stays false.
                                ethernet = info != null && info.isConnected() && info.getType() == 9;
                            }
                            fingerprint.append('\n').append(ethernet);
                            for (Object candidate : new SettingsRouter2(home).resolveCandidates(action, ethernet)) {
                                routes.add(new RouteInfo(home, (CandidateItem) candidate, action, ethernet));
                            }
                        }
                        // The remembered route goes first.
                        for (int i = 0; i < routes.size(); ++i) {
                            if (!routes.get(i).remembered) continue;
                            // Removing the route and inserting it at index 0 keeps the others in
                            // their relative order. For example, [A, B*, C] becomes [B*, A, C].
                            // The break moves only the first remembered route.
                            routes.add(0, routes.remove(i));
                            break;
                        }
                        for (RouteInfo route : routes) {
                            // Routes are appended after reordering, so the digest also covers
                            // which route is first.
                            fingerprint.append('\n').append(route.identity).append(':').append(route.scopeLabel).append(':').append(route.remembered);
                        }
                        String digest = DeviceInputProfile.sha256Hex(fingerprint.toString());
                        String key = item.key;
                        RouteInfo match = null;
                        // The first route whose identity equals item.key is the one that gets
                        // dispatched.
                        for (RouteInfo route : routes) {
                            if (route.identity.equals(key)) {
                                match = route;
                                break;
                            }
                        }
                        if (digest.equals(item.group) && match != null) {
                            // Input-source routes are launched as a panel and count only when the
                            // result is READY. Other routes go through the settings router with an
                            // empty set and the stored key, and a non-null item.extra counts as
                            // dispatched.
                            if (match.inputSource != null) {
                                dispatched = new TvInputPanels(home).launchPanel(match.inputSource) == Availability.READY;
                            } else {
                                SettingsRouter2 router = new SettingsRouter2(home);
                                String action = ComponentChecker.resolveAction(item.kind);
                                item.extra = router.route(action, true, Collections.EMPTY_SET, item.key);
                                dispatched = item.extra != null;
                            }
                            // A successful launch is recorded as DISPATCHED_UNVERIFIED because
                            // nothing here confirms the target actually opened.
                            ComponentChecker.updateStatus(item, dispatched ? "DISPATCHED_UNVERIFIED" : "FAILED",
                                    dispatched ? "candidate_dispatched" : "candidate_failed");
                        } else {
                            ComponentChecker.updateStatus(item, "FAILED", "entry_changed");
                        }
                    }
                    catch (Exception exception) {
                        // Any exception during inspection or dispatch marks the item FAILED with
                        // inspection_failed and forces the result to not dispatched.
                        ComponentChecker.updateStatus(item, "FAILED", "inspection_failed");
                        DiagnosticLog2.logFailure("entry.maintenance.failed", exception);
                        dispatched = false;
                    }
                }
                // These steps run whether or not the item was still pending. They clear the
                // pending kind, report the outcome and reset the watchdog when nothing was
                // dispatched.
                home.pendingMaintenanceKind = "";
                home.onEntryLaunchResult(dispatched, false);
                if (!dispatched) {
                    home.launchWatchdog.reset();
                }
                return;
            }
            case 5: {
                HomeActivity home = (HomeActivity) this.owner;
                AppItem tile = (AppItem) this.arg;
                // The two quiet: ids open internal screens directly and skip the child-block and
                // guard checks.
                if ("quiet:desktop-settings".equals(tile.id)) {
                    home.startActivity(home.intentFor(DesktopSettingsActivity.class));
                } else if ("quiet:management".equals(tile.id)) {
                    home.startActivity(home.intentFor(AppManagementActivity.class));
                } else {
                    try {
                        // If interceptLaunch returns true, the launch is skipped entirely.
                        if (!ChildBlockActivity.interceptLaunch(home, tile.id)) {
                            HomeGuardController guard = new HomeGuardController(home, true, 1);
                            // The guard is armed before the launch when device rules say the
                            // tile's package must stay enabled.
                            if (guard.shouldKeepPackageEnabled(tile.id, DeviceRules.loadDeviceRules(guard.appContext))) {
                                HomeGuardService.armGuard();
                            }
                            // 268435456 is Intent.FLAG_ACTIVITY_NEW_TASK.
                            Intent intent = new Intent("android.intent.action.MAIN").setComponent(tile.component).addFlags(268435456);
                            // The same trace string, with one attempt id, is logged before and
                            // after startActivity, so the request and dispatched lines can be
                            // paired.
                            String trace = "attempt=" + OperationTrace.makeAttemptId(SystemClock.elapsedRealtime()) + " source=desktop_tile target=" + tile.id + " " + DiagnosticLog2.describeIntent(intent);
                            DiagnosticLog2.logInfo("app.launch.request", trace);
                            home.startActivity(intent);
                            DiagnosticLog2.logInfo("app.launch.dispatched", trace + " result=dispatched_unverified");
                        }
                    }
                    catch (RuntimeException runtimeException) {
                        // A RuntimeException from interception, rule loading or startActivity is
                        // logged, the watchdog is reset, and a toast in Chinese or English is
                        // shown depending on chineseUi.
                        DiagnosticLog2.logFailure("app.launch.failed", runtimeException);
                        home.launchWatchdog.reset();
                        Toaster.forActivity(home).enqueue(home.chineseUi ? "\u5e94\u7528\u6682\u4e0d\u53ef\u7528\uff0c\u8bf7\u68c0\u67e5\u513f\u7ae5\u6a21\u5f0f\u8bbe\u7f6e" : "App unavailable", 2);
                    }
                }
                return;
            }
            case 6: {
                HomeActivity home = (HomeActivity) this.owner;
                PairingRequest test = (PairingRequest) this.arg;
                // Only DISPATCHED_UNVERIFIED counts as success. The error dialog appears only for
                // FAILED status and only while the activity is started.
                home.onEntryLaunchResult("DISPATCHED_UNVERIFIED".equals(test.status), false);
                if (home.started && "FAILED".equals(test.status)) {
                    home.launchWatchdog.reset();
                    home.showErrorDialog("\u4fe1\u53f7\u6e90\u6d4b\u8bd5\u672a\u5b8c\u6210", "\u8bf7\u8fd4\u56de\u201c\u770b\u7535\u89c6\u201d\u5c1d\u8bd5\u5176\u4ed6\u5165\u53e3\u3002");
                }
                return;
            }
            case 7: {
                HomeActivity home = (HomeActivity) this.owner;
                LaunchRecord record = (LaunchRecord) this.arg;
                // Any result other than READY reports failure, resets the watchdog and shows a
                // dialog.
                Availability availability = new TvInputPanels(home).launchPanel(record);
                Availability ready = Availability.READY;
                home.onEntryLaunchResult(availability == ready, false);
                if (availability != ready) {
                    home.launchWatchdog.reset();
                    String title = home.chineseUi ? "\u4fe1\u53f7\u6e90\u5165\u53e3\u4e0d\u53ef\u7528" : "Input entry unavailable";
                    String str;
                    // The message is chosen by enum ordinal, so it depends on the declaration
                    // order of Availability. Ordinal 1 is the disabled-component text, 2 the
                    // system-restriction text, 3 the changed-entry text, and any other ordinal the
                    // generic start failure.
                    switch (availability.ordinal()) {
                        case 1: {
                            str = home.chineseUi ? "\u539f\u5382\u4fe1\u53f7\u6e90\u7ec4\u4ef6\u5df2\u505c\u7528\uff0c\u8bf7\u5728\u7535\u89c6\u7cfb\u7edf\u4e2d\u68c0\u67e5\u7ec4\u4ef6\u72b6\u6001\u3002" : "The native input component is disabled. Check its state in TV settings.";
                            break;
                        }
                        case 2: {
                            str = home.chineseUi ? "\u7cfb\u7edf\u4e0d\u5141\u8bb8 Quiet TV \u8c03\u7528\u6b64\u4fe1\u53f7\u6e90\u5165\u53e3\uff0c\u8bf7\u4f7f\u7528\u7535\u89c6\u9065\u63a7\u5668\u4fe1\u53f7\u6e90\u952e\u3002" : "The system restricts this input entry. Use the remote input key.";
                            break;
                        }
                        case 3: {
                            str = home.chineseUi ? "\u539f\u5382\u4fe1\u53f7\u6e90\u5165\u53e3\u5df2\u53d8\u5316\u6216\u4e0d\u518d\u53ef\u7528\uff0c\u8bf7\u91cd\u65b0\u68c0\u6d4b\u3002" : "The native input entry changed or is unavailable. Detect again.";
                            break;
                        }
                        default: {
                            str = home.chineseUi ? "\u539f\u5382\u4fe1\u53f7\u6e90\u542f\u52a8\u5931\u8d25\uff0c\u8bf7\u4f7f\u7528\u7535\u89c6\u9065\u63a7\u5668\u4fe1\u53f7\u6e90\u952e\u3002" : "The native input panel failed to start. Use the remote input key.";
                            break;
                        }
                    }
                    home.showErrorDialog(title, str);
                }
                return;
            }
            case 8: {
                ((ConnectivityManager) this.owner).unregisterNetworkCallback((ConnectivityManager.NetworkCallback) this.arg);
                return;
            }
            case 9: {
                TvInputInfo info = (TvInputInfo) this.arg;
                ((InputSwitchController) this.owner).startSwitch(info.getId(), "", false);
                return;
            }
            case 10: {
                IntentRequest request = (IntentRequest) this.arg;
                ((InputSwitchController) this.owner).startSwitch(request.action, "", true);
                return;
            }
            case 11: {
                LaunchRecord record = (LaunchRecord) this.arg;
                HomeActivity home = ((InputSwitchController) this.owner).activity;
                // Reruns this record as case 7 through runAfterInput under the input.panel key,
                // instead of launching it here.
                home.runAfterInput("input.panel", new DispatchRunnable(home, record, 7));
                return;
            }
            case 12: {
                InputSwitchController controller = (InputSwitchController) this.owner;
                Intent intent = (Intent) this.arg;
                HomeActivity home = controller.activity;
                try {
                    // Success is reported as soon as startActivity returns. A RuntimeException
                    // reports failure, resets the watchdog and shows a switch error.
                    home.startActivity(intent);
                    home.onEntryLaunchResult(true, false);
                }
                catch (RuntimeException runtimeException) {
                    home.onEntryLaunchResult(false, false);
                    home.launchWatchdog.reset();
                    controller.showSwitchError(home.chineseUi ? "\u4fe1\u53f7\u6e90\u8bbe\u7f6e\u4e0d\u53ef\u7528" : "Input setup unavailable");
                }
                return;
            }
            case 13: {
                HomeAppActionsActivity actions = (HomeAppActionsActivity) this.owner;
                LaunchTarget app = (LaunchTarget) this.arg;
                String key = app.key;
                // The app is accepted if it is launchable and either not in the dock yet, or
                // replace mode is active and the app is the very package being replaced.
                if (actions.isLaunchable(key) && (!new ChildModeStore(actions, 2).resolveDockPackages().contains(key) || "replace".equals(actions.picker) && key.equals(actions.packageName))) {
                    if (!actions.picker.equals("replace")) {
                        actions.addToDock(key);
                    } else {
                        // The dock list is reloaded here, so the index reflects the current saved
                        // order. If the replaced package has since left the dock, the index is -1
                        // and a notice is shown instead.
                        ArrayList dock = new ChildModeStore(actions, 2).resolveDockPackages();
                        int index = dock.indexOf(actions.packageName);
                        if (index < 0) {
                            actions.showNotice("\u539f\u4f4d\u7f6e\u5df2\u53d8\u5316\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9");
                        } else {
                            // For example, dock [a, b, c] with packageName b and key d becomes [a,
                            // d, c] before it is saved.
                            dock.set(index, key);
                            // If the save fails, only a notice is shown and the activity stays
                            // open.
                            if (new ChildModeStore(actions, 2).saveDockOrder(dock)) {
                                actions.finishWithResult(key, "\u9996\u9875\u5e94\u7528\u5df2\u66ff\u6362", true);
                            } else {
                                actions.showNotice("\u4fdd\u5b58\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5");
                            }
                        }
                    }
                } else {
                    actions.showNotice("\u5e94\u7528\u72b6\u6001\u5df2\u53d8\u5316\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9");
                }
                return;
            }
            case 14: {
                Intent intent = (Intent) this.arg;
                ((HomeAppActionsActivity) this.owner).startActivityForResult(intent, 7202);
                return;
            }
            case 15: {
                HomeButtonSheet sheet = (HomeButtonSheet) this.owner;
                String tag = (String) this.arg;
                LinkedHashMap views = sheet.viewsByTag;
                // Focus is moved only while the sheet's dialog exists.
                if (sheet.dialog != null) {
                    View target = (View) views.get(tag);
                    if (target == null || !target.isEnabled()) {
                        // The fallback is "retry" when slots are pending, the first catalog tag in
                        // catalog mode, and otherwise "slot-empty-0". "reload" is tried only when
                        // that lookup returns null. If the fallback view exists but is disabled,
                        // nothing is focused.
                        target = (View) views.get(sheet.pendingSlots != null ? "retry" : (sheet.catalogMode ? sheet.firstCatalogTag() : "slot-empty-0"));
                    }
                    if (target == null) {
                        target = (View) views.get("reload");
                    }
                    if (target != null && target.isEnabled()) {
                        target.requestFocusFromTouch();
                        Rect rect = new Rect();
                        target.getDrawingRect(rect);
                        target.requestRectangleOnScreen(rect, false);
                    }
                }
                return;
            }
            case 16: {
                SessionRecord session = (SessionRecord) this.owner;
                Context context = (Context) this.arg;
                // Acts only if this session is still the pending home request. A session that was
                // already resolved or replaced is ignored.
                if (HomeGuardCoordinator.pendingHomeRequest == session) {
                    session.dispatch = null;
                    session.elapsed = 0L;
                    // Timing fields are cleared and the outcome is recorded as TIMEOUT before any
                    // status text or retry.
                    HomeGuardCoordinator.recordOutcome(session.trace, "TIMEOUT", "no_visibility_callback_5000ms");
                    // The status text is written only in automatic mode.
                    if (new HomeGuardController(context, true, 1).isAutomaticMode()) {
                        new HomeGuardController(context, true, 1).setStatus("未确认进入桌面，请检查系统限制");
                    }
                    // A retry is scheduled 500 ms later only for a session that is still open and
                    // active. The runner is stored on the session.
                    if (!session.closed && session.active) {
                        TaskRunner retry = session.runner = new TaskRunner(29, session);
                        HomeGuardCoordinator.mainHandler.postDelayed(retry, 500L);
                    }
                }
                return;
            }
            case 17: {
                View view = (View) this.arg;
                // Queues the page-ready task on the view's message queue instead of running it
                // now.
                view.post(new PageReadyTask((QuickControlsPresenter) this.owner, 1));
                return;
            }
            case 18: {
                QuickPanelView panel = (QuickPanelView) this.owner;
                TimedList list = (TimedList) this.arg;
                // Layout is skipped once the panel has been released.
                if (!panel.released) {
                    panel.applyLayout(list);
                }
                return;
            }
            case 19: {
                SettingSeekBar seekBar = (SettingSeekBar) this.owner;
                String message = (String) this.arg;
                QuickPanelView panel = seekBar.owner;
                ComponentActivity activity = panel.context;
                String key = seekBar.key;
                // The key is unblocked and feedback cleared before the released check, so the key
                // is freed even after release.
                panel.blockedKeys.remove(key);
                HomeActivity.postFeedback(key, null);
                if (!panel.released) {
                    // An empty message means success: observers are notified and a success toast
                    // is shown. Otherwise the message itself is queued as a toast.
                    if (message.isEmpty()) {
                        panel.controller.notifyObservers();
                        Toaster.showSuccess(activity, "\u8bbe\u7f6e\u5df2\u4fdd\u5b58");
                    } else {
                        Toaster.forActivity(activity).enqueue(message, 2);
                    }
                    panel.refreshState();
                }
                return;
            }
            case 20: {
                HomeToolsActivity tools = (HomeToolsActivity) this.owner;
                String message = (String) this.arg;
                // A non-empty message names the tool to open. An empty one focuses the quick panel
                // item named by the quick-focus extra, unless the header already holds focus.
                if (!message.isEmpty()) {
                    tools.openTool(message);
                } else if (!tools.headerFocused) {
                    tools.quickPanel.focusLater(tools.getIntent().getStringExtra("quick-focus"));
                }
                return;
            }
            case 21: {
                BatchIconDialog dialog = (BatchIconDialog) this.owner;
                WeatherGpuResources catalog = (WeatherGpuResources) this.arg;
                if (!dialog.released) {
                    dialog.catalog = catalog;
                    // Each ready row records its icon id under its package name. A later row with
                    // the same package overwrites an earlier one.
                    for (ChoiceItem item : (List<ChoiceItem>) catalog.rows) {
                        if (item.status.equals("ready")) {
                            dialog.manualPicks.put(item.packageName, item.iconId);
                        }
                    }
                    dialog.populate("batch-tab-ready");
                }
                return;
            }
            case 22: {
                BatchIconDialog dialog = (BatchIconDialog) this.owner;
                IOException error = (IOException) this.arg;
                if (!dialog.released) {
                    // The content is replaced with the IOException's message.
                    dialog.custom.contentLayout.removeAllViews();
                    dialog.custom.addMessage(error.getMessage());
                }
                return;
            }
            case 23: {
                ((BatchIconDialog) this.owner).selectTab((String) this.arg);
                return;
            }
            case 24: {
                SheetDialog sheet = (SheetDialog) this.arg;
                // The sheet is dismissed only when the panel is not busy.
                if (!((BatchModePanel) this.owner).busy) {
                    sheet.dialog.dismiss();
                }
                return;
            }
            case 25: {
                BatchModePanel page = (BatchModePanel) this.owner;
                AppEntry entry = (AppEntry) this.arg;
                // Views update only when the page is alive and active, but the success toast below
                // is shown either way.
                if (!page.destroyed && page.active) {
                    page.updateButtonStates();
                    page.statusView.setText(page.localize("已替换图标", "Icon replaced"));
                }
                Toaster.showSuccess(page.activity, page.localize(TagKeys.concat(new StringBuilder("已替换「"), entry.label, "」图标"), "Icon replaced for " + entry.label));
                return;
            }
            case 26: {
                BatchModePanel page = (BatchModePanel) this.owner;
                Runnable action = (Runnable) this.arg;
                // The action runs only if neither the page nor its activity has been destroyed.
                if (!page.destroyed && !QuietTvUtils.isActivityDestroyed(page.activity)) {
                    action.run();
                }
                return;
            }
            case 27: {
                AppActionDialog holder = (AppActionDialog) this.owner;
                String message = (String) this.arg;
                if (!holder.dismissed) {
                    // A null message falls back to a default text chosen by chooseText, and
                    // panelTwo is disabled in both cases.
                    holder.titleView.setText(message == null ? holder.chooseText("图标读取失败", "Unable to read icon") : message);
                    Toaster.applyStatusIcon(holder.titleView, 2);
                    holder.panelTwo.setEnabled(false);
                }
                return;
            }
            case 28: {
                MaintenanceHelpActivity activity = (MaintenanceHelpActivity) this.owner;
                String message = (String) this.arg;
                // Nothing is shown once the activity is finishing or destroyed.
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    Toaster.forActivity(activity).enqueue(message, 1);
                    activity.refreshStatus();
                }
                return;
            }
            default: {
                ((View) this.arg).post(new HomeTaskRunner((HostActivity) this.owner, 0));
                return;
            }
        }
    }
}
