/*
 * Manages the app-management panel: a row of filter buttons, a list of installed and recoverable
 * apps, and a detail column of actions for the selected app. Apps come from a shared
 * package-change monitor. They are copied into allApps, relabelled from the "dock" preferences,
 * and narrowed into visibleApps by the current filter. renderDetail then rebuilds the detail
 * column from the selection. Background loads and app actions run on the ADB link's executor. The
 * loading, refreshing and attached flags and a load generation counter decide when refreshes,
 * focus moves and actions may start. Panel state round-trips through a Bundle, or through the
 * monitor when no saved Bundle exists.
 */
package app.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.AdapterListUpdateCallback;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.dialog.ToggleTask;
import app.maintenance.FileComparator;

import home.quiet.tv.AppManagementActivity;

import java.util.Objects;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONException;
import org.json.JSONObject;
import app.core.ScreenOffReceiver;
import app.core.TaskRunnable;

public final class AppsPanel extends AppManagementPanel {
    /**
     * Array index is the filterIndex value that applyFilter tests: 0 all, 1 user-installed, 2
     * preinstalled, 3 hidden, 4 disabled, 5 recoverable but not installed.
     */
    public static final String[] FILTER_LABELS = {"全部", "用户应用", "预装应用", "隐藏应用", "已禁用", "可恢复"};
    public final AdbLink adbLink;
    /**
     * Process-wide singleton shared by every panel instance; its lock guards both its item list
     * and pendingExtras.
     */
    public final PackageChangeMonitor changeMonitor;
    /**
     * The ADB link's own executor, so list reloads, uninstall results and sheet actions all queue
     * on the same executor the link uses.
     */
    public final ScheduledExecutorService executor;
    /**
     * Full relabelled and sorted list; it is replaced by syncAllApps and its entries are swapped
     * for relabelled copies by reloadAppNames.
     */
    public final ArrayList<AppEntry2> allApps = new ArrayList<>();
    /**
     * Subset of allApps that passes the current filter; the list adapter and findSelectedApp read
     * from it, and applyFilter rebuilds it.
     */
    public final ArrayList<AppEntry2> visibleApps = new ArrayList<>();
    public LinearLayout detailContainer;
    public AppListView listView;
    public AppListAdapter listAdapter;
    public TextView adbStatusView;
    public final ArrayList<AlphaFadeView> filterButtons = new ArrayList<>();
    public AlphaFadeView refreshButton;
    public final ViewTaskRunnable changeTask = new ViewTaskRunnable(this, 2);
    public final GlobalFocusListener focusListener = new GlobalFocusListener(0, this);
    public final ScreenOffReceiver screenReceiver = new ScreenOffReceiver(3, this);
    /**
     * Last "app-names" JSON that was applied to allApps; reloadAppNames skips relabelling while
     * the stored string still equals it.
     */
    public String appNamesJson = "";
    public final PrefsChangeListener prefsListener = new PrefsChangeListener(0, this);
    /**
     * Tag of a focused view and the package that was selected when it was recorded, set by
     * captureFocus and openSheet for later focus restoration.
     */
    public String focusTag = "", focusedPackage = "";
    /**
     * selectedPackage is empty when nothing is visible; pendingUninstall holds the package
     * awaiting the result with request code 7412.
     */
    public String selectedPackage = "", pendingUninstall = "";
    /**
     * Always kept within 0..FILTER_LABELS.length-1; restored values are clamped in onPanelInit.
     */
    public int filterIndex;
    public AdbSession shell;
    /**
     * First enabled action button added to the detail column; the D-pad right key jumps here from
     * the list, and it is null when no action exists.
     */
    public AlphaFadeView focusTarget;
    /**
     * Saved list scroll position, applied once by the next applyFilter and then cleared.
     */
    public Parcelable scrollState;
    /**
     * Sheet currently open through openSheet; while it is non-null, restoreFocusIfNeeded does not
     * move focus.
     */
    public DesktopBackupManager activeDialog;
    public final ViewTaskRunnable cacheListener = new ViewTaskRunnable(this, 5);
    public CoverSheetController coverSheet;
    public Bundle pendingCoverState;
    /**
     * refreshing marks a requested reload in flight, loading marks that the list or an action is
     * still being checked, and pendingReload records a refresh that was asked for while loading.
     */
    public boolean refreshing, loading, adbConnecting, pendingReload;
    public boolean initialized = true;
    /**
     * Volatile because background tasks read it; true only between onPanelRefresh and
     * onPanelResume.
     */
    public volatile boolean attached;
    /**
     * Incremented by each requestRefresh and by onPanelResume, so a load started earlier carries a
     * number that no longer equals the current one.
     */
    public volatile int loadGeneration;
    public TakeoverRestorer takeoverRestorer;
    public OperationExecutor operationExecutor;
    /**
     * Update count of the monitor at the last syncAllApps, or -1 before any sync.
     */
    public long lastVersion = -1;
    public QrDockController qrDock;
    /**
     * leftPressed swallows left-key events from the first action until key-up; focusDetailsOnLoad
     * asks for the detail focus once loading finishes.
     */
    public boolean leftPressed, focusDetailsOnLoad;
    /**
     * focusKey is the tag of the view to refocus on show; phoneKey is the fingerprint last seen by
     * refreshIfPhoneKeyChanged.
     */
    public String focusKey = "";
    public String phoneKey = "";
    public final TaggedValue adbListener = new TaggedValue(1, this);

    /**
     * Builds the monitor singleton from the application context, so the long-lived instance does
     * not keep this activity alive.
     */
    public AppsPanel(AppManagementActivity activity) {
        super(activity);
        this.adbLink = AdbLink.getInstance(activity);
        PackageChangeMonitor monitor;
        // Class-level lock makes the lazy creation race-free when two panels are constructed at
        // the same time.
        synchronized (PackageChangeMonitor.class) {
            if (PackageChangeMonitor.instance == null) {
                PackageChangeMonitor.instance = new PackageChangeMonitor(activity.getApplicationContext());
            }
            monitor = PackageChangeMonitor.instance;
        }
        this.changeMonitor = monitor;
        this.executor = (ScheduledExecutorService) adbLink.executor;
    }

    @Override
    public final void onPanelInit(Bundle savedState) {
        takeoverRestorer = new TakeoverRestorer(this, 0);
        this.operationExecutor = new OperationExecutor(this);
        this.shell = (AdbSession) adbLink.session;
        this.coverSheet = new CoverSheetController(activity);
        qrDock = new QrDockController(activity);
        LinearLayout panel = createContentLayout();
        LinearLayout header = headerView;
        rootLayout.setClipChildren(false);
        rootLayout.setClipToPadding(false);
        panel.setClipChildren(false);
        panel.setClipToPadding(false);
        headerView.getLayoutParams().height = activity.toPixels(34.56f);
        ((LinearLayout.LayoutParams) panel.getLayoutParams()).topMargin = activity.toPixels(12f);
        // Each button gets a generated id and an "app-filter-N" tag so focus links and tag lookups
        // can find it; the filter index is captured in its ChannelTask.
        for (int i = 0; i < FILTER_LABELS.length; i++) {
            final int filterId = i;
            AlphaFadeView filterBtn = activity.createButton(FILTER_LABELS[i], new ChannelTask(this, filterId, 2));
            filterBtn.setId(View.generateViewId());
            filterBtn.setTag("app-filter-" + filterId);
            filterBtn.setTextSize(0, density * 12f);
            filterBtn.setPadding(activity.toPixels(9f), 0, activity.toPixels(9f), activity.toPixels(3f));
            filterBtn.setBackgroundDrawable(new FocusRingDrawable(this, true));
            filterBtn.setTextColor(RoundedDrawable.buildStateList(-1275068417));
            filterBtn.setOnFocusChangeListener(new FocusChangeHandler2(filterId, 0, this));
            filterBtn.setOnKeyListener(new KeyNavListener(filterId, 0, this));
            filterBtn.setNextFocusUpId(activity.getSelectedButton().getId());
            filterButtons.add(filterBtn);
            LinearLayout.LayoutParams filterParams = new LinearLayout.LayoutParams(-2,
                    activity.toPixels(33f));
            // Only buttons after the first get a gap, so the row starts flush with the header.
            if (filterId > 0) {
                filterParams.leftMargin = activity.toPixels(12f);
            }
            header.addView(filterBtn, filterParams);
        }
        // Explicit left/right links between neighbours; the first button has no left link and the
        // last none to the right, leaving those edges to default focus search.
        for (int i = 0; i < filterButtons.size(); i++) {
            Button button = filterButtons.get(i);
            if (i > 0) {
                button.setNextFocusLeftId(filterButtons.get(i - 1).getId());
            }
            if (i + 1 < filterButtons.size()) {
                button.setNextFocusRightId(filterButtons.get(i + 1).getId());
            }
        }
        // Zero-width view with weight 1 takes the leftover width, pushing the refresh button and
        // ADB status to the right end.
        header.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1f));
        refreshButton = activity.createButton("刷新", new ViewTaskRunnable(this, 0));
        refreshButton.setTag("apps-refresh");
        refreshButton.setId(View.generateViewId());
        refreshButton.setTextSize(0, density * 12f);
        refreshButton.setPadding(activity.toPixels(9f), 0, activity.toPixels(9f), 0);
        refreshButton.setBackgroundDrawable(new RoundedDrawable(density, 999f, 999f, 234881023, 536870911, false, false));
        refreshButton.setOnKeyListener(new KeyHandler(0, this));
        LinearLayout.LayoutParams refreshParams = new LinearLayout.LayoutParams(
                activity.toPixels(72f), activity.toPixels(33f));
        refreshParams.rightMargin = activity.toPixels(12f);
        header.addView(refreshButton, refreshParams);
        adbStatusView = activity.createDimmedText("ADB 未连接", 12);
        adbStatusView.setTag("apps-connection");
        adbStatusView.setGravity(8388629);
        adbStatusView.setFocusable(false);
        adbStatusView.setClickable(false);
        header.addView(adbStatusView, new LinearLayout.LayoutParams(-2, -1));
        updateAdbStatus();
        LinearLayout appRows = activity.createRow();
        appRows.setGravity(48);
        appRows.setClipChildren(false);
        appRows.setClipToPadding(false);
        panel.addView(appRows, new LinearLayout.LayoutParams(-1, -1));
        FrameLayout listArea = new FrameLayout(activity);
        listArea.setClipChildren(false);
        listArea.setClipToPadding(false);
        // The list and detail columns split the row width in a 40:57 weight ratio.
        appRows.addView(listArea, new LinearLayout.LayoutParams(0, -1, 40f));
        listView = new AppListView(this, 0);
        listView.setLayoutManager(new LinearLayoutManager(activity));
        listAdapter = new AppListAdapter(this, 0);
        listView.setAdapter(listAdapter);
        listView.setItemAnimator(null);
        listView.setClipToPadding(false);
        listView.setClipChildren(true);
        listView.setVerticalScrollBarEnabled(false);
        listView.setPadding(activity.toPixels(12.36f),
                activity.toPixels(11.88f),
                activity.toPixels(12.36f),
                activity.toPixels(14.76f));
        // Negative margins let the list extend 9 scaled units beyond its frame on every side;
        // clipping is turned off on the parents so that overhang stays visible.
        FrameLayout.LayoutParams listParams = new FrameLayout.LayoutParams(-1, -1);
        listParams.setMargins(activity.toPixels(-9f),
                activity.toPixels(-9f),
                activity.toPixels(-9f),
                activity.toPixels(-9f));
        listArea.addView(listView, listParams);
        ClippingScrollView detail = new ClippingScrollView(activity, 1);
        detail.setFillViewport(true);
        detail.setVerticalScrollBarEnabled(false);
        detail.setClipToPadding(false);
        detail.setClipChildren(false);
        detail.setBackgroundDrawable(activity.createGradientBackground(15f,
                234881023, 234881023, 536870911));
        detailContainer = activity.createColumn();
        detailContainer.setClipChildren(false);
        detailContainer.setClipToPadding(false);
        detailContainer.setGravity(1);
        detailContainer.setPadding(activity.toPixels(25f), activity.toPixels(27f),
                activity.toPixels(25f), activity.toPixels(22f));
        detail.addView(detailContainer);
        LinearLayout.LayoutParams detailParams = new LinearLayout.LayoutParams(0, -1, 57f);
        detailParams.setMargins(activity.toPixels(28f), activity.toPixels(2.88f), 0, 0);
        appRows.addView(detail, detailParams);
        // With no saved Bundle, state comes from the monitor's pendingExtras, written by
        // onPanelDestroy; it is copied under the monitor's lock.
        Bundle initial = null;
        if (savedState == null) {
            PackageChangeMonitor monitor = changeMonitor;
            synchronized (monitor) {
                if (monitor.pendingExtras != null) {
                    initial = new Bundle(monitor.pendingExtras);
                }
            }
        } else {
            initial = savedState;
        }
        if (initial != null) {
            scrollState = initial.getParcelable("app-scroll");
            focusKey = initial.getString("app-focus", "");
            phoneKey = initial.getString("app-phone-key", "");
        }
        // Selection, filter and cover state are read from the same source as scroll and focus: the
        // saved Bundle when present, otherwise the monitor snapshot.
        if (savedState != null) {
            initial = savedState;
        }
        if (initial != null) {
            selectedPackage = initial.getString("selected", "");
            pendingUninstall = initial.getString("app-uninstall-pending", "");
            // Clamps the restored filter into range: a stored 9 becomes 5 and a stored -3 becomes
            // 0.
            filterIndex = Math.max(0, Math.min(filterButtons.size() - 1, initial.getInt("filter", 0)));
            pendingCoverState = initial.getBundle("app-cover");
            focusDetailsOnLoad = initial.getBoolean("focus-details-on-load");
        } else {
            String openPackage = activity.getIntent().getStringExtra("selected-package");
            if (openPackage != null) {
                selectedPackage = openPackage;
            }
            focusDetailsOnLoad = activity.getIntent().getBooleanExtra("focus-app-details", false);
        }
        // A non-empty requested package in the intent always wins and resets the filter to 0, the
        // only filter that includes every app, so the package is visible if it is in the list.
        String requestedPackage = activity.getIntent().getStringExtra("selected-package");
        if (requestedPackage != null && !requestedPackage.isEmpty()) {
            selectedPackage = requestedPackage;
            filterIndex = 0;
            focusDetailsOnLoad = activity.getIntent().getBooleanExtra("focus-app-details", false);
        }
        // When the monitor has no data yet, lists stay empty until a later refresh fills them.
        if (changeMonitor.isReady()) {
            syncAllApps();
            reloadAppNames(false);
            applyFilter(false);
        }
        rootLayout.getViewTreeObserver().addOnGlobalFocusChangeListener(focusListener);
        // Package broadcasts carry a package: data URI, so the filter needs the "package" scheme
        // to match any of the three actions.
        IntentFilter packageFilter = new IntentFilter("android.intent.action.PACKAGE_ADDED");
        packageFilter.addAction("android.intent.action.PACKAGE_REMOVED");
        packageFilter.addAction("android.intent.action.PACKAGE_CHANGED");
        packageFilter.addDataScheme("package");
        registerReceiver(screenReceiver, packageFilter);
    }

    @Override
    public final void onPanelRefresh() {
        active = true;
        attached = true;
        // addIfAbsent keeps the listener from being added twice when this runs again without an
        // intervening detach.
        changeMonitor.listeners.addIfAbsent(changeTask);
        getSharedPreferences("dock", 0).registerOnSharedPreferenceChangeListener(prefsListener);
        // Resync only when the monitor has changed since the last syncAllApps, comparing its
        // update count with lastVersion.
        if (changeMonitor.isReady() && lastVersion != changeMonitor.getUpdateCount()) {
            syncAllApps();
            // Clearing the cached JSON makes the comparison in reloadAppNames fail, so the freshly
            // copied entries get their custom names again.
            appNamesJson = "";
            reloadAppNames(true);
        }
        // Runs after attached is set, so a change in the stored names also refilters the list.
        reloadAppNames(false);
        refreshIfPhoneKeyChanged();
        PairingManager.getInstance(activity).addCacheListener(cacheListener);
        ((CopyOnWriteArrayList) adbLink.listeners).addIfAbsent(adbListener);
        if (adbLink.isConnected()) {
            adbLink.restart();
        }
        ((ToggleControl) adbLink.connector).connect(false);
        updateAdbStatus();
        // The assignment records whether the monitor considers its data stale for this shell; only
        // a stale result starts a reload.
        if (initialized = changeMonitor.isStale(shell)) {
            requestRefresh();
        }
        Bundle cover = pendingCoverState;
        // The pending cover state is consumed once and cleared first, so a later refresh cannot
        // reopen the same sheet.
        if (cover != null) {
            pendingCoverState = null;
            CoverSheetController controller = coverSheet;
            Concurrency.ConfigLoadedRunnable restoreRefresh = new Concurrency.ConfigLoadedRunnable(this, cover, 21);
            String packageName = cover.getString("package", "");
            if (!ComponentChecker.isCoverAllowed(controller.context, packageName)) {
                return;
            }
            CoverStore store = controller.cache;
            String candidateName = cover.getString("candidate");
            // Only accept candidate files named like the cover store writes them
            File candidate;
            if (candidateName != null && candidateName.matches("cover-[a-f0-9-]{36}\\.png")) {
                candidate = new File((File) store.coverDir, candidateName);
            } else {
                candidate = null;
            }
            // The sheet is reopened unless the saved state was mid-commit and the store already
            // reports the candidate as the package's cover, meaning the commit had completed.
            if (candidate == null || !candidate.equals(controller.cache.findCoverFile(packageName)) || !cover.getBoolean("committing")) {
                controller.show(packageName, cover.getString("label", packageName), restoreRefresh);
                if (controller.dialogHolder != null) {
                    if (candidate != null && candidate.isFile()) {
                        controller.candidateFile = candidate;
                        try {
                            // Decoding failure or running out of memory leaves the bitmap null,
                            // which the next check handles by deleting the candidate and asking
                            // for a new upload.
                            controller.candidateBitmap = AppHelpers.decodeScaledBitmap(candidate, 360);
                        } catch (RuntimeException | OutOfMemoryError error) {
                            controller.candidateBitmap = null;
                        }
                        if (controller.candidateBitmap == null) {
                            controller.deleteCandidate();
                            controller.statusMessage = "无法读取待确认封面，请重新上传";
                        }
                    }
                    // The chosen flag is only restored when the candidate image actually loaded.
                    controller.chosen = controller.candidateBitmap != null
                            && cover.getBoolean("chosen");
                    controller.wide = cover.getBoolean("upload", true);
                    controller.restoreDefault = cover.getBoolean("restore-confirmation");
                    controller.buildContent();
                    if (!controller.wide) {
                        controller.cancelTask();
                    }
                }
            }
        }
    }

    @Override
    public final void onPanelCreate(Bundle outState) {
        writeState(outState);
        outState.putBoolean("focus-details-on-load", focusDetailsOnLoad);
        coverSheet.saveState(outState);
    }

    @Override
    public final void onPanelResume() {
        attached = false;
        changeMonitor.listeners.remove(changeTask);
        getSharedPreferences("dock", 0).unregisterOnSharedPreferenceChangeListener(prefsListener);
        qrDock.dismiss();
        DialogRegistry.dismissPinDialog(activity);
        PairingManager.getInstance(activity).removeCacheListener(cacheListener);
        adbLink.removeListener(adbListener);
        pendingReload = false;
        // Advancing the generation makes any load already queued by requestRefresh carry a stale
        // number.
        loadGeneration++;
        // Loading is cleared only when it came from a refresh; a loading flag set by runAction is
        // left as is.
        if (refreshing) {
            loading = false;
        }
        refreshing = false;
        updateRefreshLabel();
        CoverSheetController controller = coverSheet;
        // During a configuration change an open cover sheet is marked applied before it is
        // dismissed below.
        if (activity.isChangingConfigurations() && controller.dialogHolder != null) {
            controller.saveState(new Bundle());
            controller.applied = true;
        }
        controller.dismiss();
        DesktopBackupManager holder = activeDialog;
        if (holder != null) {
            ((FocusAwareDialog) holder.store).dismiss();
        }
    }

    @Override
    public final void onPanelPause() {
        changeMonitor.listeners.remove(changeTask);
        rootLayout.getViewTreeObserver().removeOnGlobalFocusChangeListener(focusListener);
        PairingManager.getInstance(activity).removeCacheListener(cacheListener);
        adbLink.removeListener(adbListener);
        // The only place the receiver registered in onPanelInit is unregistered.
        unregisterReceiver(screenReceiver);
        getSharedPreferences("dock", 0).unregisterOnSharedPreferenceChangeListener(prefsListener);
        qrDock.dismiss();
        CoverSheetController controller = coverSheet;
        controller.finished = true;
        controller.dismiss();
        controller.executor.shutdown();
    }

    @Override
    public final void onPanelDestroy() {
        Bundle snapshot = new Bundle();
        writeState(snapshot);
        PackageChangeMonitor monitor = changeMonitor;
        synchronized (monitor) {
            // A copy is stored under the monitor's lock, matching the locked read in onPanelInit.
            monitor.pendingExtras = new Bundle(snapshot);
        }
        active = false;
    }

    /**
     * Writes the keys that onPanelInit reads back; scroll is saved only once a layout manager is
     * set.
     */
    public final void writeState(Bundle outState) {
        outState.putString("selected", selectedPackage);
        outState.putString("app-uninstall-pending", pendingUninstall);
        outState.putInt("filter", filterIndex);
        outState.putString("app-focus", focusKey);
        outState.putString("app-phone-key", phoneKey);
        if (listView.getLayoutManager() != null) {
            outState.putParcelable("app-scroll", listView.getLayoutManager().onSaveInstanceState());
        }
    }

    /**
     * Copies the items and reads the update count under one monitor lock, so lastVersion always
     * describes exactly the list copied.
     */
    public final void syncAllApps() {
        synchronized (changeMonitor) {
            allApps.clear();
            allApps.addAll(changeMonitor.copyItems());
            lastVersion = changeMonitor.getUpdateCount();
        }
    }

    /**
     * Relabels every entry only when the stored names JSON differs from appNamesJson. Each entry
     * is replaced with a copy whose display name is the custom name, or the original label when
     * none is set, and the list is re-sorted. The filter is reapplied only while attached; force
     * is passed through to applyFilter.
     */
    public final void reloadAppNames(boolean force) {
        SharedPreferences dock = getSharedPreferences("dock", 0);
        // The default "{}" means a missing preference compares as an empty JSON object.
        if (!dock.getString("app-names", "{}").equals(appNamesJson)) {
            appNamesJson = dock.getString("app-names", "{}");
            if (attached) {
                captureFocus();
            }
            for (int i = 0; i < allApps.size(); i++) {
                // Entries are copied before editing and written back with set, so the list items
                // are replaced rather than changed in place.
                AppEntry2 app = allApps.get(i).copy();
                String packageName = app.packageName;
                String displayName = app.label;
                String customName;
                try {
                    // The whole JSON is re-parsed for every app; a parse error becomes an
                    // IllegalStateException rather than being skipped.
                    customName = new JSONObject(dock.getString("app-names", "{}")).optString(packageName, "");
                } catch (JSONException error) {
                    throw new IllegalStateException("应用名称设置无法读取", error);
                }
                if (!customName.isEmpty()) {
                    displayName = customName;
                }
                app.activityName = displayName;
                allApps.set(i, app);
            }
            Collections.sort(allApps, new FileComparator(10));
            // When detached, only allApps changes; visibleApps and the views catch up on the next
            // applyFilter.
            if (attached) applyFilter(force);
        }
    }

    /**
     * Rebuilds visibleApps from allApps for filterIndex, updates the button states, fixes up the
     * selection, pushes a diff to the adapter and refreshes the detail and focus. force is handed
     * to the diff callback and also suppresses re-rendering when the selection is unchanged.
     */
    public final void applyFilter(boolean force) {
        boolean hadListFocus = listView.hasFocus();
        AppEntry2 oldSelection = findSelectedApp();
        // The previous list is copied before clearing so DiffUtil can compare old and new rows.
        ArrayList<AppEntry2> previousVisible = new ArrayList<>(visibleApps);
        visibleApps.clear();
        SharedPreferences dock = getSharedPreferences("dock", 0);
        ChildModeStore store = new ChildModeStore(this, 1);
        for (AppEntry2 app : allApps) {
            int filter = filterIndex;
            // The combined test is true when filters 0, 1, 2, 4 and 5 would reject the app: 0
            // keeps all, 1 keeps installed non-preinstalled apps, 2 keeps preinstalled, 4 keeps
            // installed disabled apps, and 5 keeps recoverable apps that are not installed.
            if (filter != 0 && (filter != 1 || app.preinstalled || !app.installed)
                    && (filter != 2 || !app.preinstalled)
                    && (filter != 4 || !app.installed || app.enabled)
                    && (filter != 5 || !app.recoverable || app.installed)) {
                // Only the hidden-apps filter can still include this app
                if (filter != 3 || !app.installed) {
                    continue;
                }
                JSONObject hiddenApps;
                try {
                    hiddenApps = new JSONObject(dock.getString("hidden-apps", "{}"));
                } catch (JSONException error) {
                    throw new IllegalStateException("无法读取隐藏应用", error);
                }
                // Filter 3 keeps an installed app only if its package is a key in "hidden-apps"
                // and its child-mode rule is not locked.
                if (!hiddenApps.has(app.packageName) || store.getRuleOrDefault(app.packageName).locked) {
                    continue;
                }
            }
            visibleApps.add(app);
        }
        // The selected state and typeface are reset on every button, so exactly the button at
        // filterIndex shows as selected.
        for (int i = 0; i < filterButtons.size(); i++) {
            filterButtons.get(i).setSelected(i == filterIndex);
            Button button = filterButtons.get(i);
            boolean selected = i == filterIndex;
            button.setTypeface(HostActivity.createSansTypeface(selected));
        }
        boolean stillVisible = false;
        for (AppEntry2 app : visibleApps) if (app.packageName.equals(selectedPackage)) {
            stillVisible = true;
        }
        // If the selection was filtered out it moves to the first visible app, or to "" when none
        // remain; with visible [p1, p2] and selection p9, it becomes p1.
        if (!stillVisible) {
            selectedPackage = visibleApps.isEmpty() ? "" : visibleApps.get(0).packageName;
        }
        // calculateDiff runs on the calling thread; the resulting inserts, removes and moves go
        // straight to the adapter.
        DiffUtil.DiffResult diff = DiffUtil.calculateDiff(new ListDiffCallback(this, previousVisible, force));
        diff.dispatchUpdatesTo(new AdapterListUpdateCallback(listAdapter));
        if (scrollState != null) {
            listView.getLayoutManager().onRestoreInstanceState(scrollState);
            scrollState = null;
        }
        // The detail is rebuilt unless this is a forced pass whose selection still matches the old
        // one by isSameAs.
        if (!force || oldSelection == null || !oldSelection.isSameAs(findSelectedApp())) {
            renderDetail();
        }
        // If the list held focus, the rebuild may have removed the focused row, so list focus is
        // restored on a later frame.
        if (hadListFocus) {
            postFocusRestore(false);
        } else {
            restoreFocusIfNeeded();
        }
        // Handles a request to focus the detail column once loading ends. If the selection no
        // longer equals the intent's package, or the detail has no action to focus, the request is
        // dropped. A package mismatch also shows a toast, and focus returns to the list with
        // auto-scroll.
        if (focusDetailsOnLoad && !loading && attached) {
            String requestedPackage = activity.getIntent().getStringExtra("selected-package");
            if (!selectedPackage.equals(requestedPackage) || focusTarget == null) {
                focusDetailsOnLoad = false;
                if (!selectedPackage.equals(requestedPackage)) {
                    showToast("此应用已不可用，请重新选择");
                }
                postFocusRestore(true);
            } else {
                focusTarget.post(new Concurrency.ConfigLoadedRunnable(this, focusTarget, 22));
            }
        }
    }

    /**
     * An IOException while building the fingerprint leaves phoneKey unchanged and triggers
     * nothing.
     */
    public final void refreshIfPhoneKeyChanged() {
        String fingerprint;
        try {
            fingerprint = buildPhoneKey();
        } catch (IOException error) {
            return;
        }
        // phoneKey is saved in the state Bundle, so after recreation an unchanged fingerprint
        // causes no refilter.
        if (!fingerprint.equals(phoneKey)) {
            phoneKey = fingerprint;
            if (attached) {
                captureFocus();
                reloadAppNames(false);
                applyFilter(false);
            }
        }
    }

    /**
     * Concatenates the catalog preview JSON, the dock package list and the boot-app package; any
     * change in one of the three changes the key.
     */
    public final String buildPhoneKey() throws IOException {
        Context context = activity;
        return PackageCatalog.getInstance(context).toPreviewJson().toString()
                + new ChildModeStore(context, 2).loadDockPackages().toString()
                + context.getSharedPreferences("boot-app", 0).getString("package", "");
    }

    /**
     * Records focus only when it lies inside the detail column on a view with a String tag;
     * otherwise the previous focusTag and focusedPackage are kept.
     */
    public final void captureFocus() {
        View focused = detailContainer.findFocus();
        if (focused == null || !(focused.getTag() instanceof String)) return;
        focusTag = (String) focused.getTag();
        focusedPackage = selectedPackage;
    }

    /**
     * Starts a background reload on the executor unless the panel is detached, a refresh is
     * already running, or something is loading, in which case the request is queued through
     * pendingReload.
     */
    public final void requestRefresh() {
        if (!attached) {
            // While detached the request only sets initialized and returns.
            initialized = true;
            return;
        }
        if (refreshing) return;
        if (loading) {
            pendingReload = true;
            return;
        }
        captureFocus();
        refreshing = true;
        // Loading is only set when the monitor has no data yet; in that case the detail shows a
        // reading placeholder until the load ends.
        loading = !changeMonitor.isReady();
        // The task gets this generation number; onPanelResume and later refreshes advance it past
        // the captured value.
        int currentGeneration = ++loadGeneration;
        updateRefreshLabel();
        if (loading) renderDetail();
        executor.execute(new ChannelTask(this, currentGeneration, 0));
    }

    @Override
    public final void handleBack() {
        if (detailContainer.hasFocus()) {
            postFocusRestore(false);
            return;
        }
        closeActivity();
    }

    @Override
    public final boolean onKeyDown(KeyEvent event) {
        int keyCode = event.getKeyCode();
        // Right on key-down from the list goes to the first action button rather than the nearest
        // view.
        if (event.getAction() == 0 && listView.hasFocus() && keyCode == 22 && focusTarget != null) {
            focusTarget.requestFocus();
            return true;
        }
        Activity activity = this.activity;
        // Up from the first row moves focus to the active filter button rather than letting focus
        // search pick one.
        if (keyCode == 19 && event.getAction() == 0 && listView.hasFocus()) {
            View focused = listView.findContainingItemView(activity.getCurrentFocus());
            RecyclerView.ViewHolder holder = focused == null ? null : listView.getChildViewHolder(focused);
            if (holder != null) {
                // Position of the focused row within its bound adapter, -1 when unknown
                int position = -1;
                if (holder.bindingAdapter != null) {
                    RecyclerView owner = holder.ownerRecyclerView;
                    if (owner != null) {
                        RecyclerView.Adapter adapter = owner.getAdapter();
                        if (adapter != null) {
                            int adapterPosition = holder.ownerRecyclerView.getAdapterPositionInRecyclerView(holder);
                            // The position is trusted only when the holder is bound to the same
                            // adapter the RecyclerView currently holds; otherwise it stays -1.
                            if (adapterPosition != -1 && holder.bindingAdapter == adapter) {
                                position = adapterPosition;
                            }
                        }
                    }
                }
                if (position == 0) {
                    filterButtons.get(filterIndex).requestFocus();
                    return true;
                }
            }
        }
        // Left from the first action is consumed on key-down and on repeats, and focus goes back
        // to the list only on key-up, so one press makes a single move.
        if (keyCode == 21) {
            if (event.getAction() == 0 && detailContainer.hasFocus() && activity.getCurrentFocus() == focusTarget) {
                leftPressed = true;
                return true;
            }
            if (leftPressed) {
                if (event.getAction() == 1) {
                    leftPressed = false;
                    postFocusRestore(false);
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public final void onPanelShow() {
        View focused = rootLayout.findViewWithTag(focusKey);
        if (focused != null && focused.isShown() && focused.isEnabled()
                && focused.requestFocusFromTouch()) return;
        if (focusKey.startsWith("managed-app-") || focusKey.startsWith("app-action-")) {
            postFocusRestore(true);
            return;
        }
        ((Button) filterButtons.get(filterIndex)).requestFocus();
    }

    @Override
    public final void setModel(PopupContentView model) {
        // Adds an autostart menu entry to the popup before the base class sets the model.
        activity.addMenuItem(model, "应用自启", new ViewTaskRunnable(this, 4));
        super.setModel(model);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 7412 with a pending package is handled; the package is cleared first
        // so a repeated result cannot run twice.
        if (requestCode != 7412 || pendingUninstall.isEmpty()) return;
        String packageName = pendingUninstall;
        pendingUninstall = "";
        executor.execute(new TaskRunnable(this, packageName, resultCode, 5));
    }

    /**
     * Linear search over visibleApps; returns null when the selected package is filtered out or
     * empty.
     */
    public final AppEntry2 findSelectedApp() {
        for (AppEntry2 app : visibleApps) {
            if (app.packageName.equals(selectedPackage)) return app;
        }
        return null;
    }

    /**
     * Ignored when the activity is destroyed, the panel is detached or another app is selected.
     */
    public final void onCoverChanged(String packageName) {
        if (!QuietTvUtils.isActivityDestroyed(activity) && attached && selectedPackage.equals(packageName)) {
            renderDetail();
            // This tag is built by addActionButton from the cover button's text, so it only
            // matches while that label stays the same.
            View coverAction = detailContainer.findViewWithTag("app-action-更换封面");
            if (coverAction != null) {
                coverAction.requestFocusFromTouch();
                return;
            }
            postFocusRestore(false);
        }
    }

    /**
     * Rebuilds the detail column from scratch and resets focusTarget, so the first enabled button
     * added becomes the new right-key target. It adds the icon, names, status lines, then action
     * buttons filtered by hidden state, child mode, protection, cover permission and the ADB
     * shell. A restricted app, a protected app without cover permission, or a loading state ends
     * the method early after showing a note.
     */
    public final void renderDetail() {
        View detailAction;
        if (detailContainer == null) return;
        updateAdbStatus();
        detailContainer.removeAllViews();
        focusTarget = null;
        AppEntry2 app = findSelectedApp();
        AppManagementActivity host = activity;
        // With no selection, only a centred message is shown; its text depends on whether loading
        // is set.
        if (app == null) {
            detailContainer.setGravity(17);
            TextView info = host.createCenteredText(loading ? "正在读取应用…" : "没有符合条件的应用", 11);
            info.setTextSize(0, density * 10.848f);
            info.setTextColor(-1275068417);
            detailContainer.addView(info);
            return;
        }
        String packageName = app.packageName;
        detailContainer.setGravity(1);
        detailAction = createIconView(app.icon, 67f);
        // Default icons get a much larger inset than app-provided ones.
        int iconPadding = host.toPixels(app.defaultIcon ? 9.38f : 0.75f);
        detailAction.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);
        detailContainer.addView(detailAction);
        addPanel(detailContainer, 16);
        TextView name = host.createCenteredText(app.activityName, 26);
        styleText(name, 26f, 36.4f, -1);
        name.setTypeface(Typeface.create("sans-serif-medium", 0));
        name.setMaxLines(2);
        name.setEllipsize(TextUtils.TruncateAt.END);
        detailContainer.addView(name, new LinearLayout.LayoutParams(-1, -2));
        SharedPreferences dock = getSharedPreferences("dock", 0);
        String customName;
        try {
            customName = new JSONObject(dock.getString("app-names", "{}")).optString(app.packageName, "");
        } catch (JSONException error) {
            throw new IllegalStateException("应用名称设置无法读取", error);
        }
        // The original label appears under the name only when a custom name is set for the
        // package.
        if (!customName.isEmpty()) {
            addPanel(detailContainer, 5);
            TextView subName = host.createCenteredText("原名称：" + app.label, 12);
            styleText(subName, 12f, 20.4f, -1275068417);
            detailContainer.addView(subName);
        }
        addPanel(detailContainer, 10);
        // Status is recoverable or not installed when the app is missing, otherwise enabled or
        // disabled, followed by preinstalled or user app.
        TextView meta = host.createCenteredText(
                (!app.installed ? (app.recoverable ? "可恢复安装" : "未安装")
                        : (app.enabled ? "已启用" : "已禁用"))
                        + "  " + (app.preinstalled ? "预装应用" : "用户应用"), 12);
        styleText(meta, 12f, 20.4f, -1275068417);
        detailContainer.addView(meta);
        // A negative cache size means unknown; otherwise it is formatted as a short file size.
        String cacheSize = app.cacheSize >= 0 ? Formatter.formatShortFileSize(this, app.cacheSize) : "大小未知";
        addPanel(detailContainer, 20);
        TextView detailInfo = host.createCenteredText(
                app.packageName + "\n版本 " + app.version + "  " + cacheSize, 12);
        styleText(detailInfo, 12f, 21.6f, -1275068417);
        detailContainer.addView(detailInfo, new LinearLayout.LayoutParams(-1, -2));
        // Weighted spacer pushes the buttons to the bottom of the column, since the scroll view
        // fills its viewport.
        detailContainer.addView(new View(this), new LinearLayout.LayoutParams(1, 0, 1f));
        addPanel(detailContainer, 18);
        dock = getSharedPreferences("dock", 0);
        JSONObject hiddenApps;
        try {
            hiddenApps = new JSONObject(dock.getString("hidden-apps", "{}"));
        } catch (JSONException error) {
            throw new IllegalStateException("无法读取隐藏应用", error);
        }
        boolean hidden = hiddenApps.has(packageName);
        boolean childProtected = new ChildModeStore(this, 1).getRuleOrDefault(packageName).locked;
        // The restore-visibility button sits on its own row above the others and is withheld for
        // child-locked apps.
        if (!loading && hidden && !childProtected) {
            FlowLayout actionRow = new FlowLayout(this);
            detailContainer.addView(actionRow, new LinearLayout.LayoutParams(-1, -2));
            addActionButton(actionRow, host.createButton("恢复显示", new AppActionTask(this, app, 0)));
            addPanel(detailContainer, 9);
        }
        FlowLayout row = new FlowLayout(this);
        detailContainer.addView(row, new LinearLayout.LayoutParams(-1, -2));
        if (!loading && AppNameStore.isDockable(this, app)) {
            addActionButton(row, host.createButton("重命名", new AppActionTask(this, app, 1)));
        }
        if (!loading) {
            ChildModeStore store = new ChildModeStore(this, 0);
            boolean autoStart = app.packageName.equals(store.getBootPackage());
            // The autostart toggle always shows for the current boot package; for others it needs
            // an installed, enabled app with a launch intent.
            if (autoStart || app.installed && app.enabled
                    && store.launchIntentFor(app.packageName) != null) {
                addActionButton(row, host.createButton(autoStart ? "关闭开机自启" : "设为开机自启",
                        new AppActionTask(this, app, 8)));
            }
        }
        // Protection reason is requested with true here and with false in canHideApp; an empty
        // string means unprotected.
        String protection = operationExecutor.getProtectionReason(app, true);
        // Restricted apps show only the read-only note; later buttons are skipped, while rename
        // and autostart were already added.
        if (ComponentChecker.isRestricted(this, app.packageName)) {
            addReadOnlyNote(protection);
            return;
        }
        boolean cover = ComponentChecker.isCoverAllowed(this, app.packageName);
        // Without cover permission a protection reason ends the detail; dockable apps get a
        // generic note instead of the reason text.
        if (!cover && !protection.isEmpty()) {
            addReadOnlyNote(AppNameStore.isDockable(this, app) ? "系统操作受保护" : protection);
            return;
        }
        // While loading, a checking message replaces the remaining buttons.
        if (loading) {
            detailAction = host.createCenteredText("正在核对实际状态…", 12);
            detailContainer.addView(detailAction);
            return;
        }
        if (!hidden && !childProtected && canHideApp(app)) {
            addActionButton(row, host.createButton("隐藏应用", new AppActionTask(this, app, 2)));
        }
        if (cover) {
            addActionButton(row, host.createButton("更换封面", new AppActionTask(this, app, 3)));
            AlphaFadeView restore = host.createButton("恢复默认封面", new AppActionTask(this, app, 4));
            boolean custom = CoverStore.getInstance(this).hasCover(app.packageName);
            // The restore-default button is disabled and unfocusable when no custom cover exists,
            // so it cannot become focusTarget.
            restore.setEnabled(custom);
            restore.setFocusable(custom);
            restore.setAlpha(1f);
            addActionButton(row, restore);
        }
        // Each available action gets a button whose task carries both the app and the action.
        ArrayList<AppAction> actions = operationExecutor.getAvailableActions(app);
        if (!actions.isEmpty()) {
            for (int i = 0; i < actions.size(); i++) {
                AppAction action = actions.get(i);
                addActionButton(row, host.createButton(action.label,
                        new app.action.DispatchTask(this, app, action, 9)));
            }
        } else if (app.preinstalled && protection.isEmpty()) {
            addPanel(detailContainer, 10);
            TextView unavailable = host.createCenteredText(shell.isConnected()
                    ? "本机规则或系统暂不支持此操作" : "连接管理后可查看可用操作", 11);
            detailContainer.addView(unavailable);
        }
        // The uninstall button is offered only when the shell is not connected, for installed user
        // apps with no protection reason.
        if (!shell.isConnected() && !app.preinstalled && app.installed && protection.isEmpty()) {
            addActionButton(row, host.createButton("卸载应用", new AppActionTask(this, app, 5)));
        }
    }

    /**
     * Applies the shared pill style, tags the button "app-action-" plus its text, and adds it to
     * the row. The first enabled button becomes focusTarget.
     */
    public final void addActionButton(FlowLayout row,
                                      AlphaFadeView button) {
        button.setOnTouchListener(new ClickTouchListener(button));
        button.setSingleLine();
        button.setTextSize(0, density * 11.712f);
        button.setPadding(activity.toPixels(13.71f), 0, activity.toPixels(13.71f), 0);
        button.setBackgroundDrawable(new RoundedDrawable(density, 999f, 999f, 234881023, 536870911, false, false));
        // ColorStateList uses the first matching state set: disabled first, then focused in a
        // focused window, then the default.
        button.setTextColor(new ColorStateList(new int[][]{
                {-android.R.attr.state_enabled},
                {android.R.attr.state_focused, android.R.attr.state_window_focused},
                new int[0]
        }, new int[]{-1, -436207616, -1}));
        button.setId(View.generateViewId());
        button.setTag("app-action-" + button.getText());
        row.addView(button, new ViewGroup.LayoutParams(-2,
                activity.toPixels(34.56f)));
        if (button.isEnabled() && focusTarget == null) {
            focusTarget = button;
        }
    }

    /**
     * Uses the non-detail form of the protection check, which can differ from the one renderDetail
     * displays.
     */
    public final boolean canHideApp(AppEntry2 app) {
        // Hiding requires no protection reason, isRestrictableApp to return true, and covers to be
        // allowed.
        return operationExecutor.getProtectionReason(app, false).isEmpty()
                && new ChildModeStore(this, 1).isRestrictableApp(app.packageName)
                && ComponentChecker.isCoverAllowed(this, app.packageName);
    }

    /**
     * An empty reason falls back to a generic view-only message.
     */
    public final void addReadOnlyNote(String reason) {
        TextView note = activity.createCenteredText(
                reason.isEmpty() ? "此应用仅供查看" : reason, 11);
        styleText(note, 10.848f, 17.9f, -1275068417);
        detailContainer.addView(note);
    }

    /**
     * Sizes text and pads it so each line reaches the requested line height. Example: with density
     * 2 and lineHeight 20.4, the target is 40.8 px. A font height of 28 px gives 12.8 extra
     * spacing and round(6.4) = 6 px padding top and bottom.
     */
    public final void styleText(TextView text, float fontSize, float lineHeight, int color) {
        text.setTextSize(0, density * fontSize);
        text.setTextColor(color);
        // Metrics are read after setTextSize so they reflect the new size; ascent is negative, so
        // descent minus ascent is the font height.
        Paint.FontMetrics metrics = text.getPaint().getFontMetrics();
        // Clamped at zero so a font taller than the target never gets negative spacing.
        float extraSpacing = Math.max(0f, density * lineHeight
                - (metrics.descent - metrics.ascent));
        text.setLineSpacing(extraSpacing, 1f);
        int offset = Math.round(extraSpacing / 2f);
        text.setPadding(0, offset, 0, offset);
        text.setMinimumHeight(activity.toPixels(lineHeight));
    }

    /**
     * Returns a square icon view of iconSize scaled units, fitted centrally on a rounded
     * background with outline clipping.
     */
    public final ClipImageView createIconView(Drawable icon, float iconSize) {
        AppManagementActivity host = activity;
        ClipImageView view = new ClipImageView(host);
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        view.setImageDrawable(icon);
        view.setPadding(host.toPixels(0.75f), host.toPixels(0.75f),
                host.toPixels(0.75f), host.toPixels(0.75f));
        view.setBackgroundDrawable(host.createGradientBackground(7.68f,
                -16777216, -16777216, 335544319));
        QuietTvUtils.enableOutlineClip(view);
        view.setLayoutParams(new LinearLayout.LayoutParams(host.toPixels(iconSize),
                host.toPixels(iconSize)));
        return view;
    }

    /**
     * Posts the detail focus restore only when nothing is loading, no sheet is open, a tag was
     * captured and the panel is attached.
     */
    public final void restoreFocusIfNeeded() {
        if (!loading && activeDialog == null && !focusTag.isEmpty() && attached) {
            detailContainer.post(new ViewTaskRunnable(this, 3));
        }
    }

    /**
     * Posting to the list defers the focus move until after pending layout, such as the adapter
     * updates from applyFilter.
     */
    public final void postFocusRestore(boolean autoScroll) {
        listView
                .post(new ToggleTask(this, autoScroll, 1));
    }

    /**
     * Opens a sheet dialog and makes it the active one. The currently focused view's tag and the
     * selection are recorded first, so focus can return there after the sheet closes.
     */
    public final DesktopBackupManager openSheet(String title) {
        View focused = activity.getCurrentFocus();
        // Unlike captureFocus, any focused view in the activity is recorded, and a missing tag
        // clears focusTag.
        focusTag = focused != null && focused.getTag() instanceof String
                ? (String) focused.getTag() : "";
        focusedPackage = selectedPackage;
        DesktopBackupManager holder = new DesktopBackupManager(this, title);
        Dialog dialog = (FocusAwareDialog) holder.store;
        // activeDialog is set before the sheet is shown, so restoreFocusIfNeeded stays idle while
        // it is open.
        activeDialog = holder;
        SheetDialog sheet = (SheetDialog) holder.owner;
        Objects.requireNonNull(dialog);
        sheet.addCloseButton("关闭", new DialogDismissTask2(dialog, 0));
        dialog.setOnDismissListener(new DismissHandler(this, holder, 1));
        return holder;
    }

    /**
     * The flag is inverted: passing true disables the sheet. It also makes the dialog
     * non-cancelable, and disables the close control and every bar button.
     */
    public static void setSheetEnabled(DesktopBackupManager holder, boolean disabled) {
        Dialog dialog = (FocusAwareDialog) holder.store;
        boolean enabled = !disabled;
        dialog.setCancelable(enabled);
        SheetDialog sheet = (SheetDialog) holder.owner;
        View root = sheet.root;
        ViewGroup bar = sheet.buttonBar;
        root.setEnabled(enabled);
        View close = sheet.root.findViewWithTag("sheet-close");
        if (close != null) close.setEnabled(enabled);
        for (int i = 0; i < bar.getChildCount(); i++) {
            bar.getChildAt(i).setEnabled(enabled);
        }
    }

    /**
     * Ignored when detached or while something is loading. Setting loading blocks a second action
     * and defers any requestRefresh until the task ends; the sheet is locked and its content
     * replaced by a wait message first.
     */
    public final void runAction(DesktopBackupManager holder, AppEntry2 app, AppAction action, String argument) {
        if (attached && !loading) {
            loading = true;
            setSheetEnabled(holder, true);
            ((LinearLayout) holder.source).removeAllViews();
            holder.showMessage("正在核对并执行，请稍候…");
            executor.execute(new ActionRunnable3(this, app, action, argument, holder));
        }
    }

    /**
     * Does nothing before onPanelInit creates the status view. State 2 shows connecting and state
     * 3 shows connected, each with its own colour; any other state shows disconnected.
     */
    public final void updateAdbStatus() {
        if (adbStatusView == null) {
            return;
        }
        int state = adbLink.getState();
        adbConnecting = state == 2;
        boolean connected = adbLink.getState() == 3;
        adbStatusView.setText(adbConnecting ? "ADB 连接中…" : connected ? "ADB 已连接" : "ADB 未连接");
        adbStatusView.setTextColor(adbConnecting ? -1723516 : connected ? -10173286 : -1275068417);
        // The accessibility description appends the connector's own status text to the visible
        // label.
        adbStatusView.setContentDescription(adbStatusView.getText() + "  "
                + ((ToggleControl) adbLink.connector).statusText);
    }

    public final void updateRefreshLabel() {
        refreshButton.setText(refreshing ? "刷新中…" : "刷新");
    }

    /**
     * Replaces any earlier error line, found by its tag, so at most one error shows; a null
     * message falls back to a generic save failure.
     */
    public final void showSheetError(DesktopBackupManager holder, Exception error) {
        LinearLayout contentView = (LinearLayout) holder.source;
        View oldError = contentView.findViewWithTag("app-sheet-error");
        if (oldError != null) contentView.removeView(oldError);
        String message = error.getMessage() == null ? "保存失败，请重试" : error.getMessage();
        TextView view = activity.createTextView(message, 11);
        view.setTag("app-sheet-error");
        view.setTextColor(-1275068417);
        Toaster.applyStatusIcon(view, 2);
        contentView.addView(view);
        view.announceForAccessibility(view.getText().toString());
    }

    /**
     * Runs the task on the UI thread wrapped in a ConfigLoadedRunnable with this panel.
     */
    public final void postToUi(Runnable task) {
        activity.runOnUiThread(new Concurrency.ConfigLoadedRunnable(this, task, 23));
    }

    /**
     * Opens the autostart sheet. It shows the current boot app or a hint, plus a back button and,
     * only when a boot package is set, a button to turn autostart off.
     */
    public final void showAutostartSheet() {
        ChildModeStore store = new ChildModeStore(this, 0);
        DesktopBackupManager holder = openSheet("应用自启");
        SheetDialog sheet = (SheetDialog) holder.owner;
        String bootPackage = store.getBootPackage();
        holder.showMessage(bootPackage.isEmpty()
                ? "未设置自启应用。可在应用详情选择“设为开机自启”。"
                : "当前自启应用：" + store.getDisplayLabel() + "。可在其他应用详情替换。");
        Dialog dialog = (FocusAwareDialog) holder.store;
        Objects.requireNonNull(dialog);
        AlphaFadeView back = sheet.addButtonToBar("返回", new DialogDismissTask2(dialog, 0));
        if (!store.getBootPackage().isEmpty()) {
            sheet.addButtonToBar("关闭自启", new app.action.DispatchTask(this, store, holder, 10))
                    .setBackgroundDrawable(new RoundedDrawable(density, 999f,
                            999f, 704643071, 1308622847, false, false));
        }
        // The back button is handed to the holder, which is passed every sheet button.
        holder.attachView(back);
    }
}
