/*
 * Holds four generic object slots, an int and a kind, filled by four constructors that differ only
 * in argument order. run casts the slots back according to kind and performs one action. Most
 * actions compare a generation, request, session or refresh number with the owner's current value
 * and drop stale results, recycling a bitmap, stopping a server or discarding a draft they would
 * otherwise hand over. Several actions do slow work such as starting an upload server and drawing
 * its QR code, scanning a wallpaper frame, loading a snapshot or searching districts, and then
 * post a follow-up through a Handler. The others apply results to views or state directly.
 */
package app.action;

import app.dialog.ActionTask;
import app.ui.AppHelpers;
import app.ui.AppListAdapter;
import app.ui.BackgroundJob;
import app.ui.BitmapCallback;
import app.ui.ClickDispatcher;
import app.ui.ClickTouchListener;
import app.ui.ComponentChecker;
import app.ui.CoverSheetController;
import app.ui.CoverStore;
import app.ui.QuickControlsPanel;
import app.ui.DeferredRefresh;
import app.ui.ErrorCallback;
import app.ui.FileToolsController;
import app.ui.FileTransferPage;
import app.ui.FileTransferServer;
import app.ui.RoundedDrawable;
import app.ui.FocusTile;
import app.ui.GeoResult;
import app.ui.BatchModePanel;
import app.ui.LaunchTarget;
import app.ui.MediaDraft;
import app.ui.PackageCatalog;
import app.ui.PendingFlags;
import app.ui.QuietTvBridge;
import app.ui.RegionPicker;
import app.ui.RoundedBitmapDrawable;
import app.ui.RoundedImageView2;
import app.ui.SerialTaskRunner;
import app.ui.SheetDialog;
import app.ui.StreamResponseHandler;
import app.ui.ThemeInfo;
import app.ui.UiUpdateTask2;
import app.ui.UpdateManager;
import app.ui.AssetCoverOpener;
import app.ui.UploadController;
import app.ui.UploadReadyTask;
import app.ui.UploadServer;
import app.ui.VideoWallpaper;
import app.ui.WallpaperScreen;
import app.ui.WallpaperVideoSurface;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import home.quiet.tv.HomeAppActionsActivity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONException;
import org.json.JSONObject;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.WriterException;

/**
 * Runs one of several posted UI and background actions, selected by {@code kind}.
 */
public final class WorkTask implements Runnable {
    /**
     * These slots are typed as Object, and what each holds depends entirely on kind, as the casts
     * in run show.
     */
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;
    /**
     * index carries the generation, request, session or refresh number in most cases, and a plain
     * int argument of the event in case 0.
     */
    public final int index;
    public final int kind;

    @Override
    public final void run() {
        switch (this.kind) {
            // Replays a forwarded event on the reporter's k method, using the index and period id
            // resolved by MediaEventForwarder.
            case 0: {
                MediaEventForwarder mediaEventForwarder = (MediaEventForwarder) this.first;
                Pair pair = (Pair) this.second;
                M.s_2 sink = (M.s_2) this.third;
                M.x_2 context2 = (M.x_2) this.fourth;
                int mVar = this.index;
                ((G.i_2) mediaEventForwarder.listener.reporter).k(
                        (Integer) pair.first, (M.B_2) pair.second, sink, context2, mVar);
                return;
            }
            // Starts an upload server for one package's cover image and shows its upload URL as a
            // QR code. On an IOException, JSONException or WriterException, a server that was
            // already created is stopped, and an ActionTask with code 1 is posted instead of the
            // ready task.
            case 1: {
                CoverSheetController coverSheetController = (CoverSheetController) this.first;
                String packageName = (String) this.second;
                String label = (String) this.third;
                String host = (String) this.fourth;
                int generation = this.index;
                Handler handler = coverSheetController.mainHandler;
                UploadServer uploadServer = null;
                try {
                    ComponentChecker.check(coverSheetController.context, packageName);

                    // These limits go to the server as JSON: a target of 720 by 406, a minimum of
                    // 360 by 203, and at most 2097152 bytes (2 MiB), which is the same cap passed
                    // as the server's size argument. A JSONException here leaves uploadServer
                    // null, so only the ActionTask is posted.
                    String region = new JSONObject().put("label", label).put("width", 720).put("height", 406)
                            .put("minWidth", 360).put("minHeight", 203).put("maxBytes", 2097152L).toString();
                    // Port 8765 is tried first. The opener and response handler get code 0 here
                    // and code 1 on the fallback server.
                    uploadServer = new UploadServer(host, 8765, new AssetCoverOpener(coverSheetController, 0), new StreamResponseHandler(coverSheetController, generation, packageName, 0), 2097152L, region, false);
                    try {
                        uploadServer.applyTimeout();
                    } catch (IOException unused) {
                        // Fixed port unavailable: retry on a port chosen by the system
                        uploadServer.stop();
                        uploadServer = new UploadServer(host, 0, new AssetCoverOpener(coverSheetController, 1), new StreamResponseHandler(coverSheetController, generation, packageName, 1), 2097152L, region, false);
                        uploadServer.applyTimeout();
                    }

                    // The result is read below as a 384 by 384 grid of booleans. A WriterException thrown
                    // here still stops the server that was already started.
                    BitMatrix bitMatrixEncode = new QRCodeWriter().encode(uploadServer.getUploadUrl(), BarcodeFormat.QR_CODE, 384, 384, Collections.singletonMap(EncodeHintType.MARGIN, 1));
                    // 147456 is 384 times 384, one ARGB int per QR matrix cell, stored row by row
                    // at x + y * 384, which matches the layout createBitmap expects.
                    int[] pixels = new int[147456];
                    for (int y = 0; y < 384; y++) {
                        for (int x = 0; x < 384; x++) {
                            // -16777216 is opaque black (0xFF000000) and -1 is opaque white, so
                            // set modules come out as dark pixels.
                            pixels[(x + (y * 384))] = bitMatrixEncode.get(x, y) ? -16777216 : -1;
                        }
                    }
                    Bitmap qrBitmap = Bitmap.createBitmap(pixels, 384, 384, Bitmap.Config.ARGB_8888);
                    // On success, ownership of the server and the bitmap passes to
                    // UploadReadyTask, and the early return means the stop below runs only on
                    // failure.
                    handler.post(new UploadReadyTask(coverSheetController, generation, uploadServer, qrBitmap, 0));
                    return;
                } catch (IOException | JSONException | WriterException ignored) {
                }
                if (uploadServer != null) {
                    uploadServer.stop();
                }
                handler.post(new ActionTask(generation, 1, coverSheetController));
                return;
            }
            // Applies a restored draft to the file tools screen only while the controller is alive
            // and its requestToken still equals generation. Otherwise the draft is discarded
            // instead of being kept by a screen that no longer expects it.
            case 2: {
                FileToolsController fileManagementController = (FileToolsController) this.first;
                int generation = this.index;
                MediaDraft draft = (MediaDraft) this.second;
                Bitmap placeholder = (Bitmap) this.third;
                ThemeInfo suppliedInfo = (ThemeInfo) this.fourth;

                if (!fileManagementController.isAlive() || generation != fileManagementController.requestToken) {
                    if (draft != null) {
                        draft.discard();
                    }
                } else {
                    fileManagementController.restoredDraft = draft;
                    fileManagementController.placeholder = placeholder;
                    ThemeInfo previewInfo = suppliedInfo;
                    // When no info is supplied, the preview info is derived from the draft. busy
                    // is cleared and focus is moved to the preview before render, so the render
                    // shows the finished state.
                    if (suppliedInfo == null) {
                        previewInfo = FileToolsController.createPreviewInfo(draft);
                    }
                    fileManagementController.previewInfo = previewInfo;
                    fileManagementController.busy = false;
                    fileManagementController.focusKey = "file-preview";
                    fileManagementController.render();
                }
                return;
            }
            // Shows a newly started file transfer session if the page still wants it.
            case 3: {
                FileTransferPage localTransferPage = (FileTransferPage) this.first;
                int sessionId = this.index;
                Bitmap qrBitmap = (Bitmap) this.second;
                FileTransferServer server = (FileTransferServer) this.third;
                Runnable continuation = (Runnable) this.fourth;

                // A closed or inactive page, or one whose sessionId has moved on, stops the new
                // server and recycles its QR bitmap, because nothing else will take them.
                if (localTransferPage.closed || !localTransferPage.active || sessionId != localTransferPage.sessionId) {
                    qrBitmap.recycle();
                    server.stop();
                } else {
                    // Otherwise the page takes ownership of the server and the bitmap. It shows
                    // the QR code, relabels and enables the start button, shows the base URL and
                    // PIN, and schedules idleRunnable after 2000 ms before running the optional
                    // continuation.
                    localTransferPage.session = server;
                    localTransferPage.qrBitmap = qrBitmap;
                    localTransferPage.qrView.setImageBitmap(qrBitmap);
                    localTransferPage.qrView.setVisibility(0);
                    localTransferPage.startButton.setEnabled(true);
                    localTransferPage.startButton.setText("\u7ed3\u675f\u4f20\u8f93");
                    localTransferPage.updateViews();
                    localTransferPage.hintView.setText("\u7b49\u5f85\u63a5\u6536\u6587\u4ef6");
                    localTransferPage.statusView.setText(server.baseUrl() + "\n\u8fde\u63a5\u7801  " + server.pin);
                    localTransferPage.mainHandler.postDelayed(localTransferPage.idleRunnable, 2000L);
                    if (continuation != null) {
                        continuation.run();
                    }
                }
                return;
            }
            // Decides whether a received file is accepted as the avatar and signals the result
            // through the latch.
            case 4: {
                UploadController uploadPresenter = (UploadController) this.first;
                PendingFlags pendingFlags = (PendingFlags) this.second;
                int generation = this.index;
                File file = (File) this.third;
                CountDownLatch latch = (CountDownLatch) this.fourth;
                try {
                    // The decision is made while holding the PendingFlags lock, so a ready flag
                    // set elsewhere under the same lock cannot interleave with the check.
                    synchronized (pendingFlags) {
                        // acceptAvatarFile(file) is tried only after the cheaper checks pass: not already
                        // ready, overlay still shown, same generation, activity not finishing.
                        if (!pendingFlags.ready && uploadPresenter.overlay != null && generation == uploadPresenter.generation && !uploadPresenter.activity.isFinishing() && uploadPresenter.presenter.acceptAvatarFile(file)) {
                            // pending is set while the lock is still held and before the latch is
                            // released, so the flag is already in place when the countdown
                            // happens.
                            pendingFlags.pending = true;
                            uploadPresenter.pendingCancel = true;
                            uploadPresenter.hideOverlay();
                        }
                    }
                } finally {
                    // The latch is counted down in finally, so a thread waiting on it is released
                    // even if a check or acceptAvatarFile throws.
                    latch.countDown();
                }
                return;
            }
            // Builds the app picker grid. It merges the loaded icons into the activity's cache,
            // lays out tiles four to a row, and positions the popup on a focus tile.
            case 5: {
                HomeAppActionsActivity activity = (HomeAppActionsActivity) this.first;
                int generation = this.index;
                String notice = (String) this.second;
                HashMap<String, Bitmap> icons = (HashMap) this.third;
                ArrayList<LaunchTarget> targets = (ArrayList) this.fourth;
                HashMap<String, Bitmap> iconCache = activity.cache;
                // A finishing or destroyed activity, or a stale generation, drops the result
                // before anything is merged into the cache.
                if (activity.isFinishing() || activity.isDestroyed() || generation != activity.generation) {
                    return;
                }
                // A non-null notice is shown instead of the picker; no tiles are built.
                if (notice != null) {
                    activity.showNotice(notice);
                    return;
                }
                iconCache.putAll(icons);
                activity.showPanel("picker", "replace".equals(activity.picker) ? "\u66ff\u6362\u5e94\u7528" : "\u6dfb\u52a0\u5e94\u7528");
                LinearLayout rows = activity.createColumn();
                rows.setClipChildren(false);
                rows.setClipToPadding(false);
                activity.actionContainer.addView(rows, new LinearLayout.LayoutParams(-1, -2));
                SharedPreferences sp = activity.getSharedPreferences("desktop-settings", 0);
                activity.getSharedPreferences("dock", 0);
                // When show-date has never been stored, it is seeded from show-time, which
                // defaults to true, so the two settings start out the same.
                if (!sp.contains("show-date")) {
                    sp.edit().putBoolean("show-date", sp.getBoolean("show-time", true)).apply();
                }
                String iconShape = sp.getString("icon-shape", "rectangle");
                // Any stored shape other than square or circle counts as rectangle. isRectangle picks the
                // icon height below: 78.164 for rectangle, otherwise 138.96.
                boolean isRectangle = "rectangle".equals(!"square".equals(iconShape) && !"circle".equals(iconShape) ? "rectangle" : iconShape);
                LinearLayout focusTarget = null;
                LinearLayout row = null;
                for (int position = 0; position < targets.size(); position++) {
                    LaunchTarget target = targets.get(position);
                    // position % 4 gives the column, and column 0 starts a new row. For example,
                    // positions 0 to 3 share the first row and 4 to 7 the second, and every row
                    // after the first gets a 10.56 top margin.
                    int elementIndex = position % 4;
                    if (elementIndex == 0) {
                        row = activity.createRow();
                        // 48 is Gravity.TOP, so tiles of different heights line up at the top of
                        // the row.
                        row.setGravity(48);
                        row.setClipChildren(false);
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -2);
                        if (position > 0) {
                            layoutParams.topMargin = activity.toPixels(10.56f);
                        }
                        rows.addView(row, layoutParams);
                    }
                    LinearLayout linearLayoutCreateContainer = activity.createColumn();
                    linearLayoutCreateContainer.setGravity(1);
                    linearLayoutCreateContainer.setFocusable(true);
                    linearLayoutCreateContainer.setFocusableInTouchMode(true);
                    linearLayoutCreateContainer.setClickable(true);
                    String key = target.key;
                    String title = target.title;
                    linearLayoutCreateContainer.setTag("app-choice-" + key);
                    linearLayoutCreateContainer.setId(View.generateViewId());
                    // 393216 is FOCUS_BLOCK_DESCENDANTS, so the tile itself takes focus and clicks
                    // rather than its icon or label.
                    linearLayoutCreateContainer.setDescendantFocusability(393216);
                    linearLayoutCreateContainer.setPadding(activity.toPixels(10.35f), activity.toPixels(10.35f),
                            activity.toPixels(10.35f), activity.toPixels(10.35f));
                    Drawable drawable = new RoundedDrawable(activity.uiScale, 8.64f, 8.64f, 117440511, 587202559, false, false);
                    linearLayoutCreateContainer.setBackgroundDrawable(drawable);
                    linearLayoutCreateContainer.setContentDescription("\u9009\u62e9 " + title);
                    ImageView icon = new ImageView(activity);
                    String shape = sp.getString("icon-shape", "rectangle");
                    // The icon is drawn round only for the circle shape; unknown shapes fall back
                    // to rectangle like isRectangle.
                    icon.setImageDrawable(new RoundedBitmapDrawable(iconCache.get(key),
                            "circle".equals(!"square".equals(shape) && !"circle".equals(shape) ? "rectangle" : shape),
                            CoverStore.getInstance(activity).hasContainFitCover(key)));
                    icon.setScaleType(ImageView.ScaleType.FIT_XY);
                    linearLayoutCreateContainer.addView(icon, new LinearLayout.LayoutParams(-1, activity.toPixels(isRectangle ? 78.164f : 138.96f)));
                    TextView child = activity.createCenteredText(title, 12);
                    QuickControlsPanel.applyBaseTextStyle(child, 15.36f, 21.5f, activity.uiScale, -1);
                    child.setTextColor(RoundedDrawable.buildStateList(-1));
                    child.setDuplicateParentStateEnabled(true);
                    child.setSingleLine();
                    child.setEllipsize(TextUtils.TruncateAt.END);
                    LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(-1, activity.toPixels(16.125f));
                    params2.topMargin = activity.toPixels(7.68f);
                    linearLayoutCreateContainer.addView(child, params2);
                    linearLayoutCreateContainer.setOnClickListener(new ClickDispatcher(activity, target, 6));
                    linearLayoutCreateContainer.setOnTouchListener(new ClickTouchListener(linearLayoutCreateContainer));
                    // A width of 0 with weight 1 gives each of the four columns an equal share of
                    // the row. Columns after the first get a 10.56 left gap.
                    LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(0, -2, 1.0f);
                    if (elementIndex > 0) {
                        layoutParams2.leftMargin = activity.toPixels(10.56f);
                    }
                    row.addView(linearLayoutCreateContainer, layoutParams2);
                    // The first tile is the default focus target, and any later tile whose key
                    // equals candidatePackage replaces it, so focus lands on that package when it
                    // is in the list.
                    if (focusTarget == null || key.equals(activity.candidatePackage)) {
                        focusTarget = linearLayoutCreateContainer;
                    }
                    if (position == targets.size() - 1) {
                        // Pad the last row with empty cells so the tiles keep their width
                        for (int cell = elementIndex + 1; cell < 4; cell++) {
                            // For example, with 6 targets the last one has elementIndex 1, so two
                            // spacer views fill cells 2 and 3. Their height of 1 takes width but
                            // almost no space.
                            LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(0, 1, 1.0f);
                            layoutParams3.leftMargin = activity.toPixels(10.56f);
                            row.addView(new View(activity), layoutParams3);
                        }
                    }
                }
                // An empty list still leaves the empty rows column in place and adds a fixed
                // message below it.
                if (targets.isEmpty()) {
                    activity.actionContainer.addView(activity.createCenteredText("\u6240\u6709\u53ef\u7528\u5e94\u7528\u5df2\u5728\u9996\u9875", 16));
                }
                // focusTarget is still null here when the list was empty.
                activity.positionPopup(focusTarget, 707.82f);
                return;
            }
            // Stores a loaded icon only while the panel's refreshToken still equals the one the
            // load started with. A stale icon is recycled and not cached.
            case 6: {
                AppListAdapter indexedAdapter = (AppListAdapter) this.first;
                int refreshToken = this.index;
                Bitmap icon = (Bitmap) this.second;
                String key = (String) this.third;
                FocusTile viewHolder = (FocusTile) this.fourth;

                if (refreshToken != ((BatchModePanel) indexedAdapter.panel).refreshToken) {
                    icon.recycle();
                } else {
                    ((BatchModePanel) indexedAdapter.panel).packageStore.put(key, icon);
                    // The cache is updated even when the view has been rebound. The image is set
                    // only if the view's tag still equals this key, so another app's tile never
                    // shows this icon.
                    if (key.equals(viewHolder.icon.getTag())) {
                        viewHolder.icon.setImageBitmap(icon);
                    }
                }
                return;
            }
            // Delivers a failure at most once for the current generation.
            case 7: {
                SerialTaskRunner runner = (SerialTaskRunner) this.first;
                int generation = this.index;
                QuietTvBridge callbackHolder = (QuietTvBridge) this.second;
                Object result = this.third;
                Exception failure = (Exception) this.fourth;

                // The callback is taken and cleared, and the runner's pending result and task are
                // cleared, all before onFailure runs. A repeated delivery therefore finds no
                // callback, and a changed generation or a disabled runner makes nothing happen.
                if (generation == runner.generation && !runner.disabled) {
                    ErrorCallback errorCallback = (ErrorCallback) callbackHolder.target;
                    callbackHolder.target = null;
                    runner.pendingResult = null;
                    runner.pendingTask = null;
                    if (errorCallback != null) {
                        errorCallback.onFailure(result, failure);
                    }
                }
                return;
            }
            // Finishes an update check, but only for the current checkGeneration. Results from an
            // older check are ignored entirely.
            case 8: {
                UpdateManager updateDownloader = (UpdateManager) this.first;
                int generation = this.index;
                String failureMessage = (String) this.second;
                PackageCatalog[] manifestOut = (PackageCatalog[]) this.third;
                int[] usedSource = (int[]) this.fourth;

                // manifestOut and usedSource are one-element arrays that serve as out values, and
                // only index 0 is read. failureMessage must not be null, because isEmpty is called
                // on it.
                if (generation == updateDownloader.checkGeneration) {
                    updateDownloader.checking = false;
                    updateDownloader.downloadTask = null;
                    updateDownloader.statusMessage = failureMessage;

                    // An empty message means success. The manifest's bits are saved as the
                    // revision, along with a success time and the source index, any failure time
                    // is removed, and install reconciliation runs. On failure, only a failure time
                    // is saved. Listeners are notified in both cases.
                    if (failureMessage.isEmpty()) {
                        updateDownloader.manifest = manifestOut[0];
                        updateDownloader.awaitingReadback = true;
                        updateDownloader.prefs.edit().putLong("revision", updateDownloader.manifest.bits).putLong("success", updateDownloader.currentTimeMs()).remove("failure").putInt("manifestSource", usedSource[0]).apply();
                        updateDownloader.reconcileInstall();
                    } else {
                        updateDownloader.prefs.edit().putLong("failure", updateDownloader.currentTimeMs()).apply();
                    }
                    updateDownloader.notifyStateChanged();
                }
                return;
            }
            // Checks whether a wallpaper frame has any visible pixel and posts the answer, with
            // the frame itself, to the wallpaper's handler.
            case 9: {
                VideoWallpaper wallpaper = (VideoWallpaper) this.first;
                Bitmap frame = (Bitmap) this.second;
                WallpaperVideoSurface surface = (WallpaperVideoSurface) this.third;
                int requestId = this.index;
                BitmapCallback callback = (BitmapCallback) this.fourth;

                // Scan row by row for any pixel that is not fully transparent
                boolean hasContent = false;
                try {
                    int width = frame.getWidth();
                    // A single row buffer of width ints is reused for every row, so memory use
                    // stays at one row instead of the whole bitmap, and the scan stops at the
                    // first non-transparent pixel.
                    int[] rowPixels = new int[width];
                    rows:
                    for (int y = 0; y < frame.getHeight(); y++) {
                        frame.getPixels(rowPixels, 0, width, 0, y, width, 1);
                        for (int x = 0; x < width; x++) {
                            // >>> 24 takes the alpha byte without sign extension. For example,
                            // 0x00FFFFFF gives 0 and counts as transparent, while 0xFF000000 gives
                            // 255.
                            if ((rowPixels[x] >>> 24) != 0) {
                                hasContent = true;
                                break rows;
                            }
                        }
                    }
                } catch (RuntimeException | OutOfMemoryError ignored) {
                }
                // The result is posted even when the scan threw; hasContent then stays false, as for a
                // fully transparent bitmap.
                wallpaper.handler.post(new BackgroundJob(wallpaper, hasContent, surface, requestId, callback, frame));
                return;
            }
            // Loads a 360 by 203 wallpaper snapshot for a theme preview.
            case 10: {
                WallpaperScreen screen = (WallpaperScreen) this.first;
                ThemeInfo themeInfo = (ThemeInfo) this.second;
                String cacheKey = (String) this.third;
                int pass = this.index;
                RoundedImageView2 preview = (RoundedImageView2) this.fourth;

                // On success, the bitmap is cached under cacheKey before it is posted with pass
                // and preview. An IOException or out-of-memory leaves both the cache and the view
                // untouched, with no post.
                try {
                    Bitmap bitmapLoadWallpaperBitmap = AppHelpers.loadWallpaperBitmap(screen.activity, screen.settings, themeInfo, 360,
                            203);
                    screen.snapshotCache.put(cacheKey, bitmapLoadWallpaperBitmap);
                    screen.handler.post(new UiUpdateTask2(screen, pass, preview, bitmapLoadWallpaperBitmap, 0));

                } catch (IOException | OutOfMemoryError ignored) {
                }
                return;
            }
            // Applies a poster with the given key and revision to the wallpaper screen, passing
            // null for the two middle arguments of applyPoster.
            case 11: {
                WallpaperScreen wallpaperScreen = (WallpaperScreen) this.first;
                int generation = this.index;
                String key = (String) this.second;
                String revision = (String) this.third;
                Runnable callback = (Runnable) this.fourth;
                // Skipped when generation has moved on or the screen has been released, so a late
                // result cannot overwrite a newer poster.
                if (generation == wallpaperScreen.generation && !wallpaperScreen.released) {
                    wallpaperScreen.applyPoster(key, null, null, revision, callback);
                }
                return;
            }
            // Completes a theme transition, but only if its request still equals transitionId and
            // the screen is active and not released.
            case 12: {
                WallpaperScreen themePreview = (WallpaperScreen) this.first;
                int request = this.index;
                Runnable callback = (Runnable) this.second;
                ThemeInfo entry = (ThemeInfo) this.third;
                String key = (String) this.fourth;

                if (request == themePreview.transitionId && themePreview.active && !themePreview.released) {
                    if (callback != null) {
                        // callback runs before the refresh is applied or deferred.
                        callback.run();
                    }
                    DeferredRefresh deferredRefresh = new DeferredRefresh(themePreview, request, entry, key, 0);
                    // When the container has no window focus and no picker is open, the refresh is
                    // stored as pendingAction instead of running now. A later stored action
                    // replaces an earlier one in this single field.
                    if (!themePreview.container.hasWindowFocus() && themePreview.picker == null) {
                        themePreview.pendingAction = deferredRefresh;
                    } else {
                        deferredRefresh.run();
                    }
                }
                return;
            }
            // Searches districts by keyword and merges the results with the already installed
            // entries.
            default: {
                RegionPicker picker = (RegionPicker) this.first;
                String keyword = (String) this.second;
                List installed = (List) this.third;
                SheetDialog sheet = (SheetDialog) this.fourth;

                int requestId = this.index;
                Handler mainHandler = picker.mainHandler;
                try {
                    List geoResults = picker.scanner.searchDistricts(keyword);
                    // The LinkedHashMap is keyed by id. Installed entries go in first, and a
                    // search hit with the same id replaces the stored value while keeping its
                    // original position, so installed [a, b] with hits [b2, c] gives a, b2, c,
                    // where b2 has b's id.
                    LinkedHashMap linkedHashMap = new LinkedHashMap();
                    Iterator it = installed.iterator();
                    while (it.hasNext()) {
                        GeoResult entry = (GeoResult) it.next();
                        linkedHashMap.put(entry.id, entry);
                    }
                    Iterator it2 = geoResults.iterator();
                    while (it2.hasNext()) {
                        GeoResult hit = (GeoResult) it2.next();
                        linkedHashMap.put(hit.id, hit);
                    }
                    mainHandler.post(new UiUpdateTask2(picker, sheet, requestId, linkedHashMap, 6));
                } catch (IOException | JSONException ignored) {
                    // On IOException or JSONException, the installed list is posted unchanged with
                    // code 4 instead of the merged map with code 6, so the sheet still gets an
                    // answer for requestId.
                    mainHandler.post(new UiUpdateTask2(picker, sheet, requestId, installed, 4));
                }
                return;
            }
        }
    }

    /**
     * This constructor fixes kind to 4 for the avatar-file check, where every slot has a concrete
     * type.
     */
    public WorkTask(UploadController first, PendingFlags second, int index, File third, CountDownLatch fourth) {
        this.kind = 4;
        this.first = first;
        this.second = second;
        this.index = index;
        this.third = third;
        this.fourth = fourth;
    }

    /**
     * The three general constructors differ only in where index sits among the arguments, so
     * callers with different argument orders fill the same fields. kind is always passed
     * explicitly and chooses the branch in run.
     */
    public WorkTask(Object first, int index, Object second, Object third, Object fourth, int kind) {
        this.kind = kind;
        this.first = first;
        this.index = index;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

    public WorkTask(Object first, Object second, Object third, int index, Object fourth, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
        this.index = index;
        this.fourth = fourth;
    }

    public WorkTask(Object first, Object second, Object third, Object fourth, int index, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
        this.index = index;
    }
}
