/*
 * Answers the browser control page: it reads settings, applies revision-checked updates to four
 * settings, streams user wallpapers, memo files, backups and diagnostics archives, renders JPEG
 * and PNG previews of wallpapers and icons, searches places and applies configuration. The
 * constructor builds a SettingsApi bridge from the PairingManager connection's context and stores,
 * wraps it in a SettingSyncSession and adds itself to the connection's file listeners. close()
 * reverses that registration and clears the bridge's session state. Most handlers delegate to
 * managers on the bridge and turn JSON, bitmap and memory failures into IOException.
 */
package app.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Looper;

import app.dialog.ActionTask;
import app.components.DownloadProgressListener;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

// Named local actions and settings snapshots served to the browser control page.
public final class BrowserSession {
  public final PairingManager connection;
  public final SettingsApi bridge;
  public final SettingSyncSession handler;

  /**
   * The two ActionRunnable9 callbacks differ only in their mode numbers 5 and 6, and the
   * ActionTask receives the port and this session. The bridge must exist before SettingSyncSession
   * is built from it.
   */
  public BrowserSession(PairingManager connection, int port, boolean secureTransport) {
    this.connection = connection;
    bridge = new SettingsApi(connection.context, secureTransport,
        connection.defaultGreeting, connection.fileStore,
        new ActionRunnable9(connection, 5), new ActionRunnable9(connection, 6),
        new ActionTask(port, 12, this));
    handler = new SettingSyncSession(bridge);
    // The listener is added before reconnect() so the session is registered even when reopening
    // the last file fails; close() removes it.
    connection.fileListeners.add(this);
    // A failure to reopen the last received file is only logged, so the session is still created.
    try { reconnect(); } catch (IOException ignored) {
      DiagnosticLog2.logInfo("phone.file.offer_unavailable", "source=browser_connect");
    }
  }

  public SettingSyncSession getHandler() { return handler; }

  /**
   * Builds a fresh snapshot on each call; its "revision" field is the value updateSetting expects
   * back as baseRevision.
   */
  public JSONObject getSettings() throws IOException { return PairingManager.buildSettingsJson(connection); }

  /**
   * Optimistic write: the caller passes the revision of the snapshot it edited, and the change is
   * applied only if the current revision still matches. Locks are taken in the order
   * QuizSettingsStore.writeLock, then the wallpaper store; code that takes both should keep this
   * order.
   */
  public JSONObject updateSetting(String action, Object payload, String baseRevision, Condition2 cancellation) throws IOException {
    synchronized (QuizSettingsStore.writeLock) {
      WallpaperStore wallpaperStore = WallpaperStore.getInstance(connection.context);
      synchronized (wallpaperStore) {
        // Checked after both locks are held, so a request whose client went away while it waited
        // for a lock writes nothing.
        if (!cancellation.isAvailable()) throw new ConnectionClosedException();
        JSONObject latest = PairingManager.buildSettingsJson(connection);
        // A null baseRevision never equals the current revision, so it always fails with
        // SettingsChangedException.
        if (!latest.optString("revision").equals(baseRevision)) throw new SettingsChangedException();
        QuizSettingsStore store = new QuizSettingsStore(connection.context, 0);
        switch (action) {
          case "greeting" -> {
            if (!(payload instanceof String raw)) throw new IllegalArgumentException();
            // CR, LF and tab become spaces before trimming, so "Hi\nthere" becomes "Hi there",
            // which has 8 characters and is accepted.
            String value = raw.replace('\r', ' ').replace('\n', ' ')
                .replace('\t', ' ').trim();
            // The limit counts UTF-16 units, so each character outside the BMP uses two of the
            // eight.
            if (value.length() > 8) throw new IllegalArgumentException();
            for (int index = 0; index < value.length(); index++) {
              char character = value.charAt(index);
              // Rejects the C0 controls and DEL that remain after the replacements above.
              if (character < 0x20 || character == 0x7f) throw new IllegalArgumentException();
              if (Character.isHighSurrogate(character)) {
                // A high surrogate must be followed by a low surrogate, and the pre-increment
                // skips that partner; a lone low surrogate is rejected in the branch below.
                if (++index >= value.length() || !Character.isLowSurrogate(value.charAt(index))) throw new IllegalArgumentException();
              } else if (Character.isLowSurrogate(character)) throw new IllegalArgumentException();
            }
            store.setSetting(value, "greeting-text");
          }
          case "keySounds" -> {
            if (!(payload instanceof Boolean)) throw new IllegalArgumentException();
            store.setSetting(payload, "key-sounds");
          }
          case "brightness" -> {
            // Only whole numbers from 20 to 100 pass: 55.0 is accepted, while 55.5 fails because
            // 55.5 != 55. A long of 2^32+50 also fails, because its intValue is 50 but its
            // doubleValue is not.
            if (!(payload instanceof Number number)
                || number.doubleValue() != number.intValue()
                || number.intValue() < 20 || number.intValue() > 100)
              throw new IllegalArgumentException();
            store.setSetting(number.intValue(), "home-wallpaper-brightness");
          }
          case "wallpaper" -> {
            // The selection must name an entry in the wallpaper catalog.
            if (!(payload instanceof String selection)
                || wallpaperStore.copyCatalog().findEntry(selection) == null) throw new IllegalArgumentException();
            // "daily" is accepted only when the current daily source's image is already cached;
            // otherwise the user gets a ValidationException with its message.
            if ("daily".equals(selection)) {
              if (!wallpaperStore.isDailyCached(wallpaperStore.copyCatalog().dailyImages
                  .get(wallpaperStore.copyCatalog().dailySource))) throw new ValidationException(
                      "每日壁纸尚未准备，请使用每日更新入口", 0);
            }
            wallpaperStore.setFixed(selection);
          }
          default -> throw new IllegalArgumentException();
        }
        // Observers are notified only after a write succeeds. The returned snapshot carries the
        // new revision, which the page needs for its next update.
        connection.notifyObservers();
        return PairingManager.buildSettingsJson(connection);
      }
    }
  }

  /**
   * Clears the child-mode authenticator's session and verifier, cancels input pairing if this
   * bridge's owner holds it, marks the update manager ready and posts PostedTask(12) to its
   * handler, then removes the file listener.
   */
  public void close() {
    SettingsApi current = bridge;
    ChildModeAuthenticator session = (ChildModeAuthenticator) current.childSettings.store;
    session.session = null;
    session.verifier = null;
    String ownerId = (String) current.serviceHub.owner;
    InputPairingManager active = InputPairingManager.getInstance();
    if (active != null) {
      String activeOwner;
      // The active owner is read under the pairing manager's monitor; a null owner never equals
      // ownerId, so nothing is cancelled.
      synchronized (active) {
        activeOwner = active.owner;
      }
      if (ownerId.equals(activeOwner)) {
        active.cancel(ownerId, true);
      }
    }
    var updates = current.updateManager;
    updates.ready = true;
    updates.mainHandler.post(new PostedTask(12, updates));
    connection.fileListeners.remove(this);
  }

  /**
   * An empty lastReceivedFile means there is nothing to reopen.
   */
  public synchronized void reconnect() throws IOException {
    String lastFile = connection.lastReceivedFile;
    if (!lastFile.isEmpty())
      bridge.openPath(lastFile);
  }

  public DownloadProgressListener openUserFile(String fileName) throws IOException {
    SettingsApi current = bridge;
    // Accepts only "user-" followed by exactly 36 lowercase hex digits or hyphens, such as a UUID
    // string, so the name cannot contain a slash or a dot.
    if (!fileName.matches("user-[a-f0-9-]{36}")) throw new AccessDeniedException();
    WallpaperStore wallpaperStore = WallpaperStore.getInstance(current.context);
    synchronized (wallpaperStore) {
      ThemeInfo entry = wallpaperStore.copyCatalog().findEntry(fileName);
      // The name must also be a catalog entry marked as a user theme, and its file must exist.
      if (entry == null || !entry.isUserTheme()) throw new AccessDeniedException();
      File file = wallpaperStore.getWallpaperFile(fileName);
      if (!file.isFile()) throw new AccessDeniedException();
      String mimeType = ComponentChecker.resolveMime(file.getName(), null);
      // The FileInputStream opened here is not closed in this method; it stays open inside the
      // returned listener for whoever consumes it.
      return new DownloadProgressListener(new FileInputStream(file), file.length(), fileName, mimeType);
    }
  }

  // Full-size JPEG preview of a background; "default" returns the current wallpaper capture.
  public byte[] getBackgroundBytes(String id) throws IOException {
    // "default" skips the catalog lookup and returns the capture directly.
    if ("default".equals(id)) return PairingManager.captureWallpaper(connection);
    WallpaperStore wallpaperStore = WallpaperStore.getInstance(connection.context);
    ThemeInfo entry = wallpaperStore.copyCatalog().findEntry(id);
    if (entry == null) throw new IOException("背景不可用");
    Bitmap bitmap = null;
    try {
      // The bitmap is loaded at 1280x720 and compressed as JPEG at quality 92. The finally block
      // recycles it on both success and failure.
      bitmap = AppHelpers.loadWallpaperBitmap(connection.context, wallpaperStore, entry, 1280, 720);
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 92, output)) throw new IOException("背景预览不可用");
      return output.toByteArray();
    } catch (OutOfMemoryError e) { throw new IOException("背景预览不可用", e); }
    finally { if (bitmap != null) bitmap.recycle(); }
  }

  /**
   * Passes straight through to the bridge's upload manager, which receives the stream, its length
   * and the cancellation check.
   */
  public JSONObject uploadFile(String target, BufferedInputStream payload, long length, Condition2 cancellation) throws IOException {
    return bridge.uploadManager.receive(target, payload, length, cancellation);
  }

  // Small JPEG thumbnail of a background; the "default" entry is captured on the main thread.
  public byte[] getWallpaperPreview(String id) {
    // Every throwable, including checked IOException, is rethrown through sneakyThrow, so this
    // method needs no throws clause.
    try {
      // "__current-background" returns the live capture, while "default" below is rendered by
      // PreviewCaptureCallable.
      if ("__current-background".equals(id)) return PairingManager.captureWallpaper(connection);
      WallpaperStore wallpaperStore = WallpaperStore.getInstance(connection.context);
      ThemeInfo entry = wallpaperStore.copyCatalog().findEntry(id);
      if (entry == null) throw new IOException("背景不可用");
      if ("default".equals(id)) {
        Callable<?> capture = new PreviewCaptureCallable(1);
        Object result;
        // On the main thread the capture runs inline, because posting it and then waiting would
        // block the very thread that has to run it.
        if (Looper.myLooper() == Looper.getMainLooper()) {
          try { result = capture.call(); }
          catch (IOException e) { throw e; }
          catch (Exception e) { throw new IOException(e); }
        } else {
          // Hand the capture to the main thread and wait up to five seconds for it.
          FutureTask<?> task = new FutureTask<>(capture);
          connection.mainHandler.post(task);
          try {
            // Waits for at most five seconds; on timeout or interrupt, cancel(false) stops the
            // capture if it has not started yet, without interrupting a capture that is already
            // running.
            result = task.get(5L, TimeUnit.SECONDS);
          } catch (InterruptedException e) {
            // Restores the interrupt flag that InterruptedException cleared, so callers can still
            // see it.
            Thread.currentThread().interrupt();
            task.cancel(false);
            throw new IOException("设置未确认", e);
          } catch (ExecutionException e) {
            // IOException and IllegalArgumentException from the capture are rethrown unchanged;
            // any other cause is wrapped in an IOException.
            Throwable cause = e.getCause();
            if (cause instanceof IOException) throw (IOException) cause;
            if (cause instanceof IllegalArgumentException) throw (IllegalArgumentException) cause;
            throw new IOException("设置未确认", cause);
          } catch (TimeoutException e) {
            task.cancel(false);
            throw new IOException("设置未确认", e);
          }
        }
        return (byte[]) result;
      }
      Bitmap bitmap = null;
      try {
        // Thumbnails use a 480x270 bound and JPEG quality 85, smaller than getBackgroundBytes.
        bitmap = AppHelpers.loadWallpaperBitmap(connection.context, wallpaperStore, entry, 480, 270);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 85, output)) throw new IOException("背景预览不可用");
        return output.toByteArray();
      } catch (OutOfMemoryError e) { throw new IOException("背景预览不可用", e); }
      finally { if (bitmap != null) bitmap.recycle(); }
    } catch (Throwable thrown) {
      throw sneakyThrow(thrown);
    }
  }

  public JSONObject readPreview(String id) throws IOException {
    SettingsApi current = bridge;
    PhoneTask task = current.client.getJob(id);
    // The job's source must start with this session's id plus "/": session "abc" can read "abc/1"
    // but not "abcd/1", because the slash stops prefix matches.
    if (task == null || !task.source.startsWith(current.sessionId + "/")) throw new AccessDeniedException();
    try { return task.toJson(); }
    catch (JSONException invalid) { throw new IOException(invalid); }
  }

  public byte[] loadIcon(String identifier) throws IOException {
    SettingsApi current = bridge;
    if (identifier.startsWith("icon-library/")) {
      TvClient helper = current.iconLibrary;
      // substring(13) removes the 13-character "icon-library/" prefix.
      String path = identifier.substring(13);
      Context context = helper.context;
      // The -1 limit keeps trailing empty parts, so "a/b/c/d/" gives five parts with an empty last
      // part and is rejected.
      String[] parts = path.split("/", -1);
      if (parts.length != 5 || !Arrays.asList(new String[]{"thumb", "preview"}).contains(parts[4]))
        throw new AccessDeniedException();
      if (AppUtils.isAppIconRef(parts[1])) {
        String reference = parts[1];
        // The package name is the reference after its first nine characters.
        String packageName = AppUtils.isAppIconRef(reference) ? reference.substring(9) : "";
        AppUtils.checkApp(context, packageName);
        SharedPreferences preferences = context.getSharedPreferences("dock", 0);
        String label = new LauncherResolver(context).findLauncherInfo(packageName).loadLabel(context.getPackageManager()).toString();
        String customName;
        // Custom names come from the "app-names" JSON map in the "dock" preferences. Malformed
        // JSON throws IllegalStateException, not IOException.
        try { customName = new JSONObject(preferences.getString("app-names", "{}")).optString(packageName, ""); }
        catch (JSONException e) { throw new IllegalStateException("应用名称设置无法读取", e); }
        String name = customName.isEmpty() ? label : customName;
        // A thumb is 240 pixels; a preview is 720 for "rectangle" and 512 for any other shape.
        int size = parts[4].equals("thumb") ? 240 : parts[2].equals("rectangle") ? 720 : 512;
        Bitmap bitmap = AppUtils.renderAppIcon(helper.context, packageName, name, parts[0], parts[2], parts[3], size);
        try {
          ByteArrayOutputStream output = new ByteArrayOutputStream();
          // Android ignores the quality value for PNG, because PNG is lossless.
          if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)) throw new IOException("生成图标预览无法读取");
          return output.toByteArray();
        } finally { bitmap.recycle(); }
      }
      var entry = TvClient.findIcon(IconPackManifest.load(context), parts[0], parts[1], parts[2], parts[3]);
      // A ready-made asset in the requested shape is served from the cache as is.
      if (!entry.iconsByKey.isEmpty() && entry.resolveVariant(parts[2], parts[3]).shape.equals(parts[2])) {
        var variant = entry.resolveVariant(parts[2], parts[3]);
        var asset = parts[4].equals("thumb") ? variant.thumbnailSpec : variant.imageSpec;
        // asset.size is passed to readLimited together with the stream of the resolved file.
        File file = IconLibrary.getInstance(context).resolveIcon(asset, new DownloadHandle(null));
        try (InputStream stream = new FileInputStream(file)) {
          return IconLibrary.readLimited(stream, asset.size);
        }
      }
      Bitmap bitmap = null;
      try {
        // Rendering is used when the entry has no icons or its resolved variant has a different
        // shape; the sizes follow the same rule as the app-icon branch.
        bitmap = QuietTvUtils.renderIcon(helper.context, entry, parts[2], parts[3],
            parts[4].equals("thumb") ? 240 : parts[2].equals("rectangle") ? 720 : 512, true,
            parts[4].equals("thumb"), new DownloadHandle(null));
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)) throw new IOException("图标预览无法读取");
        return output.toByteArray();
      } catch (OutOfMemoryError e) { throw new IOException("图标预览无法读取", e); }
      finally { if (bitmap != null) bitmap.recycle(); }
    }
    // Any identifier without the "icon-library/" prefix is passed to the launcher store.
    return current.launcherStore.openResource(identifier);
  }

  public JSONObject searchPlaces(String keyword) throws IOException {
    Context context = (Context) bridge.serviceHub.context;
    // Null keywords and keywords longer than 60 characters are refused; the search returns at most
    // 50 places.
    if (keyword == null || keyword.length() > 60) throw new AccessDeniedException();
    try {
      return new JSONObject().put("places",
          WeatherRegions.getInstance(context).toJsonArray(WeatherRegions.getInstance(context).search(keyword, 50)));
    } catch (JSONException e) { throw new IOException(e); }
  }

  public JSONObject applyConfig(JSONObject payload, Condition2 cancellation)
      throws IOException {
    SettingsApi current = bridge;
    // Configuration is refused while a job is running.
    if (current.client.hasRunningJob()) throw new ValidationException("桌面正在恢复，请等待完成后核对配置", 0);
    JSONObject result = ((ChildModeAuthenticator) current.childSettings.store).handleRequest(payload, cancellation);
    // The refresh callback runs only when handleRequest returns without throwing.
    current.refreshCallback.run();
    return result;
  }

  public DownloadProgressListener openResource(String pathInfo) throws IOException {
    // Splits at the first slash only: "backup/x/y" gives the kind "backup" and the rest "x/y"; a
    // path with no slash is denied.
    String[] fragments = pathInfo.split("/", 2);
    if (fragments.length != 2) throw new AccessDeniedException();
    return switch (fragments[0]) {
      case "file" -> bridge.memoManager.openFile(fragments[1]);
      case "backup" -> bridge.backupManager.openBackup(fragments[1]);
      case "diagnostics" -> {
        File file;
        synchronized (bridge.diagnosticsManager.cache) {
          // The archive is looked up in the diagnostics cache while its monitor is held, and the
          // file must still exist. It is served under a fixed file name with the zip type.
          file = (File) ((HashMap<?, ?>) bridge.diagnosticsManager.cache).get(fragments[1]);
        }
        if (file == null || !file.isFile()) throw new AccessDeniedException();
        yield new DownloadProgressListener(new FileInputStream(file), file.length(),
            "QuietTV-diagnostics.zip", "application/zip");
      }
      default -> throw new AccessDeniedException();
    };
  }

  // Rethrows any throwable without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // T is inferred as RuntimeException at the call site, so the compiler asks for no declaration;
    // the cast is erased, so the original throwable is thrown unchanged.
    throw (T) thrown;
  }
}
