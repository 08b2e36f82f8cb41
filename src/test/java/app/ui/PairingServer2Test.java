package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Phone settings on port 8766: the pairing link sets the cookie, then a setting is changed. */
@RunWith(RobolectricTestRunner.class)
public class PairingServer2Test {
    @Test
    public void pairingLinkThenGreetingChangedFromThePhone() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // One manager per process: drop the one an earlier test built on its own application.
        PairingManager.instance = null;
        PairingManager manager = PairingManager.getInstance(context);
        PairingServer2 server = new PairingServer2("127.0.0.1", "127.0.0.1", manager.prefsStore,
                new TaskRouter(11, manager), new FileSaveTask(manager, true, 1), new ActionRunnable9(manager, 4));
        server.connectFragment = manager.prefsStore.ensureLink();
        server.start(15000);
        try {
            String origin = "http://127.0.0.1:" + server.getListeningPort();
            assertEquals(410, PhoneHttp.get(origin + "/settings").code);
            PhoneHttp pair = PhoneHttp.get(origin + server.pairPath);
            assertEquals(302, pair.code);
            assertEquals("/#connect=" + server.connectFragment, pair.connection.getHeaderField("Location"));
            String cookie = pair.connection.getHeaderField("Set-Cookie").split(";", 2)[0];
            assertEquals("connected", server.currentState());
            // The used link was rotated: it mints no second key.
            assertEquals(302, PhoneHttp.get(origin + server.pairPath.replace("/pair/", "/pair/0")).code);

            Map<String, String> headers = new HashMap<>(Collections.singletonMap("Cookie", cookie));
            JSONObject settings = new JSONObject(PhoneHttp.call("GET", origin + "/settings", headers, null).text());
            headers.put("Content-Type", "application/json");
            String body = new JSONObject().put("field", "greeting").put("revision", settings.getString("revision"))
                    .put("value", "晚上好").toString();
            PhoneHttp changed = PhoneHttp.call("POST", origin + "/setting", headers, body.getBytes("UTF-8"));
            assertEquals(changed.text(), 200, changed.code);
            SharedPreferences prefs = context.getSharedPreferences("desktop-settings", Context.MODE_PRIVATE);
            assertEquals("晚上好", prefs.getString("greeting-text", ""));
            assertTrue(manager.prefsStore.hasTokens());
        } finally {
            server.stop();
        }
    }
}
