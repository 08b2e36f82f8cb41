/*
 * Runs a short-lived local HTTP server through which a browser downloads the files on a shared
 * list and uploads files, one at a time, into the catalog store. The browser first POSTs the
 * six-digit pin to /connect. On a match, handleConnect returns a secret path prefix made from the
 * random token, and every listing, download and upload route requires that prefix. serve wraps
 * handleRequest, turns expected exceptions into JSON errors and adds the same security headers to
 * every reply. After stop() or ten minutes from construction, each request gets an error reply.
 */
package app.ui;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Method;
import fi.iki.elonen.NanoHTTPD.Response;
import fi.iki.elonen.NanoHTTPD.Response.Status;
import android.os.Handler;

import app.action.ConnectAttemptTask;
import app.core.WallpaperState;
import app.dispatch.AnswerTask;
import app.io.CancelCheck;

import java.util.Collections;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FileTransferServer extends NanoHTTPD {
    /**
     * Its target is cast to FileTransferPage so the page assets can be opened from that activity.
     */
    public final CancelCheck appRef;
    /**
     * Its data is cast to FileTransferPage for the main-thread handler, and its count is read as
     * the generation passed to each posted task.
     */
    public final WallpaperState uiBridge;
    public final CatalogStore fileStore;
    public final String token;
    public final String pin;
    public final String host;
    /**
     * Insertion-ordered and synchronized; it decides which names the download route serves.
     */
    public final Set<String> downloadList = Collections.synchronizedSet(new LinkedHashSet<>());
    public final HashSet<ClientHandler> pendingFiles = new HashSet<>();
    /**
     * Acts as a gate that admits a single upload at a time; it is set by compareAndSet and cleared
     * in the upload's finally block.
     */
    public final AtomicBoolean uploading = new AtomicBoolean();
    /**
     * Incremented once per upload start and once by stop(), so after stop() it no longer equals
     * the id of an upload already in flight.
     */
    public final AtomicInteger transferCounter = new AtomicInteger();
    /**
     * Counts consecutive wrong pins; read and written only inside the synchronized handleConnect,
     * together with lockedUntil.
     */
    public int failedAttempts;
    public long lockedUntil;
    public final long startedAt;
    /**
     * Volatile so that request threads see stop() without holding a lock.
     */
    public volatile boolean stopped;
    /**
     * 200 * 1024 * 1024 = 209,715,200 bytes.
     */
    static final long MAX_FILE_BYTES = 200L * 1024 * 1024;

    public FileTransferServer(String host, CatalogStore fileStore, CancelCheck appRef, WallpaperState uiBridge) {
        // Port 0 binds an ephemeral port, so the real port is known only through
        // getListeningPort().
        super(host, 0);
        this.startedAt = System.nanoTime();
        this.host = host;
        this.fileStore = fileStore;
        this.appRef = appRef;
        this.uiBridge = uiBridge;
        SecureRandom random = new SecureRandom();
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        // Masking to 0–255 makes each byte print as exactly two hex digits, so 16 bytes give a
        // 32-character token.
        for (byte b : bytes) sb.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        token = sb.toString();
        // nextInt gives 0–999999 and %06d zero-pads it, e.g. 42 becomes "000042", so the pin is
        // always six characters.
        pin = String.format(Locale.ROOT, "%06d", random.nextInt(1_000_000));
        // Replaces NanoHTTPD's default request runner with QuietTvBridge.
        asyncRunner = new QuietTvBridge(6, this);
    }

    /**
     * No response is ever compressed, whatever the client's Accept-Encoding.
     */
    @Override public final boolean useGzipWhenAccepted(Response response) { return false; }

    @Override
    public final void stop() {
        // Set before the counter bump and super.stop(), so any request that arrives meanwhile is
        // refused by handleRequest.
        stopped = true;
        transferCounter.incrementAndGet();
        super.stop();
    }

    @Override
    public final Response serve(IHTTPSession request) {
        Response response;
        try {
            response = handleRequest(request);
        } catch (IOException | JSONException | IllegalArgumentException e) {
            String message = e instanceof FileNotFoundException
                    ? "文件不存在或已移除"
                    : "操作未完成，请检查文件、空间或连接后重试";
            response = jsonError(Status.BAD_REQUEST, message);
        }
        applySecurityHeaders(response);
        return response;
    }

    public final Response handleRequest(IHTTPSession request) throws IOException, JSONException {
        // 10 * 60 * 1_000_000_000 ns is ten minutes. Subtracting nanoTime values keeps the
        // comparison correct across counter wraparound.
        if (stopped || System.nanoTime() - startedAt >= 10 * 60 * 1_000_000_000L)
            return jsonError(Status.GONE, "传输已结束，请在电视重新开启");
        // A request without an Origin header passes. One that has it must match baseUrl() exactly
        // in scheme, host and port.
        String origin = (String) request.getHeaders().get("origin");
        if (origin != null && !origin.equals(baseUrl()))
            return jsonError(Status.FORBIDDEN, "请求来源无效");
        String path = request.getUri();
        String tokenPrefix = "/" + token + "/";
        // /connect is matched before any token stripping and only for POST.
        if ("/connect".equals(path) && request.getMethod() == Method.POST)
            return handleConnect(request);
        // "/<token>/files" becomes "files". A path without the prefix only loses its leading
        // slash, so "/app.js" becomes "app.js".
        String relative = path.startsWith(tokenPrefix) ? path.substring(tokenPrefix.length()) : path.substring(1);
        // Page assets are served without the token prefix as well
        if (request.getMethod() == Method.GET && (relative.isEmpty() || relative.equals("app.js") || relative.equals("styles.css"))) {
            // The type comes from the suffix, and an empty name is served as index.html.
            String contentType = relative.endsWith("js") ? "text/javascript; charset=utf-8"
                    : relative.endsWith("css") ? "text/css; charset=utf-8" : "text/html; charset=utf-8";
            // Sent chunked because the asset stream's length isn't known up front.
            return newChunkedResponse(Status.OK, contentType, ((FileTransferPage) appRef.target).activity.getAssets().open("file-transfer/" + (relative.isEmpty() ? "index.html" : relative)));
        }
        if (!path.startsWith(tokenPrefix)) return jsonError(Status.NOT_FOUND, "页面不存在");
        if (request.getMethod() == Method.GET && relative.equals("files")) {
            JSONArray files = new JSONArray();
            ArrayList<String> names;
            // A synchronized set must be locked by hand for iteration, so it is copied under the
            // lock and readRecord runs outside it.
            synchronized (downloadList) { names = new ArrayList<>(downloadList); }
            for (String name : names) {
                try { files.put(fileStore.readRecord(name).toJson()); }
                catch (IOException error) { downloadList.remove(name); }
            }
            JSONObject result = new JSONObject().put("files", files);
            return newFixedLengthResponse(Status.OK, "application/json; charset=utf-8", result.toString());
        }
        if ((request.getMethod() == Method.GET || request.getMethod() == Method.HEAD) && relative.startsWith("file/")) {
            String fileName = relative.substring("file/".length());
            // Names absent from the download list are refused even if the store holds them.
            if (!downloadList.contains(fileName)) return jsonError(Status.NOT_FOUND, "文件未加入下载列表");
            DiagnosticArchive record = fileStore.readRecord(fileName);
            // HEAD gets an empty body but the same declared length, record.bytes, so its headers
            // match a GET.
            InputStream body = request.getMethod() == Method.HEAD
                    ? new ByteArrayInputStream(new byte[0])
                    : new FileInputStream(fileStore.dataFile(fileName));
            Response response = newFixedLengthResponse(Status.OK, "application/octet-stream", body, record.bytes);
            // The plain filename is fixed. The real name goes in filename*, and URLEncoder's
            // form-style "+" becomes "%20", e.g. "my file.txt" becomes "my%20file.txt".
            response.addHeader("Content-Disposition", "attachment; filename=\"download\"; filename*=UTF-8''"
                    + URLEncoder.encode(record.name, "UTF-8").replace("+", "%20"));
            return response;
        }
        if (request.getMethod() == Method.POST && relative.equals("upload")) {
            // A chunked body has no declared length, so it is rejected before any size check.
            if (request.getHeaders().containsKey("transfer-encoding"))
                return jsonError(Status.BAD_REQUEST, "需要明确文件长度");
            long contentLength;
            // A missing header gives parseLong a null, which throws, so both missing and
            // non-numeric lengths answer 411.
            try { contentLength = Long.parseLong((String) request.getHeaders().get("content-length")); }
            catch (Exception error) { return jsonError(Status.LENGTH_REQUIRED, "需要文件长度"); }
            if (contentLength <= 0 || contentLength > MAX_FILE_BYTES)
                return jsonError(Status.PAYLOAD_TOO_LARGE, "单文件最大 200 MB");
            // The header is capped at 2048 characters before decoding. A malformed %-escape makes
            // URLDecoder throw IllegalArgumentException, which serve reports as 400.
            String rawName = (String) request.getHeaders().get("x-file-name");
            if (rawName == null || rawName.length() > 2048)
                return jsonError(Status.BAD_REQUEST, "文件名无效");
            String decoded = URLDecoder.decode(rawName, "UTF-8");
            String fileName = AppHelpers.sanitizeFileName(decoded);
            // Length and name checks run first, so a rejected request never sets the flag. A
            // second concurrent upload gets 409.
            if (!uploading.compareAndSet(false, true))
                return jsonError(Status.CONFLICT, "已有文件正在传输，请稍后再试");
            int uploadId = transferCounter.incrementAndGet();
            long start = System.nanoTime();
            // The per-upload deadline is ten minutes from this upload's start and goes to
            // AnswerTask together with uploadId.
            long transferDeadline = start + 10 * 60 * 1_000_000_000L;
            boolean uploaded = false;
            WallpaperState startBridge = this.uiBridge;
            Handler startHandler = ((FileTransferPage) startBridge.data).mainHandler;
            int startGeneration = startBridge.count;
            // Tells the UI thread, tagged with the current generation, that an upload has begun.
            startHandler.post(new UploadStateTask(startBridge, startGeneration, 1));
            try {
                DiagnosticArchive record = fileStore.receiveFile(
                        request.getInputStream(),
                        contentLength,
                        fileName,
                        new AnswerTask(uploadId, transferDeadline, this),
                        new TaskRouter(0, uiBridge));
                this.uiBridge.onFileReceived(record);
                // The file is stored once it has been handed over, even if building the reply fails
                uploaded = true;
                Response response = newFixedLengthResponse(Status.CREATED, "application/json; charset=utf-8", record.toJson().toString());
                return response;
            } finally {
                uploading.set(false);
                WallpaperState finishBridge = this.uiBridge;
                Handler finishHandler = ((FileTransferPage) finishBridge.data).mainHandler;
                int finishGeneration = finishBridge.count;
                finishHandler.post(new ConnectAttemptTask(finishBridge, finishGeneration, uploaded, 4));
            }
        }
        // Unmatched GETs answer 404 and any other method 405.
        return jsonError(request.getMethod() == Method.GET ? Status.NOT_FOUND : Status.METHOD_NOT_ALLOWED, "不支持此操作");
    }

    /**
     * Synchronized so that concurrent guesses update failedAttempts and lockedUntil consistently.
     */
    public final synchronized Response handleConnect(IHTTPSession request) throws IOException, JSONException {
        long now = System.nanoTime();
        if (now < lockedUntil) return jsonError(Status.FORBIDDEN, "尝试过多，请稍后重试");
        // The declared body must be exactly "6" bytes and not chunked.
        if (!"6".equals(request.getHeaders().get("content-length")) || request.getHeaders().containsKey("transfer-encoding"))
            return jsonError(Status.BAD_REQUEST, "请输入六位连接码");
        byte[] pinBytes = new byte[6];
        // readFully throws EOFException if fewer than six bytes arrive, which serve turns into
        // 400.
        new DataInputStream(request.getInputStream()).readFully(pinBytes);
        String submitted = new String(pinBytes, Charsets.charset);
        if (!pin.equals(submitted)) {
            failedAttempts++;
            // The fifth consecutive wrong pin locks /connect for 30 s (30,000,000,000 ns) and
            // resets the count, so five more failures are needed for the next lock.
            if (failedAttempts >= 5) { lockedUntil = now + 30_000_000_000L; failedAttempts = 0; }
            return jsonError(Status.FORBIDDEN, "连接码不正确");
        }
        failedAttempts = 0;
        // The client is given the prefix it must put in front of every later request.
        JSONObject payload = new JSONObject().put("path", "/" + token + "/");
        return newFixedLengthResponse(Status.OK, "application/json; charset=utf-8", payload.toString());
    }

    public static Response jsonError(Status status, String message) {
        try {
            String text = new JSONObject().put("message", message).toString();
            return newFixedLengthResponse(status, "application/json; charset=utf-8", text);
        } catch (JSONException impossible) {
            // Wrapped unchecked so that callers need not declare JSONException.
            throw new IllegalStateException(impossible);
        }
    }

    public static void applySecurityHeaders(Response response) {
        response.addHeader("Cache-Control", "no-store");
        // Closing after every reply keeps no connection open between requests.
        response.addHeader("Connection", "close");
        response.addHeader("Referrer-Policy", "no-referrer");
        response.addHeader("X-Content-Type-Options", "nosniff");
        response.addHeader("Content-Security-Policy", "default-src 'none'; script-src 'self'; style-src 'self'; connect-src 'self'; base-uri 'none'; frame-ancestors 'none'; form-action 'none'");
    }

    /**
     * getListeningPort() is the bound port, since the constructor asks for port 0; the Origin check compares
     * against this value.
     */
    public final String baseUrl() { return "http://" + host + ":" + getListeningPort(); }
    /**
     * The full URL including the secret prefix, e.g. baseUrl() + "/" + token + "/".
     */
    public final String tokenBaseUrl() { return baseUrl() + "/" + token + "/"; }
}
