/*
 * Packs the arguments of one of six background jobs into shared generic fields and runs the
 * matching job when executed. Each constructor fixes kind and stores its arguments in owner, flag,
 * index, label, path and extra, and run() casts them back in a switch on kind. The backup job and
 * the two diagnostic export jobs start a local server, draw its address as a black-and-white QR
 * bitmap, and post the result or a failure through the owner's Handler. The export jobs compare
 * their generation with the owner's current value between slow steps and return quietly once it
 * differs. The media, video and renderer jobs hand a loaded theme, a snapshot frame or new weather
 * settings to their owners.
 */
package app.ui;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;

import app.core.WallpaperState;
import app.io.CancelCheck;
import app.dialog.ActionTask;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.WriterException;

public final class BackgroundJob implements Runnable {
    /**
     * Selects the branch of run(); the constructors set 0 to 5, and any value above 4 falls
     * through to the renderer branch.
     */
    public final int kind;
    public final Object owner;
    /**
     * The generic slots mean different things per kind, so each constructor's assignment must
     * match the casts in the same kind's branch of run().
     */
    public final boolean flag;
    public final int index;
    public final Object label;
    public final Object path;
    public final Object extra;

    /**
     * Backup job: label holds the UUID, extra the database file and path the phone name, the same
     * slots case 0 reads them from.
     */
    public BackgroundJob(DesktopBackupSheet owner, String label, File file, String phoneName,
                  boolean encrypted, int generation) {
        kind = 0;
        this.owner = owner;
        this.label = label;
        this.extra = file;
        this.path = phoneName;
        this.flag = encrypted;
        this.index = generation;
    }

    /**
     * Diagnostic bundle or log export owned by DiagnosticPanel; generation goes into index and is
     * later compared with the panel's requestId.
     */
    public BackgroundJob(DiagnosticPanel owner, boolean bundle, int generation, String folder,
                  String zipUri, String phoneName) {
        kind = 2;
        this.owner = owner;
        this.flag = bundle;
        this.index = generation;
        this.label = folder;
        this.path = zipUri;
        this.extra = phoneName;
    }

    /**
     * Same slots as the DiagnosticPanel job, but case 3 reads label as a file tag and path as a
     * folder, and checks index against the panel's generation.
     */
    public BackgroundJob(DiagnosticExportPanel owner, int generation, boolean bundle,
                  String folder, String zipUri, String phoneName) {
        kind = 3;
        this.owner = owner;
        this.index = generation;
        this.flag = bundle;
        this.label = folder;
        this.path = zipUri;
        this.extra = phoneName;
    }

    /**
     * Video snapshot hand-off: flag says whether the frame has pixels, label holds the surface,
     * path the callback and extra the frame.
     */
    public BackgroundJob(VideoWallpaper owner, boolean visible, WallpaperVideoSurface surface,
                  int generation, BitmapCallback callback, Bitmap bitmap) {
        kind = 4;
        this.owner = owner;
        this.flag = visible;
        this.label = surface;
        this.index = generation;
        this.path = callback;
        this.extra = bitmap;
    }

    /**
     * Weather renderer update: flag becomes the renderer's active state, index carries the
     * rotation rather than a generation.
     */
    public BackgroundJob(QuietWallpaperRenderer owner, String code, boolean running, SunPosition sun,
                  WeatherData weather, int rotation) {
        kind = 5;
        this.owner = owner;
        this.label = code;
        this.flag = running;
        this.path = sun;
        this.extra = weather;
        this.index = rotation;
    }

    /**
     * Media import: an empty selected name means the draft is committed under destination instead
     * of loading an existing entry.
     */
    public BackgroundJob(MediaImportDialog owner, String selected, MediaDraft draft,
                  String destination, int generation, boolean openSelected) {
        kind = 1;
        this.owner = owner;
        this.label = selected;
        this.extra = draft;
        this.path = destination;
        this.index = generation;
        this.flag = openSelected;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                DesktopBackupSheet ctrl = (DesktopBackupSheet) owner;
                String uuid = (String) label;
                File dbFile = (File) extra;
                String host = (String) path;
                boolean encrypted = flag;
                int gen = index;
                Handler handler = ctrl.mainHandler;
                // The space budget is usable bytes of the files directory minus a 33554432-byte
                // reserve, floored at 0: 50000000 usable bytes gives 16445568, while 20000000
                // gives 0 rather than a negative value. An importer is only built for encrypted
                // backups; otherwise null is passed.
                BackupServer server = new BackupServer(
                        uuid,
                        dbFile,
                        host,
                        ctrl.mediaIncluded,
                        Math.max(0L, ctrl.activity.getFilesDir().getUsableSpace() - 33554432L),
                        new ValueBinding(ctrl, 7),
                        encrypted ? new BackupImporter(ctrl, gen, 0) : null,
                        new WallpaperState(gen, 3, ctrl));

                try {
                    // If starting the server or encoding the QR throws, the matching catch stops
                    // the server, so no server is left running when only a failure is posted.
                    server.start(15000);
                    String url = server.pageUrl();
                    int dimension = 240;
                    BitMatrix matrix = new QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, 240, 240,
                            Collections.singletonMap(EncodeHintType.MARGIN, 1));
                    // 57600 is 240 × 240, one pixel per QR cell filled row-major, so cell (x, y)
                    // lands at y * 240 + x; for example (5, 2) goes to index 485.
                    int[] pixels = new int[57600];
                    for (int y = 0; y < dimension; y++) {
                        for (int x = 0; x < dimension; x++) {
                            pixels[(y * dimension) + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                        }
                    }
                    Bitmap qr = Bitmap.createBitmap(pixels, dimension, dimension, Bitmap.Config.ARGB_8888);
                    // The running server and its QR bitmap are posted together with gen, the
                    // generation this job was created with.
                    handler.post(new ThreadTask(ctrl, gen, server, qr, 6));
                } catch (IOException e) {
                    server.stop();
                    handler.post(new FailureNotifier(ctrl, gen, 1));
                } catch (WriterException e) {
                    server.stop();
                    handler.post(new FailureNotifier(ctrl, gen, 1));
                }
                break;
            }
            case 1: {
                MediaImportDialog holder = (MediaImportDialog) owner;
                String fileName = (String) label;
                MediaDraft media = (MediaDraft) extra;
                String title = (String) path;
                int token = index;
                boolean autoOpen = flag;
                String message = "";
                ThemeInfo loaded = null;

                try {
                    // A non-empty file name looks up an entry already in a copy of the catalog; an
                    // empty one commits the draft under the title instead.
                    if (!fileName.isEmpty()) {
                        loaded = WallpaperStore.getInstance(holder.activity).copyCatalog().findEntry(fileName);
                    } else {
                        loaded = media.commitImport(title, new TaskState(holder, token, 1));
                    }

                    // A null result becomes an IOException, so a missing entry and a real I/O
                    // error both end up in errorMessage.
                    if (loaded == null) {
                        throw new IOException("已保存素材无法读取");
                    }
                } catch (IOException error) {
                    message = holder.errorMessage(error);
                }

                // Posted in every outcome: on success message stays empty, on failure loaded stays
                // null, and token travels with the result.
                holder.handler.post(new MediaTask(holder, token, loaded, message, autoOpen));
                break;
            }
            case 2: {
                DiagnosticPanel diag = (DiagnosticPanel) owner;
                boolean exportBundle = flag;
                int observationSession = index;
                String folder = (String) label;
                String zipUri = (String) path;
                String phone = (String) extra;
                DiagnosticExportServer bundleServer = null;
                Bitmap bitmap = null;

                try {
                    // Only bundle exports wait for a running recording; the loop polls every 50 ms
                    // and abandons the job as soon as requestId no longer equals this job's
                    // session.
                    if (exportBundle) {
                        // Wait until the running input observation has finished recording.
                        while (InputObservationSession.isRecording()) {
                            if (observationSession != diag.requestId) {
                                return;
                            }
                            Thread.sleep(50L);
                        }
                    }

                    // Checked again after each slow step (waiting, building the file, starting the
                    // server), so a superseded request posts nothing.
                    if (observationSession != diag.requestId) {
                        return;
                    }

                    File exportFile = exportBundle
                            ? InputObservationSession.buildExportZip(diag.activity)
                            : DiagnosticLogExporter.exportLog(diag.activity, folder, zipUri);
                    if (observationSession != diag.requestId) {
                        return;
                    }

                    bundleServer = new DiagnosticExportServer(
                            phone,
                            exportFile,
                            new CancelCheck(26, diag),
                            exportBundle);
                    // The panel gets the server before start is called, so it already holds a
                    // reference while the server is starting.
                    diag.pendingBundle = bundleServer;
                    bundleServer.start(10000);
                    // A request replaced while the server was starting stops the new server before
                    // returning, since no result is posted for it.
                    if (observationSession != diag.requestId) {
                        bundleServer.stop();
                        return;
                    }

                    BitMatrix matrix = new QRCodeWriter().encode(bundleServer.url(), BarcodeFormat.QR_CODE, 384, 384,
                            Collections.singletonMap(EncodeHintType.MARGIN, 2));
                    // 147456 is 384 × 384: the QR is always drawn at a fixed 384-pixel side with a
                    // margin of 2.
                    int[] pixels = new int[147456];
                    for (int y = 0; y < 384; y++) {
                        for (int x = 0; x < 384; x++) {
                            pixels[(y * 384) + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                        }
                    }
                    bitmap = Bitmap.createBitmap(pixels, 384, 384, Bitmap.Config.ARGB_8888);
                    diag.mainHandler.post(new ThreadTask(diag, observationSession, bitmap, bundleServer, 13));
                } catch (Exception error) {
                    DiagnosticLog2.logFailure("diagnostic.export_failed", error);
                    if (bitmap != null) {
                        bitmap.recycle();
                    }
                    if (bundleServer != null) {
                        bundleServer.stop();
                    }
                    diag.mainHandler.post(new ActionTask(observationSession, 4, diag));
                }
                break;
            }
            case 3: {
                DiagnosticExportPanel exportPanel = (DiagnosticExportPanel) owner;
                int observationSession = index;
                boolean exportBundle = flag;
                String fileTag = (String) label;
                String folder = (String) path;
                String phone = (String) extra;
                DiagnosticExportServer bundleServer = null;

                try {
                    // Each early return here still runs the finally block below.
                    if (observationSession != exportPanel.generation) {
                        return;
                    }

                    // Log exports, not bundles, first wait in awaitCapture for the Bluetooth log
                    // capture before the file is built.
                    if (!exportBundle) {
                        BluetoothLogCapture.awaitCapture(exportPanel.activity2);
                    }
                    if (observationSession != exportPanel.generation) {
                        return;
                    }

                    File exportFile = exportBundle
                            ? InputObservationSession.buildExportZip(exportPanel.activity2)
                            : DiagnosticLogExporter.exportLog(exportPanel.activity2, fileTag, folder);
                    if (observationSession != exportPanel.generation) {
                        return;
                    }

                    bundleServer = new DiagnosticExportServer(
                            phone,
                            exportFile,
                            new CancelCheck(27, exportPanel),
                            exportBundle);
                    exportPanel.activeTask = bundleServer;
                    bundleServer.start(10000);
                    if (observationSession != exportPanel.generation) {
                        bundleServer.stop();
                        return;
                    }

                    int screenWidth = exportPanel.activity2.getResources().getDisplayMetrics().widthPixels;
                    // The QR side is a quarter of the screen width but at least 384: a 1920-pixel
                    // screen gives 480, a 1280-pixel screen gives 320, raised to 384.
                    int dimension = Math.max(384, screenWidth / 4);
                    BitMatrix matrix = new QRCodeWriter().encode(
                            bundleServer.url(), BarcodeFormat.QR_CODE,
                            dimension,
                            dimension,
                            Collections.singletonMap(EncodeHintType.MARGIN, 2));
                    // Sized from dimension, so a 480 side needs 230400 ints.
                    int[] pixels = new int[dimension * dimension];
                    for (int y = 0; y < dimension; y++) {
                        for (int x = 0; x < dimension; x++) {
                            pixels[(y * dimension) + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                        }
                    }

                    Bitmap qr = Bitmap.createBitmap(pixels, dimension, dimension, Bitmap.Config.ARGB_8888);
                    exportPanel.mainHandler.post(new ThreadTask(exportPanel, observationSession, qr, bundleServer, 14));
                } catch (Exception error) {
                    if (bundleServer != null) {
                        bundleServer.stop();
                    }
                    DiagnosticLog2.logFailure("diagnostic.export_failed", error);
                    exportPanel.mainHandler.post(new ActionTask(observationSession, 5, exportPanel));
                } finally {
                    // Posted after success, failure and every early return alike, so each run of
                    // this job posts exactly one BackupRecordTask with 8.
                    exportPanel.mainHandler.post(new BackupRecordTask(exportPanel, 8));
                }
                break;
            }
            case 4: {
                VideoWallpaper video = (VideoWallpaper) owner;
                boolean hasPixels = flag;
                WallpaperVideoSurface surface = (WallpaperVideoSurface) label;
                int request = index;
                BitmapCallback liveCallback = (BitmapCallback) path;
                Bitmap sourceFrame = (Bitmap) extra;

                // The frame is passed on only if it has pixels, the video has rendered, and
                // surface and request still match the current request; otherwise the callback gets
                // null.
                if (hasPixels && video.rendered && video.isCurrentRequest(surface, request)) {
                    video.logSnapshotFailure("texture_pixels_ready");
                    liveCallback.onBitmapReady(sourceFrame);
                } else {
                    // The log tag separates a frame that had pixels but went stale from one that
                    // had no pixels.
                    video.logSnapshotFailure(hasPixels
                            ? "texture_generation_or_state_changed"
                            : "texture_pixels_transparent");
                    // Recycled here because in this branch the callback receives null and the
                    // frame is not passed anywhere.
                    sourceFrame.recycle();
                    liveCallback.onBitmapReady(null);
                }
                break;
            }
            default: {
                QuietWallpaperRenderer renderer = (QuietWallpaperRenderer) owner;
                String code = (String) label;
                boolean startDraw = flag;
                SunPosition lightModel = (SunPosition) path;
                WeatherData weatherData = (WeatherData) extra;
                int rotation = index;
                EventWindow quality = renderer.qualityController;

                // A stopped renderer ignores the update entirely and keeps its previous code and
                // settings.
                if (!renderer.stopped) {
                    // Compared before weatherCode is overwritten below; weatherCode must be
                    // non-null because equals is called on it.
                    boolean sameCode = renderer.weatherCode.equals(code);
                    renderer.active = startDraw;
                    // The backdrop stops on a code change or when drawing is switched off; with
                    // drawing off, surfaceReleaseQueued is cleared as well.
                    if (!sameCode || !startDraw) {
                        renderer.stopBackdrop();
                        if (!renderer.active) {
                            renderer.surfaceReleaseQueued = false;
                        }
                    }

                    // A new code restarts draw timing and quality tracking from zero.
                    if (!sameCode) {
                        renderer.lastDrawTime = 0L;
                        renderer.completionTime = 0L;
                        quality.reset();
                        // The scene is reset only on the move from an empty code to a non-empty
                        // one: NaN marks the quantizer readings, start Y and particle time as
                        // unset, and lastTime goes to negative infinity.
                        if (renderer.weatherCode.isEmpty() && !code.isEmpty() && renderer.weatherPass != null) {
                            WeatherScene nextPass = renderer.weatherPass;
                            nextPass.quantizer.latest = Double.NaN;
                            nextPass.quantizer.previous = Double.NaN;
                            nextPass.cityName = "";
                            nextPass.startX = 0.0D;
                            nextPass.startY = Double.NaN;
                            nextPass.sway.phase = 0.0D;
                            nextPass.sway.offsetX = 0.0D;
                            nextPass.particles.resetPending = true;
                            nextPass.particles.lastTime = Double.NaN;
                            nextPass.speedX = 0.0F;
                            nextPass.speedY = 0.0F;
                            nextPass.frameCount = 0;
                            nextPass.lastTime = Double.NEGATIVE_INFINITY;
                        }
                    }
                    // Stored before the active check, so the next update compares against this
                    // code even when drawing is off.
                    renderer.weatherCode = code;
                    renderer.weatherModel = lightModel;
                    renderer.weatherStyle = weatherData;
                    renderer.rotation = rotation;

                    // An inactive renderer cancels its pending frame and clears timing and quality
                    // so the next start begins fresh.
                    if (!renderer.active) {
                        renderer.cancelFrame();
                        renderer.lastDrawTime = 0L;
                        renderer.completionTime = 0L;
                        quality.reset();
                    } else {
                        // The scene is configured only when it exists and the code is non-empty;
                        // setCode runs only on a code change, and any exception goes to
                        // handleFailure instead of leaving run().
                        if (renderer.weatherPass != null && !code.isEmpty()) {
                            try {
                                WeatherScene nextPass = renderer.weatherPass;
                                WeatherData data = renderer.weatherStyle;
                                // A null weatherData is replaced with WeatherData.EMPTY.
                                nextPass.sway.source = data != null ? data : WeatherData.EMPTY;
                               renderer.weatherPass.apply(renderer.weatherModel);
                                if (!sameCode) {
                                    renderer.weatherPass.setCode(renderer.weatherCode);
                                }
                            } catch (Exception error) {
                                renderer.handleFailure(error);
                            }
                        }
                        // A frame is requested whenever the renderer is active, even if scene
                        // configuration failed or was skipped.
                        renderer.requestFrame();
                    }
                }
                break;
            }
        }
    }
}
