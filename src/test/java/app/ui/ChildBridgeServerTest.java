package app.ui;

import static org.junit.Assert.assertEquals;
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
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The phone's child API answers a bound phone that shows its token and refuses one that does not. */
@RunWith(RobolectricTestRunner.class)
public class ChildBridgeServerTest {
    @Test
    public void answersWithTheTokenAndRefusesWithout() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        byte[] secret = new byte[32];
        for (int i = 0; i < secret.length; i++) secret[i] = (byte) (i * 7 + 1);
        String token = PinHasher.toHex(secret);
        String bindingId = UUID.randomUUID().toString();
        app.getSharedPreferences("child-mobile", 0).edit().putString("bindings", new JSONArray()
                .put(new JSONObject().put("id", bindingId).put("hash", AppHelpers.sha256Hex(secret))
                        .put("fingerprint", AppHelpers.sha256Hex(new byte[]{1}))).toString()).commit();
        ChildBridgeServer server = new ChildBridgeServer(app, "192.168.1.20");
        String tvId = (String) server.profile.store;

        Response answered = server.serve(get("/quiettv-mobile/v1/capabilities", tvId, "Bearer " + token));
        assertEquals(Response.Status.OK, answered.getStatus());
        JSONObject body = new JSONObject(read(answered.getData()));
        assertEquals("child.v1", body.getJSONArray("features").getString(0));
        assertEquals(bindingId, body.getString("bindingId"));

        Response refused = server.serve(get("/quiettv-mobile/v1/capabilities", tvId, null));
        assertEquals(Response.Status.FORBIDDEN, refused.getStatus());
        Response wrongToken = server.serve(get("/quiettv-mobile/v1/child/state", tvId,
                "Bearer " + token.replace(token.charAt(0), token.charAt(0) == 'a' ? 'b' : 'a')));
        assertEquals(Response.Status.FORBIDDEN, wrongToken.getStatus());
        assertTrue(new JSONObject(read(wrongToken.getData())).getString("message").length() > 0);
    }

    static IHTTPSession get(String uri, String tvId, String authorization) {
        Map<String, String> headers = new HashMap<>();
        headers.put("x-quiettv-request", UUID.randomUUID().toString());
        headers.put("x-quiettv-context", tvId);
        if (authorization != null) headers.put("authorization", authorization);
        return (IHTTPSession) Proxy.newProxyInstance(IHTTPSession.class.getClassLoader(),
                new Class<?>[]{IHTTPSession.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getHeaders": return headers;
                        case "getUri": return uri;
                        case "getMethod": return NanoHTTPD.Method.GET;
                        case "getInputStream": return new ByteArrayInputStream(new byte[0]);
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
