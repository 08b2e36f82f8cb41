/*
 * Multipurpose callback object: each interface method casts target to the type that method
 * expects, and for some methods to the type chosen by kind, then delegates to it. isAvailable,
 * accept, openStream and execute2 branch on kind; the other methods ignore it. fetchJson performs
 * a weather HTTPS request and parses the JSON reply. execute2 runs phone tasks that report
 * progress through PhoneTask and return a JSON result. Neither field changes after construction,
 * and no other state is kept between calls.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;

import app.core.Consumer;
import app.core.TaskRunnable;
import app.core.WallpaperState;
import app.dispatch.StatusReporter;
import app.dispatch.SwitchDispatcher;
import app.io.CachedAvatarInfo;
import app.maintenance.ActionHandler;
import app.media.AboutInfo;

import com.google.common.collect.ImmutableList;

import home.quiet.tv.HomeActivity;
import home.quiet.tv.HomeAppActionsActivity;
import home.quiet.tv.WallpaperFilesActivity;
import home.quiet.tv.WallpaperService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public final class TaskRouter implements ProgressListener, AssetOpener, ResultListener2, ValueConsumer, ByteWriter, CanvasPainter, AdbCommand, Condition2, Transformer, BitmapCallback, Availability3, BodyWriter, y.h_2, TextCallback2, Consumer {
    /**
     * Branch selector read by isAvailable, accept, openStream and execute2; a value with no case
     * of its own takes the default branch.
     */
    public final int kind;
    /**
     * Cast on every call, so passing an object of the wrong type fails with ClassCastException
     * when the method runs, not at construction.
     */
    public final Object target;

    public TaskRouter(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * Expects target to be a WeatherClient. It returns the parsed body on HTTP 200 and throws
     * WeatherServiceException carrying the status and retry delay otherwise; every failure is
     * logged before being rethrown.
     */
    public JSONObject fetchJson(String baseUrl, String path, String apiKey) throws IOException, JSONException {
        WeatherClient client = (WeatherClient) this.target;
        String fingerprint = client.certFingerprint;
        ConnectionCanceller canceller = client.state;
        // Only hosts ending in .qweatherapi.com get the API key and package headers below.
        boolean qwe = baseUrl.endsWith(".qweatherapi.com");
        // For OpenWeatherMap the key becomes an appended appid parameter, so path must already
        // carry a query: "/data/2.5/weather?q=x" becomes "/data/2.5/weather?q=x&appid=KEY". Other
        // hosts use path as given.
        String query = baseUrl.equals("https://api.openweathermap.org") ? new StringBuilder(path).append("&appid=").append(URLEncoder.encode(apiKey, "UTF-8")).toString() : path;
        HttpsURLConnection connection = (HttpsURLConnection) new URL(baseUrl + query).openConnection();
        QuizSettingsStore pending = new QuizSettingsStore(connection);
        // Advanced before each step so the failure log names the step that threw.
        String stage = "tls_setup";
        int responseCode = 0;
        // Publishing the connection under the canceller's lock lets another thread reach it while
        // this one blocks on the network.
        synchronized (canceller) {
            canceller.pending = pending;
        }
        try {
            // Aborts before any network work if the thread is already interrupted.
            WeatherClient.throwIfInterrupted();
            // On API 25 and lower, connections use a socket factory built from the bundled root
            // certificate. It is built once and cached on the client for later calls.
            if (Build.VERSION.SDK_INT <= 25) {
                if (client.sslSocketFactory == null) {
                    try (InputStream certInput = client.assets.open("certificates/isrg-root-x1.pem")) {
                        client.sslSocketFactory = AppHelpers.buildTrustSocketFactory(certInput);
                    }
                }
                connection.setSSLSocketFactory(client.sslSocketFactory);
            }
            // The TLS probe is logged only on the first request per client.
            if (!client.ready) {
                DiagnosticLog2.logTlsProbe(connection.getSSLSocketFactory());
                client.ready = true;
            }
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(10000);
            // Redirects are not followed, so a 3xx arrives here as a non-200 status and becomes a
            // service exception.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Accept", "application/json");
            // Gzip is requested explicitly, so the body is unpacked below only when
            // Content-Encoding says gzip.
            connection.setRequestProperty("Accept-Encoding", "gzip");
            connection.setRequestProperty("User-Agent", "QuietTV/2.0.6");
            if (qwe) {
                connection.setRequestProperty("X-QW-Api-Key", apiKey);
                connection.setRequestProperty("X-Android-Package-Name", "home.quiet.tv");
                if (!fingerprint.isEmpty()) {
                    connection.setRequestProperty("X-Android-Cert", fingerprint);
                }
            }
            stage = "connect";
            // Opens the connection and blocks until the status line arrives, which is why the
            // stage changes around it.
            responseCode = connection.getResponseCode();
            stage = "response";
            if (responseCode == 200) {
                stage = "read";
                try (InputStream raw = connection.getInputStream();
                        InputStream in = "gzip".equalsIgnoreCase(connection.getContentEncoding())
                                ? new GZIPInputStream(raw) : raw) {
                    return WeatherClient.readJson(in);
                }
            } else {
                // Retry-After is read first as seconds, clamped to 0..86400 and converted to ms:
                // "120" gives 120000. A non-numeric, negative or zero value falls through to the
                // date form.
                long retryMs = 0L;
                try {
                    // A missing header reaches parseLong as null, which throws
                    // NumberFormatException and so also falls through.
                    long raw = Long.parseLong(connection.getHeaderField("Retry-After"));
                    retryMs = Math.min(86400L, Math.max(0L, raw)) * 1000L;
                } catch (NumberFormatException ignored) {
                }
                // Date form: the delay is the date minus now, clamped to 0..24 h. A missing or
                // past date gives 0.
                if (retryMs == 0L) {
                    long relMs = connection.getHeaderFieldDate("Retry-After", 0L) - System.currentTimeMillis();
                    retryMs = Math.min(86400000L, Math.max(0L, relMs));
                }
                throw new WeatherServiceException(responseCode, retryMs);
            }
        } catch (IOException | JSONException failure) {
            // A JSONException is reported as stage parse whatever the current stage, and the HTTP
            // code is added only if one was received.
            DiagnosticLog2.logInfo("weather.transport.failed", 
                "stage=" + (failure instanceof JSONException ? "parse" : stage) + " " + 
                ComponentChecker.describeError(failure) + (responseCode > 0 ? " http=" + responseCode : ""));
            throw failure;
        } finally {
            // Runs on success and on every failure, so the canceller never keeps a finished
            // connection.
            canceller.cancelRequest(pending);
        }
    }

    /**
     * Kind 10 asks a SwitchDispatcher; any other kind is available until its
     * WallpaperFilesActivity is destroyed.
     */
    @Override
    public boolean isAvailable() {
        switch (this.kind) {
            case 10:
                return ((SwitchDispatcher) this.target).isAvailable();
            default:
                return !((WallpaperFilesActivity) this.target).destroyed;
        }
    }

    /**
     * Kind 3 treats value as a quick-controls action key; any other kind adds value to an
     * ImmutableList.Builder, which rejects null.
     */
    @Override
    public void accept(Object value) {
        switch (this.kind) {
            case 3:
                QuickControlsPresenter q = (QuickControlsPresenter) this.target;
                String s = (String) value;
                // Adjustment keys only open an adjustment panel and leave the activity state
                // alone.
                if (ShortcutStore.adjustmentKeys.contains(s)) {
                    q.controls.showAdjustment(s);
                    return;
                }
                HomeActivity h = q.activity;
                // Actions are ignored when the inline controls are gone or desktop settings are
                // already opening, which stops a second press from acting twice.
                if (h.inlineControls != null && !h.openingDesktopSettings) {
                    if ("original".equals(s)) {
                        // While a switch is running, a repeat press shows a notice instead of
                        // queuing another switch.
                        if (h.switchingOriginalDesktop) {
                            Toaster.forActivity(h).enqueue("\u6B63\u5728\u5207\u6362\u539F\u684C\u9762\uFF0C\u8BF7\u7A0D\u5019", 4);
                        } else {
                            QuickControlsPresenter sheet = h.inlineControls;
                            TvClient svc = TvClient.getInstance(h);
                            // The flag is set before the work is queued, so a press arriving while
                            // the task runs is caught above.
                            h.switchingOriginalDesktop = true;
                            ((ExecutorService) svc.store).execute(new DispatchTask4(h, svc, sheet, 3));
                        }
                    } else if ("keySounds".equals(s) || "mute".equals(s)) {
                        try {
                            if ("keySounds".equals(s)) {
                                h.settings.setSetting(!h.settings.isKeySounds(), "key-sounds");
                            } else {
                                WallpaperStore store = WallpaperStore.getInstance(h);
                                WallpaperCatalog audio = store.copyCatalog();
                                // Mute cannot be toggled while weather linking or wallpaper
                                // rotation is on; the notice returns early, so observers are not
                                // notified.
                                if (audio.weather || audio.rotating) {
                                    Toaster.forActivity(h).enqueue(audio.weather ? "\u5929\u6C14\u8054\u52A8\u4FDD\u6301\u9759\u97F3" : "\u8F6E\u6362\u80CC\u666F\u4FDD\u6301\u9759\u97F3", 4);
                                    return;
                                }
                                store.setEnabled(!audio.sound);
                            }
                            // Observers are notified after either toggle is saved; an IOException
                            // while saving skips this and shows its message.
                            PairingManager.getInstance(h).notifyObservers();
                        } catch (IOException e) {
                            Toaster.forActivity(h).enqueue(e.getMessage(), 2);
                        }
                    } else if ("desktopSettings".equals(s)) {
                        // Setting the flag first makes the guard above drop further actions until
                        // settings open.
                        h.openingDesktopSettings = true;
                        h.runAfterClosing(new HomeActivityTask(h, 12));
                    } else {
                        // Every remaining action closes the controls before acting.
                        h.closeQuickControls(false);
                        if ("source".equals(s)) {
                            h.openSourcePicker();
                        } else if ("screensaver".equals(s)) {
                            h.remoteKeys.startScreensaver();
                        } else if ("child".equals(s) || "apps".equals(s) || "clock".equals(s) || "weather".equals(s) || "wallpaper".equals(s)) {
                            // Kind mapping: child 3, apps 0, weather 8, and clock or wallpaper 7.
                            int kind = 0;
                            if ("child".equals(s)) kind = 3;
                            else if ("apps".equals(s)) kind = 0;
                            else if ("weather".equals(s)) kind = 8;
                            else kind = 7;
                            h.runAfterClosing(new TaskRunnable(h, kind, s, 25));
                        } else if ("network".equals(s) || "bluetooth".equals(s) || "systemSettings".equals(s)) {
                            // Network, bluetooth and system settings take variant 1; any other key
                            // takes variant 2.
                            h.runAfterClosing(new HomeSettingsTask(h, s, 1));
                        } else {
                            h.runAfterClosing(new HomeSettingsTask(h, s, 2));
                        }
                    }
                }
                return;
            default:
                ((ImmutableList.Builder) this.target).add(value);
                return;
        }
    }

    @Override
    public void onBitmapReady(Bitmap bitmap) {
        ((ActionHandler) this.target).onBitmapReady(bitmap);
    }

    /**
     * The asset folder depends on kind: 1 reads greeting-avatar-upload, 11 reads phone-settings,
     * and any other kind reads wallpaper-upload, so "index.html" under kind 11 opens
     * "phone-settings/index.html".
     */
    @Override
    public InputStream openStream(String object) throws IOException {
        switch (this.kind) {
            case 1:
                UploadController avatarUpload = (UploadController) this.target;
                return avatarUpload.activity.getAssets().open("greeting-avatar-upload/".concat(object));
            case 11:
                PairingManager phoneSettingsService = (PairingManager) this.target;
                return phoneSettingsService.context.getAssets().open("phone-settings/".concat(object));
            default:
                WallpaperUploadController uploadController = (WallpaperUploadController) this.target;
                return uploadController.activity.getAssets().open("wallpaper-upload/".concat(object));
        }
    }

    /**
     * Stores the error text and rebinds the rows so it shows at once.
     */
    @Override
    public void accept3(String text) {
        WeatherSettingsSheet rowBinder = (WeatherSettingsSheet) this.target;
        rowBinder.errorText = text;
        rowBinder.refreshRows();
    }

    @Override
    public void onProgress(long done, long total) {
        WallpaperState wallpaperState = (WallpaperState) this.target;
        // Progress is forwarded only while the page's session id still equals this transfer's
        // count, so updates from an older transfer are dropped; the count is passed negated.
        if (wallpaperState.count == ((FileTransferPage) wallpaperState.data).sessionId) {
            ((FileTransferPage) wallpaperState.data).postProgress(-wallpaperState.count, done, total);
        }
    }

    /**
     * Paints a snapshot onto canvas from either the overlay host or the window views.
     */
    @Override
    public void paint(Canvas canvas, Paint paint) {
        Toaster g = (Toaster) this.target;
        WallpaperCommand wallpaperCommand = g.overlayHost;
        // With an overlay host and no anchor, the overlay paints itself using a bitmap-filtering
        // Paint, and the windows are not drawn.
        if (wallpaperCommand != null && g.anchor == null) {
            wallpaperCommand.paint(canvas, new Paint(2));
            return;
        }

        // Otherwise the activity window is drawn first, and the anchor's window, if any, is
        // layered on top at its on-screen offset.
        g.activity.getWindow().getDecorView().draw(canvas);
        ViewBundle pair = g.anchor;
        if (pair != null) {
            View decor = pair.state.getWindow().getDecorView();
            int[] location = new int[2];
            decor.getLocationOnScreen(location);

            // Save and restore keep the translation from affecting later drawing on the same
            // canvas.
            int savedCount = canvas.save();
            canvas.translate((float) location[0], (float) location[1]);
            decor.draw(canvas);
            canvas.restoreToCount(savedCount);
        }
    }

    /**
     * Returns the result of applying the panel's selected media id to settings.
     */
    @Override
    public ScreensaverSettings transform(ScreensaverSettings settings) {
        return settings.withMediaId(((ScreensaverPanel) this.target).selectedMedia);
    }

    /**
     * Forwards the bytes unchanged to the target's writeBytes.
     */
    @Override
    public void write(byte[] src) throws IOException {
        ((CachedAvatarInfo) this.target).writeBytes(src);
    }

    /**
     * Handles the parent PIN entered before uninstalling an app.
     */
    @Override
    public void onResult(String pin) {
        HomeAppActionsActivity homeAppActionsActivity = (HomeAppActionsActivity) this.target;
        int i = HomeAppActionsActivity.DEFAULT_FLAGS;
        try {
            // A failed PIN check shows its message and returns before any uninstall request is
            // made.
            new ChildModeStore(homeAppActionsActivity, 1).requireParentVerification(homeAppActionsActivity.packageName, pin);
        } catch (IOException e) {
            homeAppActionsActivity.showNotice(e.getMessage());
            return;
        }
        // The uninstall intent asks the system to return a result to the caller.
        Intent putExtra = new Intent("android.intent.action.DELETE", Uri.parse("package:" + homeAppActionsActivity.packageName)).putExtra("android.intent.extra.RETURN_RESULT", true);
        // Set before dispatch so the result handling sees the pending uninstall.
        homeAppActionsActivity.waitingDelete = true;
        // Only a successful dispatch closes the dialog.
        if (QuietTvUtils.dispatchExternal("entry=app.uninstall " + DiagnosticLog2.describeIntent(putExtra), new DispatchRunnable(homeAppActionsActivity, putExtra, 14))) {
            homeAppActionsActivity.dialog.dismiss();
            return;
        }
        // If dispatch fails, the flag is cleared and the app is kept.
        homeAppActionsActivity.waitingDelete = false;
        homeAppActionsActivity.showNotice("系统卸载入口不可用，应用已保留");
    }

    /**
     * Runs one phone task chosen by kind, checking for interruption between steps and reporting -1
     * progress while running and 100 when done.
     */
    @Override
    public JSONObject execute2(PhoneTask s) throws IOException, InterruptedException, ExecutionException, TimeoutException, JSONException {
        switch (this.kind) {
            case 7:
                AppListService service = (AppListService) this.target;
                // Kind 7 refreshes the app list.
                s.checkNotInterrupted();
                s.updateProgress("正在读取电视应用", -1);
                AdbLink link = AdbLink.current();
                // With a live AdbLink the refresh runs on its executor and is waited on for at
                // most 40 s, so a slow refresh throws TimeoutException; without a link it runs on
                // this thread.
                if (link != null) {
                    ((ScheduledExecutorService) link.executor).submit(new CallableTask2(5, service)).get(40L, TimeUnit.SECONDS);
                } else {
                    service.refreshApps();
                }
                s.updateProgress("应用列表已更新", 100);
                return new JSONObject();
            case 8:
                // Kind 8: single-element arrays let the task posted to the handler pass back its
                // result, error text and token to this thread.
                final boolean[] success = {false};
                final boolean[] finished = {false};
                final String[] error = {""};
                final WeatherRefresher[] token = {null};
                final StatusReporter reporter = (StatusReporter) this.target;
                final Handler handler = (Handler) reporter.handler;
                final CountDownLatch done = new CountDownLatch(1);
                // The refresh starts on the handler's thread while this thread waits on the latch.
                handler.post(new IconRestoreTask(reporter, s, done, token, finished, success, error, 2));
                try {
                    s.updateProgress("正在按电视位置和来源更新天气", -1);
                    // Polls every 200 ms so interruption is noticed quickly; after 90 s without a
                    // result it throws the retryable error flagged true.
                    long deadline = SystemClock.elapsedRealtime() + 90000L;
                    while (!done.await(200L, TimeUnit.MILLISECONDS)) {
                        s.checkNotInterrupted();
                        if (SystemClock.elapsedRealtime() > deadline) {
                            throw new RetryableIOException("天气刷新尚未确认，已保留可用缓存，请稍后核对", true);
                        }
                    }
                    s.checkNotInterrupted();
                    // A non-empty error from the handler task throws the retryable error flagged
                    // false.
                    if (!error[0].isEmpty()) {
                        throw new RetryableIOException("天气未更新，已保留可用缓存：" + error[0], false);
                    }
                    ((ActionRunnable9) reporter.settings).run();
                    s.updateProgress("电视天气已更新", 100);
                    return new JSONObject();
                } finally {
                    // Posted on every exit, including timeout and interruption, so the token is
                    // handed back on the handler thread.
                    handler.post(new DeferredAction2(10, token));
                }
            default:
                // Any other kind builds a diagnostics bundle and caches it for download under a
                // random id.
                AboutInfo bundleImportService = (AboutInfo) this.target;
                s.checkNotInterrupted();
                s.updateProgress("正在生成诊断包", -1);
                String unencoded = UUID.randomUUID().toString();
                File bundle = DiagnosticLogExporter.exportLog((Context) bundleImportService.host,
                        DeviceReport.describeAdbState((Context) bundleImportService.host),
                        "未采集：手机导出没有诊断窗口；首页最近绘制单独列出");
                s.checkNotInterrupted();
                // At most 4 bundles are kept; the entry evicted at the limit is whichever the
                // HashMap iterator returns first, not necessarily the oldest.
                synchronized ((HashMap) bundleImportService.cache) {
                    if (((HashMap) bundleImportService.cache).size() == 4) {
                        HashMap cache = (HashMap) bundleImportService.cache;
                        cache.remove(cache.keySet().iterator().next());
                    }
                    ((HashMap) bundleImportService.cache).put(unencoded, bundle);
                }
                s.updateProgress("诊断包已生成，可下载到手机", 100);
                // Returns the download path built from the same id, e.g.
                // "api/downloads/diagnostics/<id>", and the file size in bytes.
                return new JSONObject().put("download", "api/downloads/diagnostics/" + unencoded).put("bytes", bundle.length());
        }
    }

    /**
     * Returns the byte count read, or -1 at end of file, as RandomAccessFile reports it.
     */
    @Override
    public int read(byte[] destination, int offset, int len) {
        try {
            return ((RandomAccessFile) this.target).read(destination, offset, len);
        } catch (IOException e) {
            // The interface method declares no checked exceptions, so the I/O error is passed on unchanged.
            throw TaskRouter.<RuntimeException>sneakyThrow(e);
        }
    }

    /**
     * With no player, the UI update runs at once on this thread; otherwise it is handed to
     * player.release as the task to run.
     */
    @Override
    public void write(UiUpdateTask update) {
        WallpaperService wallpaperService = (WallpaperService) this.target;
        DiagnosticSession diagnosticSession = WallpaperService.sharedSession;
        WallpaperServiceTask wallpaperServiceTask = new WallpaperServiceTask(wallpaperService, update, 1);
        VideoPlayer videoPlayer = wallpaperService.player;
        if (videoPlayer == null) {
            wallpaperServiceTask.run();
        } else {
            videoPlayer.release(wallpaperServiceTask);
        }
    }

    /**
     * Type erasure makes the cast unchecked, so the checked exception leaves unwrapped; the
     * RuntimeException return type only lets callers write throw.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
