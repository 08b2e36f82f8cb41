/*
 * Runs one of twelve deferred jobs chosen by the integer `state`: child-mode limit selection,
 * media-import list building, theme import commit, icon-library loading, pairing results, weather
 * background and media display, update preparation, video wallpaper queuing, cover and wallpaper
 * loading, and a weather refresh with its main-thread completion. Each constructor copies its
 * arguments into six generic fields, and `run()` casts them back according to `state`, so each
 * case depends on the exact field a constructor put each argument into. Many cases compare a
 * captured generation or request id with the owner's current one and drop results that are out of
 * date. Worker-side cases hand their outcome to a `Handler`, and in state 10 that outcome is a new
 * `DispatchTask` with state 11.
 */
package app.ui;

import android.graphics.Bitmap;
import android.location.Location;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

import app.core.TaskRunnable;
import app.action.WorkTask;

/**
 * Immutable once built: a job is fully described by its fields, so the same instance can be posted
 * or executed without further setup.
 */
public final class DispatchTask implements Runnable {
    /**
     * Selects the case in `run()`. Values 0–10 have their own cases, and any other value,
     * including the 11 used for weather completion, falls to the default case.
     */
    public final int state;
    public final Object payload;
    public final Object owner;
    public final Object view;
    public final Object file;
    public final Object callbacks;
    /**
     * The one integer argument: an option index in state 0, otherwise a generation, request id or
     * session id to compare against the owner.
     */
    public final int mode;

    /**
     * Builds a state-10 weather refresh job. The generation goes into `mode`, the request id into
     * `view` and the cache key into `file`, which is the layout case 10 reads back.
     */
    public DispatchTask(WeatherRefresher payload, Location locationCopy, String requestId, int refreshGeneration, String requestedCacheKey, OperationTrace generationTrace) {
        this.state = 10;
        this.payload = payload;
        this.owner = locationCopy;
        this.view = requestId;
        this.mode = refreshGeneration;
        this.file = requestedCacheKey;
        this.callbacks = generationTrace;
    }

    /**
     * Builds a state-0 job for a child-mode limit option. `customSelected` and `refresh` are
     * one-element arrays, so several jobs can share and update the same flag and callback.
     */
    public DispatchTask(int option, boolean[] customSelected, ChildModeRule rule, EditText hoursField, EditText minutesField, Runnable[] refresh) {
        this.state = 0;
        this.mode = option;
        this.payload = customSelected;
        this.owner = rule;
        this.view = hoursField;
        this.file = minutesField;
        this.callbacks = refresh;
    }

    // The captured values are stored in the generic fields; state selects how they are read back.
    @Override
    public final void run() {
        switch (state) {
            case 0: {
                // Option 0, 1 or 2 picks a preset limit. For example, option 1 gives 60 × 60,000 =
                // 3,600,000 ms. Option 3 means custom.
                ChildModeRule c = (ChildModeRule) owner;
                TextView e = (EditText) view;
                TextView f = (EditText) file;
                Runnable refresh = ((Runnable[])callbacks)[0];
                boolean[] b = (boolean[])payload;
                // `b[0]` remembers whether custom was already chosen. The hour and minute fields
                // are filled only on the first switch to custom, so what the user typed there is
                // not overwritten when custom is selected again.
                boolean firstCustom = mode == 3 && !b[0];
                b[0] = mode == 3;
                if (mode < 3) c.limitMillis = (new int[]{30, 60, 120})[mode] * 60_000L;
                else if (firstCustom) {
                    // Splits the limit into hours and minutes. For example, 5,400,000 ms is 90
                    // minutes, which gives hours 1 and minutes 30.
                    e.setText(String.valueOf(c.limitMillis / 60_000L / 60));
                    f.setText(String.valueOf(c.limitMillis / 60_000L % 60));
                }
                refresh.run();
                break;
            }
            case 1: {
                MediaImportDialog importDialog = (MediaImportDialog) payload;
                // Drops the result if the dialog closed, a newer listing started (the generation
                // differs), or the picker is no longer open.
                if (importDialog.dialog == null || mode != importDialog.generation ||
                        !importDialog.pickerOpened) break;
                String title = (String) owner;
                LinearLayout list = (LinearLayout) view;
                File parent = (File) file;
                List results = (List) callbacks;
                // A non-empty title means this job only adds a heading row. Parent and entry rows
                // are then skipped.
                if (!title.isEmpty()) {
                    list.addView(importDialog.createText(title, 15.36f, -1));
                    break;
                }
                // `parent` is null at the top level, so the parent-folder button appears only
                // inside a folder.
                if (parent != null) {
                    list.addView(importDialog.createSourceButton(importDialog.activity.selectByMode(
                            "上一级", "Parent folder"), "import-parent",
                            new TaskDispatcher(importDialog, parent, 15)));
                }
                if (results != null && !results.isEmpty()) {
                    ScrollView scroll = new ScrollView(importDialog.activity);
                    LinearLayout entries = importDialog.activity.createColumn();
                    scroll.addView(entries);
                    list.addView(scroll, new LinearLayout.LayoutParams(-1,
                            importDialog.dp(153.6f)));
                    for (FileEntry r : (List<FileEntry>) results) {
                        // Shows every directory. A file is shown only if it has a media name and
                        // its video test matches whether the dialog imports videos, so a "video"
                        // dialog lists videos and any other type lists non-video media.
                        if (r.isDirectory || (ComponentChecker.isMediaName(r.name) &&
                                ComponentChecker.isVideo(r.name, null) ==
                                        importDialog.mediaType.equals("video"))) {
                            // At the top level (no parent), entries are labelled by source: USB
                            // entries get the USB prefix plus their name, and other sources get
                            // the local-storage label. Inside a folder, the raw name is used.
                            entries.addView(importDialog.createSourceButton(parent == null ?
                                importDialog.sourceType.equals("usb") ?
                                    importDialog.activity.selectByMode("U 盘  ",
                                            "USB drive  ") + r.name :
                                    importDialog.activity.selectByMode("本地存储",
                                            "Local storage") : r.name,
                                    "import-entry-".concat(r.name),
                                    new TaskDispatcher(importDialog, r, 16)), new LinearLayout
                                    .LayoutParams(-1, importDialog.dp(44.8f)));
                        }
                    }
                    // When nothing passed the filter in a local folder while media access is only
                    // partial, a hint asks the user to reselect media instead of leaving the list
                    // blank.
                    if (entries.getChildCount() == 0 &&
                            importDialog.sourceType.equals("local") && StorageFiles.hasPartialMediaAccess(
                            importDialog.activity)) {
                        list.addView(importDialog.createText(
                                importDialog.activity.selectByMode(
                                        "当前目录没有已授权的照片和视频，请重新选择。",
                                        "No selected photos or videos in this folder. " +
                                                "Reselect media."), 15.36f, -1275068417));
                    }
                    // Posted on `entries` so the follow-up job runs after the rows are attached.
                    // It only runs when there is at least one row for it to act on.
                    if (importDialog.pickerPending && entries.getChildCount() > 0) {
                        entries.post(new TaskRunnable(importDialog, mode, entries, 16));
                    }
                    break;
                }
                // Reached when `results` is null or empty: shows the reselect hint under partial
                // local access, otherwise the no-storage message.
                String message = importDialog.sourceType.equals("local") && StorageFiles.hasPartialMediaAccess(
                        importDialog.activity) ? importDialog.activity.selectByMode(
                        "当前没有已授权的照片和视频，请重新选择。",
                        "No selected photos or videos are available. " +
                                "Reselect media.") : importDialog.activity.selectByMode(
                        "没有可读取的文件或存储位置，可使用手机上传。",
                        "No readable storage or files. Phone upload is available.");
                list.addView(importDialog.createText(message, 15.36f, -1275068417));
                break;
            }
            case 2: {
                FileToolsController media = (FileToolsController) payload;
                ThemeInfo previous = (ThemeInfo) view;
                String name = (String) file;
                MediaDraft session = (MediaDraft) owner;
                String label = (String) callbacks;
                Handler handler = media.mainHandler;
                try {
                    // With no draft session, the previous theme is reported unchanged. Otherwise
                    // `commitImport` produces the active theme and reports progress through the
                    // listener.
                    ThemeInfo active = session == null ? previous :
                            session.commitImport(name,
                                    new ProgressListener2(media, mode, 2));
                    // Success and failure are both delivered through `mainHandler`, with the
                    // captured `mode` so the receiver can recognise the job. `RuntimeException`
                    // and `IOException` from the commit take the failure path.
                    handler.post(new ThreadTask(media, mode, active, label, 19));
                } catch (RuntimeException | IOException e) {
                    handler.post(new FileTaskRunnable(media, mode, 4));
                }
                break;
            }
            case 3: {
                BatchModePanel editor = (BatchModePanel) payload;
                int generation = mode;
                String warning = (String) callbacks;
                ArrayList packages = (ArrayList) file;
                ArrayList apps = (ArrayList) view;
                IconPackManifest groups = (IconPackManifest) owner;
                // Applies the loaded library only if no newer load began and the editor is still
                // active. Otherwise the whole result is discarded.
                if (generation == editor.loadGeneration && editor.active) {
                    editor.library = groups;
                    editor.installedApps.clear();
                    editor.installedApps.addAll(apps);
                    // Keeps the current selection if it survives the reload. If not, it takes the
                    // earliest name in `packages` that is installed; the `isEmpty` check stops
                    // later matches from replacing it. Failing that, it takes the first installed
                    // app, and it stays empty only when no apps are installed.
                    if (editor.findSelectedApp() == null) {
                        editor.selectedPackage = "";
                        for (String packageName : (ArrayList<String>) packages) {
                            for (AppEntry app : (ArrayList<AppEntry>) editor.installedApps) {
                                if (editor.selectedPackage.isEmpty() &&
                                        packageName.equals(app.packageName))
                                    editor.selectedPackage = packageName;
                            }
                        }
                        if (editor.selectedPackage.isEmpty() && !editor.installedApps.isEmpty())
                            editor.selectedPackage = ((AppEntry) editor.installedApps.get(0)).packageName;
                    }
                    editor.refreshLabels();
                    editor.reloadIcons();
                    // Restores the scroll position clamped to the last icon. For example, a
                    // position of 10 with 4 icons focuses index 3.
                    if (editor.scrollPosition > 0)
                        editor.focusItemAt(Math.min(editor.scrollPosition,
                                Math.max(0, editor.icons.size() - 1)));
                    if (warning != null) editor.statusView.setText(editor.localize("图标素材无法读取，仍可扫码上传",
                            "Artwork unavailable; phone upload is available"));
                    editor.updateButtonStates();
                    // A pending status text is shown only when there is no artwork warning, so the
                    // warning stays visible. Either way the pending text is cleared so it is not
                    // shown on a later load.
                    if (!editor.statusText.isEmpty()) {
                        if (warning == null) editor.statusView.setText(editor.statusText);
                        editor.statusText = "";
                    }
                }
                break;
            }
            case 4: {
                PairingManager controller = (PairingManager) payload;
                int requestId = mode;
                String error = (String) callbacks;
                String pairedId = (String) file;
                StateListener listener = (StateListener) view;
                PairingServer2 sessionRef = (PairingServer2) owner;
                // Only the current request may install its session and listener. Existing refresh
                // callbacks are removed before reposting, so at most one refresh is pending, 2,000
                // ms out, and only while a session exists.
                if (requestId == controller.requestId) {
                    controller.statusListener = listener;
                    controller.session = sessionRef;
                    controller.pairedId = pairedId;
                    controller.starting = false;
                    controller.errorMessage = error;
                    controller.postStateChange();
                    controller.mainHandler.removeCallbacks(controller.refreshTask);
                    if (sessionRef != null) controller.mainHandler.postDelayed(controller.refreshTask, 2_000L);
                } else {
                    // A result for an outdated request is torn down: its session is stopped and
                    // its listener is handed to the executor instead of being kept.
                    if (sessionRef != null) sessionRef.stop();
                    if (listener != null) controller.executor.execute(new DeferredAction2(11, listener));
                }
                break;
            }
            case 5: {
                WeatherView presenter = (WeatherView) payload;
                int generation = mode;
                Bitmap bitmap = (Bitmap) owner;
                String source = (String) view;
                String title = (String) file;
                ThemeInfo theme = (ThemeInfo) callbacks;
                DeviceSnapshot page = presenter.frameState;
                // The result is out of date if the view is hidden, detached, or a newer generation
                // started. The bitmap is then recycled because it will never be displayed.
                if (presenter.hidden || generation != presenter.generation ||
                        !presenter.attached) {
                    if (bitmap != null) bitmap.recycle();
                    break;
                }
                presenter.pendingSource = "";
                presenter.lastSource = source;
                presenter.background.setImageBitmap(bitmap);
                presenter.router.target.setStatusText(title);
                // A non-empty title is passed as the failure message for the page's current
                // version, besides being shown as status text.
                if (!title.isEmpty()) page.failLoad(title, page.version);
                presenter.showMedia(theme);
                // A periodic refresh is scheduled only for still-image themes while the weather is
                // not already shown.
                if (!theme.isVideo() && !presenter.weatherShown) presenter.scheduleRefresh(page.version);
                break;
            }
            case 6: {
                UpdateManager updater = (UpdateManager) payload;
                Exception exception = (Exception) owner;
                String stage = (String) view;
                ApkMetadata update = (ApkMetadata) file;
                int sessionId = mode;
                File artifact = (File) callbacks;
                // Cleared on every outcome, so a failed or finished preparation never leaves the
                // updater marked as installing.
                updater.installing = false;
                // Three outcomes follow: a session exception goes to `onPrepareFailed`, a null
                // exception means the artifact is ready, and any other exception is a stage
                // failure.
                if (exception instanceof UpdateSessionException) updater.onPrepareFailed(
                        (UpdateSessionException) exception);
                else if (exception == null) {
                    updater.logUpdateEvent(sessionId, "prepared", "");
                    updater.installFile = artifact;
                    updater.installSessionId = sessionId;
                    // Success records the artifact and session id before moving to phase 3 and
                    // notifying listeners, so observers read a complete state.
                    updater.phase = 3;
                    updater.uiDirty = true;
                    updater.notifyStateChanged();
                } else {
                    // A failure in the "verify" stage also drops the ready flag and the stored
                    // `readyHash`, so the file is not offered for install again.
                    if ("verify".equals(stage)) {
                        updater.readyToInstall = false;
                        updater.prefs.edit().remove("readyHash").apply();
                    }
                    updater.logUpdateEvent(sessionId, "failed",
                            "failedStage=" + stage + " type=" + exception
                                    .getClass().getSimpleName());
                    updater.failWith(UpdateManager.errorMessageFor(stage, exception));
                    // The diagnostic reason comes from `describe()` for preparation exceptions.
                    // Otherwise it is "invalid" for integrity failures and "io_failed" for
                    // everything else.
                    DiagnosticLog2.logError("update.install.prepare_failed",
                            updater.describeUpdate(update) + " stage=" + stage + " " +
                                    (exception instanceof UpdatePreparationException ?
                                            ((UpdatePreparationException) exception).describe() :
                                            "reason=" + (exception instanceof IntegrityException
                                                    ? "invalid" : "io_failed")), exception);
                }
                break;
            }
            case 7: {
                VideoWallpaper processor = (VideoWallpaper) payload;
                int generation = mode;
                WallpaperVideoSurface request = (WallpaperVideoSurface) owner;
                String mediaUri = (String) view;
                File sourceCopy = (File) file;
                ThemeInfo theme = (ThemeInfo) callbacks;
                // The queue is reached through the class, so all `VideoWallpaper` instances share
                // it. Jobs are appended and then drained in turn.
                TaskQueue queue = VideoWallpaper.sharedRegistry;
                DeferredRunner runner =
                        new DeferredRunner(processor, generation, request, mediaUri, sourceCopy, theme);
                queue.pending.add(runner);
                queue.drain();
                break;
            }
            case 8: {
                WallpaperScreen home = (WallpaperScreen) payload;
                int generation = mode;
                String detail = (String) owner;
                String presetId = (String) view;
                Bitmap decoded = (Bitmap) file;
                Runnable finishLaunch = (Runnable) callbacks;
                // Skips showing the cover if a newer generation started, the screen was released,
                // or its activity is gone.
                if (generation != home.generation || home.released ||
                        QuietTvUtils.isActivityDestroyed(home.activity)) break;
                home.showCover(detail, presetId, decoded, null, true, finishLaunch);
                break;
            }
            case 9: {
                WallpaperScreen home = (WallpaperScreen) payload;
                ThemeInfo theme = (ThemeInfo) owner;
                String detail = (String) view;
                String presetId = (String) file;
                Runnable finishLaunch = (Runnable) callbacks;
                try {
                    // The generation is checked before the wallpaper load and again after it. The
                    // load can be slow, and a newer request arriving meanwhile must not have its
                    // results overwritten.
                    if (mode == home.generation) {
                        Bitmap blurred = null;
                        Bitmap wallpaper = null;
                        // No bitmap is loaded for a null or "default" theme. An `IOException`
                        // while loading also leaves `wallpaper` null, and the result is still
                        // posted with null bitmaps.
                        if (theme != null &&
                                !"default".equals(theme.themeId)) {
                            try {
                                wallpaper = AppHelpers.loadWallpaperBitmap(home.activity,
                                        home.settings, theme, 960, 540);
                            } catch (IOException ignored) {
                            }
                        }
                        if (mode == home.generation) {
                            if (wallpaper != null) {
                                DisplayMetrics metrics =
                                        home.activity.getResources().getDisplayMetrics();
                                // The blurred copy is made at the full display size, while the
                                // source was loaded at 960 × 540.
                                blurred = DockDrawable.createBlurredBitmap(
                                        metrics.widthPixels, metrics.heightPixels,
                                        home.appState, wallpaper);
                            }
                            // Nothing is posted when the generation changed during the load.
                            home.handler.post(new WallpaperTask(home, mode, detail,
                                    wallpaper, blurred, presetId, finishLaunch));
                        }
                    }
                } catch (OutOfMemoryError ignored) {
                    // Running out of memory while loading or blurring posts the `WorkTask`
                    // fallback with the same generation, so the screen still finishes launching.
                    home.handler.post(
                            new WorkTask(home, mode, detail, presetId, finishLaunch, 11));
                }
                break;
            }
            case 10: {
                WeatherRefresher refresher = (WeatherRefresher) payload;
                Location location = (Location) owner;
                String query = (String) view;
                int generation = mode;
                String cacheKey = (String) file;
                OperationTrace trace = (OperationTrace) callbacks;
                Handler handler = refresher.handler;
                HomePrefs prefs = refresher.settings;
                Exception error;
                try {
                    // `place` stays null when no location is set. The request then falls back to a
                    // lookup by IP, or by manual query when `query` is non-empty.
                    GeoResult place = prefs.isLocationUnset() ? null : prefs.getSelectedPlace();
                    // A manual location without a saved place cannot be queried.
                    if (!prefs.isLocationUnset() && place == null) {
                        throw new WeatherServiceException(404, 0L);
                    }
                    // Resolving a place that has no coordinates is best effort. On failure the
                    // unresolved place is still used, unless the thread was interrupted; then the
                    // job returns without posting anything.
                    if (place != null && !place.hasLocation()) {
                        try {
                            place = refresher.store.resolveAdcode(place);
                        } catch (IOException | JSONException resolveError) {
                            if (Thread.currentThread().isInterrupted()) {
                                return;
                            }
                        }
                    }
                    WeatherReport report;
                    if (location == null) {
                        report = refresher.store.fetchWeather(place, prefs.getProvider(),
                                prefs.isMeteoFallback(), query.isEmpty() ? "ip" : "manual",
                                refresher.chinese);
                    } else {
                        report = refresher.store.fetchByCoordinates(location.getLatitude(),
                                location.getLongitude(), prefs.getProvider(),
                                prefs.isMeteoFallback(), refresher.chinese);
                    }
                    // Success hands off to a state-11 job with fields ordered to match the default
                    // case. `return` skips the failure reporting below.
                    handler.post(new DispatchTask(refresher, generation, cacheKey, trace, report, place, 11));
                    return;
                } catch (IOException failure) {
                    error = failure;
                } catch (JSONException failure) {
                    error = failure;
                }
                // Failures are recorded in the trace and the log, then reported to the UI with the
                // generation and cache key so stale failures can be ignored there.
                if (trace != null) trace.finish("FAILED", error.getClass().getSimpleName());
                DiagnosticLog2.logFailure("weather.refresh.failed", error);
                handler.post(new UiUpdateTask2(refresher, generation, cacheKey, error, 7));
                break;
            }
            default: {
                WeatherRefresher refresher = (WeatherRefresher) payload;
                int generation = mode;
                String cacheKey = (String) owner;
                OperationTrace trace = (OperationTrace) view;
                WeatherReport report = (WeatherReport) file;
                GeoResult place = (GeoResult) callbacks;
                boolean chinese = refresher.chinese;
                HomePrefs prefs = refresher.settings;
                // The result is stale if refreshing stopped, a newer generation started, or the
                // cache key built from current preferences no longer equals the one captured with
                // the request. For example, a language switch changes the key.
                if (!refresher.started || generation != refresher.generation ||
                        !cacheKey.equals(prefs.buildCacheKey(chinese))) {
                    if (trace != null) trace.finish("CANCELLED",
                            "stale_result");
                    break;
                }
                refresher.loading = false;
                refresher.cachedWeather = report;
                // Only a place that has coordinates is saved. The cache key is then rebuilt from
                // the updated preferences so later comparisons use it.
                if (place != null && place.hasLocation()) {
                    prefs.saveSelectedPlace(place);
                    refresher.cacheKey = prefs.buildCacheKey(chinese);
                }
                prefs.saveWeatherCache(chinese, report);
                if (trace != null) trace.finish("COMPLETED",
                        "cache_updated");
                // A successful fetch clears backoff, rate limiting and status text before
                // publishing. The next refresh is scheduled 1,800,000 ms out, which is 30 minutes.
                refresher.backoffUntilMs = 0L;
                refresher.rateLimited = false;
                refresher.statusMessage = "";
                refresher.publishState();
                refresher.scheduleRefresh(1_800_000L);
                break;
            }
        }
    }

    /**
     * Generic constructor with `mode` as the second argument and `state` last. It is used for the
     * state-11 completion job.
     */
    public DispatchTask(Object object, int n, Object object2, Object object3, Object object4, Object object5, int n2) {
        this.state = n2;
        this.payload = object;
        this.mode = n;
        this.owner = object2;
        this.view = object3;
        this.file = object4;
        this.callbacks = object5;
    }

    /**
     * Same as the previous constructor except that `mode` comes fifth. Callers must pick the
     * overload whose argument order matches the case they target.
     */
    public DispatchTask(Object object, Object object2, Object object3, Object object4, int n, Object object5, int n2) {
        this.state = n2;
        this.payload = object;
        this.owner = object2;
        this.view = object3;
        this.file = object4;
        this.mode = n;
        this.callbacks = object5;
    }
}
