/*
 * Runs a short-lived local HTTP server that lets a browser on the same network exchange one
 * desktop backup with the TV. A browser first posts the six-digit pairing code to /connect and
 * gets back a path that carries the random token. Static page assets are served with or without
 * the token, while info, download and upload need it. A non-null backupFile means export mode and
 * a non-null importer means import mode. Upload start and I/O failures are posted to the
 * reporter's main handler. Token-path requests refresh lastActive, and the session expires after
 * ten idle minutes or once stop is called.
 */
package app.ui;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Method;
import fi.iki.elonen.NanoHTTPD.Response;
import fi.iki.elonen.NanoHTTPD.Response.Status;

import app.core.StatusCodes;
import app.core.TaskRunnable;
import app.core.WallpaperState;
import app.io.CancelCheck;

import android.os.Handler;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public final class BackupServer extends NanoHTTPD {
  /**
   * Idle lifetime in milliseconds, which is ten minutes measured from lastActive.
   */
  private static final long TTL_MS = 600000L;
  /**
   * Number of wrong pairing codes allowed before a lockout of LOCKOUT_MS, which is thirty seconds.
   */
  private static final int FAILURE_LIMIT = 5;
  private static final long LOCKOUT_MS = 30000L;

  public final String token;
  public final String pairingCode;
  public final String host;
  public final BackupImporter importer;
  public final File backupFile;
  public final String fileName;
  public final boolean mediaEnabled;
  public final long maxBytes;
  public final ValueBinding context;
  public final WallpaperState reporter;
  /**
   * Set while one upload is running; it blocks a second upload and keeps isExpired false for as
   * long as it lasts.
   */
  public final AtomicBoolean uploading = new AtomicBoolean();
  public final HashSet seen = new HashSet();
  /**
   * System.nanoTime of the last accepted activity, compared against TTL_MS in isExpired.
   */
  public volatile long lastActive = System.nanoTime();
  /**
   * failedAttempts and lockedUntil are only touched inside the synchronized /connect block, and
   * lockedUntil is a nanoTime deadline.
   */
  public int failedAttempts;
  public long lockedUntil;
  /**
   * Set once an upload is accepted; every later upload gets 409 until a new server is created.
   */
  public volatile boolean received;
  /**
   * Set by stop; it makes isExpired true and turns an upload that finishes afterwards into a
   * failure.
   */
  public volatile boolean closed;

  public BackupServer(String host, File backupFile, String fileName, boolean mediaEnabled, long maxBytes, ValueBinding context, BackupImporter importer, WallpaperState reporter) {
    // Port 0 lets the system pick a free port; serverOrigin reads back the real one through
    // getListeningPort.
    super(host, 0);
    this.host = host;
    this.backupFile = backupFile;
    this.fileName = fileName;
    this.mediaEnabled = mediaEnabled;
    this.maxBytes = maxBytes;
    this.context = context;
    this.importer = importer;
    this.reporter = reporter;
    SecureRandom random = new SecureRandom();
    byte[] tokenBytes = new byte[16];
    random.nextBytes(tokenBytes);
    StringBuilder builder = new StringBuilder();
    // Masking with 255 gives the unsigned byte value, so the 16 bytes become 32 lowercase hex
    // characters.
    for (byte value : tokenBytes) builder.append(String.format(Locale.ROOT, "%02x", value & 255));
    token = builder.toString();
    // nextInt(1000000) yields 0 to 999999, zero-padded to six digits, so 42 becomes "000042".
    pairingCode = String.format(Locale.ROOT, "%06d", random.nextInt(1000000));
    // Replaces NanoHTTPD's default runner for request handling with a QuietTvBridge bound to this
    // server.
    asyncRunner = new QuietTvBridge(2, this);
  }

  @Override public final Response serve(IHTTPSession request) {
    try {
      Response response = handleRequest(request);
      addSecurityHeaders(response);
      return response;
    } catch (IOException | JSONException | IllegalArgumentException error) {
      // An exception without a message falls back to a generic retry prompt; any other Throwable
      // is not caught here and leaves serve.
      String message = error.getMessage() == null ? "备份传输未完成，请重试" : error.getMessage();
      Response response = errorResponse(Status.BAD_REQUEST, message);
      addSecurityHeaders(response);
      return response;
    }
  }

  public final String pageUrl() {
    // Full page URL, built from serverOrigin followed by the token path.
    return StatusCodes.appendAndBuild(new StringBuilder().append(serverOrigin()).append("/"), token, "/");
  }

  // Idle sessions expire unless an upload is in progress.
  public final boolean isExpired() {
    return closed || !uploading.get() && (System.nanoTime() - lastActive) / 1000000L >= TTL_MS;
  }

  @Override public final void stop() {
    // closed is set before the socket stops, so any thread still inside handleRequest sees the
    // session as ended.
    closed = true;
    super.stop();
  }

  @Override
  public final boolean useGzipWhenAccepted(Response response) {
    // Responses are always sent uncompressed, whatever Accept-Encoding the client sends.
    return false;
  }

  public final Response handleRequest(IHTTPSession request) throws IOException, JSONException {
    // This check runs first, so an expired session answers every path with 410, /connect included.
    if (isExpired()) return errorResponse(Status.GONE, "连接已结束，请在电视重新开启");
    String origin = (String) request.getHeaders().get("origin");
    // A request without an Origin header passes; one that names any other origin, such as a page
    // on another host, is refused.
    if (origin != null && !origin.equals(serverOrigin())) return errorResponse(Status.FORBIDDEN, "请求来源无效");
    String path = request.getUri();
    String tokenPath = StatusCodes.appendAndBuild(new StringBuilder("/"), token, "/");
    boolean hasToken = path.startsWith(tokenPath);
    // Paths under the token prefix are made relative to it; other paths only lose their leading
    // slash, so "/" becomes "" and "/app.js" becomes "app.js".
    String relativePath = hasToken ? path.substring(tokenPath.length()) : path.substring(1);
    if (request.getMethod() == Method.POST && path.equals("/connect")) {
      // Locking on the server makes the lockout check, the counter update and the reset atomic
      // across concurrent request threads.
      synchronized (this) {
        long now = System.nanoTime();
        if (now < lockedUntil) return errorResponse(Status.FORBIDDEN, "尝试过多，请稍后重试");
        // Exactly six declared bytes are required. readFully then throws EOFException on a short
        // body, which serve turns into a 400.
        if (!"6".equals(request.getHeaders().get("content-length")) || request.getHeaders().containsKey("transfer-encoding")) return errorResponse(Status.BAD_REQUEST, "请输入六位连接码");
        byte[] input = new byte[6];
        new DataInputStream(request.getInputStream()).readFully(input);
        // The body is compared as UTF-8 text, so only the exact six characters match.
        if (!pairingCode.equals(new String(input, java.nio.charset.StandardCharsets.UTF_8))) {
          failedAttempts++;
          // Lock out further attempts for a while after repeated wrong codes.
          if (failedAttempts >= FAILURE_LIMIT) {
            // LOCKOUT_MS is in milliseconds and now is in nanoseconds, hence the factor; the fifth
            // wrong code blocks attempts for 30 s, and counting then restarts from zero.
            lockedUntil = now + LOCKOUT_MS * 1000000L;
            failedAttempts = 0;
          }
          return errorResponse(Status.FORBIDDEN, "连接码不正确");
        }
        // A correct code clears the count and restarts the idle timer before the token path is
        // handed out.
        failedAttempts = 0;
        lastActive = System.nanoTime();
        JSONObject json = new JSONObject().put("path", "/" + token + "/");
        return newFixedLengthResponse(Status.OK, "application/json; charset=utf-8", json.toString());
      }
    }
    // Assets are checked before the token test, so the page loads at "/" as well as under the
    // token path, and fetching them does not refresh lastActive.
    if (request.getMethod() == Method.GET && (relativePath.isEmpty() || relativePath.equals("app.js") || relativePath.equals("styles.css"))) {
      // The content type comes from the suffix: "app.js" is JavaScript, "styles.css" is CSS, and
      // the empty path is the HTML page.
      String type = relativePath.endsWith("js") ? "text/javascript; charset=utf-8" : relativePath.endsWith("css") ? "text/css; charset=utf-8" : "text/html; charset=utf-8";
      String assetPath = relativePath.isEmpty() ? "index.html" : relativePath;
      return newChunkedResponse(Status.OK, type, context.owner.activity.getAssets().open("desktop-backup/".concat(assetPath)));
    }
    // Everything past this point needs the token, and reaching it refreshes the idle timer.
    if (!hasToken) return errorResponse(Status.NOT_FOUND, "页面不存在");
    lastActive = System.nanoTime();
    if (request.getMethod() == Method.GET && relativePath.equals("info")) {
      // In import mode bytes is 0; maximum tells the page the largest upload that will be
      // accepted.
      JSONObject json = new JSONObject().put("mode", backupFile == null ? "import" : "export").put("name", fileName).put("bytes", backupFile == null ? 0L : backupFile.length()).put("media", mediaEnabled).put("maximum", maxBytes);
      return newFixedLengthResponse(Status.OK, "application/json; charset=utf-8", json.toString());
    }
    if ((request.getMethod() == Method.GET || request.getMethod() == Method.HEAD) && relativePath.equals("download") && backupFile != null) {
      // The file is checked again on each request, since it can be removed or emptied after the
      // server starts.
      DesktopBackup.require("备份文件已不可用，请重新导出", backupFile.isFile() && backupFile.length() > 0);
      // HEAD requests get headers only.
      InputStream input = request.getMethod() == Method.HEAD ? new ByteArrayInputStream(new byte[0]) : new ConnectionTrackingStream(this, new FileInputStream(backupFile));
      Response response = newFixedLengthResponse(Status.OK, "application/octet-stream", input, backupFile.length());
      // The plain filename is fixed; filename* carries the real name percent-encoded, with
      // URLEncoder's '+' for spaces turned into %20.
      response.addHeader("Content-Disposition", "attachment; filename=\"QuietTV_backup\"; filename*=UTF-8''" + URLEncoder.encode(fileName, "UTF-8").replace("+", "%20"));
      return response;
    }
    if (request.getMethod() == Method.POST && relativePath.equals("upload") && importer != null) {
      if (received) return errorResponse(Status.CONFLICT, "备份已接收，请在电视确认；如需再次传入，请重新开启连接");
      if (request.getHeaders().containsKey("transfer-encoding")) return errorResponse(Status.BAD_REQUEST, "需要明确文件长度");
      long length;
      // A missing header also makes parseLong throw, so a missing length and a non-numeric length
      // both answer 411.
      try { length = Long.parseLong((String) request.getHeaders().get("content-length")); } catch (Exception error) { return errorResponse(Status.LENGTH_REQUIRED, "需要文件长度"); }
      // Only 1 through maxBytes is accepted; with maxBytes 1000, a 1001-byte body is refused
      // before any byte is read.
      if (length <= 0 || length > maxBytes) return errorResponse(Status.PAYLOAD_TOO_LARGE, "备份文件超过电视可用空间");
      String uploadedName = (String) request.getHeaders().get("x-file-name");
      if (uploadedName == null || uploadedName.length() > 2048) return errorResponse(Status.BAD_REQUEST, "文件名无效");
      // The header is URL-decoded and sanitized before the extension check, which ignores case, so
      // "Backup.ZIP" passes.
      String name = AppHelpers.sanitizeFileName(URLDecoder.decode(uploadedName, "UTF-8"));
      if (!name.toLowerCase(Locale.ROOT).matches(".*\\.(json|zip)$")) return errorResponse(Status.BAD_REQUEST, "请选择 JSON 或 ZIP 桌面备份");
      // Only the request that flips uploading from false to true goes on; none of the checks above
      // touch the flag.
      if (!uploading.compareAndSet(false, true)) return errorResponse(Status.CONFLICT, "已有备份正在传输");
      Handler handler = ((DesktopBackupSheet) reporter.data).mainHandler;
      // Tells the TV screen that an upload with this name and length has started, before the body
      // is read.
      handler.post(new BackgroundTask(reporter, reporter.count, name, length));
      String failure = "";
      Response response;
      try {
        try {
          ProgressInputStream progress = new ProgressInputStream(this, (java.io.BufferedInputStream) request.getInputStream(), length);
          JSONObject stats = importer.prepare(progress, length, name, new CancelCheck(21, this));
          // A stop during the import turns a finished read into a failure instead of a 201.
          DesktopBackup.require("连接已结束", !closed);
          received = true;
          response = newFixedLengthResponse(Status.CREATED, "application/json; charset=utf-8", stats.toString());
        } catch (IOException error) {
          failure = error.getMessage() == null ? "备份传输未完成，请重试" : error.getMessage();
          throw error;
        }
      } catch (Throwable error) {
        // Failure paths clear uploading and restart the idle timer, so the session can expire
        // again or accept a retry.
        uploading.set(false);
        lastActive = System.nanoTime();
        // Only I/O failures are reported back to the TV screen.
        if (!failure.isEmpty()) {
          Handler failureHandler = ((DesktopBackupSheet) reporter.data).mainHandler;
          failureHandler.post(new TaskRunnable(reporter, reporter.count, failure, 13));
        }
        // Rethrown so serve answers with a 400 carrying the message.
        throw error;
      }
      // The same cleanup runs on success, after which received rejects further uploads.
      uploading.set(false);
      lastActive = System.nanoTime();
      return response;
    }
    // Reached by unknown token paths, and by download or upload when the server is in the other
    // mode.
    return errorResponse(Status.METHOD_NOT_ALLOWED, "不支持此操作");
  }

  public static Response errorResponse(Status status, String message) {
    try {
      // Every error body is JSON with a single message field.
      return newFixedLengthResponse(status, "application/json; charset=utf-8", new JSONObject().put("message", message).toString());
    } catch (JSONException error) {
      // A JSONException here is rethrown as IllegalStateException, which serve's catch does not
      // handle.
      throw new IllegalStateException(error);
    }
  }

  public static void addSecurityHeaders(Response response) {
    // no-store keeps token pages and backups out of caches, and Connection close ends each
    // connection after one response.
    response.addHeader("Cache-Control", "no-store");
    response.addHeader("Connection", "close");
    response.addHeader("Referrer-Policy", "no-referrer");
    response.addHeader("X-Content-Type-Options", "nosniff");
    // The policy lets the page load scripts and styles and make fetches only from this origin, and
    // it blocks framing and form posts.
    response.addHeader("Content-Security-Policy", "default-src 'none'; script-src 'self'; style-src 'self'; connect-src 'self'; base-uri 'none'; frame-ancestors 'none'; form-action 'none'");
  }

  public final String serverOrigin() {
    // The host given to the constructor plus the bound port; this same string is compared with the
    // Origin header.
    return "http://" + host + ":" + getListeningPort();
  }
}
