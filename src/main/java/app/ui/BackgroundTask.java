/*
 * Runs one of four background jobs, chosen by kind, and reports back by posting a follow-up task
 * to a main-thread handler. Kind 1 moves a DesktopBackupSheet into its receiving screen. Kind 2
 * builds the home screen's app cards from a catalog, reusing cached cards, and posts a
 * CatalogApplyTask, or a DispatchRunnable when a RuntimeException is thrown. Kind 0 prepares a
 * cinema wallpaper asset and posts a DailyWallpaperTask, and any other kind saves home-button
 * slots and posts a HomeButtonRestoreTask. The target, payload, requestId and time fields are read
 * differently by each branch, so the constructor that is used decides which casts in run()
 * succeed.
 */
package app.ui;

import android.content.ComponentName;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.SystemClock;

import app.core.WallpaperState;
import app.data.HomeButtonsSnapshot;

import home.quiet.tv.HomeActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class BackgroundTask implements Runnable {
    /**
     * Read per kind: the byte total for kind 1, the start time for kind 2, a storage id for kind
     * 0, and the slot storage value for the default branch.
     */
    public final long time;
    /**
     * Cast in run() to WallpaperState, HomeActivity, DailyWallpaperController or HomeButtonSheet,
     * depending on kind; a target of another type fails with ClassCastException.
     */
    public final Object target;
    public final Object payload;
    public final int requestId;
    public final int kind;

    /**
     * Fixes kind 1: the payload is the asset label shown while receiving, and time is the expected
     * total byte count.
     */
    public BackgroundTask(WallpaperState target, int requestId, String payload, long time) {
        this.kind = 1;
        this.target = target;
        this.requestId = requestId;
        this.payload = payload;
        this.time = time;
    }

    /**
     * The caller picks the kind, so the payload must match it: a String for 1 and 0, a List
     * catalog for 2, and an ArrayList of slots otherwise.
     */
    public BackgroundTask(Object target, Object payload, int requestId, long time, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
        this.requestId = requestId;
        this.time = time;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 1: {
                WallpaperState controller = (WallpaperState) target;
                int generation = this.requestId;
                String assetId = (String) payload;
                long maximumBytes = this.time;
                // Drops stale requests: if the sheet can't be shown, or its sessionToken has moved
                // past the generation captured here (for example generation 3 against token 4),
                // nothing is changed.
                if (!((DesktopBackupSheet) controller.data).canShowSheet()
                        || generation != ((DesktopBackupSheet) controller.data).sessionToken) {
                    return;
                }
                DesktopBackupSheet sheet = (DesktopBackupSheet) controller.data;
                // Progress restarts at 0 of maximumBytes and both message texts are emptied, so
                // the receiving screen shows no leftover error or notice from an earlier attempt.
                sheet.receivingLabel = assetId;
                sheet.bytesDone = 0L;
                sheet.totalBytes = maximumBytes;
                sheet.errorText = "";
                sheet.noticeText = "";
                sheet.busy = true;
                sheet.screenName = "receiving";
                sheet.focusTag = "backup-cancel-receive";
                // Called only after every field is set, so the rebuild renders the complete
                // receiving state with focus on the cancel button tag.
                sheet.rebuildSheet();
                return;
            }
            case 2: {
                HomeActivity host = (HomeActivity) target;
                List catalog = (List) payload;
                int generation = this.requestId;
                long startedAt = this.time;
                Handler mainHandler = host.mainHandler;
                // This is the activity's own cache map, and this branch clears and refills it in
                // place.
                HashMap previousCards = host.cardCache;
                try {
                    // This timestamp, together with dockReadyAt, finishedAt and startedAt, is
                    // handed to CatalogApplyTask.
                    long startMs = SystemClock.uptimeMillis();
                    PackageManager packageManager = host.getPackageManager();
                    LauncherResolver adapter = new LauncherResolver(host);
                    ArrayList dockTargets = adapter.loadDockItems(catalog);
                    ArrayList presentPackages = LauncherResolver.intersectPackages(dockTargets, catalog);
                    long dockReadyAt = SystemClock.uptimeMillis();
                    ArrayList appPanelItems = new ArrayList();
                    HashMap nextCards = new HashMap();
                    // Build app cards
                    for (Object item : dockTargets) {
                        LaunchTarget target = (LaunchTarget) item;
                        ResolveInfo info = target.resolveInfo;
                        String label = target.title;
                        // A dock target without resolve info gets no card at all.
                        if (info == null) continue;
                        String targetKey;
                        try {
                            ActivityInfo ai = info.activityInfo;
                            String flat = new ComponentName(ai.packageName, ai.name).flattenToString();
                            long updatedAt = packageManager.getPackageInfo(info.activityInfo.packageName, 0).lastUpdateTime;
                            // The key joins the flattened component, the package's last update
                            // time and its cover name, for example "pkg/.Main:42:cover:c1", so an
                            // updated package or a changed cover misses the cache and gets a fresh
                            // card.
                            targetKey = flat + ":" + updatedAt + ":cover:"
                                    + CoverStore.getInstance(host).getCoverName(info.activityInfo.packageName);
                        } catch (android.content.pm.PackageManager.NameNotFoundException missingPackage) {
                            // A package that disappears between listing and lookup is skipped
                            // rather than failing the whole build.
                            continue;
                        }
                        // On a cache hit the same card object is reused with only its label
                        // refreshed, which avoids loading the icon and deriving its color again.
                        AppItem cached = (AppItem) previousCards.get(targetKey);
                        if (cached != null) {
                            cached.label = label;
                            appPanelItems.add(cached);
                            nextCards.put(targetKey, cached);
                            continue;
                        }
                        AppItem fresh = new AppItem();
                        fresh.id = info.activityInfo.packageName;
                        fresh.label = label;
                        fresh.cacheKey = targetKey;
                        fresh.component = new ComponentName(fresh.id, info.activityInfo.name);
                        // A new card records whether a cover exists, loads its icon, and takes its
                        // color from that icon.
                        fresh.coverReady = CoverStore.getInstance(host).hasCover(fresh.id);
                        fresh.icon = ComponentChecker.loadIcon(host, info);
                        fresh.color = HomeActivity.dominantColor(fresh.icon);
                        appPanelItems.add(fresh);
                        nextCards.put(targetKey, fresh);
                    }
                    // Swapping the contents after the loop means lookups during the loop read the
                    // old cards, and keys not seen in this pass are dropped, so the cache holds
                    // only the current list's cards.
                    previousCards.clear();
                    previousCards.putAll(nextCards);

                    // Prepend the virtual "Watch TV" entry if enabled
                    if (((SharedPreferences) host.settings.primary).getBoolean("show-watch-tv", false)) {
                        AppItem virt = new AppItem();
                        virt.id = "quiet:watch-tv";
                        virt.label = host.chineseUi ? "\u770b\u7535\u89c6" : "Watch TV";
                        virt.icon = QuietTvUtils.createPreviewBitmap(host, virt.label, "quiet:watch-tv");
                        virt.color = -15717813;
                        appPanelItems.add(0, virt);
                    }

                    ArrayList layoutIds = HomeActivity.idsOf(appPanelItems);
                    // The ids, including the virtual one when present, are passed through
                    // HomePrefs to get the order that is posted.
                    ArrayList orderedIds = new HomePrefs(host, 0).resolvePackageOrder(layoutIds);
                    long finishedAt = SystemClock.uptimeMillis();
                    // The catalog generation and timings go with the result to the main thread.
                    mainHandler.post(new CatalogApplyTask(host, generation, startedAt,
                            orderedIds, presentPackages, appPanelItems, startMs, dockReadyAt, finishedAt));
                } catch (RuntimeException failure) {
                    mainHandler.post(new DispatchRunnable(host, failure, 2));
                }
                return;
            }
            case 0: {
                DailyWallpaperController controller = (DailyWallpaperController) target;
                String packageName = (String) payload;
                int generation = this.requestId;
                long applicationStorageId = this.time;
                boolean success = false;
                try {
                    // The preparation check carries the generation, package and storage id, so it
                    // is tied to this request.
                    controller.resolver.prepareAsset(packageName,
                            new CinemaPreparationCheck(controller, generation, packageName, applicationStorageId));
                    success = true;
                } catch (IOException | OutOfMemoryError exception) {
                    DiagnosticLog2.logInfo("wallpaper.cinema.prepare_failed",
                            "error=" + exception.getClass().getSimpleName());
                }
                // Posted whether or not preparation succeeded, so the controller hears back in
                // both cases.
                controller.mainHandler.post(new DailyWallpaperTask(controller, generation, success,
                        packageName, applicationStorageId));
                return;
            }
            default: {
                HomeButtonSheet controller = (HomeButtonSheet) target;
                long slotStorageBytes = this.time;
                ArrayList requestedSlots = (ArrayList) payload;
                int generation = this.requestId;
                HomeButtonsSnapshot snapshot = null;
                String errorMessage = "";
                try {
                    HomeButtonStore database = controller.slotLabels;
                    snapshot = database.saveButtons(slotStorageBytes, requestedSlots);
                } catch (IOException exception) {
                    errorMessage = exception.getMessage();
                }
                // Posted on both paths, with kind 1 for the restore task.
                controller.handler.post(new HomeButtonRestoreTask(controller, generation, snapshot, errorMessage, 1));
                return;
            }
        }
    }

    /**
     * Kind 3 has no case of its own in run(), so these tasks take the default slot-saving branch.
     */
    public BackgroundTask(HomeButtonSheet target, long time, ArrayList payload, int requestId) {
        this.kind = 3;
        this.target = target;
        this.time = time;
        this.payload = payload;
        this.requestId = requestId;
    }
}
