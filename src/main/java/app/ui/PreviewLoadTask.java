/*
 * Background job that gathers the data for a home-screen preview. It first collects titles and
 * icons for the dock packages, then for one page of the other apps in saved order. It stops at
 * once if loader.generation no longer equals requestId. Otherwise it posts an AppListLoader
 * carrying a DiagnosticSnapshot to the loader's main handler. On a RuntimeException or
 * OutOfMemoryError it logs the failure and posts a failure task through the same handler instead.
 */
package app.ui;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import app.core.TaskRunnable;

public final class PreviewLoadTask implements Runnable {
    public final int requestId;
    public final Context context;
    public final QuizSettingsStore query;
    public final int limit;
    public final String argument2;
    public final String argument3;
    public final String argument4;
    public final HomeStateKey callback;
    public final long stamp;
    public final HomePreview loader;

    @Override
    public void run() {
        // Assigned only in the catch block; a successful run returns before it is read.
        Throwable error;

        HomePreview preview = loader;
        int token = requestId;
        Context context2 = context;
        int target = limit;
        QuizSettingsStore settings = query;
        String first = argument2;
        String second = argument3;
        String third = argument4;
        HomeStateKey entry = callback;
        long timestamp = stamp;
        try {
            // A newer request has superseded this one.
            if (token != preview.generation) return;
            ArrayList<String> dockPackages = new ChildModeStore(context2, 2).loadDockPackages();
            ArrayList<Bitmap> dockIcons = new ArrayList<Bitmap>();
            ArrayList<Bitmap> homeIcons = new ArrayList<Bitmap>();
            ArrayList<String> dockNames = new ArrayList<String>();
            ArrayList<String> homeNames = new ArrayList<String>();
            ArrayList<String> dockIdentifiers = new ArrayList<String>();
            ArrayList<String> homeIdentifiers = new ArrayList<String>();
            // One target lookup serves three uses: matching dock packages, supplying the keys for
            // the saved order, and matching page names.
            ArrayList<LaunchTarget> targets = new LauncherResolver(context2).loadDockItems(dockPackages);
            HashMap<String, Bitmap> bitmapLookup = new HashMap<String, Bitmap>();
            int dockLimit = dockPackages.size();
            int dockIndex = 0;
            // Dock entries follow dockPackages order, and a package with no matching target is
            // skipped. The dock lists can therefore be shorter than dockPackages, but they stay
            // index-aligned because each match appends to all of them.
            while (dockIndex < dockLimit) {
                Object packageObj = dockPackages.get(dockIndex);
                ++dockIndex;
                String packageName = (String) packageObj;
                int targetLimit = targets.size();
                int targetIndex = 0;
                while (targetIndex < targetLimit) {
                    Object targetObj = targets.get(targetIndex);
                    ++targetIndex;
                    LaunchTarget target2 = (LaunchTarget) targetObj;
                    if (packageName.equals(target2.key)) {
                        dockIdentifiers.add(packageName);
                        dockNames.add(target2.title);
                        // A target without resolveInfo gets a bitmap generated from its title and
                        // key; other targets load a cover.
                        Bitmap iconBitmap = target2.resolveInfo == null ? QuietTvUtils.createPreviewBitmap(context2, target2.title, target2.key) : HomePreview.loadCover(context2, target2);
                        dockIcons.add(iconBitmap);
                        // Dock bitmaps are cached by key, so an app on both the dock and the
                        // page is loaded once.
                        bitmapLookup.put(packageName, iconBitmap);
                        break;
                    }
                }
            }
            ArrayList<String> savedOrder = new HomePrefs(context2, 0).getPackageOrder();
            ArrayList<String> keys = new ArrayList<String>();
            int labelLimit = targets.size();
            int labelIndex = 0;
            while (labelIndex < labelLimit) {
                Object labelObj = targets.get(labelIndex);
                ++labelIndex;
                keys.add(((LaunchTarget) labelObj).key);
            }
            // The saved order is limited to keys that still have targets. excludeNames then
            // drops dock entries and applies the limit and the home-app settings.
            ArrayList<String> ordered = HomePrefs.intersectOrder(savedOrder, keys);
            ArrayList<String> visibleNames = LauncherResolver.excludeNames(ordered, dockPackages, target, settings.isShowHomeApps(), settings.isHideHomeAppsOnSecondScreen());
            // pageSlice chooses which visible names this preview shows, using the three string
            // arguments.
            List<String> page = HomePreview.pageSlice(visibleNames, first, second, third);
            int pageLimit = page.size();
            int pageIndex = 0;
            // Page names with no target are skipped, and the home lists stay index-aligned in the
            // same way as the dock lists.
            while (pageIndex < pageLimit) {
                Object nameObj = page.get(pageIndex);
                ++pageIndex;
                String name = (String) nameObj;
                int targetLimit = targets.size();
                int targetIndex = 0;
                while (targetIndex < targetLimit) {
                    Object targetObj = targets.get(targetIndex);
                    ++targetIndex;
                    LaunchTarget target2 = (LaunchTarget) targetObj;
                    if (name.equals(target2.key)) {
                        homeIdentifiers.add(name);
                        homeNames.add(target2.title);
                        // A bitmap already loaded for the dock is reused; otherwise it is loaded
                        // the same way as in the dock loop.
                        Bitmap iconBitmap = bitmapLookup.get(name);
                        if (iconBitmap == null) iconBitmap = target2.resolveInfo == null ? QuietTvUtils.createPreviewBitmap(context2, target2.title, target2.key) : HomePreview.loadCover(context2, target2);
                        homeIcons.add(iconBitmap);
                        break;
                    }
                }
            }
            DiagnosticSnapshot diagnostic = new DiagnosticSnapshot(entry, dockIcons, dockNames, homeIcons, homeNames, dockIdentifiers, homeIdentifiers);
            // Results reach the main thread only through mainHandler, together with the request
            // token, the entry and the timestamp.
            preview.mainHandler.post(new AppListLoader(preview, token, entry, diagnostic, timestamp));
            return;
        } catch (RuntimeException | OutOfMemoryError ex) {
            error = ex;
        }
        // Only an OutOfMemoryError invalidates settingsStore, but both kinds of error are logged
        // and reported.
        if (error instanceof OutOfMemoryError) preview.settingsStore.invalidate();
        DiagnosticLog2.logFailure("home.preview.load_failed", error);
        // The failure task carries the same token and entry as a success would.
        loader.mainHandler.post(new TaskRunnable(loader, token, entry, 26));
    }

    public PreviewLoadTask(HomePreview loader, int token, Context context, int limit, QuizSettingsStore settings, String first, String second, String third, HomeStateKey callback, long stamp) {
        this.loader = loader;
        this.requestId = token;
        this.context = context;
        this.limit = limit;
        this.query = settings;
        this.argument2 = first;
        this.argument3 = second;
        this.argument4 = third;
        this.callback = callback;
        this.stamp = stamp;
    }
}
