/*
 * Adapts one object to several unrelated callback interfaces. The constructor's int picks a
 * behaviour, and `target` holds the object that each called method casts to the type it needs.
 * Static methods keep a single-entry backdrop bitmap cache under cacheLock, and define a
 * length-prefixed cover format that saveBackdrop writes and readCover reads back. Icon downloads
 * try a mirror-ordered URL list and follow redirects by hand, checking the host on each hop. The
 * desktop methods share one pattern: read the original-desktop state, compare it with a saved
 * baseline, persist a step or phase into the switch or management record before each change, then
 * re-read to confirm; buildState's revision hash guards every action against a stale view.
 */
package app.ui;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.os.SystemClock;
import android.view.View;

import androidx.activity.ComponentActivity;

import app.core.StatusCodes;
import app.dispatch.SwitchDispatcher;
import app.layout.PositionUpdateListener;
import app.io.AtomicFile2;
import app.ui.TagKeys;
import fi.iki.elonen.NanoHTTPD.AsyncRunner;
import fi.iki.elonen.NanoHTTPD.ClientHandler;

import home.quiet.tv.AppManagementActivity;
import home.quiet.tv.HomeActivity;
import home.quiet.tv.HomeGuardService;
import home.quiet.tv.HomeGuardUsageService;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The value of `kind` decides what several interface methods do: exec, closed and closeAll branch
 * on 2, 6 and 7, with UploadServer as the default, and hide does nothing for 5. The other methods
 * ignore it. Each method casts `target` to the type it needs, so calling a method that does not
 * match the object passed to the constructor fails with a ClassCastException.
 */
public final class QuietTvBridge implements RemoteService, AsyncRunner, PanelController, PositionUpdateListener, Listener, TextChannel {
    /**
     * Together with cachedBackdrop this is a process-wide cache of one entry; the code here reads
     * and writes both only while holding cacheLock.
     */
    public static String cachedKey;
    public static CachedPair cachedBackdrop;
    public static final Object cacheLock = new Object();
    public final int kind;
    /**
     * Cast per method: an AtomicFile2 for saveBackdrop, a SwitchDispatcher for fetchIconBytes, a
     * Context for getGuardStatus, a LinkedHashMap of UsageLimit for tryAcquire, a DesktopSwitcher
     * for the desktop methods, and so on.
     */
    public Object target;

    /**
     * owner becomes target as is; its type must match the methods this instance is later used for.
     */
    public QuietTvBridge(int value, Object owner) {
        kind = value;
        target = owner;
    }

    /**
     * With 11 the target stays null; any other value gets an empty LinkedHashMap, which is the map
     * tryAcquire keeps its per-key limits in.
     */
    public QuietTvBridge(int value) {
        kind = value;
        switch (value) {
            case 11:
                return;
            default:
                target = new LinkedHashMap<>();
                return;
        }
    }

    /**
     * The atomic file named "wallpaper-backdrop" in the app's files directory is what saveBackdrop
     * writes through.
     */
    public QuietTvBridge(ComponentActivity owner) {
        this.kind = 0;
        this.target = new AtomicFile2(new File(owner.getFilesDir(), "wallpaper-backdrop"));
    }

    /**
     * The output keeps the w:h aspect, shrunk so the longer side is at most 960 and never
     * enlarged; raw is then scaled to cover it and centred, so any overflow is cropped evenly.
     * Example: w=1920, h=1080 gives scale 0.5 and a 960x540 result; a 1000x1000 raw gets fill
     * max(0.96, 0.54)=0.96, is drawn 960x960 from y=-210, and loses 210 pixels top and bottom.
     * Both sides are at least 1, so w=h=0 yields a 1x1 bitmap.
     */
    public static Bitmap scaleToFit(int w, int h, Bitmap raw) {
        float scale = Math.min(1f, 960f / Math.max(w, h));
        int sw = Math.max(1, Math.round(w * scale));
        int sh = Math.max(1, Math.round(h * scale));
        Bitmap result = Bitmap.createBitmap(sw, sh, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(result);
        // Black underlay, so transparent pixels of raw come out black rather than transparent.
        c.drawColor(0xFF000000);
        // Taking the larger ratio makes the drawn image cover both dimensions; the smaller ratio
        // would leave bars instead.
        float fill = Math.max(sw / (float) raw.getWidth(), sh / (float) raw.getHeight());
        float dw = raw.getWidth() * fill;
        float dh = raw.getHeight() * fill;
        // The filter flag makes the scaled draw sample smoothly instead of picking nearest pixels.
        c.drawBitmap(raw, null, new RectF((sw - dw) / 2f, (sh - dh) / 2f, (sw + dw) / 2f, (sh + dh) / 2f), new Paint(Paint.FILTER_BITMAP_FLAG));
        return result;
    }

    /**
     * enabled is derived solely from reason: an empty reason means the action is allowed, and any
     * text is shown as the reason it is blocked. reason must not be null, since isEmpty is called
     * on it.
     */
    public static JSONObject actionJson(String id, String title, String reason, String explanation) throws JSONException {
        return new JSONObject().put("id", id).put("title", title).put("enabled", reason.isEmpty()).put("reason", reason).put("explanation", explanation);
    }

    private void onCleanup() {
    }

    /**
     * Example: store key "k" at 1920x1080 gives "1|k|1920x1080". The result is what
     * getCachedBackdrop and storeBackdrop compare with equals, so a different size gives a
     * separate key.
     */
    public static String buildCacheKey(WallpaperStore store, String resourceName, int w, int h) {
        return "1|" + store.getCacheKey(resourceName) + "|" + w + 'x' + h;
    }

    /**
     * An entry is returned only when the key matches exactly and its full bitmap has not been
     * recycled; otherwise the result is null and the stale entry stays in place. key must be
     * non-null.
     */
    public static CachedPair getCachedBackdrop(String key) {
        synchronized (cacheLock) {
            boolean matches = key.equals(cachedKey);
            if (matches && cachedBackdrop != null && !((Bitmap) cachedBackdrop.first).isRecycled()) return cachedBackdrop;
            return null;
        }
    }

    /**
     * Null or recycled full bitmaps are ignored. The entry is replaced when there is no usable
     * entry for this key, when the existing one is not ready, or when the new one is ready and
     * brings something different: another full bitmap, an effect where the old one had none, or
     * any non-null effect. So for the same key a ready entry is not overwritten by a not-ready
     * one. Example: existing ready with the same full and an effect, new call ready with effect
     * null: every clause is false and the entry stays. The nested getCachedBackdrop re-enters
     * cacheLock, which Java monitors allow.
     */
    public static void storeBackdrop(String key, Bitmap full, Bitmap effect, boolean ready) {
        synchronized (cacheLock) {
            if (full == null || full.isRecycled()) return;
            CachedPair existing = getCachedBackdrop(key);
            if (existing == null || !existing.ready || ready && (existing.first != full || existing.second == null || effect != null)) {
                cachedKey = key;
                cachedBackdrop = new CachedPair(full, effect, ready);
            }
        }
    }

    /**
     * Only the effect reference is dropped; the full bitmap, ready flag and cachedKey stay, and
     * nothing is recycled here, so a later lookup still hits but with second null.
     */
    public static void releaseCachedBitmap() {
        synchronized (cacheLock) {
            if (cachedBackdrop != null) {
                cachedBackdrop = new CachedPair(cachedBackdrop.first, null, cachedBackdrop.ready);
            }
        }
    }

    /**
     * Serialised on the class monitor, not on cacheLock, so saves exclude each other but not cache
     * access. The file holds the key as modified UTF-8, then the full bitmap as length-prefixed
     * JPEG and the effect as length-prefixed PNG. Both bitmaps must be non-null: compress is
     * called on each, and any resulting exception lands in the catch. finishWrite is reached only
     * after everything is written and flushed.
     */
    public void saveBackdrop(String key, Bitmap full, Bitmap effect) {
        synchronized (QuietTvBridge.class) {
            FileOutputStream output = null;
            try {
                output = ((AtomicFile2) target).startWrite();
                DataOutputStream data = new DataOutputStream(output);
                data.writeUTF(key);
                writeBitmap(data, full, Bitmap.CompressFormat.JPEG);
                writeBitmap(data, effect, Bitmap.CompressFormat.PNG);
                data.flush();
                ((AtomicFile2) target).finishWrite(output);
            } catch (IOException | RuntimeException | OutOfMemoryError e) {
                // failWrite is called only for a stream that startWrite actually returned;
                // OutOfMemoryError is caught too, so a failed encode of a large bitmap ends in a
                // log entry instead of propagating.
                if (output != null) ((AtomicFile2) target).failWrite(output);
                DiagnosticLog2.logInfo("wallpaper.backdrop.save_failed", "previous cover retained");
            }
        }
    }

    /**
     * Quality 92 applies to JPEG; PNG is lossless and ignores it. The bytes are buffered first
     * because the int length has to precede them, and readCover relies on exactly this
     * length-then-bytes layout.
     */
    public static void writeBitmap(DataOutputStream output, Bitmap bitmap, Bitmap.CompressFormat format) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (!bitmap.compress(format, 92, bytes)) throw new IOException("Unable to encode cover");
        output.writeInt(bytes.size());
        bytes.writeTo(output);
    }

    /**
     * The length must be 1 to 4194304 bytes (4 MiB) and the image at most edge pixels on each
     * side, or an IOException is thrown. The bounds-only pass allocates no pixel memory, so an
     * oversized image is refused before the full decode.
     */
    public static Bitmap readCover(DataInputStream input, int edge) throws IOException {
        int size = input.readInt();
        if (size <= 0 || size > 4194304) throw new IOException("Invalid cover size");
        byte[] bytes = new byte[size];
        input.readFully(bytes);
        // Check the image dimensions before decoding it in full.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, size, bounds);
        // Data that cannot be decoded leaves the out sizes non-positive, so it is rejected here as
        // well.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0 || bounds.outWidth > edge || bounds.outHeight > edge) {
            throw new IOException("Invalid cover dimensions");
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        if (bitmap == null) throw new IOException("Invalid cover image");
        return bitmap;
    }

    /**
     * The cast to T is erased at run time, so any Throwable, checked ones included, is thrown as
     * is without being declared. The RuntimeException return type only lets callers write throw
     * rethrowUnchecked(t); switchDesktop uses this to pass its checked exceptions through a
     * signature with no throws clause.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Argument order is message first, then the condition that must hold; a false condition throws
     * an IOException carrying that message.
     */
    public static void requireCondition(String message, boolean condition) throws IOException {
        if (!condition) throw new IOException(message);
    }

    /**
     * path must be exactly "latest.signed.json" or match the pattern, e.g.
     * "images/tv-app/v2/icons/play.png"; a null path fails the pattern test and is rejected too.
     * URLs are tried in order: each non-empty prefix from UpdateDownloader.updateSources prepended
     * to the full raw URL, then the two direct sources. The first download that verifier.write
     * accepts is returned, and an IOException from fetching or verifying moves on to the next URL.
     */
    public byte[] downloadIcon(String path, int maxBytes, ByteWriter verifier, DownloadHandle handle, boolean refresh) throws IOException {
        if (!"latest.signed.json".equals(path)
                && (path == null || !path.matches("images/[a-z0-9-]+/v[1-9][0-9]*/(?:icons|thumbnails)/[a-z0-9-]+\\.png"))) {
            throw new IllegalArgumentException("Invalid public icon path");
        }
        ArrayList<String> urls = new ArrayList<>();
        for (String mirror : UpdateDownloader.updateSources) {
            if (!mirror.isEmpty()) {
                urls.add(mirror + "https://raw.githubusercontent.com/sample-dev/quiet-tv-icons/main/" + path);
            }
        }
        urls.add("https://sample-dev.example/quiet-tv-icons/" + path);
        urls.add("https://raw.githubusercontent.com/sample-dev/quiet-tv-icons/main/" + path);
        IOException lastError = null;
        int source = 0;
        for (String url : urls) {
            // Checked before each source and again after each failure, so cancellation is looked
            // at before any further source is tried.
            handle.throwIfCanceled();
            // stage tells the log whether the failure came from fetching or from the verifier;
            // source is the zero-based index into urls.
            String stage = "network";
            try {
                byte[] bytes = fetchIconBytes(url, maxBytes, handle, refresh);
                handle.throwIfCanceled();
                stage = "verify";
                verifier.write(bytes);
                return bytes;
            } catch (IOException e) {
                handle.throwIfCanceled();
                lastError = e;
                DiagnosticLog2.logInfo("icons.source.failed",
                        "source=" + source + " stage=" + stage + " " + ComponentChecker.describe(lastError));
            }
            source++;
        }
        // Reached only when every URL failed; the last failure is kept as the cause.
        throw new IOException("图标下载失败，请重试；已应用图标不受影响", lastError);
    }

    /**
     * With refresh, the current millisecond time is appended as a query parameter so no cache can
     * serve an old copy. allowedHost is fixed from the first URL: if that host passes
     * isTrustedHost, every redirect target must pass it too, while isApprovedEndpoint is checked
     * on every hop regardless. deadline is 12 seconds from entry and bounds only the body-read
     * loop.
     */
    public byte[] fetchIconBytes(String address, int maxBytes, DownloadHandle handle, boolean refresh) throws IOException {
        URL url = new URL(refresh
                ? TagKeys.join(address, "?quiettv_refresh=").append(System.currentTimeMillis()).toString()
                : address);
        boolean allowedHost = QuietTvUtils.isTrustedHost(url);
        long deadline = System.nanoTime() + 12000000000L;
        // Redirects are followed by hand so every hop is checked again.
        for (int hop = 0; hop <= 4; hop++) {
            handle.throwIfCanceled();
            if (!UpdateDownloader.isApprovedEndpoint(url) || allowedHost && !QuietTvUtils.isTrustedHost(url)) {
                throw new IOException("图标下载地址无效");
            }
            // The dispatcher must carry an IconLibrary as first and a Context as second.
            SwitchDispatcher dispatcher = (SwitchDispatcher) target;
            IconLibrary library = (IconLibrary) dispatcher.first;
            Context context = (Context) dispatcher.second;
            HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
            // On API 25 and lower the connection uses a socket factory from ComponentChecker,
            // built once and then reused from library.loader for later hops and calls.
            if (Build.VERSION.SDK_INT <= 25) {
                if (library.loader == null) {
                    library.loader = ComponentChecker.trustedSocketFactory(context);
                }
                connection.setSSLSocketFactory(library.loader);
            }
            // The live connection is published on the handle while this hop runs. The finally
            // block clears it only if it still points at this connection, so one set elsewhere in
            // the meantime is not wiped.
            handle.connection = connection;
            URL next;
            try {
                handle.throwIfCanceled();
                // For refresh the request also opts out of the local HTTP cache and asks
                // intermediaries for a fresh copy.
                if (refresh) {
                    connection.setUseCaches(false);
                    connection.setRequestProperty("Cache-Control", "no-cache");
                    connection.setRequestProperty("Pragma", "no-cache");
                }
                connection.setConnectTimeout(2500);
                connection.setReadTimeout(3000);
                // Automatic redirects stay off so each Location goes back through the host checks
                // at the top of the loop.
                connection.setInstanceFollowRedirects(false);
                // Identity encoding keeps the received byte count equal to the resource size, so
                // maxBytes limits the real payload.
                connection.setRequestProperty("Accept-Encoding", "identity");
                connection.setRequestProperty("User-Agent", "QuietTV-Icons/1");
                // The request is sent here; the 2.5 s connect and 3 s read timeouts apply per hop.
                int responseCode = connection.getResponseCode();
                if (responseCode == 301 || responseCode == 302 || responseCode == 303
                        || responseCode == 307 || responseCode == 308) {
                    String location = connection.getHeaderField("Location");
                    if (location == null) {
                        throw new IOException("图标跳转无效");
                    }
                    // A relative Location is resolved against the current URL.
                    next = new URL(url, location);
                } else {
                    if (responseCode != 200) {
                        throw new IOException("图标源暂不可用");
                    }
                    // An HTML response is treated as a failed source, not as icon data.
                    String contentType = connection.getContentType();
                    if (contentType != null && contentType.toLowerCase(Locale.ROOT).contains("text/html")) {
                        throw new IOException("图标源返回了网页");
                    }
                    // getContentLength is -1 when the length is unknown, which passes this test;
                    // the loop below enforces the limit anyway.
                    if ((long) connection.getContentLength() > maxBytes) {
                        throw new IOException("图标资源过大");
                    }
                    try (InputStream input = connection.getInputStream();
                         ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
                        byte[] buffer = new byte[8192];
                        while (true) {
                            int read = input.read(buffer);
                            if (read == -1) {
                                break;
                            }
                            handle.throwIfCanceled();
                            if (System.nanoTime() > deadline) {
                                throw new SocketTimeoutException("图标读取超时");
                            }
                            // Checked before writing, so the buffer never exceeds maxBytes.
                            // Example: maxBytes 100000 with 98000 held and 8192 just read gives
                            // 106192, which is over, and the download stops.
                            if (bytes.size() + read > maxBytes) {
                                throw new IOException("图标资源过大");
                            }
                            bytes.write(buffer, 0, read);
                        }
                        // An empty 200 body counts as a failed source.
                        if (bytes.size() == 0) {
                            throw new IOException("图标资源为空");
                        }
                        return bytes.toByteArray();
                    }
                }
            } finally {
                // Runs for every hop, whether it redirected, succeeded or failed, so each
                // connection is disconnected before the next one opens.
                if (handle.connection == connection) {
                    handle.connection = null;
                }
                connection.disconnect();
            }
            // next is set only in the redirect branch; every other branch returns or throws before
            // this point.
            url = next;
        }
        // Reached when the fifth response (hop 4) is still a redirect.
        throw new IOException("图标跳转过多");
    }

    /**
     * Checks run in a fixed order and the first match wins, so for example an "OFF" mode reports
     * disabled_or_paused even for a locked user. The mode preference defaults to "AUTO" when
     * unset. A running HomeGuardService reports bound ahead of a running usage service.
     */
    public String getGuardStatus() {
        Context context = (Context) target;
        HomeGuardController guard = new HomeGuardController(context, false, 1);
        if ("OFF".equals(guard.prefs.getString("mode", "AUTO"))) {
            return "disabled_or_paused";
        }
        if (!HomeGuardController.isUserUnlocked(context)) {
            return "locked";
        }
        if (HomeGuardCoordinator.isBindingChanged(context)) {
            return "secure_settings_changed";
        }
        if (!guard.isObserving()) {
            return "disabled_or_paused";
        }
        // Not a pure read: with no chosen home, autoSelectHome picks one before availability is
        // checked.
        if (guard.getHome().isEmpty()) {
            guard.autoSelectHome();
        }
        if (!guard.isOriginalHomeAvailable()) {
            return "invalid_target";
        }
        if (HomeGuardService.isRunning()) {
            return "bound";
        }
        if (HomeGuardUsageService.isRunning()) {
            return "usage_bound";
        }
        // Reached only when neither service runs; permission_unavailable needs both the
        // secure-settings permission to be missing and the usage-service monitor to be unneeded.
        if (!HomeGuardCoordinator.hasSecureSettingsPermission(context) && !HomeGuardUsageService.isAmazonHomeMonitorNeeded(context)) {
            return "permission_unavailable";
        }
        // A non-zero binding token while no service runs is reported as recovering.
        if (HomeGuardCoordinator.getBindingToken() != 0L) {
            return "recovering";
        }
        return "ready";
    }

    /**
     * Per-key limiter: a 30-second window allows at most maxPerWindow grants, each at least
     * minInterval after the previous grant. In UsageLimit, limitMillis holds the window start,
     * mode the grants in this window, lastUpdated the last grant time, sessionStart the total
     * grants and remainingMillis the total refusals. Example with minInterval 1000 and
     * maxPerWindow 3: calls at 0, 500, 1000, 2000 and 3000 are granted, refused, granted, granted,
     * refused; the count resets once 30000 ms have passed since the window start. Synchronized on
     * this instance.
     */
    public synchronized boolean tryAcquire(String key, long now, long minInterval, int maxPerWindow) {
        UsageLimit limit = (UsageLimit) ((LinkedHashMap) target).get(key);
        if (limit == null) {
            // Past 64 tracked keys, new keys share one bucket.
            if (((LinkedHashMap) target).size() >= 64) {
                key = "other";
            }
            limit = (UsageLimit) ((LinkedHashMap) target).get(key);
            if (limit == null) {
                limit = new UsageLimit();
                // -2^62 puts the last grant far in the past, so the first request passes the
                // minInterval test, and now - lastUpdated cannot overflow for any non-negative now
                // below 2^62.
                limit.lastUpdated = -4611686018427387904L;
                limit.limitMillis = now;
                ((LinkedHashMap) target).put(key, limit);
            }
        }
        long windowStart = limit.limitMillis;
        // A clock that moved backwards, with now before the window start, also restarts the
        // window.
        if (now - windowStart >= 30000L || now < windowStart) {
            limit.limitMillis = now;
            limit.mode = 0;
        }
        if (now - limit.lastUpdated >= minInterval) {
            int count = limit.mode;
            if (count < maxPerWindow) {
                limit.lastUpdated = now;
                limit.mode = count + 1;
                limit.sessionStart += 1L;
                return true;
            }
        }
        limit.remainingMillis += 1L;
        return false;
    }

    /**
     * Acts only while the controller is alive and showing "preview": it turns the code into an
     * error message, drops the preview, returns to the "detail" phase with focus on "file-back"
     * and re-renders. In any other state the code is ignored.
     */
    @Override
    public void setVisibility(int code) {
        FileToolsController controller = (FileToolsController) target;
        if (controller.isAlive() && controller.phase.equals("preview")) {
            controller.errorMessage = StatusCodes.buildErrorMessage(code, true);
            controller.previewInfo = null;
            controller.phase = "detail";
            controller.focusKey = "file-back";
            controller.render();
        }
    }

    @Override
    public String[] listKeys() {
        // The four readable keys; request accepts writes only for "child" and "quiz".
        return new String[]{"child", "quiz", "childUsage", "parent"};
    }

    /**
     * Writes go through the session's store, then the key's JSON is read back, so the caller gets
     * the state after the change. Any other key throws InvalidRequestException before anything is
     * written.
     */
    @Override
    public QuizSettingsStore request(String key, String field, Object value, String origin, Condition2 connection) throws IOException {
        if (!key.equals("child") && !key.equals("quiz")) {
            throw new InvalidRequestException();
        }
        ((ChannelSession) target).store.applyChildSetting(connection, value, key, field);
        return new QuizSettingsStore(fetchJson(key), null);
    }

    /**
     * JSON errors are wrapped in IOException; an unknown key throws IllegalArgumentException,
     * which is not wrapped.
     */
    @Override
    public JSONObject fetchJson(String key) throws IOException {
        ChannelSession session = (ChannelSession) target;
        try {
            switch (key) {
                case "parent":
                    // For "parent" the store's own store field must be a ChildModeAuthenticator.
                    return ((ChildModeAuthenticator) session.store.store).buildStatus();
                case "quiz":
                    return session.store.buildQuizState();
                case "child":
                    return session.store.childSettings();
                case "childUsage":
                    return session.store.usageStatus();
                default:
                    break;
            }
            throw new IllegalArgumentException();
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * "quiz" maps to DesktopBackupManager.quizPolicy, and any other key, known or not, to
     * ChildModeStore.lock.
     */
    @Override
    public Object getValue(String key) {
        if (key.equals("quiz")) {
            return DesktopBackupManager.quizPolicy;
        }
        return ChildModeStore.lock;
    }

    /**
     * Runs the action at once on the calling thread; nothing is queued.
     */
    @Override
    public void postAction(Runnable action) {
        action.run();
    }

    /**
     * Removes the finished handler from the set this kind tracks. For the default kind and kind 7,
     * if the server is closing and this was the last handler, the server is stopped after the lock
     * is released; kinds 2 and 6 only remove.
     */
    @Override
    public void closed(ClientHandler transfer) {
        switch (this.kind) {
            case 2:
                this.removeBackupTransfer(transfer);
                return;
            case 6:
                this.removeFileTransfer(transfer);
                return;
            case 7:
                this.removeGreetingTransfer(transfer);
                return;
            default:
                boolean closeIfIdle;
                synchronized (((UploadServer) target).activeRequests) {
                    ((UploadServer) target).activeRequests.remove(transfer);
                    closeIfIdle = ((UploadServer) target).closing && ((UploadServer) target).activeRequests.isEmpty();
                }
                // Decided under the lock, acted on outside it, so stopNow does not run while
                // activeRequests is held.
                if (closeIfIdle) {
                    UploadServer.stopNow((UploadServer) target);
                }
                return;
        }
    }

    /**
     * Each kind closes every tracked handler and then empties its set, all under the set's lock;
     * iterating over a copy keeps the loop independent of any change to the set while handlers
     * close.
     */
    @Override
    public void closeAll() {
        switch (this.kind) {
            case 2:
                this.cancelBackupTransfers();
                return;
            case 6:
                this.cancelFileTransfers();
                return;
            case 7:
                this.cancelGreetingTransfers();
                return;
            default:
                synchronized (((UploadServer) target).activeRequests) {
                    List<ClientHandler> toCancel = new ArrayList<>(((UploadServer) target).activeRequests);
                    for (ClientHandler handler : toCancel) {
                        handler.close();
                    }
                    ((UploadServer) target).activeRequests.clear();
                }
                return;
        }
    }

    /**
     * Admission control: a handler is closed at once if the server is closed or stopped or already
     * has 4 active handlers; otherwise it is registered under the lock and run on its own daemon
     * thread, which does not keep the process alive.
     */
    @Override
    public void exec(ClientHandler transfer) {
        switch (this.kind) {
            case 2:
                this.startBackupTransfer(transfer);
                return;
            case 6:
                this.startFileTransfer(transfer);
                return;
            case 7:
                this.startGreetingTransfer(transfer);
                return;
            default:
                synchronized (((UploadServer) target).activeRequests) {
                    if (((UploadServer) target).closed || ((UploadServer) target).activeRequests.size() >= 4) {
                        transfer.close();
                        return;
                    }
                    ((UploadServer) target).activeRequests.add(transfer);
                }
                // The thread is started outside the lock, so the set is not held while the handler
                // runs.
                Thread thread = new Thread(transfer, "wallpaper-http");
                thread.setDaemon(true);
                thread.start();
                return;
        }
    }

    /**
     * Same admission rule as exec's default branch, applied to BackupServer.seen and its closed
     * flag.
     */
    private void startBackupTransfer(ClientHandler transfer) {
        synchronized (((BackupServer) target).seen) {
            if (((BackupServer) target).closed || ((BackupServer) target).seen.size() >= 4) {
                transfer.close();
                return;
            }
            ((BackupServer) target).seen.add(transfer);
        }
        Thread thread = new Thread(transfer, "backup-transfer-http");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Same rule, applied to FileTransferServer.pendingFiles and its stopped flag.
     */
    private void startFileTransfer(ClientHandler transfer) {
        synchronized (((FileTransferServer) target).pendingFiles) {
            if (((FileTransferServer) target).stopped || ((FileTransferServer) target).pendingFiles.size() >= 4) {
                transfer.close();
                return;
            }
            ((FileTransferServer) target).pendingFiles.add(transfer);
        }
        Thread thread = new Thread(transfer, "file-transfer-http");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Same rule, applied to QrRequest.openConnections and its stopped flag.
     */
    private void startGreetingTransfer(ClientHandler transfer) {
        synchronized (((QrRequest) target).openConnections) {
            if (((QrRequest) target).stopped || ((QrRequest) target).openConnections.size() >= 4) {
                transfer.close();
                return;
            }
            ((QrRequest) target).openConnections.add(transfer);
        }
        Thread thread = new Thread(transfer, "greeting-http");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Closes and forgets every backup handler; the server itself is not stopped here.
     */
    private void cancelBackupTransfers() {
        synchronized (((BackupServer) target).seen) {
            List<ClientHandler> toCancel = new ArrayList<>(((BackupServer) target).seen);
            for (ClientHandler handler : toCancel) {
                handler.close();
            }
            ((BackupServer) target).seen.clear();
        }
    }

    /**
     * Closes and forgets every file-transfer handler; the server is not stopped here.
     */
    private void cancelFileTransfers() {
        synchronized (((FileTransferServer) target).pendingFiles) {
            List<ClientHandler> toCancel = new ArrayList<>(((FileTransferServer) target).pendingFiles);
            for (ClientHandler handler : toCancel) {
                handler.close();
            }
            ((FileTransferServer) target).pendingFiles.clear();
        }
    }

    /**
     * Closes and forgets every greeting handler; stopServer is not called here.
     */
    private void cancelGreetingTransfers() {
        synchronized (((QrRequest) target).openConnections) {
            List<ClientHandler> toCancel = new ArrayList<>(((QrRequest) target).openConnections);
            for (ClientHandler handler : toCancel) {
                handler.close();
            }
            ((QrRequest) target).openConnections.clear();
        }
    }

    /**
     * Only removes the handler; unlike the greeting variant, it does not stop the server.
     */
    private void removeBackupTransfer(ClientHandler transfer) {
        synchronized (((BackupServer) target).seen) {
            ((BackupServer) target).seen.remove(transfer);
        }
    }

    private void removeFileTransfer(ClientHandler transfer) {
        synchronized (((FileTransferServer) target).pendingFiles) {
            ((FileTransferServer) target).pendingFiles.remove(transfer);
        }
    }

    /**
     * Stops the server when it is closing and this was the last open connection, outside the lock
     * like the default branch of closed.
     */
    private void removeGreetingTransfer(ClientHandler transfer) {
        boolean closeIfIdle = false;
        synchronized (((QrRequest) target).openConnections) {
            ((QrRequest) target).openConnections.remove(transfer);
            if (((QrRequest) target).closing && ((QrRequest) target).openConnections.isEmpty()) {
                closeIfIdle = true;
            }
        }
        if (closeIfIdle) {
            QrRequest.stopServer((QrRequest) target);
        }
    }

    /**
     * The two lists come from CatalogStore's SUBJECTS and GRADE_LEVELS arrays; JSON errors become
     * IOException.
     */
    @Override
    public JSONObject fetchConfig() throws IOException {
        try {
            return new JSONObject().put("childApps", ((ChannelSession) target).store.listLaunchableApps())
                    .put("subjects", new JSONArray(Arrays.asList(CatalogStore.SUBJECTS)))
                    .put("grades", new JSONArray(Arrays.asList(CatalogStore.GRADE_LEVELS)));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * state is a weather provider id. An unconfigured provider is refused and the current one is
     * kept. Choosing "openmeteo" while the fallback flag is unset saves nothing: it stores the
     * choice as pending and rebuilds the sheet on its consent page. Any other accepted provider is
     * saved, a refresh is forced, onDone runs, a success toast appears and a UI task of kind 9 is
     * posted to the dialog content.
     */
    @Override
    public void write(String state) throws IOException {
        HomePrefs prefs = ((WeatherSettingsSheet) target).prefs;
        if (!((WeatherSettingsSheet) target).locator.isProviderConfigured(state)) {
            throw new IOException(((WeatherSettingsSheet) target).localized(
                    "此来源尚未配置，当前来源已保留",
                    "This source is not configured. The current source is retained."));
        }
        if (state.equals("openmeteo") && !prefs.isMeteoFallback()) {
            ((WeatherSettingsSheet) target).pendingState = state;
            ((WeatherSettingsSheet) target).page = "consent";
            ((WeatherSettingsSheet) target).rebuild();
        } else {
            prefs.applySetting(state, "provider");
            ((WeatherSettingsSheet) target).tracker.forceRefresh();
            ((WeatherSettingsSheet) target).onDone.run();
            AppManagementActivity activity = ((WeatherSettingsSheet) target).activity;
            String successMsg = ((WeatherSettingsSheet) target).localized(
                    "天气来源已更新", "Weather source updated");
            Toaster.showSuccess(activity, successMsg);
            SheetDialog dialog = ((WeatherSettingsSheet) target).dialog;
            dialog.contentLayout.post(new UiUpdateTask((WeatherSettingsSheet) target, dialog, 9));
        }
    }

    /**
     * Returns the saved provider id, the counterpart of write.
     */
    @Override
    public String read() {
        return ((WeatherSettingsSheet) target).prefs.getProvider();
    }

    /**
     * Example: inserting 3 rows at list position 0 is reported as adapter positions 2 to 4; the
     * count passes unchanged.
     */
    @Override
    public void onInserted(int position, int count) {
        // Adapter positions are offset by two.
        ((HomeActivity) target).rowAdapter.observable.notifyRangeInserted(position + 2, count);
    }

    /**
     * Both ends of the move get the same offset, so 0 to 5 becomes 2 to 7.
     */
    @Override
    public void onMoved(int fromPosition, int toPosition) {
        ((HomeActivity) target).rowAdapter.observable.notifyMoved(fromPosition + 2, toPosition + 2);
    }

    /**
     * Only the start is shifted; the count is kept and no payload is passed.
     */
    @Override
    public void onChanged(int position, int count) {
        ((HomeActivity) target).rowAdapter.observable.notifyRangeChanged(position + 2, count, null);
    }

    /**
     * Removed ranges shift the same way: list position 1 becomes adapter position 3.
     */
    @Override
    public void onRemoved(int position, int count) {
        ((HomeActivity) target).rowAdapter.observable.notifyRangeRemoved(position + 2, count);
    }

    /**
     * Builds the desktop status from three inputs: the live original-desktop environment, the
     * pending switch record and the management record. A switch counts as active while a record
     * exists whose phase is not "quiet"; its baseline is then checked against the live state, and
     * any failure message becomes the problem. While active the offered actions are "quiet" and
     * possibly "quiet-disable", otherwise only "stock", each enabled exactly when its reason text
     * is empty. The revision is a SHA-256 hex digest of all three, which runManagementAction,
     * switchDesktop and recordVerification compare against to refuse work on a stale view.
     */
    public JSONObject buildState() throws PackageManager.NameNotFoundException, IOException, JSONException {
        JSONObject original = ((DesktopSwitcher) target).readOriginalDesktop();
        JSONObject pending = ((DesktopSwitcher) target).getDesktopSwitch();
        boolean active = pending != null && !"quiet".equals(pending.optString("phase"));
        String problem = original.optString("problem");
        // A problem already reported by the environment takes precedence, so the consistency
        // checks run only when it is empty.
        if (problem.isEmpty() && active) {
            try {
                // Identity fields first, then the guard, HOME and enabled settings.
                verifyBaselineUnchanged(original, pending.getJSONObject("baseline"));
                verifyStockStateUnchanged(original, pending);
            } catch (Exception ex) {
                problem = ex.getMessage();
            }
        }
        org.json.JSONArray actions = new org.json.JSONArray();
        if (active) {
            JSONObject baseline = pending.getJSONObject("baseline");
            // With a problem, every action carries it as its reason; otherwise
            // describeRestoreBlock decides.
            actions.put(actionJson("quiet", "切回 Quiet TV",
                              problem.isEmpty()
                                      ? describeRestoreBlock(original, baseline, false) : problem,
                                              "恢复切换前的 HOME 与接管配置，保留原桌面启用。"));
            // Restoring the disabled state is offered only when the stock desktop was disabled
            // before the switch and the previous setup did not depend on it.
            if (!baseline.optBoolean("stockEnabled") && !baseline.optBoolean("dependsOnStock")) {
                actions.put(actionJson(
                                      "quiet-disable", "切回并恢复原禁用状态",
                                      problem.isEmpty()
                                              ? describeRestoreBlock(original, baseline, true)
                                              : problem,
                                              "切回 Quiet TV 后，恢复本次切换前的原桌面包及组件状态。"));
            }
        } else {
            // The first failing precondition becomes the reason: an external helper in control, an
            // unconfirmed HOME, a disabled package or component that cannot be both enabled and
            // restored, or a needed HOME change without permission for it. An empty string leaves
            // "stock" enabled.
            String problemA = problem.isEmpty()
                              ? (original.optBoolean("externalHelper")
                                             ? "当前有独立中转助手接管，请先在桌面管理中核对。"
                                             : (!original.optBoolean("homeKnown")
                                                            && !original.optBoolean("retainedHome")
                                                        ? "系统 HOME 尚未确认，请先核对管理连接与默认桌面。"
                                                        : (!original.optBoolean("packageEnabled")
                                                                           && (!original.optBoolean("canEnable")
                                                                                       || !original.optBoolean("canRestorePackage"))
                                                                      ? "需要已授权的管理连接，且系统须支持恢复原包状态。"
                                                                      : (!original.optBoolean("componentEnabled")
                                                                                         && (!original.optBoolean("canEnable")
                                                                                                     || !original.optBoolean("canRestoreComponent"))
                                                                                    ? "需要管理连接以启用并恢复原桌面组件。"
                                                                                    : (!original.optString("stockHome")
                                                                                                           .equals(original.optString("home"))
                                                                                                      && !original.optBoolean("canHome")
                                                                                                      ? "需要已授权的管理连接以切换并核对 HOME。"
                                                                                                      : "")))))
                              : problem;
            actions.put(
                    actionJson("stock",
                                      original.optBoolean("stockEnabled") ? "切换到原桌面"
                                                                                  : "启用并切换到原桌面",
                                      problemA, "暂停现有接管后使用原桌面；可从 Quiet TV 或手机设置切回。"));
        }
        // put returns the same object, so management is added to cfgA before the digest is taken,
        // and a change in any of the three records changes the revision.
        JSONObject cfgA = new JSONObject().put("environment", original).put("record", pending);
        // phase falls back to "quiet" when no switch is active, and mode picks one of three
        // labels: Quiet TV when inactive, the stock label for phase "stock", and an awaiting-check
        // label for any other active phase.
        return QuietTvUtils.buildDesktopPresentation(
                (new JSONObject())
                        .put("revision",
                                              SettingSyncSession.sha256Hex(
                                                      cfgA.put("management", ((DesktopSwitcher) target)
                                                                                     .getDesktopManagement())))
                        .put("phase", active ? pending.optString("phase") : "quiet")
                        .put("original", original.optString("original"))
                        .put("originalLabel", original.optString("label"))
                        .put("originalEnabled", original.optBoolean("stockEnabled"))
                        .put("originalStatus",
                                              original.optBoolean("stockEnabled") ? "已启用"
                                                                                          : "已禁用")
                        .put("mode", active ? ("stock".equals(pending.optString("phase")) ? "原桌面"
                                                                                                  : "切换待核对")
                                                    : "Quiet TV")
                        .put("route", original.optString("routeLabel"))
                        .put("message", active ? pending.optString("message") : problem)
                        .put("problem", problem).put("actions", actions),
                original, ((DesktopSwitcher) target).getStatus(), pending,
                ((DesktopSwitcher) target).getDesktopManagement());
    }

    /**
     * Does nothing when the system HOME already equals homeRef. Otherwise it first saves the
     * record with the step, so an interruption leaves a trace. It then refuses unless homeRef is
     * the baseline HOME or stock HOME and is a launchable home, the live HOME is still one of
     * those two, and a set-home command exists. After running that command for the session's user,
     * it re-queries the HOME.
     */
    public void switchHome(JSONObject record, String homeRef, boolean endState) throws Exception {
        if (((DesktopSwitcher) target)
                        .readOriginalDesktop()
                        .optString("home")
                        .equals(homeRef)) {
            return;
        }
        record.put("step", "核对 HOME");
        ((DesktopSwitcher) target).saveDesktopSwitch(record);
        ((DesktopSwitcher) target).confirmSession();
        TvClient icons = ((DesktopSwitcher) target).owner;
        AdbSession session = ((DesktopSwitcher) target).requireSession();
        JSONObject baseline = ((DesktopSwitcher) target).getDesktopSwitch().getJSONObject("baseline");
        // Only the two HOMEs recorded in this switch's baseline can be targets.
        if (!homeRef.equals(baseline.getString("home")) && !homeRef.equals(baseline.getString("stockHome"))) {
            throw new IOException("HOME 目标不属于本次切换记录。");
        }
        DesktopBackupManager desktopConfig = new DesktopBackupManager(icons.context, 6);
        if (!desktopConfig.isLaunchableHome(homeRef, true)) {
            throw new IOException("目标 HOME 组件不可用。");
        }
        // The live HOME is read through the shell session, not from the environment snapshot, and
        // must still be one of the baseline pair.
        String before = ((DesktopSwitcher) target).queryHomeComponent(session);
        if (!before.equals(baseline.getString("home")) && !before.equals(baseline.getString("stockHome"))) {
            throw new IOException("系统 HOME 已被其他操作改变。");
        }
        if (session.commands.setHomeActivityCommand.isEmpty()) {
            throw new IOException("系统没有 HOME 切换命令。");
        }
        ((DesktopSwitcher) target).runShell(
                          session,
                          session.commands.setHomeActivityCommand
                                          + " --user "
                                          + session.userId
                                          + " "
                                          + TvClient.shellQuote(homeRef));
        session.verify();
        String current = ((DesktopSwitcher) target).queryHomeComponent(session);
        // The result is accepted if the HOME now equals homeRef. The only tolerated mismatch is
        // the end state of a return to this app's HomeActivity, when the baseline requires the
        // stock desktop disabled and does not depend on it, and the HOME still reads as the stock
        // HOME. In that case switchDesktop disables the stock desktop next and checks HOME
        // afterwards.
        if (!current.equals(homeRef)
                && (!endState
                        || !baseline.optBoolean("requiresStockDisabled")
                        || baseline.optBoolean("dependsOnStock")
                        || !homeRef.equals(new ComponentName(icons.context, HomeActivity.class).flattenToString())
                        || !current.equals(baseline.getString("stockHome")))) {
            throw new IOException("HOME 切换结果未确认。");
        }
        // For an intermediate switch the environment view must agree as well, not only the shell
        // query.
        if (!endState) {
            requireCondition("系统 HOME 切换结果未确认，请核对实际状态。",
                                     ((DesktopSwitcher) target)
                                                     .readOriginalDesktop()
                                                     .optString("home")
                                                     .equals(homeRef));
        }
    }

    /**
     * Writes the package or component enabled setting of the original desktop, skipping the write
     * if it already holds value. Before writing, it marks componentTouched or packageTouched and
     * saves the record, so a later return knows which settings this switch changed and restores
     * only those. Afterwards the identity baseline must be unchanged and the setting must read
     * back as value; getInt throws if the setting is missing.
     */
    public void restoreSetting(JSONObject record, boolean component, int value) throws Exception {
        if (((DesktopSwitcher) target)
                        .readOriginalDesktop()
                        .getInt(component ? "componentSetting" : "packageSetting")
                == value) {
            return;
        }
        record.put("step", component ? "恢复原桌面组件状态" : "恢复原桌面包状态")
                .put(component ? "componentTouched" : "packageTouched", true);
        ((DesktopSwitcher) target).saveDesktopSwitch(record);
        ((DesktopSwitcher) target).confirmSession();
        ((DesktopSwitcher) target).restoreDesktop(value, component);
        JSONObject actual = ((DesktopSwitcher) target).readOriginalDesktop();
        verifyBaselineUnchanged(actual, record.getJSONObject("baseline"));
        requireCondition("原桌面状态写入后未确认，请核对实际状态。",
                         actual.getInt(component ? "componentSetting" : "packageSetting") == value);
    }

    /**
     * Stores the latest recovery event and attempt number in the guard preferences, overwriting
     * earlier ones; apply writes them in the background. The log line always reports
     * physicalHomeVerified=false.
     */
    public void recordListenerRecovery(String event, int attempt) {
        new HomeGuardController((Context) target, false, 1)
                .prefs.edit()
                .putString("listenerRecovery", event)
                .putInt("listenerRecoveryAttempt", attempt)
                .apply();
        DiagnosticLog2.logInfo("home_guard.binding_recovery",
                                           "event=" + event + " attempt=" + attempt
                                                   + " physicalHomeVerified=false");
    }

    /**
     * Records a user's verdict for one scene: scene must be home, reboot, coldBoot or wake, and
     * result one of three fixed values. The revision must match the current state, and that state
     * must allow verification. The per-scene keys store the guard observation signature, the
     * result, the wall-clock time and the trace attempt id as evidence. The last pending handover
     * attempt, if any, is logged alongside, and the fresh state is returned.
     */
    public JSONObject recordVerification(String scene, String result, String revision) throws Exception {
        requireCondition("验证内容无效", Arrays.asList("home", "reboot", "coldBoot", "wake").contains(scene)
                && Arrays.asList("通过", "失败", "待验证").contains(result));
        JSONObject current = buildState();
        requireCondition("配置已变化，请重新核对验证项目。",
                         revision.equals(current.optString("revision")));
        requireCondition("此路线尚不支持记录当前配置的验证结果。",
                         current.optBoolean("canVerify"));
        ((DesktopSwitcher) target).confirmSession();
        HomeGuardController guard = new HomeGuardController(((DesktopSwitcher) target).owner.context, false, 0);
        if (!Arrays.asList("home", "reboot", "coldBoot", "wake").contains(scene)
                || !Arrays.asList("通过", "失败", "待验证").contains(result)) {
            throw new IllegalArgumentException("验证记录无效");
        }
        // Wall time goes into the preferences; elapsed realtime goes into the trace, where clock
        // changes do not affect it.
        long wallMs = System.currentTimeMillis();
        OperationTrace trace = new OperationTrace("desktop.scene", wallMs,
                                                          SystemClock.elapsedRealtime(), new ChildRecordAction("", 11));
        SessionRecord request = HomeGuardCoordinator.pendingHomeRequest;
        // Empty when no home request is pending.
        String attemptId = request == null ? "" : request.trace.attemptId;
        SharedPreferences.Editor editor = guard.beginRouteEdit()
                .putString(TagKeys.concat("routeTargetRevision_", scene),
                        ((HomeGuardController) guard.delegate).observationSignature())
                .putString("routeTest_" + scene, result)
                .putLong("routeTestAt_" + scene, wallMs);
        editor.putString("routeTestEvidence_" + scene, trace.attemptId).apply();
        DiagnosticLog2.logInfo(
                                           "desktop.scene", "attempt=" + trace.attemptId + " scene=" + scene
                                           + " source=user result=" + result
                                                   + " lastHandoverAttempt=" + attemptId);
        trace.complete("USER_REPORTED", TagKeys.concat("scene_", scene),
                               System.currentTimeMillis(), SystemClock.elapsedRealtime());
        return buildState();
    }

    /**
     * Checks the live state against the switch record. While the guard was paused and resume not
     * yet attempted, its mode must still be "OFF". HOME must be known or retained and equal either
     * the baseline HOME or the stock HOME. Each setting may equal its baseline or 1, and a missing
     * live value reads as -1. Example: baseline packageSetting 3 with live 1 passes; live 2 fails.
     */
    public static void verifyStockStateUnchanged(JSONObject actual, JSONObject record) throws IOException, JSONException {
        JSONObject baseline = record.getJSONObject("baseline");
        if (record.optBoolean("paused") && !record.optBoolean("resumeAttempted")) {
            requireCondition("接管开关已被其他操作修改，请先核对。",
                                     "OFF".equals(actual.getJSONObject("guard").optString("mode")));
        }
        String actualHome = actual.optString("home");
        requireCondition("当前 HOME 已被其他操作修改，保留现状，请核对。",
                                 (actual.optBoolean("homeKnown") || actual.optBoolean("retainedHome"))
                                         && (actualHome.equals(baseline.optString("home"))
                                                     || actualHome.equals(baseline.optString("stockHome"))));
        for (String key : new String[] {"packageSetting", "componentSetting"}) {
            requireCondition("原桌面启用状态已被其他操作修改，保留现状，请核对。",
                                     actual.optInt(key, -1) == baseline.getInt(key)
                                             || actual.optInt(key, -1) == 1);
        }
    }

    /**
     * The four string fields compare with optString, so a field missing on both sides counts as
     * equal. version and user use getLong and getInt, which throw JSONException when the field is
     * missing from either object.
     */
    public static void verifyBaselineUnchanged(JSONObject actual, JSONObject baseline)
                  throws IOException, JSONException {
        for (String key : new String[] {"original", "guardKey", "fingerprint", "stockHome"}) {
            requireCondition("原桌面记录或接管配置已变化，请核对后重试。", actual.optString(key).equals(baseline.optString(key)));
        }
        requireCondition("原桌面版本或当前用户已变化，请核对后重试。",
                         actual.getLong("version") == baseline.getLong("version") && actual.getInt("user") == baseline.getInt("user"));
    }

    /**
     * Prefers the baseline saved by an earlier disable under originalApp, checked against the live
     * state first. Otherwise it copies actual by reparsing its text, so edits leave actual
     * untouched, and gives a disabled package or component setting 1. Example: live packageEnabled
     * false with packageSetting 3 yields a baseline with packageSetting 1.
     */
    public static JSONObject resolveOriginalBaseline(JSONObject record, JSONObject actual)
                throws IOException, JSONException {
        JSONObject saved = record.optJSONObject("originalApp");
        saved = saved == null ? null : saved.optJSONObject("baseline");
        if (saved != null) {
            verifyBaselineUnchanged(actual, saved);
            return saved;
        }
        JSONObject baseline = new JSONObject(actual.toString());
        if (!actual.optBoolean("packageEnabled")) baseline.put("packageSetting", 1);
        if (!actual.optBoolean("componentEnabled")) baseline.put("componentSetting", 1);
        return baseline;
    }

    /**
     * Returns the first reason blocking a return, or "" when none. Without disable, a baseline
     * that requires the stock desktop disabled always blocks, which leaves the disabling variant
     * as the way back. Both variants need HOME permission if HOME must move. The disabling one
     * also needs restore permission for each setting that differs, and is refused when the setup
     * depends on the stock desktop or its HOME is the original desktop itself.
     */
    public static String describeRestoreBlock(JSONObject actual, JSONObject baseline, boolean disable) {
        if (!disable && baseline.optBoolean("requiresStockDisabled")) return "此系统需恢复原禁用状态，HOME 才能返回 Quiet TV。";
        if (!actual.optString("home").equals(baseline.optString("home")) && !actual.optBoolean("canHome")) {
            return "需要已授权的管理连接以恢复切换前的 HOME。";
        }
        if (disable && ((actual.optInt("packageSetting") != baseline.optInt("packageSetting") && !actual.optBoolean("canRestorePackage"))
                                || (actual.optInt("componentSetting") != baseline.optInt("componentSetting") && !actual.optBoolean("canRestoreComponent")))) {
            return "管理连接或恢复原禁用状态的命令不可用。";
        }
        if (disable && (baseline.optBoolean("dependsOnStock") || baseline.optString("home").equals(baseline.optString("original")))) {
            return "原接管方案依赖原桌面，必须保留启用。";
        }
        return "";
    }

    /**
     * Works like restoreSetting, but records the step in the management operation and saves the
     * whole management record, without touched flags. optInt returns 0 for a missing setting, so
     * the skip test then compares 0 with value.
     */
    public void verifySetting(JSONObject record, JSONObject operation, boolean component, int value)
                  throws Exception {
        if (((DesktopSwitcher) target)
                        .readOriginalDesktop()
                        .optInt(component ? "componentSetting" : "packageSetting")
                == value) {
            return;
        }
        operation.put("step", component ? "核对原桌面组件状态" : "核对原桌面包状态");
        ((DesktopSwitcher) target).saveDesktopManagement(record);
        ((DesktopSwitcher) target).confirmSession();
        ((DesktopSwitcher) target).restoreDesktop(value, component);
        JSONObject after = ((DesktopSwitcher) target).readOriginalDesktop();
        verifyBaselineUnchanged(after, operation.getJSONObject("baseline"));
        requireCondition("原桌面状态写入后未确认。",
                                 after.optInt(component ? "componentSetting" : "packageSetting") == value);
    }

    /**
     * Runs one of eight management actions after checking the name, the revision and that the
     * action is listed as enabled in managementActions; the three switch actions are passed on to
     * switchDesktop. For the others, a pending operation with phase "running" is saved before any
     * change. It is set to "completed" on success, or to "incomplete" with the error message on
     * failure before the exception is rethrown.
     */
    public JSONObject runManagementAction(String action, String revision) throws Exception {
        requireCondition("管理操作无效",
                                 Arrays.asList("stock", "quiet", "quiet-disable", "guard-pause", "guard-resume",
                                                       "original-enable", "original-disable",
                                                       "quiet-then-disable-original")
                                         .contains(action));
        JSONObject status = buildState();
        requireCondition("桌面状态已变化，请查看最新状态后确认。",
                                 revision.equals(status.optString("revision")));
        org.json.JSONArray actions = status.getJSONArray("managementActions");
        JSONObject choice = null;
        // With duplicate ids, the last match wins.
        for (int index = 0; index < actions.length(); index++)
            if (action.equals(actions.getJSONObject(index).optString("id")))
                choice = actions.getJSONObject(index);
        requireCondition("当前状态不支持此操作", choice != null);
        requireCondition(choice.optString("reason"), choice.optBoolean("enabled"));
        if (Arrays.asList("stock", "quiet", "quiet-disable").contains(action))
            return switchDesktop(action, revision);
        ((DesktopSwitcher) target).confirmSession();
        JSONObject record = ((DesktopSwitcher) target).getDesktopManagement();
        JSONObject actual = ((DesktopSwitcher) target).readOriginalDesktop();
        JSONObject operation = new JSONObject().put("action", action).put("phase", "running")
                                          .put("message", "正在核对桌面配置");
        record.put("pending", operation);
        ((DesktopSwitcher) target).saveDesktopManagement(record);
        try {
            // The live environment is kept as guardPause; guard-resume later requires this
            // snapshot and compares against it.
            if (action.equals("guard-pause")) {
                record.put("guardPause", actual);
                ((DesktopSwitcher) target).saveDesktopManagement(record);
                ((DesktopSwitcher) target).confirmSession();
                ((DesktopSwitcher) target).runOnMainThread(new CallableTask2(1, ((DesktopSwitcher) target)));
                // After CallableTask2 of kind 1 has run on the main thread, the guard mode must
                // read "OFF", or the action fails.
                requireCondition("守护暂停未确认",
                                         "OFF".equals(((DesktopSwitcher) target)
                                                                 .readOriginalDesktop()
                                                                 .getJSONObject("guard")
                                                                 .optString("mode")));
                operation.put("message", "守护已暂停，系统默认桌面保持当前设置。");
            } else if (action.equals("guard-resume")) {
                // getJSONObject throws if no pause snapshot exists, so a resume without an earlier
                // pause fails here.
                JSONObject baseline = record.getJSONObject("guardPause");
                verifyBaselineUnchanged(actual, baseline);
                requireCondition("系统 HOME 已变化，请先核对。",
                                         actual.optString("home").equals(baseline.optString("home")));
                requireCondition("守护开关已变化，请重新核对。",
                                         "OFF".equals(actual.getJSONObject("guard").optString("mode")));
                operation.put("message", "正在恢复原有守护配置");
                ((DesktopSwitcher) target).saveDesktopManagement(record);
                ((DesktopSwitcher) target).confirmSession();
                ((DesktopSwitcher) target).runOnMainThread(new GuardTask2(((DesktopSwitcher) target), baseline, 0));
                ((DesktopSwitcher) target).runOnMainThread(new ShortcutTask(((DesktopSwitcher) target), false, 1));
                // The snapshot is removed only after the guard restore and the shortcut task have
                // both returned.
                record.remove("guardPause");
                operation.put("message", "已恢复原有守护设置，运行及实体效果请分别核对。");
            } else {
                if (action.equals("quiet-then-disable-original")) {
                    // A full return to Quiet TV with a freshly computed revision runs first;
                    // actual is re-read because that switch changes the live state.
                    switchDesktop("quiet", buildState().getString("revision"));
                    actual = ((DesktopSwitcher) target).readOriginalDesktop();
                }
                // original-enable restores the saved or synthesized baseline; the disabling
                // actions take the current state as their baseline.
                JSONObject baseline = action.equals("original-enable") ? resolveOriginalBaseline(record, actual) : actual;
                verifyBaselineUnchanged(actual, baseline);
                // Disabling needs Quiet TV to own HOME and QuietTvUtils.disableReason to be empty;
                // that same text serves as the error message.
                if (!action.equals("original-enable")) {
                    requireCondition("请先切回并核对 Quiet TV 桌面。",
                                             ((DesktopSwitcher) target).getStatus().optBoolean("homeOwn"));
                    boolean noDisableProblem = QuietTvUtils.disableReason(actual).isEmpty();
                    requireCondition(QuietTvUtils.disableReason(actual), noDisableProblem);
                }
                JSONObject originalOperation = new JSONObject().put("baseline", baseline).put("action", action)
                                                       .put("step", "准备修改原桌面状态");
                if (action.equals("original-enable")) originalOperation.put("restore", true);
                // Saved before any write, so a later original-enable finds this baseline through
                // resolveOriginalBaseline and restores the settings captured here.
                record.put("originalApp", originalOperation);
                ((DesktopSwitcher) target).saveDesktopManagement(record);
                if (action.equals("original-enable")) {
                    // Package first, then component, each defaulting to 1 when the baseline lacks
                    // it.
                    verifySetting(record, originalOperation, false, baseline.optInt("packageSetting", 1));
                    verifySetting(record, originalOperation, true, baseline.optInt("componentSetting", 1));
                    requireCondition("原桌面启用结果未确认",
                                             ((DesktopSwitcher) target).readOriginalDesktop().optBoolean("stockEnabled"));
                    operation.put("message", "原桌面已启用，主桌面与守护设置保留。");
                } else {
                    // Disabling writes only the package setting, with value 3, then confirms the
                    // stock desktop reads as disabled.
                    verifySetting(record, originalOperation, false, 3);
                    requireCondition("原桌面禁用未确认",
                                             !((DesktopSwitcher) target).readOriginalDesktop().optBoolean("stockEnabled"));
                    operation.put("message", action.equals("quiet-then-disable-original")
                                                     ? "已切回 Quiet TV 并禁用原桌面，请核对 HOME 行为。"
                                                     : "原桌面已禁用，可从更多管理恢复启用。");
                }
                originalOperation.put("completed", true);
            }
            operation.put("phase", "completed");
            ((DesktopSwitcher) target).saveDesktopManagement(record);
        } catch (Exception exception) {
            // If the combined action already reached the "quiet" switch phase, the message says
            // so, telling the user that only the disable part failed.
            operation.put("phase", "incomplete")
                    .put("message", (action.equals("quiet-then-disable-original")
                                                     && "quiet".equals(((DesktopSwitcher) target)
                                                                                       .getDesktopSwitch()
                                                                                       .optString("phase"))
                                             ? "已切回 Quiet TV，原桌面禁用未完成："
                                             : "操作未完成：")
                                    + exception.getMessage());
            ((DesktopSwitcher) target).saveDesktopManagement(record);
            throw exception;
        }
        return buildState();
    }

    /**
     * Any Throwable, checked ones included, is rethrown unchanged through rethrowUnchecked, so the
     * method needs no throws clause. The action must be valid, the revision current and the action
     * enabled in the state's actions list; a pending management operation is then cleared. "stock"
     * starts a new record whose baseline is the live state, with both touched flags false; the
     * return actions continue the existing record. setPhase persists the record before the first
     * change.
     */
    public JSONObject switchDesktop(String action, String revision) {
        try {
            requireCondition("切换操作无效", Arrays.asList("stock", "quiet", "quiet-disable").contains(action));
            JSONObject status = buildState();
            requireCondition("桌面状态已变化，请查看最新状态后确认。", status.getString("revision").equals(revision));
            org.json.JSONArray actions = status.getJSONArray("actions");
            JSONObject choice = null;
            for (int index = 0; index < actions.length(); index++) {
                if (action.equals(actions.getJSONObject(index).getString("id"))) {
                    choice = actions.getJSONObject(index);
                }
            }
            requireCondition("当前状态不支持此操作", choice != null);
            requireCondition(choice.optString("reason"), choice.getBoolean("enabled"));
            ((DesktopSwitcher) target).confirmSession();
            JSONObject management = ((DesktopSwitcher) target).getDesktopManagement();
            if (management.optJSONObject("pending") != null) {
                management.remove("pending");
                ((DesktopSwitcher) target).saveDesktopManagement(management);
            }
            JSONObject operation = ((DesktopSwitcher) target).getDesktopSwitch();
            JSONObject actual = ((DesktopSwitcher) target).readOriginalDesktop();
            if ("stock".equals(action)) {
                operation = new JSONObject().put("baseline", actual).put("packageTouched", false).put("componentTouched", false);
                setPhase("switching", "正在切换到原桌面", operation);
            } else {
                setPhase("returning", "正在恢复 Quiet TV", operation);
            }
            try {
                JSONObject baseline = operation.getJSONObject("baseline");
                // Identity fields of the live state must still match the baseline before anything
                // is changed.
                verifyBaselineUnchanged(((DesktopSwitcher) target).readOriginalDesktop(), baseline);
                if ("stock".equals(action)) {
                    // Enabling goes package before component, each written only if currently
                    // disabled, which also sets its touched flag.
                    if (!actual.getBoolean("packageEnabled")) {
                        restoreSetting(operation, false, 1);
                    }
                    if (!actual.getBoolean("componentEnabled")) {
                        restoreSetting(operation, true, 1);
                    }
                    operation.put("step", "暂停接管");
                    ((DesktopSwitcher) target).saveDesktopSwitch(operation);
                    ((DesktopSwitcher) target).confirmSession();
                    ((DesktopSwitcher) target).runOnMainThread(new CallableTask2(1, ((DesktopSwitcher) target)));
                    // paused is saved right after the pause, so from now on
                    // verifyStockStateUnchanged expects the guard to be OFF.
                    operation.put("paused", true);
                    ((DesktopSwitcher) target).saveDesktopSwitch(operation);
                    requireCondition("原桌面尚未就绪", ((DesktopSwitcher) target).readOriginalDesktop().optBoolean("stockEnabled"));
                    // Not an end state, so the environment must confirm the stock HOME as well.
                    switchHome(operation, baseline.getString("stockHome"), false);
                    operation.put("step", "显示原桌面");
                    ((DesktopSwitcher) target).saveDesktopSwitch(operation);
                    ((DesktopSwitcher) target).confirmSession();
                    ((DesktopSwitcher) target).runOnMainThread(new ShortcutTask(((DesktopSwitcher) target), true, 1));
                    setPhase("stock", "已核对原桌面启用及 HOME 状态，并请求显示原桌面；请在电视确认画面。", operation);
                } else {
                    verifyStockStateUnchanged(((DesktopSwitcher) target).readOriginalDesktop(), operation);
                    switchHome(operation, baseline.getString("home"), "quiet-disable".equals(action) && baseline.optBoolean("requiresStockDisabled"));
                    // The component is restored before the package, the reverse of the enabling
                    // order, and only settings this switch touched are written back, to their
                    // baseline values.
                    if ("quiet-disable".equals(action)) {
                        requireCondition("中转接管必须保留原桌面", !baseline.optBoolean("dependsOnStock") && !baseline.getString("home").equals(baseline.getString("original")));
                        if (operation.optBoolean("componentTouched")) {
                            restoreSetting(operation, true, baseline.getInt("componentSetting"));
                        }
                        if (operation.optBoolean("packageTouched")) {
                            restoreSetting(operation, false, baseline.getInt("packageSetting"));
                        }
                    }
                    // Checked after the disable step because, when the baseline requires the stock
                    // desktop disabled, HOME may reach the Quiet TV home only after that step.
                    requireCondition("HOME 恢复结果未确认，请核对实际状态。", ((DesktopSwitcher) target).readOriginalDesktop().optString("home").equals(baseline.getString("home")));
                    ((DesktopSwitcher) target).confirmSession();
                    // resumeAttempted is saved before the guard is restored, so from then on
                    // verifyStockStateUnchanged no longer demands an OFF guard.
                    operation.put("step", "恢复接管").put("resumeAttempted", true);
                    ((DesktopSwitcher) target).saveDesktopSwitch(operation);
                    ((DesktopSwitcher) target).runOnMainThread(new GuardTask2(((DesktopSwitcher) target), baseline, 0));
                    ((DesktopSwitcher) target).runOnMainThread(new ShortcutTask(((DesktopSwitcher) target), false, 1));
                    setPhase("quiet", "已恢复切换前配置并请求显示 Quiet TV；请核对 HOME 和实际画面。", operation);
                }
            } catch (Exception exception) {
                // The failure is recorded as phase "incomplete", with the failed step as a prefix;
                // a default text replaces a null message. If that save fails too, an IOException
                // carrying both errors is thrown in place of the original.
                try {
                    setPhase("incomplete",
                                     (operation.optString("step").isEmpty() ? ""
                                                                                        : operation.optString("step")
                                                                                                    + "：")
                                             + (exception.getMessage() == null ? "切换结果待核对"
                                                                                              : exception.getMessage()),
                                     operation);
                } catch (Exception saveException) {
                    throw new IOException("切换结果待核对，记录保存未确认："
                                                          + exception.getMessage(),
                                                  saveException);
                }
                throw exception;
            }
            return buildState();
        } catch (Throwable throwable) {
            throw rethrowUnchecked(throwable);
        }
    }

    /**
     * Each call persists the record, so the stored phase follows every stage of a switch.
     */
    public void setPhase(String phase, String message, JSONObject operation) throws JSONException {
        operation.put("phase", phase).put("message", message);
        ((DesktopSwitcher) target).saveDesktopSwitch(operation);
    }

    /**
     * The preview is hidden in every case, but the fallback message appears only when a picker
     * exists.
     */
    @Override
    public void show() {
        WallpaperScreen host = (WallpaperScreen) target;
        // The current effect is recorded as failed, so it is not retried, and the preview is hidden
        // before any status is shown.
        host.failedEffect = host.activeEffect;
        host.effectActive = false;
        host.hidePreview();
        if (host.picker != null) {
            host.showStatus(host.chinese
                            ? "背景效果暂不可用，已使用静态背景"
                            : "Background effect unavailable; using the static background",
                    2);
        }
    }

    /**
     * Kind 5 does nothing. Otherwise it acts only while an effect is active and the screen is not
     * released. The effect preview becomes fully opaque, the backdrop is removed from layout, the
     * ambient view is hidden while keeping its space, and the shade is shown only for the
     * "weather" effect. Then the blur state updates, any pending callback runs and the status is
     * reported.
     */
    @Override
    public void hide() {
        switch (kind) {
            case 5:
                return;
            default:
                WallpaperScreen host = (WallpaperScreen) target;
                if (host.effectActive && !host.released) {
                    host.weatherPreviewing = true;
                    (host.preview.container != null ? host.preview.container : host.preview).setAlpha(1f);
                    host.backdropView.setVisibility(View.GONE);
                    host.ambientView.setVisibility(View.INVISIBLE);
                    if (host.activeEffect.equals("weather")) {
                        host.shadeView.setVisibility(View.VISIBLE);
                    }
                    host.updateBlurState();
                    if (host.pendingCallback != null) {
                        // The callback is run but not cleared, so a later call runs it again.
                        host.pendingCallback.run();
                    }
                    host.reportStatus();
                    return;
                }
                return;
        }
    }

    /**
     * Does nothing for any kind.
     */
    @Override
    public void refresh() {
    }
}
