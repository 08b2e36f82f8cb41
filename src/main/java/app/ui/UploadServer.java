/*
 * Runs a session-scoped HTTP server that serves the upload page, checks a six-digit connection
 * code and accepts one image or video upload at a time. A client posts the code to /connect and
 * receives the random session path. It then fetches info, posts to upload, and can poll
 * uploads/<id> for a stored result. Every request first passes the closed/expiry and Origin
 * checks. Uploads hand the body to the StreamParser and cache its JSON by request id. The session
 * stays alive through lastActivityNanos, which scoped requests, correct codes and finished uploads
 * refresh.
 */
package app.ui;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Method;
import fi.iki.elonen.NanoHTTPD.Response;
import fi.iki.elonen.NanoHTTPD.Response.Status;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/** Serves the LAN upload page. */
public final class UploadServer extends NanoHTTPD {
    public final String host;
    public final AssetOpener assets;
    public final StreamParser storage;
    public final String infoJson;
    public final long maxImageBytes;
    public final boolean allowVideo;
    /**
     * Holds 32 lowercase hex characters from 16 random bytes and forms the secret first path
     * segment for scoped requests.
     */
    public final String sessionId;
    /**
     * Six zero-padded decimal digits, so it is always exactly six characters, which matches the
     * body length handleConnectionCode requires.
     */
    public final String connectionCode;
    public final HashSet activeRequests = new HashSet();
    /**
     * Maps a request id to {signature, result JSON}. Insertion order lets the oldest entry be
     * evicted at 256 entries, and every access synchronizes on the map.
     */
    public final LinkedHashMap uploads = new LinkedHashMap();
    public volatile boolean closed;
    public volatile boolean closing;
    /**
     * Read and written only inside the synchronized handleConnectionCode. lockoutUntil is a
     * System.nanoTime value.
     */
    public int failedAttempts;
    public long lockoutUntil;
    /**
     * Set at construction, so a session that is never used expires ten minutes after it is
     * created.
     */
    public volatile long lastActivityNanos = System.nanoTime();

    /** Allows only one upload to be processed at a time. */
    public static final AtomicBoolean uploadBusy = new AtomicBoolean();

    public UploadServer(
            String host,
            int port,
            AssetOpener assets,
            StreamParser storage,
            long maxImageBytes,
            String infoJson,
            boolean allowVideo) {
        super(host, port);
        this.host = host;
        this.assets = assets;
        this.storage = storage;
        this.maxImageBytes = maxImageBytes;
        this.infoJson = infoJson;
        this.allowVideo = allowVideo;
        byte[] bytes = new byte[16];
        new SecureRandom().nextBytes(bytes);
        StringBuilder builder = new StringBuilder();
        // Masking with 0xff avoids sign extension, so each byte gives exactly two hex digits; for
        // example, -1 becomes ff.
        for (byte value : bytes) builder.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        sessionId = builder.toString();
        connectionCode = String.format(Locale.ROOT, "%06d", new SecureRandom().nextInt(1_000_000));
        asyncRunner = new QuietTvBridge(13, this);
    }

    /** Stops the underlying server without marking the session closed. */
    public static void stopNow(UploadServer server) {
        server.superStop();
    }

    @Override
    public Response serve(IHTTPSession request) {
        // The trailing slash is part of the prefix, so the session id without it is not scoped.
        String root = "/" + sessionId + "/";
        String path = request.getUri();
        // The check runs before routing, so once the session ends even asset and connect requests
        // get GONE.
        if (closed || isExpired()) return errorResponse(Status.GONE, "上传会话已结束，请在电视重新打开 / Session expired");
        boolean scoped = path.startsWith(root);
        // The page and its two assets can be reached without the session path; everything else
        // except /connect needs it.
        boolean asset = "/".equals(path) || "/app.js".equals(path) || "/styles.css".equals(path);
        boolean connect = "/connect".equals(path) && request.getMethod() == Method.POST;
        if (!scoped && !asset && !connect) {
            return errorResponse(Status.NOT_FOUND, "未找到页面 / Not found");
        }
        // The check runs only when an Origin header is sent. It compares against the exact string
        // getOrigin builds, so a page reached through another host name for the same address is
        // refused.
        String expectedOrigin = (String) request.getHeaders().get("origin");
        if (expectedOrigin != null && !expectedOrigin.equals(getOrigin())) {
            return errorResponse(Status.FORBIDDEN, "无效的上传来源 / Invalid origin");
        }
        // For example, /app.js gives app.js, and the bare session path gives an empty name, which
        // maps to index.html.
        String name = scoped ? path.substring(root.length()) : path.substring(1);
        // /connect is answered before the activity stamp; only a correct code refreshes the
        // session.
        if (connect) return handleConnectionCode(request);
        if (scoped) lastActivityNanos = System.nanoTime();
        if (request.getMethod() == Method.GET) {
            if (scoped && name.startsWith("uploads/")) {
                String id = name.substring("uploads/".length());
                // Upload ids must have the same 32-hex form as request ids; anything else is
                // rejected before the lookup.
                if (!id.matches("[a-f0-9]{32}")) return errorResponse(Status.BAD_REQUEST, "Invalid upload identity");
                synchronized (uploads) {
                    String[] existing = (String[]) uploads.get(id);
                    if (existing == null) return errorResponse(
                            Status.NOT_FOUND, "上传结果尚未确认 / Upload not confirmed");
                    Response response = newFixedLengthResponse(Status.OK, "application/json; charset=utf-8", existing[1]);
                    addSecurityHeaders(response);
                    return response;
                }
            }
            // When infoJson is null, info falls to the default case below and returns 404.
            if (scoped && "info".equals(name) && infoJson != null) {
                Response response = newFixedLengthResponse(Status.OK, "application/json; charset=utf-8", infoJson);
                addSecurityHeaders(response);
                return response;
            }
            String asset_name;
            String content_type;
            switch (name) {
                case "" -> {
                    asset_name = "index.html";
                    content_type = "text/html; charset=utf-8";
                }
                case "app.js" -> {
                    asset_name = "app.js";
                    content_type = "application/javascript; charset=utf-8";
                }
                case "styles.css" -> {
                    asset_name = "styles.css";
                    content_type = "text/css; charset=utf-8";
                }
                default -> {
                    return errorResponse(Status.NOT_FOUND, "Not found");
                }
            }
            try {
                // The asset is streamed chunked, so no length is needed up front; failing to open
                // it gives a 500.
                Response response = newChunkedResponse(Status.OK, content_type, assets.openStream(asset_name));
                addSecurityHeaders(response);
                return response;
            } catch (IOException e) {
                return errorResponse(Status.INTERNAL_ERROR, "上传页面不可用 / Upload page unavailable");
            }
        }
        // Every non-GET request other than a scoped POST to upload, including a POST to an asset
        // path, gets 405.
        if (!scoped || request.getMethod() != Method.POST || !"upload".equals(name)) {
            return errorResponse(Status.METHOD_NOT_ALLOWED, "Method not allowed");
        }
        String kind = (String) request.getHeaders().get("x-wallpaper-kind");
        if (kind == null) kind = "image";
        if (!"image".equals(kind) && !(allowVideo && "video".equals(kind))) {
            return errorResponse(Status.BAD_REQUEST,
                    "此入口不支持这种文件 / Unsupported media type");
        }
        final boolean videoUpload = "video".equals(kind);
        final long videoId = videoUpload ? Diagnostics.sequence.incrementAndGet() : 0;
        // A limit of 0 turns the size cap off, so video uploads have no byte limit here.
        long limit = videoUpload ? 0 : maxImageBytes;
        long length;
        try {
            // A missing header passes null, which Long.parseLong rejects with
            // NumberFormatException, and the client gets 411.
            length = Long.parseLong((String) request.getHeaders().get("content-length"));
        } catch (NumberFormatException ignored) {
            return rejectUpload(videoUpload, videoId, Status.LENGTH_REQUIRED,
                    "missing_length", "需要文件长度 / Content-Length required");
        }
        if (length <= 0) return rejectUpload(videoUpload, videoId, Status.BAD_REQUEST,
                "empty_file", "文件不能为空 / File must not be empty");
        if (limit > 0 && length > limit) return rejectUpload(videoUpload, videoId, Status.PAYLOAD_TOO_LARGE,
                "file_size_limit", "文件不能超过 " + limit / 1048576 + " MB / Maximum file size: "
                + limit / 1048576 + " MB");
        // Any Transfer-Encoding header is refused, so the body length always comes from
        // Content-Length.
        if (request.getHeaders().containsKey("transfer-encoding")) {
            return rejectUpload(videoUpload, videoId, Status.BAD_REQUEST,
                    "transfer_encoding_unsupported", "Unsupported transfer encoding");
        }
        // uploadBusy is static, so the one-at-a-time rule spans every UploadServer instance in the
        // process. A second upload gets 503 instead of waiting.
        if (!uploadBusy.compareAndSet(false, true)) {
            return rejectUpload(videoUpload, videoId, Status.SERVICE_UNAVAILABLE,
                    "import_busy", "正在处理另一个文件，请稍后重试 / Another upload is in progress");
        }
        // Everything after acquiring uploadBusy is inside this try, so the finally releases it on
        // every return and exception.
        try {
            String requestId = (String) request.getHeaders().get("x-wallpaper-request");
            if (requestId != null && !requestId.matches("[a-f0-9]{32}")) {
                return errorResponse(Status.BAD_REQUEST, "Invalid upload identity");
            }
            String encodedName = (String) request.getHeaders().get("x-wallpaper-name");
            if (encodedName == null || encodedName.length() > 1024) {
                return rejectUpload(videoUpload, videoId, Status.BAD_REQUEST,
                        "invalid_name_header", "无效的文件名称 / Invalid file name");
            }
            // A malformed escape makes URLDecoder throw IllegalArgumentException, which the catch
            // below turns into a 400 carrying its message.
            String displayName = URLDecoder.decode(encodedName, "UTF-8");
            String iconShape = (String) request.getHeaders().get("x-quiet-icon-shape");
            // The signature ties a request id to the kind, length, display name and icon shape. A
            // retry with the same id and signature gets the cached result, and a different
            // signature gets 409.
            String signature = kind + "\n" + length + "\n" + displayName + (iconShape == null ? "" : "\n" + iconShape);
            if (requestId != null) {
                synchronized (uploads) {
                    String[] existing = (String[]) uploads.get(requestId);
                    if (existing != null) {
                        if (!existing[0].equals(signature)) {
                            return errorResponse(Status.CONFLICT, "上传编号已用于其他文件 / Upload identity conflict");
                        }
                        Response response = newFixedLengthResponse(
                                Status.CREATED, "application/json; charset=utf-8", existing[1]);
                        addSecurityHeaders(response);
                        return response;
                    }
                }
            }
            // The parser gets a 60-second deadline from now, passed in through TimedStopCondition.
            long deadline = System.nanoTime() + 60_000_000_000L;
            TimedStopCondition stop = new TimedStopCondition(this, videoUpload, deadline);
            // Video bodies go to readPayload with videoId, and images go to parseSection with the
            // icon shape. Either call returns the JSON sent back.
            String result = videoUpload ? storage.readPayload(
                    (java.io.BufferedInputStream) request.getInputStream(), length, displayName, stop, videoId) : storage.parseSection(
                    (java.io.BufferedInputStream) request.getInputStream(), length, displayName, iconShape, stop);
            if (requestId != null) {
                synchronized (uploads) {
                    // At 256 entries, the first key in insertion order (the oldest) is dropped
                    // before the new one is added.
                    if (uploads.size() >= 256) uploads.remove(uploads.keySet().iterator().next());
                    uploads.put(requestId, new String[]{signature, result});
                }
            }
            Response response = newFixedLengthResponse(
                    Status.CREATED, "application/json; charset=utf-8", result);
            addSecurityHeaders(response);
            return response;
        } catch (IOException | IllegalArgumentException e) {
            if (videoUpload) DiagnosticLog2.logError("wallpaper.upload.response_failed",
                    "upload=" + videoId + " " + Diagnostics.describeFailure(e), e);
            return errorResponse(Status.BAD_REQUEST,
                    e.getMessage() == null ? "上传失败，请重试 / Upload failed" : e.getMessage());
        } finally {
            uploadBusy.set(false);
            // Refreshing activity here keeps a long transfer from expiring the session just as it
            // ends.
            lastActivityNanos = System.nanoTime();
        }
    }

    @Override
    public void stop() {
        // closed is set first, so any request that reaches serve afterwards gets GONE.
        closed = true;
        super.stop();
    }

    public String getUploadUrl() {
        return getOrigin() + "/" + sessionId + "/";
    }

    /**
     * Synchronized so the attempt counter and lockout stay consistent across concurrent connect
     * requests.
     */
    public synchronized Response handleConnectionCode(IHTTPSession request) {
        long now = System.nanoTime();
        if (now < lockoutUntil) {
            return errorResponse(Status.FORBIDDEN,
                    "尝试过于频繁，请稍等 30 秒后重试 / Too many attempts. Wait 30 seconds.");
        }
        // Content-Length must be exactly the string "6", matching the six-character code, and any
        // transfer encoding is refused.
        if (!"6".equals(request.getHeaders().get("content-length"))
                || request.getHeaders().containsKey("transfer-encoding")) {
            return errorResponse(Status.BAD_REQUEST,
                    "请输入 6 位连接码 / Enter the six-digit code");
        }
        byte[] bytes = new byte[6];
        try {
            // readFully waits for all six bytes and fails if the stream ends early.
            new DataInputStream(request.getInputStream()).readFully(bytes);
        } catch (IOException e) {
            return errorResponse(Status.BAD_REQUEST,
                    "连接码传输未完成，请重试 / Incomplete connection code");
        }
        if (!connectionCode.equals(new String(bytes, Charsets.TEXT))) {
            failedAttempts++;
            // The fifth mismatch starts a 30-second lockout and resets the counter, so five fresh
            // attempts follow it.
            if (failedAttempts >= 5) {
                lockoutUntil = now + 30_000_000_000L;
                failedAttempts = 0;
                return errorResponse(Status.FORBIDDEN,
                        "尝试过于频繁，请稍等 30 秒后重试 / Too many attempts. Wait 30 seconds.");
            }
            return errorResponse(Status.FORBIDDEN,
                    "连接码不正确，请查看电视后重试 / Incorrect code. Check your TV.");
        }
        // A correct code clears the count, refreshes activity and returns the session path the
        // page uses for later requests.
        failedAttempts = 0;
        lastActivityNanos = System.nanoTime();
        Response response = newFixedLengthResponse(Status.OK, "application/json; charset=utf-8",
                "{\"path\":\"/" + sessionId + "/\"}");
        addSecurityHeaders(response);
        return response;
    }

    /**
     * Every error is a JSON object whose single message field carries the given text.
     */
    public Response errorResponse(Status status, String message) {
        try {
            Response response = newFixedLengthResponse(
                    status, "application/json; charset=utf-8",
                    new JSONObject().put("message", message).toString());
            addSecurityHeaders(response);
            return response;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public boolean isExpired() {
        // Elapsed nanoseconds become milliseconds and are compared with 600000, which is ten
        // minutes without activity.
        return (System.nanoTime() - lastActivityNanos) / 1_000_000 > 600_000L;
    }

    /**
     * Marks the session closed under the activeRequests lock and stops at once only when no
     * request is tracked. Otherwise the server stays up, but serve answers GONE.
     */
    public void stopWhenIdle() {
        boolean stopNow;
        synchronized (activeRequests) {
            closed = true;
            closing = true;
            stopNow = activeRequests.isEmpty();
        }
        if (stopNow) super.stop();
    }

    /**
     * Starts NanoHTTPD with a 15000 ms socket read timeout.
     */
    public void applyTimeout() throws IOException {
        start(15000);
    }

    /**
     * Added to every response this class builds. media-src blob: is included only when video
     * uploads are allowed.
     */
    public void addSecurityHeaders(Response response) {
        response.addHeader("Connection", "close");
        response.addHeader("Cache-Control", "no-store");
        response.addHeader("Referrer-Policy", "no-referrer");
        response.addHeader("X-Content-Type-Options", "nosniff");
        response.addHeader("Content-Security-Policy",
                "default-src 'none'; script-src 'self'; style-src 'self'; img-src blob: data:; "
                        + (allowVideo ? "media-src blob:; " : "")
                        + "connect-src 'self'; base-uri 'none'; frame-ancestors 'none'; "
                        + "form-action 'none'");
    }

    /**
     * Uses the bound port; both the Origin check and getUploadUrl depend on this string.
     */
    public String getOrigin() {
        return "http://" + host + ":" + getListeningPort();
    }

    /**
     * Logs the reason and HTTP code only for video uploads, then returns the usual JSON error.
     */
    public Response rejectUpload(
            boolean videoUpload, long videoId, Status status, String reason, String message) {
        if (videoUpload) DiagnosticLog2.logInfo("wallpaper.upload.rejected",
                "upload=" + videoId + " stage=request reason=" + reason + " http=" + status.getRequestStatus());
        return errorResponse(status, message);
    }

    /**
     * Lets the static stopNow reach NanoHTTPD's stop without running this class's override, which
     * sets closed.
     */
    private void superStop() {
        super.stop();
    }

}
