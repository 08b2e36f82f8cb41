package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Response;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The phone's child API answers a bound phone that shows its token (capabilities, a rest-screen
 * thumbnail) and refuses one that does not, or whose binding was revoked; the parent's phone
 * changes the quiz and child mode only after the right parent PIN.
 */
@RunWith(RobolectricTestRunner.class)
public class ChildBridgeServerTest {
    Application app;
    String token;
    String bindingId;
    ChildBridgeServer server;
    String tvId;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        byte[] secret = new byte[32];
        for (int i = 0; i < secret.length; i++) secret[i] = (byte) (i * 7 + 1);
        token = PinHasher.toHex(secret);
        bindingId = UUID.randomUUID().toString();
        app.getSharedPreferences("child-mobile", 0).edit().putString("bindings", new JSONArray()
                .put(new JSONObject().put("id", bindingId).put("hash", AppHelpers.sha256Hex(secret))
                        .put("fingerprint", AppHelpers.sha256Hex(new byte[]{1}))).toString()).commit();
        server = new ChildBridgeServer(app, "192.168.1.20");
        tvId = (String) server.profile.store;
    }

    @Test
    public void answersWithTheTokenAndRefusesWithout() throws Exception {
        Response answered = server.serve(get("/quiettv-mobile/v1/capabilities", tvId, "Bearer " + token));
        assertEquals(Response.Status.OK, answered.getStatus());
        JSONObject body = new JSONObject(read(answered.getData()));
        assertEquals("child.v1", body.getJSONArray("features").getString(0));
        assertEquals(bindingId, body.getString("bindingId"));
        assertTrue(call("GET", "/quiettv-mobile/v1/child/rest/forest", null, 200).getString("contentBase64").length() > 0);

        Response refused = server.serve(get("/quiettv-mobile/v1/capabilities", tvId, null));
        assertEquals(Response.Status.FORBIDDEN, refused.getStatus());
        Response wrongToken = server.serve(get("/quiettv-mobile/v1/child/state", tvId,
                "Bearer " + token.replace(token.charAt(0), token.charAt(0) == 'a' ? 'b' : 'a')));
        assertEquals(Response.Status.FORBIDDEN, wrongToken.getStatus());
        assertTrue(new JSONObject(read(wrongToken.getData())).getString("message").length() > 0);

        // The phone gives up its binding; the same token is refused from then on.
        Response revoked = server.serve(session(UUID.randomUUID().toString(), NanoHTTPD.Method.DELETE,
                "/quiettv-mobile/v1/bindings/" + bindingId, tvId, "Bearer " + token, new byte[0]));
        assertEquals(Response.Status.OK, revoked.getStatus());
        assertEquals(Response.Status.FORBIDDEN,
                server.serve(get("/quiettv-mobile/v1/capabilities", tvId, "Bearer " + token)).getStatus());
    }

    @Test
    public void theParentPinUnlocksQuizAndChildSettings() throws Exception {
        ChildModeStore rules = new ChildModeStore(app, 1);
        assertTrue(rules.setCredential(PinHasher.createHash("246810"), "246810"));
        DesktopBackupManager.learningInstance = null;
        JSONObject state = call("GET", "/quiettv-mobile/v1/child/state", null, 200);
        for (String key : new String[]{"child", "quiz", "childUsage", "parent"}) {
            assertTrue(key, state.getJSONObject("domains").has(key));
        }
        assertFalse(state.getJSONObject("domains").getJSONObject("parent").getBoolean("authorized"));
        assertEquals("请先完成家长验证", action(state, 1, "quiz", "quizInterval", 20, 403).getString("message"));

        JSONObject wrong = new JSONObject().put("action", "verify").put("pin", "111111").put("newPin", "");
        assertEquals("密码不正确，请重试", call("POST", "/quiettv-mobile/v1/child/parent", wrong, 403).getString("message"));
        JSONObject right = new JSONObject().put("action", "verify").put("pin", "246810").put("newPin", "");
        assertTrue(call("POST", "/quiettv-mobile/v1/child/parent", right, 200).getBoolean("authorized"));

        state = call("GET", "/quiettv-mobile/v1/child/state", null, 200);
        String operation = action(state, 2, "quiz", "quizInterval", 20, 200).getString("operationRequestId");
        assertEquals("completed", call("GET", "/quiettv-mobile/v1/child/requests/" + operation, null, 200)
                .getString("requestStatus"));
        assertEquals(20, DesktopBackupManager.getInstance(app).loadLearningRecord().getSettings().intervalMinutes);
        state = call("GET", "/quiettv-mobile/v1/child/state", null, 200);
        action(state, 3, "child", "childEnabled", false, 200);
        assertFalse(rules.isChildModeOn());
    }

    JSONObject action(JSONObject state, int sequence, String domain, String field, Object value, int status)
            throws Exception {
        String id = UUID.randomUUID().toString();
        JSONObject body = new JSONObject().put("requestId", id).put("generation", state.getString("generation"))
                .put("domain", domain).put("field", field)
                .put("revision", state.getJSONObject("revisions").getString(domain))
                .put("value", value).put("sequence", sequence);
        return call(id, "POST", "/quiettv-mobile/v1/child/actions", body, status);
    }

    JSONObject call(String method, String uri, JSONObject body, int status) throws Exception {
        return call(UUID.randomUUID().toString(), method, uri, body, status);
    }

    JSONObject call(String id, String method, String uri, JSONObject body, int status) throws Exception {
        IHTTPSession request = session(id, NanoHTTPD.Method.valueOf(method), uri, tvId, "Bearer " + token,
                body == null ? new byte[0] : body.toString().getBytes(StandardCharsets.UTF_8));
        Response response = server.serve(request);
        JSONObject answer = new JSONObject(read(response.getData()));
        assertEquals(answer.toString(), status, response.getStatus().getRequestStatus());
        return answer;
    }

    static IHTTPSession get(String uri, String tvId, String authorization) {
        return session(UUID.randomUUID().toString(), NanoHTTPD.Method.GET, uri, tvId, authorization, new byte[0]);
    }

    static IHTTPSession session(String id, NanoHTTPD.Method method, String uri, String tvId, String authorization,
            byte[] body) {
        Map<String, String> headers = new HashMap<>();
        headers.put("x-quiettv-request", id);
        headers.put("x-quiettv-context", tvId);
        if (authorization != null) headers.put("authorization", authorization);
        if (body.length > 0) {
            headers.put("content-type", "application/json");
            headers.put("content-length", String.valueOf(body.length));
        }
        return (IHTTPSession) Proxy.newProxyInstance(IHTTPSession.class.getClassLoader(),
                new Class<?>[]{IHTTPSession.class}, (proxy, called, args) -> {
                    switch (called.getName()) {
                        case "getHeaders": return headers;
                        case "getUri": return uri;
                        case "getMethod": return method;
                        case "getInputStream": return new ByteArrayInputStream(body);
                        case "getRemoteIpAddress": return "192.168.1.30";
                        default: return null;
                    }
                });
    }

    static String read(InputStream data) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = data.read(buffer)) != -1; ) out.write(buffer, 0, n);
        return out.toString(StandardCharsets.UTF_8.name());
    }
}
