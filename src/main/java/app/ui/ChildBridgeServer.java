/*
 * Runs an HTTP server over TLS 1.2 on the device's LAN address that answers JSON requests from
 * paired phones under /quiettv-mobile/v1, and keeps one shared instance that the static start
 * method creates or reuses. Paired phones live in the bindings map, which is loaded from the
 * "child-mobile" preferences as a JSON array and written back by saveBindings. Each request must
 * carry a request id, pass the profile's context check and present a bearer secret whose SHA-256
 * matches a binding. serve then routes by method and path to the binding's controller, its
 * authenticator or the bundled rest images. Every reply, success or error, is built by
 * jsonResponse, which adds the shared envelope fields.
 */
package app.ui;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Method;
import fi.iki.elonen.NanoHTTPD.Response;
import fi.iki.elonen.NanoHTTPD.Response.Status;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import app.dispatch.SwitchDispatcher;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;

import javax.net.ssl.SSLServerSocketFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ChildBridgeServer extends NanoHTTPD {
    /**
     * Server that start returns; it is replaced when the LAN address changes or when the current
     * one is stopping.
     */
    public static ChildBridgeServer instance;
    public final Context context;
    public final String host;
    public final SharedPreferences prefs;
    public final DesktopBackupManager profile;
    /**
     * Maps binding id to ChannelSession in insertion order; findBinding, removeBinding and
     * bindingSummary read or change it under this server's lock.
     */
    public final LinkedHashMap bindings = new LinkedHashMap();
    public final HashSet seen = new HashSet();
    /**
     * Set by stop so that start builds a new server instead of reusing this one; volatile because
     * start reads it under the class lock, not this instance's lock.
     */
    public volatile boolean stopping;

    public static synchronized ChildBridgeServer start(Context context) throws IOException {
        context = context.getApplicationContext();
        String host = DeviceInfo.findLocalIpAddress(context);
        // Loopback and wildcard addresses can't be reached by another device, so start refuses to
        // bind to them.
        if (host == null || host.isEmpty() || host.equals("127.0.0.1") || host.equals("0.0.0.0")) {
            throw new IOException("请先连接局域网");
        }
        // Same host and not stopping means the running server is still valid, so it is returned
        // unchanged.
        if (instance != null && !instance.stopping && instance.host.equals(host)) {
            return instance;
        }
        // The old server must release its socket before a new one binds, which can use the same
        // saved port.
        if (instance != null) {
            instance.stop();
        }
        ChildBridgeServer server = new ChildBridgeServer(context, host);
        // 15000 is the socket read timeout in milliseconds passed to NanoHTTPD.
        server.start(15000);
        // Saves the port actually bound: on a first run the saved port is 0, the OS picks one such
        // as 40321, and later runs ask for 40321 again; if the save fails the new server is
        // stopped and never published.
        if (!server.prefs.edit().putBoolean("enabled", true).putInt("port", server.getListeningPort()).commit()) {
            server.stop();
            throw new IOException("连接服务状态保存失败");
        }
        instance = server;
        return server;
    }

    public ChildBridgeServer(Context context, String host) throws IOException {
        super(host, context.getSharedPreferences("child-mobile", 0).getInt("port", 0));
        new Handler(Looper.getMainLooper());
        this.context = context;
        this.host = host;
        this.prefs = context.getSharedPreferences("child-mobile", 0);
        this.profile = new DesktopBackupManager(context, host);
        SSLServerSocketFactory factory = (SSLServerSocketFactory) profile.source;
        // Restricts the secure sockets to the TLSv1.2 protocol only, using the SSL factory held by
        // the profile.
        NanoHTTPD.SecureServerSocketFactory socketSettings = new NanoHTTPD.SecureServerSocketFactory(factory, new String[]{"TLSv1.2"});
        setServerSocketFactory(socketSettings);
        try {
            // Nothing is written back while loading, so a record that fails these checks leaves
            // the stored bindings as they were.
            JSONArray loaded = new JSONArray(prefs.getString("bindings", "[]"));
            // At most 4 bindings are accepted; each needs a 36-character id and a 64-character
            // lowercase hex hash and fingerprint.
            if (loaded.length() > 4) throw new IOException("手机绑定记录无效，原记录已保留");
            for (int i = 0; i < loaded.length(); i++) {
                JSONObject item = loaded.getJSONObject(i);
                String id = item.getString("id");
                String hash = item.getString("hash");
                String detail = item.getString("fingerprint");
                if (!id.matches("[a-f0-9-]{36}") || !hash.matches("[a-f0-9]{64}") || !detail.matches("[a-f0-9]{64}")) {
                    throw new IOException("手机绑定记录无效，原记录已保留");
                }
                bindings.put(id, new ChannelSession(this, id, hash, detail));
            }
        } catch (JSONException error) {
            throw new IOException("手机绑定记录无法读取，原记录已保留", error);
        }
        // Replaces NanoHTTPD's default runner for client connections.
        this.asyncRunner = new DeviceRules(1, this);
    }

    // Briefly takes this server's lock.
    public final void touchLock() {
        synchronized (this) {}
    }

    @Override public final Response serve(IHTTPSession request) {
        String id = (String) request.getHeaders().get("x-quiettv-request");
        try {
            // The request id header is required on every route and is echoed back as requestId in
            // the reply, including error replies.
            if (id == null || !id.matches("[a-f0-9-]{36}")) throw new InvalidRequestException();
            profile.checkContext((String) request.getHeaders().get("x-quiettv-context"));
            String path = request.getUri();
            // Pairing calls read and validate their body first, then rejectExpiredPairing always
            // throws, so they end as 403 before any binding lookup.
            if (request.getMethod() == Method.POST && (path.equals("/quiettv-mobile/v1/bindings") || path.equals("/quiettv-mobile/v1/bindings/status"))) {
                readJsonBody(request);
                rejectExpiredPairing(request);
            }
            // Authentication comes before routing, so even an unknown path needs a valid bearer
            // secret before it can get the 404 reply.
            ChannelSession binding = findBinding((String) request.getHeaders().get("authorization"));
            String bindingId = binding.name;
            SettingSyncSession service = binding.controller;
            SwitchDispatcher device = new SwitchDispatcher(this, binding, 3);
            // Device availability is checked before and again after the handler runs, so a
            // connection lost mid-request turns into 410 rather than a stale 200.
            if (!device.isAvailable()) throw new ConnectionClosedException();
            JSONObject result;
            if (request.getMethod() == Method.GET && path.equals("/quiettv-mobile/v1/capabilities")) {
                result = new JSONObject().put("features", new JSONArray(Arrays.asList("child.v1"))).put("scopes", new JSONArray(Arrays.asList(AppHelpers.childPermissions)));
            } else if (request.getMethod() == Method.GET && path.equals("/quiettv-mobile/v1/child/state")) {
                result = service.describe();
            } else if (request.getMethod() == Method.GET && path.startsWith("/quiettv-mobile/v1/child/rest/")) {
                String resource = path.substring(path.lastIndexOf('/') + 1);
                if (!Arrays.asList("cloud", "forest", "space").contains(resource)) throw new InvalidRequestException();
                byte[] bytes = PackageCatalog.getInstance(context).openResource("child-rest/" + resource);
                if (bytes.length > 131072) throw new IOException("缩略图过大");
                result = new JSONObject().put("id", resource).put("contentBase64", java.util.Base64.getEncoder().encodeToString(bytes)).put("sha256", AppHelpers.sha256Hex(bytes));
            } else if (request.getMethod() == Method.POST && path.equals("/quiettv-mobile/v1/child/parent")) {
                result = ((ChildModeAuthenticator) binding.store.authenticator).handleRequest(readJsonBody(request), device);
            } else if (request.getMethod() == Method.POST && path.equals("/quiettv-mobile/v1/child/actions")) {
                JSONObject body = readJsonBody(request);
                // The action body must repeat the header's request id, which ties the stored
                // operation to this request.
                if (!id.equals(body.optString("requestId"))) throw new InvalidRequestException();
                result = service.applyRequest(body, device);
            } else if (request.getMethod() == Method.GET && path.startsWith("/quiettv-mobile/v1/child/requests/")) {
                String operation = path.substring(path.lastIndexOf('/') + 1);
                if (!operation.matches("[a-f0-9-]{36}")) throw new InvalidRequestException();
                result = service.getStatus(operation);
                // An unknown operation id gets 404 with result UNKNOWN instead of an error
                // message.
                if (result == null) return jsonResponse(Status.NOT_FOUND, new JSONObject().put("result", "UNKNOWN"), id, binding);
            } else if (request.getMethod() == Method.DELETE && path.equals("/quiettv-mobile/v1/bindings/" + bindingId)) {
                removeBinding(bindingId);
                return jsonResponse(Status.OK, new JSONObject().put("revoked", true), id, binding);
            } else {
                return jsonResponse(Status.NOT_FOUND, new JSONObject().put("message", "此电视未提供该功能"), id, binding);
            }
            if (!device.isAvailable()) throw new ConnectionClosedException();
            return jsonResponse(Status.OK, result, id, binding);
        } catch (SettingsChangedException error) {
            return errorResponse(Status.CONFLICT, error.getMessage(), id);
        } catch (ConnectionClosedException error) {
            return errorResponse(Status.GONE, error.getMessage(), id);
        } catch (ValidationException error) {
            return errorResponse(Status.FORBIDDEN, error.getMessage(), id);
        } catch (InvalidRequestException | JSONException | IllegalArgumentException error) {
            return errorResponse(Status.BAD_REQUEST, "请求内容无效", id);
        } catch (IOException error) {
            String message = error.getMessage() == null ? "操作结果待核对" : error.getMessage();
            return errorResponse(Status.INTERNAL_ERROR, message, id);
        }
    }

    // Pairing requests are always refused as expired.
    public final void rejectExpiredPairing(IHTTPSession request) throws ValidationException {
        synchronized (this) {
            String authorization = (String) request.getHeaders().get("authorization");
            throw new ValidationException("二维码已过期，请在电视刷新", 0);
        }
    }

    /**
     * Decodes the bearer value, requires exactly 32 bytes, hashes them to hex and returns the
     * first binding whose stored tag equals that hash; any other outcome throws
     * ValidationException, which serve answers with 403.
     */
    public final synchronized ChannelSession findBinding(String authorization) throws IOException {
        if (authorization == null || !authorization.startsWith("Bearer ")) throw new ValidationException("手机连接未授权", 0);
        byte[] secret = AppHelpers.decodeAuthData(authorization.substring(7), 64);
        if (secret.length != 32) throw new ValidationException("手机连接未授权", 0);
        String actual = AppHelpers.sha256Hex(secret);
        // The raw secret is no longer needed once hashed, so its bytes are zeroed.
        Arrays.fill(secret, (byte) 0);
        for (Object value : bindings.values()) {
            ChannelSession candidate = (ChannelSession) value;
            Charset charset = Charsets.UTF_8;
            // MessageDigest.isEqual does not stop at the first differing byte, so the time taken
            // doesn't show how much of the hash matched.
            if (MessageDigest.isEqual(actual.getBytes(charset), candidate.tag.getBytes(charset))) {
                return candidate;
            }
        }
        throw new ValidationException("手机授权已撤销，请重新连接", 0);
    }

    /**
     * If saving fails the binding is put back, though it then sits at the end of the map's
     * insertion order rather than its old place.
     */
    public final synchronized void removeBinding(String name) throws IOException {
        Object removed = bindings.remove(name);
        if (removed == null) throw new IOException("绑定已不存在");
        try {
            saveBindings();
        } catch (IOException error) {
            bindings.put(name, removed);
            throw error;
        }
    }

    /**
     * Not synchronized itself; removeBinding, its caller here, holds the lock while this iterates.
     * It writes name, tag and detail under the id, hash and fingerprint keys that the constructor
     * reads back.
     */
    public final void saveBindings() throws IOException {
        try {
            JSONArray array = new JSONArray();
            for (Object value : bindings.values()) {
                ChannelSession item = (ChannelSession) value;
                array.put(new JSONObject().put("id", item.name).put("hash", item.tag).put("fingerprint", item.detail));
            }
            if (!prefs.edit().putString("bindings", array.toString()).commit()) throw new IOException("手机授权保存失败");
        } catch (JSONException error) {
            throw new IOException(error);
        }
    }

    /**
     * Exposes only the first 8 characters of each fingerprint; loaded fingerprints are 64 hex
     * characters, so the substring always has room.
     */
    public final synchronized JSONArray bindingSummary() throws IOException {
        try {
            JSONArray array = new JSONArray();
            for (Object value : bindings.values()) {
                ChannelSession item = (ChannelSession) value;
                array.put(new JSONObject().put("id", item.name).put("fingerprint", item.detail.substring(0, 8)));
            }
            return array;
        } catch (JSONException error) {
            throw new IOException(error);
        }
    }

    /**
     * The disabled flag is committed before stopping, so the server stops even when the save
     * fails, and the failure is reported only afterwards.
     */
    public final synchronized void disable() throws IOException {
        touchLock();
        boolean saved = prefs.edit().putBoolean("enabled", false).commit();
        stop();
        if (!saved) throw new IOException("服务已停止，下次启动设置尚未保存");
    }

    @Override public final void stop() {
        synchronized (this) {
            // Marking stopping under this lock comes before the socket is closed, so a concurrent
            // start sees the flag and won't reuse a server that is shutting down.
            stopping = true;
            touchLock();
        }
        super.stop();
    }

    public final Response errorResponse(Status status, String message, String requestId) {
        try {
            // Passes no binding, so error replies never carry bindingId.
            return jsonResponse(status, new JSONObject().put("message", message), requestId, null);
        } catch (JSONException error) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * Accepts only a JSON content type with an explicit content-length of 1 to 65536 bytes and no
     * transfer-encoding; a missing length makes parseInt throw NumberFormatException, which is
     * reported as an invalid request.
     */
    public static JSONObject readJsonBody(IHTTPSession request) throws InvalidRequestException, IOException {
        try {
            if (request.getHeaders().containsKey("transfer-encoding") || request.getHeaders().get("content-type") == null || !((String) request.getHeaders().get("content-type")).startsWith("application/json")) {
                throw new InvalidRequestException();
            }
            int length = Integer.parseInt((String) request.getHeaders().get("content-length"));
            if (length < 1 || length > 65536) throw new InvalidRequestException();
            byte[] raw = new byte[length];
            // readFully waits for exactly length bytes; a shorter body ends in EOFException, an
            // IOException, which serve answers with 500.
            new DataInputStream(request.getInputStream()).readFully(raw);
            // REPORT makes malformed UTF-8 throw a CharacterCodingException, an IOException,
            // instead of silently replacing the bad bytes.
            String text = Charsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                    .decode(ByteBuffer.wrap(raw)).toString();
            return new JSONObject(text);
        } catch (JSONException | NumberFormatException | NullPointerException error) {
            throw new InvalidRequestException();
        }
    }

    public final Response jsonResponse(Status status, JSONObject data, String requestId, ChannelSession binding) {
        DesktopBackupManager backup = profile;
        try {
            // Works on a copy made by re-parsing, so the caller's object is left untouched.
            JSONObject response = new JSONObject(data.toString());
            // requestId is overwritten below with the header id, so the handler's own value is
            // kept as operationRequestId: data {"requestId":"a1"} under header id "b2" yields
            // operationRequestId "a1" and requestId "b2".
            if (response.has("requestId")) {
                response.put("operationRequestId", response.getString("requestId"));
            }
            // Copies the profile's owner fields in; keys put after this, such as protocol, tvId,
            // requestId and bindingId, take precedence over them.
            Iterator<String> keys = ((JSONObject) backup.owner).keys();
            while (keys.hasNext()) {
                String key = keys.next();
                response.put(key, ((JSONObject) backup.owner).get(key));
            }
            response.put("protocol", 1).put("tvId", (String) backup.store)
                    .put("requestId", requestId == null ? "" : requestId);
            if (binding != null) response.put("bindingId", binding.name);
            byte[] raw = response.toString().getBytes(Charsets.UTF_8);
            // The 262144-byte cap applies to the final UTF-8 bytes, after the envelope fields are
            // added.
            if (raw.length > 262144) throw new IllegalStateException("儿童模式响应大小超限");
            Response payload = newFixedLengthResponse(status, "application/json; charset=utf-8",
                    new ByteArrayInputStream(raw), raw.length);
            payload.addHeader("Cache-Control", "no-store");
            payload.addHeader("Connection", "close");
            payload.addHeader("X-Content-Type-Options", "nosniff");
            return payload;
        } catch (JSONException error) {
            throw new IllegalStateException(error);
        }
    }
}
