package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import home.quiet.tv.HomeToolsActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Phone settings on port 8766, as PairingManager starts them: the fixed LAN name answers over
 * mDNS, the pairing link sets the cookie, then a setting is changed from the phone; a received file
 * sent from the file tools sheet is offered to the paired phone.
 */
@RunWith(RobolectricTestRunner.class)
public class PairingServer2Test {
    @Test
    public void phoneFindsTheFixedNamePairsAndChangesTheGreeting() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String lan = PhoneHttp.joinLan(context);
        // One manager per process: drop the one an earlier test built on its own application.
        PairingManager.instance = null;
        PairingManager manager = PairingManager.getInstance(context);
        manager.startConnecting();
        PhoneHttp.idleUntil(() -> !manager.starting);
        assertEquals("", manager.errorMessage);
        PairingServer2 server = manager.session;
        try {
            String name = manager.prefsStore.ensureHostname();
            assertTrue(name, name.matches("quiettv-[0-9a-f]{12}\\.local"));
            assertEquals(lan, PhoneHttp.resolveMdns(name, lan));

            String host = name + ":8766";
            assertEquals(410, PhoneHttp.named("GET", lan, host, "/settings", null, null).code);
            PhoneHttp pair = PhoneHttp.named("GET", lan, host, server.pairPath, null, null);
            assertEquals(302, pair.code);
            assertEquals("/#connect=" + server.connectFragment, pair.header("Location"));
            String cookie = pair.header("Set-Cookie").split(";", 2)[0];
            assertEquals("connected", server.currentState());
            // The used link was rotated: it mints no second key.
            assertEquals(302, PhoneHttp.named("GET", lan, host, server.pairPath.replace("/pair/", "/pair/0"), null, null).code);

            Map<String, String> headers = new HashMap<>();
            headers.put("Cookie", cookie);
            JSONObject settings = new JSONObject(PhoneHttp.named("GET", lan, host, "/settings", headers, null).text());
            headers.put("Content-Type", "application/json");
            String body = new JSONObject().put("field", "greeting").put("revision", settings.getString("revision"))
                    .put("value", "晚上好").toString();
            PhoneHttp changed = PhoneHttp.named("POST", lan, host, "/setting", headers, body.getBytes("UTF-8"));
            assertEquals(changed.text(), 200, changed.code);
            SharedPreferences prefs = context.getSharedPreferences("desktop-settings", Context.MODE_PRIVATE);
            assertEquals("晚上好", prefs.getString("greeting-text", ""));
            assertTrue(manager.prefsStore.hasTokens());
        } finally {
            server.stop();
            manager.statusListener.close();
            PairingManager.instance = null;
        }
    }

    @Test
    public void fileToolsSendOffersTheFileToThePairedPhone() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String lan = PhoneHttp.joinLan(context);
        DiagnosticArchive note = new CatalogStore(new File(context.getFilesDir(), "received-files")).receiveFile(
                new ByteArrayInputStream("hello".getBytes("UTF-8")), 5, "note.txt", () -> true, (done, total) -> { });
        HomeToolsActivity activity = Robolectric.buildActivity(HomeToolsActivity.class).setup().get();
        // The file tools sheet starts the phone link, and the phone pairs with it.
        activity.openTool("transfer");
        FileToolsController tools = activity.fileTools;
        PairingManager manager = tools.connection;
        PhoneHttp.idleUntil(() -> !manager.starting && tools.entries.size() == 1 && !tools.reloading);
        PairingServer2 server = manager.session;
        try {
            String host = manager.prefsStore.ensureHostname() + ":8766";
            Map<String, String> headers = new HashMap<>();
            headers.put("Cookie", PhoneHttp.named("GET", lan, host, server.pairPath, null, null).header("Set-Cookie").split(";", 2)[0]);
            tools.panel.dialog.getWindow().getDecorView().findViewWithTag("file-send-file-" + note.id).performClick();
            PhoneHttp.idleUntil(() -> !tools.busy);
            PhoneHttp state = PhoneHttp.whileIdling(() -> PhoneHttp.named("GET", lan, host, "/api/state", headers, null));
            assertEquals(note.id, new JSONObject(state.text()).getJSONObject("domains").getJSONObject("files").getString("offeredFile"));
        } finally {
            server.stop();
            manager.statusListener.close();
            PairingManager.instance = null;
        }
    }
}
