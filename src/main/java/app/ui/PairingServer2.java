/*
 * Runs a small HTTP server on port 8766 that pairs phone browsers with the device and then serves
 * a settings page and a JSON API to them. A browser first opens the random pair path or posts a
 * link key to /connect. Either way it gets a token in the quiet_phone cookie and an entry in
 * clients that holds its BrowserSession. Later requests look that entry up, check it with
 * isSessionValid, call into the BrowserSession or its SettingSyncSession, and check validity again
 * before answering. The request paths change the shared clients, state, pairPath and
 * lastActivityNanos under the server's monitor, and expireStaleClients drops entries idle for over
 * ten minutes.
 */
package app.ui;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Method;
import fi.iki.elonen.NanoHTTPD.Response;
import fi.iki.elonen.NanoHTTPD.Response.Status;
import app.components.DownloadProgressListener;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends NanoHTTPD so that serve answers each request; the listener is run whenever the client
 * set or pairing state changes.
 */
public final class PairingServer2 extends NanoHTTPD {
    /**
     * Run by registerClient, reset, expireStaleClients and restartPairing after they change
     * clients or state.
     */
    public final ActionRunnable9 listener;
    /**
     * Its host, index and createNew fields are passed to the BrowserSession built for each new
     * client.
     */
    public final FileSaveTask config;
    /**
     * Decides which cookie tokens and link keys are accepted; addToken issues a new token.
     */
    public final PairingStore pairingKeys;
    /**
     * Opens the static page files that serve streams back.
     */
    public final TaskRouter assetStore;
    /**
     * Name used in the Host and Origin check and in connectionLink; the constructor's first
     * argument is passed to NanoHTTPD as the bind address instead.
     */
    public final String host;
    /**
     * Random per server instance and written into every state log line, so lines from one server
     * can be grouped.
     */
    public final String sessionId = UUID.randomUUID().toString();
    /**
     * One transfer slot shared by downloads and uploads; compareAndSet(false, true) claims it, so
     * at most one transfer runs at a time.
     */
    public final AtomicBoolean uploadInProgress = new AtomicBoolean();
    public final HashSet seenTokens = new HashSet();
    /**
     * Maps a cookie token to that client's entry: startNanos is its last activity and owner is its
     * BrowserSession.
     */
    public final HashMap<String, ElapsedTimer> clients = new HashMap<>();
    /**
     * Volatile because serve reads it before taking the lock; restart and reset replace it with a
     * fresh random path.
     */
    public volatile String pairPath;
    /**
     * Appended after "#connect=" in the pair redirect and in connectionLink.
     */
    public String connectFragment = "";
    /**
     * One of the names logState lists; the pair path works only in "waiting", "connected" or
     * "expired".
     */
    public String state = "waiting";
    /**
     * Set when a pair path is issued or reset; pair links older than 600000 ms (ten minutes) stop
     * working.
     */
    public long lastActivityNanos = System.nanoTime();
    /**
     * Volatile so the first check in serve sees stop() without locking.
     */
    public volatile boolean stopped;

    public PairingServer2(String host, String host2, PairingStore pairingKeys, TaskRouter assetStore, FileSaveTask config, ActionRunnable9 listener) {
        // Binds to the given address on fixed port 8766; getListeningPort then feeds every Host,
        // Origin and link comparison.
        super(host, 8766);
        this.host = host2;
        this.pairingKeys = pairingKeys;
        this.assetStore = assetStore;
        this.config = config;
        this.listener = listener;
        this.pairPath = "/pair/" + PairingStore.newRandomHex() + "/";
        this.logState();
        // Replaces NanoHTTPD's default asyncRunner, which runs each accepted connection, with a
        // DeviceRules built with 8 and this server.
        this.asyncRunner = new DeviceRules(8, this);
    }

    /**
     * Applied to every response built here; the policy allows scripts, styles, images and fetches
     * only from this origin, fonts from data: URLs and images from blob: URLs, and forbids framing
     * and form posts.
     */
    public static void addSecurityHeaders(Response response) {
        response.addHeader("Connection", "close");
        response.addHeader("Cache-Control", "no-store");
        response.addHeader("Referrer-Policy", "no-referrer");
        response.addHeader("X-Content-Type-Options", "nosniff");
        response.addHeader(
                "Content-Security-Policy",
                "default-src 'none'; script-src 'self'; style-src 'self'; font-src data:; connect-src 'self'; img-src 'self' blob:; media-src 'self'; base-uri 'none'; frame-ancestors 'none'; form-action 'none'"
        );
    }

    /**
     * Returns "" when the header or the cookie is missing, and lookups then simply fail. Example:
     * "a=1; quiet_phone=abc" splits into "a=1" and " quiet_phone=abc"; after trim the 12-character
     * prefix is cut, giving "abc".
     */
    public static String readSessionCookie(IHTTPSession request) {
        String cookies = (String) request.getHeaders().get("cookie");
        if (cookies != null) {
            for (String cookie : cookies.split(";")) {
                cookie = cookie.trim();
                if (cookie.startsWith("quiet_phone=")) {
                    return cookie.substring(12);
                }
            }
        }

        return "";
    }

    /**
     * Max-Age 31536000 seconds is 365 days; HttpOnly keeps the token from page scripts and
     * SameSite=Strict keeps it off cross-site requests.
     */
    public static void setSessionCookie(Response response, String cookie) {
        response.addHeader(
            "Set-Cookie", "quiet_phone=" + cookie + "; HttpOnly; SameSite=Strict; Max-Age=31536000; Path=/");
    }

    /**
     * Wraps the text as {"message": text}; a JSONException from building it is rethrown unchecked.
     */
    public static Response messageResponse(Status status, String message) {
        JSONObject json;
        try {
            json = new JSONObject().put("message", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }

        return jsonResponse(status, json);
    }

    public static Response jsonResponse(Status status, JSONObject json) {
        Response response = newFixedLengthResponse(status, "application/json; charset=utf-8", json.toString());
        addSecurityHeaders(response);
        return response;
    }

    /**
     * A 302 to the page root with an empty body, used when a pair link is stale or unknown.
     */
    public static Response redirectHome() {
        Response response = newFixedLengthResponse(Status.FOUND, "text/plain; charset=utf-8", "");
        addSecurityHeaders(response);
        response.addHeader("Location", "/");
        return response;
    }

    /**
     * Uses an 8192-byte limit; the "setting" route reads its body through here.
     */
    public static JSONObject readJsonBody(IHTTPSession request) throws IOException {
        return PairingServer2.readJsonBodyLimited(request, 8192);
    }

    /**
     * Every failed check below ends in InvalidRequestException, so callers see one error type for
     * any bad body.
     */
    public static JSONObject readJsonBodyLimited(IHTTPSession request, int maxLength) throws IOException {
        String contentType = (String) request.getHeaders().get("content-type");
        // The media type is compared case-insensitively before any parameters: "Application/JSON;
        // charset=utf-8" passes, "text/json" fails. Any transfer-encoding header is rejected
        // because only a body of known Content-Length is read.
        if (contentType == null || !contentType.toLowerCase(Locale.ROOT).split(";", 2)[0].trim().equals("application/json") || request.getHeaders().containsKey("transfer-encoding")) {
            throw new InvalidRequestException();
        }
        int length;
        try {
            // A missing header passes null to parseInt, which throws NumberFormatException, so it
            // ends as invalid too.
            length = Integer.parseInt((String) request.getHeaders().get("content-length"));
        } catch (NumberFormatException numberFormatException) {
            throw new InvalidRequestException();
        }

        // Bounds the buffer allocated next; with maxLength 512, a length of 600 is rejected before
        // any byte is read.
        if (length < 1 || length > maxLength) {
            throw new InvalidRequestException();
        }

        byte[] body = new byte[length];
        try {
            // readFully throws EOFException when the stream ends before length bytes, which is
            // mapped to invalid below.
            new DataInputStream(request.getInputStream()).readFully(body);
            CharsetDecoder decoder = Charsets.UTF_8.newDecoder();
            // REPORT makes malformed UTF-8 throw CharacterCodingException instead of being
            // replaced by U+FFFD.
            String text = decoder.onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT)
                    .decode(ByteBuffer.wrap(body)).toString();
            try {
                // Only a JSON object parses here; a top-level array or scalar raises
                // JSONException.
                return new JSONObject(text);
            } catch (JSONException jsonException) {
                throw new InvalidRequestException();
            }
        } catch (EOFException | CharacterCodingException throwable) {
            throw new InvalidRequestException();
        }
    }

    /**
     * Polling the state drives both client expiry and pair link rotation. Example: link issued 601
     * s ago in state "waiting" leads restartPairing to make a new pairPath and restart the clock;
     * a server in state "ended" is left as is.
     */
    public final synchronized String currentState() {
        this.expireStaleClients();
        // Dividing the nanosecond gap by 1000000 gives milliseconds; more than 600000 ms means
        // over ten minutes.
        if (!this.stopped && Arrays.asList("waiting", "connected", "expired").contains(this.state) && (System.nanoTime() - this.lastActivityNanos) / 1000000L > 600000L) {
            this.restartPairing();
        }

        return this.state;
    }

    /**
     * Synchronized so the write of startNanos happens under the same lock as the reads in
     * expireStaleClients.
     */
    public final synchronized void touchClient(ElapsedTimer elapsedTimer) {
        elapsedTimer.startNanos = System.nanoTime();
    }

    // Request method codes: 1 = GET, 3 = POST, 5 = HEAD.
    @Override
    public final Response serve(IHTTPSession request) {
        // After stop every request gets 410 with a fixed message.
        if (this.stopped) {
            return PairingServer2.messageResponse(Status.GONE, "\u8fde\u63a5\u5df2\u7ed3\u675f\uff0c\u8bf7\u91cd\u65b0\u626b\u7801");
        }
        String origin = (String) request.getHeaders().get("origin");
        if (!(this.host + ":" + this.getListeningPort()).equalsIgnoreCase((String) request.getHeaders().get("host")) || origin != null && !origin.equals("http://" + this.host + ":" + this.getListeningPort())) {
            return PairingServer2.messageResponse(Status.FORBIDDEN, "\u8bf7\u6c42\u6765\u6e90\u65e0\u6548");
        }

        String path = request.getUri();
        String cookie = PairingServer2.readSessionCookie(request);

        // Accepts the pair path with or without its trailing slash, e.g. "/pair/x/" and "/pair/x".
        if (request.getMethod() == Method.GET && (path.equals(this.pairPath) || path.equals(this.pairPath.substring(0, this.pairPath.length() - 1)))) {
            synchronized (this) {
                this.expireStaleClients();
                // Checked again under the lock because pairPath may have been replaced before the
                // monitor was acquired; a stale link then falls to redirectHome.
                if (path.equals(this.pairPath) || path.equals(this.pairPath.substring(0, this.pairPath.length() - 1))) {
                    if (!Arrays.asList("waiting", "connected", "expired").contains(this.state)) {
                        return PairingServer2.redirectHome();
                    }
                    // A link older than ten minutes redirects even if currentState has not yet
                    // rotated it.
                    if ((System.nanoTime() - this.lastActivityNanos) / 1000000L > 600000L) {
                        return PairingServer2.redirectHome();
                    }

                    try {
                        // A browser already holding an accepted token keeps it; any other browser
                        // gets a new token.
                        String key = this.pairingKeys.matchesAny(cookie) ? cookie : this.pairingKeys.addToken();
                        this.registerClient(key);
                        // For a new token the pair path is rotated, so the link just used stops
                        // matching and a second browser opening it is redirected home.
                        if (!key.equals(cookie)) {
                            this.restartPairing();
                        }
                        Response response = newFixedLengthResponse(Status.FOUND, "text/plain; charset=utf-8", "");
                        PairingServer2.addSecurityHeaders(response);
                        // The fragment after # stays in the browser, so the page script reads it
                        // while the server never receives it back.
                        response.addHeader("Location", "/#connect=" + this.connectFragment);
                        PairingServer2.setSessionCookie(response, key);
                        return response;
                    } catch (IOException ioException) {
                        // An IOException while issuing or registering the token becomes 500 with
                        // its message.
                        return PairingServer2.messageResponse(Status.INTERNAL_ERROR, ioException.getMessage());
                    }
                }

                return PairingServer2.redirectHome();
            }
        }
        // Any other /pair/ path, such as an old rotated link, redirects home.
        if (request.getMethod() == Method.GET && path.startsWith("/pair/")) {
            return PairingServer2.redirectHome();
        }
        // Lets a browser pair by submitting the link key instead of opening the pair path.
        if (request.getMethod() == Method.POST && path.equals("/connect")) {
            synchronized (this) {
                try {
                    this.expireStaleClients();
                    JSONObject body = PairingServer2.readJsonBodyLimited(request, 512);
                    // The body must hold exactly one member "key" with a string value: {"key":"k"}
                    // passes, {"key":"k","x":1} and {"key":5} fail.
                    if (body.length() != 1 || !(body.opt("key") instanceof String)) {
                        throw new InvalidRequestException();
                    }
                    // A link key that pairingKeys no longer accepts gets 410.
                    if (!this.pairingKeys.matchesLink(body.getString("key"))) {
                        return PairingServer2.messageResponse(Status.GONE, "\u8fde\u63a5\u7f51\u5740\u5df2\u5931\u6548\uff0c\u8bf7\u4ece\u7535\u89c6\u83b7\u53d6\u65b0\u7684\u5b8c\u6574\u8fde\u63a5\u7f51\u5740");
                    }
                    String key;
                    // Same token reuse as on the pair path, but the pair path is not rotated here.
                    if (this.pairingKeys.matchesAny(cookie)) {
                        key = cookie;
                    } else {
                        key = this.pairingKeys.addToken();
                    }
                    this.registerClient(key);
                    JSONObject connected;
                    try {
                        connected = new JSONObject().put("state", "connected").put("connectionLink", this.connectionLink());
                    } catch (JSONException e) {
                        throw new IllegalStateException(e);
                    }
                    Response response = PairingServer2.jsonResponse(Status.OK, connected);
                    PairingServer2.setSessionCookie(response, key);
                    return response;
                } catch (InvalidRequestException | JSONException exception) {
                    return PairingServer2.messageResponse(Status.BAD_REQUEST, "\u8fde\u63a5\u7f51\u5740\u4e0d\u5b8c\u6574\uff0c\u8bf7\u590d\u5236\u5b8c\u6574\u8fde\u63a5\u7f51\u5740");
                } catch (IOException ioException) {
                    return PairingServer2.messageResponse(Status.INTERNAL_ERROR, "\u624b\u673a\u914d\u5bf9\u4fe1\u606f\u4fdd\u5b58\u5931\u8d25\uff0c\u8bf7\u91cd\u8bd5");
                }
            }
        }
        // Strips the leading slash; "/" becomes "", meaning the index page.
        String relativePath = path.equals("/") ? "" : path.substring(1);
        // Asset names allow only letters, digits, underscore and hyphen under assets/, so no slash
        // or extra dot reaches assetStore.
        boolean isAsset = relativePath.matches("assets/[A-Za-z0-9_-]+\\.(png|webp|svg)");
        // These static files need no session; HEAD is accepted like GET.
        if ((request.getMethod() == Method.GET || request.getMethod() == Method.HEAD) && (relativePath.isEmpty() || relativePath.equals("app.js") || relativePath.equals("styles.css") || relativePath.equals("tmdb.svg") || isAsset)) {
            // Only a GET of the index page with an accepted cookie renews the client and resends
            // its cookie.
            boolean needCookie = request.getMethod() == Method.GET && relativePath.isEmpty() && this.pairingKeys.matchesAny(cookie);
            if (needCookie) {
                synchronized (this) {
                    this.expireStaleClients();
                    // Checked again under the lock because the token may have been revoked between
                    // the two checks.
                    if (this.pairingKeys.matchesAny(cookie)) {
                        this.registerClient(cookie);
                    } else {
                        needCookie = false;
                    }
                }
            }
            try {
                String assetName = relativePath.isEmpty() ? "index.html" : relativePath;
                // Type chosen by name: "" gives HTML, ".js" JavaScript, ".png", ".webp" and ".svg"
                // images, and anything else, which the allow-list leaves only for styles.css, CSS.
                String contentType = relativePath.isEmpty() ? "text/html; charset=utf-8" : (relativePath.endsWith(".js") ? "application/javascript; charset=utf-8" : (relativePath.endsWith(".png") ? "image/png" : (relativePath.endsWith(".webp") ? "image/webp" : (relativePath.endsWith(".svg") ? "image/svg+xml" : "text/css; charset=utf-8"))));
                Response response = newChunkedResponse(Status.OK, contentType, this.assetStore.openStream(assetName));
                PairingServer2.addSecurityHeaders(response);
                // Resending the cookie restarts its 365-day Max-Age.
                if (needCookie) {
                    PairingServer2.setSessionCookie(response, cookie);
                }
                return response;
            } catch (IOException ioException) {
                return PairingServer2.messageResponse(Status.INTERNAL_ERROR, "\u8bbe\u7f6e\u9875\u9762\u6682\u4e0d\u53ef\u7528");
            }
        }
        // Lets the page check its pairing; an accepted cookie re-registers its entry, creating a
        // new BrowserSession if the old one expired, and gets the link back.
        if (request.getMethod() == Method.GET && relativePath.equals("status")) {
            synchronized (this) {
                this.expireStaleClients();
                if (!this.pairingKeys.matchesAny(cookie)) {
                    return PairingServer2.messageResponse(Status.GONE, "\u8bf7\u6253\u5f00\u7535\u89c6\u4e0a\u7684\u5b8c\u6574\u8fde\u63a5\u7f51\u5740\uff0c\u6216\u91cd\u65b0\u626b\u7801\uff1b\u5df2\u6709\u6d4f\u89c8\u5668\u65e0\u9700\u89e3\u9664\u914d\u5bf9");
                }
                this.registerClient(cookie);
                JSONObject connected;
                try {
                    connected = new JSONObject().put("state", "connected").put("connectionLink", this.connectionLink());
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                Response response = PairingServer2.jsonResponse(Status.OK, connected);
                PairingServer2.setSessionCookie(response, cookie);
                return response;
            }
        }
        // The entry is read under the lock but the API work below runs without it, so long calls
        // don't block other requests; validity is therefore checked before and again after each
        // call.
        ElapsedTimer elapsedTimer;
        synchronized (this) {
            elapsedTimer = this.clients.get(cookie);
        }
        // Fails for no cookie (""), for an expired or removed entry, for a revoked token, or after
        // stop.
        if (!this.isSessionValid(cookie, elapsedTimer)) {
            return PairingServer2.messageResponse(Status.GONE, "\u8fde\u63a5\u5df2\u7ed3\u675f\uff0c\u8bf7\u91cd\u65b0\u6253\u5f00\u6536\u85cf\u7684\u7f51\u5740\uff1b\u82e5\u5df2\u89e3\u9664\u914d\u5bf9\uff0c\u8bf7\u91cd\u65b0\u626b\u7801");
        }
        // Every API route below acts on this BrowserSession.
        BrowserSession browserSession = elapsedTimer.owner;
        try {
            if (request.getMethod() == Method.GET && relativePath.startsWith("api/preview-image/")) {
                // The part after "api/preview-image/" (18 characters) is URL-decoded; a bad escape
                // such as "%zz" throws IllegalArgumentException, answered 400 below.
                byte[] bytes = browserSession.getBackgroundBytes(URLDecoder.decode(relativePath.substring(18), "UTF-8"));
                // If the client was expired, unpaired or replaced while the bytes loaded, answer
                // 410 instead of returning data.
                if (!this.isSessionValid(cookie, elapsedTimer)) {
                    throw new ConnectionClosedException();
                }
                Response response = newFixedLengthResponse(Status.OK, "image/jpeg", new ByteArrayInputStream(bytes), bytes.length);
                PairingServer2.addSecurityHeaders(response);
                return response;
            }
            if ((request.getMethod() == Method.GET || request.getMethod() == Method.HEAD) && relativePath.startsWith("api/preview-video/")) {
                // The video name after the 18-character prefix is passed undecoded, with the Range
                // header, a HEAD flag and a BoolTask holding this server, the cookie, the entry
                // and code 0.
                Response response = ComponentChecker.serveVideo(browserSession.openUserFile(relativePath.substring(18)), (String) request.getHeaders().get("range"), request.getMethod() == Method.HEAD, new BoolTask(this, cookie, elapsedTimer, 0));
                PairingServer2.addSecurityHeaders(response);
                return response;
            }
            if (request.getMethod() == Method.GET && relativePath.startsWith("api/downloads/")) {
                // Claims the shared slot; if an upload or another download holds it, the answer is
                // 400.
                if (!this.uploadInProgress.compareAndSet(false, true)) {
                    throw new ValidationException("\u5df2\u6709\u6587\u4ef6\u6b63\u5728\u4f20\u8f93\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5");
                }
                DownloadProgressListener componentPayload;
                try {
                    // Takes the part after "api/downloads/" (14 characters); key is the stream,
                    // checkpoint the length, INSTANCE the content type and VALUE the file name.
                    componentPayload = browserSession.openResource(relativePath.substring(14));
                    if (!this.isSessionValid(cookie, elapsedTimer)) {
                        ((InputStream) componentPayload.key).close();
                        throw new ConnectionClosedException();
                    }
                } catch (IOException | RuntimeException exception) {
                    // The transfer slot stays taken on success until the guarded stream releases it.
                    this.uploadInProgress.set(false);
                    throw exception;
                }
                // Wraps the payload stream together with this server, the cookie and the client
                // entry.
                GuardedInputStream guardedInputStream = new GuardedInputStream(this, (InputStream) componentPayload.key, cookie, elapsedTimer);
                long length = componentPayload.checkpoint;
                Response response;
                // A negative length marks an unknown size. Such payloads go through newChunkedResponse and not a
                // fixed-length response.
                if (length < 0L) {
                    response = newChunkedResponse(Status.OK, (String) componentPayload.INSTANCE, guardedInputStream);
                } else {
                    response = newFixedLengthResponse(Status.OK, (String) componentPayload.INSTANCE, guardedInputStream, length);
                }
                // URLEncoder uses form encoding, which turns spaces into "+"; the replace makes
                // them %20 for the UTF-8'' filename* form, e.g. "my file.txt" becomes
                // "my%20file.txt".
                response.addHeader("Content-Disposition", "attachment; filename*=UTF-8''" + URLEncoder.encode(componentPayload.VALUE, "UTF-8").replace("+", "%20"));
                PairingServer2.addSecurityHeaders(response);
                return response;
            }
            if (request.getMethod() == Method.GET && relativePath.equals("api/places")) {
                // When the q parameter is absent, null is passed.
                JSONObject places = browserSession.searchPlaces((String) request.getParms().get("q"));
                if (!this.isSessionValid(cookie, elapsedTimer)) {
                    throw new ConnectionClosedException();
                }
                return PairingServer2.jsonResponse(Status.OK, places);
            }
            if (request.getMethod() == Method.POST && relativePath.equals("api/parent")) {
                // Body up to 4096 bytes; the idle timer is renewed only after the call returns and
                // the client is still valid.
                JSONObject result = browserSession.applyConfig(PairingServer2.readJsonBodyLimited(request, 4096), new BoolTask(this, cookie, elapsedTimer, 1));
                if (!this.isSessionValid(cookie, elapsedTimer)) {
                    throw new ConnectionClosedException();
                }
                this.touchClient(elapsedTimer);
                return PairingServer2.jsonResponse(Status.OK, result);
            }
            if (request.getMethod() == Method.GET && relativePath.startsWith("api/tasks/")) {
                String taskId = relativePath.substring(10);
                // The id must be 36 characters of lowercase hex and hyphens, the length of a
                // canonical UUID string.
                if (!taskId.matches("[a-f0-9-]{36}")) {
                    throw new InvalidRequestException();
                }
                JSONObject result = browserSession.readPreview(taskId);
                if (!this.isSessionValid(cookie, elapsedTimer)) {
                    throw new ConnectionClosedException();
                }
                return PairingServer2.jsonResponse(Status.OK, result);
            }
            if (request.getMethod() == Method.POST && relativePath.startsWith("api/uploads/")) {
                // Takes the part after "api/uploads/" (12 characters), checked like a task id.
                String uploadId = relativePath.substring(12);
                if (!uploadId.matches("[a-f0-9-]{36}") || request.getHeaders().containsKey("transfer-encoding")) {
                    throw new InvalidRequestException();
                }
                long length;
                try {
                    // Content-Length is required and must be at least 1; no upper bound is applied
                    // here, and the length goes to uploadFile.
                    length = Long.parseLong((String) request.getHeaders().get("content-length"));
                } catch (NumberFormatException numberFormatException) {
                    throw new InvalidRequestException();
                }
                if (length < 1L) {
                    throw new InvalidRequestException();
                }
                // The slot is claimed only after validation, so a rejected request never holds it.
                if (!this.uploadInProgress.compareAndSet(false, true)) {
                    throw new ValidationException("\u5df2\u6709\u6587\u4ef6\u6b63\u5728\u4f20\u8f93\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5");
                }
                JSONObject result;
                try {
                    result = browserSession.uploadFile(uploadId, (java.io.BufferedInputStream) request.getInputStream(), length, new BoolTask(this, cookie, elapsedTimer, 2));
                } finally {
                    this.uploadInProgress.set(false);
                }
                if (!this.isSessionValid(cookie, elapsedTimer)) {
                    throw new ConnectionClosedException();
                }
                this.touchClient(elapsedTimer);
                return PairingServer2.jsonResponse(Status.OK, result);
            }
            if (request.getMethod() == Method.GET && relativePath.startsWith("api/resources/")) {
                // Takes the part after "api/resources/" (14 characters); names under quiz-art are
                // served as SVG, all others as PNG.
                byte[] bytes = browserSession.loadIcon(relativePath.substring(14));
                if (!this.isSessionValid(cookie, elapsedTimer)) {
                    throw new ConnectionClosedException();
                }
                String contentType = relativePath.startsWith("api/resources/quiz-art/") ? "image/svg+xml" : "image/png";
                Response response = newFixedLengthResponse(Status.OK, contentType, new ByteArrayInputStream(bytes), bytes.length);
                PairingServer2.addSecurityHeaders(response);
                return response;
            }
            // When getHandler returns null, api/ paths not handled above fall through to the
            // routes below and end with 405.
            SettingSyncSession settingSyncSession = browserSession.getHandler();
            if (settingSyncSession != null && relativePath.startsWith("api/")) {
                JSONObject result;
                // Reads renew the idle timer before the call, while api/settings renews it after
                // the write.
                if (request.getMethod() == Method.GET && relativePath.equals("api/bootstrap")) {
                    this.touchClient(elapsedTimer);
                    result = settingSyncSession.describe();
                } else if (request.getMethod() == Method.GET && relativePath.equals("api/state")) {
                    this.touchClient(elapsedTimer);
                    result = settingSyncSession.diffSince((String) request.getParms().get("since"));
                    // A null result means nothing changed since the given "since" value; after a
                    // validity check the answer is 204 with no body.
                    if (result == null) {
                        if (!this.isSessionValid(cookie, elapsedTimer)) {
                            throw new ConnectionClosedException();
                        }
                        Response response = newFixedLengthResponse(Status.NO_CONTENT, "application/json", "");
                        PairingServer2.addSecurityHeaders(response);
                        return response;
                    }
                } else if (request.getMethod() == Method.GET && relativePath.startsWith("api/requests/")) {
                    String requestId = relativePath.substring(13);
                    // Request ids are 8 to 80 characters of letters, digits, underscore or hyphen.
                    if (!requestId.matches("[A-Za-z0-9_-]{8,80}")) {
                        throw new InvalidRequestException();
                    }
                    this.touchClient(elapsedTimer);
                    result = settingSyncSession.getStatus(requestId);
                    if (result == null) {
                        return PairingServer2.messageResponse(Status.NOT_FOUND, "\u8bf7\u6c42\u7ed3\u679c\u5df2\u4e0d\u53ef\u67e5\u8be2\uff0c\u8bf7\u6838\u5bf9\u5f53\u524d\u8bbe\u7f6e");
                    }
                } else {
                    // An unknown api path while a handler exists gets 404.
                    if (request.getMethod() != Method.POST || !relativePath.equals("api/settings")) {
                        return PairingServer2.messageResponse(Status.NOT_FOUND, "Not found");
                    }
                    // Settings bodies may be up to 65536 bytes; the BoolTask carries code 3.
                    result = settingSyncSession.applyRequest(PairingServer2.readJsonBodyLimited(request, 65536), new BoolTask(this, cookie, elapsedTimer, 3));
                    this.touchClient(elapsedTimer);
                }
                if (!this.isSessionValid(cookie, elapsedTimer)) {
                    throw new ConnectionClosedException();
                }
                JSONObject operation = result.optJSONObject("operation");
                // An operation carrying a taskId is answered 202 Accepted, otherwise 200.
                Status status = operation != null && operation.has("taskId") ? Status.ACCEPTED : Status.OK;
                if (operation != null && operation.has("afterReceipt")) {
                    String receipt = operation.optString("afterReceipt");
                    // The receipt must have the UUID shape; a malformed one becomes 400 even
                    // though the handler call has already returned.
                    if (!receipt.matches("[a-f0-9-]{36}")) {
                        throw new InvalidRequestException();
                    }
                    // The body is serialized first so the DelayedJsonResponse has a fixed length;
                    // it also gets the cookie, entry, session and receipt.
                    byte[] bytes = result.toString().getBytes(Charsets.UTF_8);
                    DelayedJsonResponse delayedResponse = new DelayedJsonResponse(this, status, new ByteArrayInputStream(bytes), bytes.length, cookie, elapsedTimer, browserSession, receipt);
                    PairingServer2.addSecurityHeaders(delayedResponse);
                    return delayedResponse;
                }
                return PairingServer2.jsonResponse(status, result);
            }
            if (request.getMethod() == Method.GET && relativePath.equals("settings")) {
                JSONObject settings = browserSession.getSettings();
                if (!this.isSessionValid(cookie, elapsedTimer)) {
                    throw new ConnectionClosedException();
                }
                return PairingServer2.jsonResponse(Status.OK, settings);
            }
            // Takes the part after "wallpaper/" (10 characters), URL-decoded like preview images.
            if (request.getMethod() == Method.GET && relativePath.startsWith("wallpaper/")) {
                byte[] bytes = browserSession.getWallpaperPreview(URLDecoder.decode(relativePath.substring(10), "UTF-8"));
                if (!this.isSessionValid(cookie, elapsedTimer)) {
                    throw new ConnectionClosedException();
                }
                Response response = newFixedLengthResponse(Status.OK, "image/jpeg", new ByteArrayInputStream(bytes), bytes.length);
                PairingServer2.addSecurityHeaders(response);
                return response;
            }
            if (request.getMethod() == Method.POST && relativePath.equals("setting")) {
                JSONObject body = PairingServer2.readJsonBody(request);
                Object field = body.opt("field");
                Object revision = body.opt("revision");
                // The body needs exactly three members: a string field, a string revision and any
                // value, e.g. {"field":"brightness","value":3,"revision":"r1"}.
                if (body.length() == 3 && field instanceof String && revision instanceof String && body.has("value")) {
                    // Only the four listed fields may be changed on this route; any other gets
                    // 400.
                    if (!Arrays.asList("keySounds", "brightness", "wallpaper", "greeting").contains(field)) {
                        return PairingServer2.messageResponse(Status.BAD_REQUEST, "\u6b64\u8bbe\u7f6e\u4e0d\u53ef\u4fee\u6539");
                    }
                    JSONObject result = browserSession.updateSetting((String) field, body.get("value"), (String) revision, new BoolTask(this, cookie, elapsedTimer, 4));
                    if (!this.isSessionValid(cookie, elapsedTimer)) {
                        throw new ConnectionClosedException();
                    }
                    this.touchClient(elapsedTimer);
                    return PairingServer2.jsonResponse(Status.OK, result);
                }
                return PairingServer2.messageResponse(Status.BAD_REQUEST, "\u8bbe\u7f6e\u5185\u5bb9\u65e0\u6548");
            }
            // Any remaining path or method gets 405.
            return PairingServer2.messageResponse(Status.METHOD_NOT_ALLOWED, "Method not allowed");
        } catch (SettingsChangedException settingsChangedException) {
            return PairingServer2.messageResponse(Status.CONFLICT, settingsChangedException.getMessage());
        } catch (ConnectionClosedException connectionClosedException) {
            return PairingServer2.messageResponse(Status.GONE, connectionClosedException.getMessage());
        } catch (ValidationException configException) {
            return PairingServer2.messageResponse(Status.BAD_REQUEST, configException.getMessage());
        } catch (InvalidRequestException invalidRequestException) {
            return PairingServer2.messageResponse(Status.BAD_REQUEST, "\u8bbe\u7f6e\u5185\u5bb9\u65e0\u6548");
        } catch (JSONException jsonException) {
            return PairingServer2.messageResponse(Status.BAD_REQUEST, "\u8bbe\u7f6e\u5185\u5bb9\u65e0\u6548");
        } catch (IllegalArgumentException illegalArgumentException) {
            return PairingServer2.messageResponse(Status.BAD_REQUEST, "\u8bbe\u7f6e\u5185\u5bb9\u65e0\u6548");
        } catch (IOException ioException) {
            return PairingServer2.messageResponse(Status.INTERNAL_ERROR, "\u4fdd\u5b58\u672a\u786e\u8ba4\uff0c\u8f93\u5165\u5df2\u4fdd\u7559");
        }
    }

    @Override
    public final void stop() {
        synchronized (this) {
            this.stopped = true;
            if (!this.clients.isEmpty() || "waiting".equals(this.state)) {
                this.endSession();
            }
        }
        super.stop();
    }

    /**
     * Valid only when not stopped, the entry is non-null and is the very object still stored under
     * key, and pairingKeys still accepts the token. If the entry expired and the browser
     * re-registered, the new ElapsedTimer differs, so calls started on the old one get 410.
     */
    public final synchronized boolean isSessionValid(String key, ElapsedTimer elapsedTimer) {
        this.expireStaleClients();
        return !this.stopped && elapsedTimer != null && this.clients.get(key) == elapsedTimer && this.pairingKeys.matchesAny(key);
    }

    /**
     * Callers hold the monitor. The first sighting of a key creates its BrowserSession, sets
     * "connected", logs and notifies; every call renews startNanos.
     */
    public final void registerClient(String key) {
        HashMap<String, ElapsedTimer> hashMap = this.clients;
        ElapsedTimer elapsedTimer = hashMap.get(key);
        if (elapsedTimer == null) {
            elapsedTimer = new ElapsedTimer(new BrowserSession((PairingManager) this.config.host, this.config.index, this.config.createNew));
            hashMap.put(key, elapsedTimer);
            this.state = "connected";
            this.logState();
            this.listener.run();
        }
        elapsedTimer.startNanos = System.nanoTime();
    }

    public final synchronized String connectionLink() {
        String base = "http://" + this.host + ":" + this.getListeningPort();
        return base + "/#connect=" + this.connectFragment;
    }

    public final void logState() {
        // Any state outside the six known names is logged as "other".
        DiagnosticLog2.logInfo("phone.session.state", "session=" + this.sessionId + " state=" + (Arrays.asList("waiting", "connected", "qr-expired", "expired", "ended", "network-changed").contains(this.state) ? this.state : "other"));
    }

    public final synchronized void endSession() {
        this.reset();
    }

    /**
     * Closes every client's BrowserSession, drops the entries, issues a new pair path, restarts
     * the clock and sets "ended"; tokens held by pairingKeys are not touched here.
     */
    public final synchronized void reset() {
        for (ElapsedTimer session : this.clients.values()) {
            session.owner.close();
        }

        this.clients.clear();
        this.pairPath = "/pair/" + PairingStore.newRandomHex() + "/";
        this.lastActivityNanos = System.nanoTime();
        this.state = "ended";
        this.logState();
        this.listener.run();
    }

    /**
     * Callers hold the monitor. An entry idle more than 600000 ms is removed and closed: one last
     * active 601 s ago goes, one at 599 s stays.
     */
    public final void expireStaleClients() {
        long now = System.nanoTime();
        boolean removed = false;
        Iterator<ElapsedTimer> iterator = this.clients.values().iterator();
        while (iterator.hasNext()) {
            ElapsedTimer elapsedTimer = iterator.next();
            if ((now - elapsedTimer.startNanos) / 1000000L <= 600000L) continue;
            // Removing through the iterator avoids ConcurrentModificationException while looping
            // over the values.
            iterator.remove();
            elapsedTimer.owner.close();
            removed = true;
        }

        if (removed) {
            // "expired" is set only when the last entry is gone; with clients left the state is
            // unchanged.
            if (this.clients.isEmpty()) {
                this.state = "expired";
            }
            this.logState();
            this.listener.run();
        }
    }

    /**
     * reset leaves state "ended" with no clients, so restartPairing then sets "waiting"; the
     * listener runs twice.
     */
    public final synchronized void unpair() {
        this.endSession();
        this.restartPairing();
    }

    /**
     * Issues a new link and restarts its clock; the state becomes "waiting" only when no clients
     * remain, and this change is not passed to logState.
     */
    public final void restartPairing() {
        this.pairPath = "/pair/" + PairingStore.newRandomHex() + "/";
        this.lastActivityNanos = System.nanoTime();
        if (this.clients.isEmpty()) {
            this.state = "waiting";
        }
        this.listener.run();
    }

}
