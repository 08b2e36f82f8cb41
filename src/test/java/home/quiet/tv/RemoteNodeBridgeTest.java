package home.quiet.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;

import app.components.ComponentManager;

import java.io.File;
import java.nio.file.Files;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowVMRuntime;
import org.robolectric.util.ReflectionHelpers;

import testing.LocalFeeds;

/**
 * The remote-access node: TvRemoteService starts it from the installed "tailscale" component
 * (the native stand-in built from stubs/native), it asks for a login, is asked for an offer
 * through RemoteNodeBridge, and is paused from the notification's STOP action.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteNodeBridgeTest {

    /** The stand-in library, built by stubs/native/build.sh (the build does it into target/native). */
    static File nativeLibrary() throws Exception {
        File library = new File(System.getProperty("quietremote.lib", "target/native/libquietremote.so"));
        if (!library.isFile()) {
            Process build = new ProcessBuilder("sh", "stubs/native/build.sh", library.getParent()).inheritIO().start();
            assertEquals(0, build.waitFor());
        }
        return library;
    }

    /** The component record a finished download leaves: the signed manifest and the unpacked file. */
    static void installNodeComponent(Context context) throws Exception {
        byte[] library = Files.readAllBytes(nativeLibrary().toPath());
        File directory = new File(context.getFilesDir(), "components/tailscale-1.0.0-" + UUID.randomUUID());
        assertTrue(directory.mkdirs());
        Files.write(new File(directory, "libquietremote.so").toPath(), library);
        JSONObject artifact = new JSONObject().put("id", "tailscale").put("target", "tv").put("version", "1.0.0")
                .put("abi", "arm64-v8a").put("minSdk", 26).put("hostApi", 1).put("bytes", library.length)
                .put("expandedBytes", library.length).put("sha256", LocalFeeds.sha256(new byte[] {1}))
                .put("url", "https://github.com/example-dev/quiet-tv/releases/download/v2.0.0/tailscale-1.0.0.zip")
                .put("files", new JSONArray().put(new JSONObject().put("name", "libquietremote.so")
                        .put("sha256", LocalFeeds.sha256(library)).put("bytes", library.length)));
        byte[] envelope = LocalFeeds.envelope("components", "quiettv-components-1",
                new JSONObject().put("schema", 1).put("revision", 1).put("artifacts", new JSONArray().put(artifact)), false);
        Files.writeString(new File(context.getFilesDir(), "components/tailscale.json").toPath(),
                new JSONObject().put("directory", directory.getName()).put("envelope", new String(envelope, "UTF-8")).toString());
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out at " + RemoteNodeBridge.statusJson);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void nodeStartsLogsInOffersAndPauses() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ComponentManager.instance = null;
        // The TV runs 64-bit ARM, which the node component is built for.
        ReflectionHelpers.setStaticField(Build.class, "SUPPORTED_ABIS", new String[] {"arm64-v8a"});
        ShadowVMRuntime.setIs64Bit(true);
        installNodeComponent(context);
        ComponentManager components = ComponentManager.getInstance(context);
        await(() -> components.isReady("tailscale"));

        ServiceController<TvRemoteService> service = Robolectric.buildService(TvRemoteService.class,
                new Intent(context, TvRemoteService.class).setAction("START")).create().startCommand(0, 1);
        await(() -> "NeedsLogin".equals(RemoteNodeBridge.statusJson.optString("state")));
        assertTrue(RemoteNodeBridge.serviceActive);

        String authUrl = RemoteNodeBridge.handleCommand(context, "login").getString("authUrl");
        assertTrue(authUrl, RemoteNodeBridge.isValidLoginUrl(authUrl));
        // The user finishes the login in a browser; the node sees it on its next status.
        assertTrue(new File(context.getFilesDir(), "remote-node/login/" + authUrl.substring(authUrl.lastIndexOf('/') + 1)).createNewFile());
        await(() -> RemoteNodeBridge.statusJson.optBoolean("serviceReady"));
        assertEquals("Running", RemoteNodeBridge.statusJson.getString("state"));

        JSONObject offer = (JSONObject) RemoteNodeBridge.executor.submit(() -> RemoteNodeBridge.submitRequest(
                new JSONObject().put("op", "offer").put("ip", "192.168.1.20").put("port", RemoteNodeBridge.listeningPort()))).get();
        assertEquals("192.168.1.20", offer.getString("ip"));
        assertEquals(5555, offer.getInt("port"));
        assertFalse(offer.getString("ticket").isEmpty());

        service.withIntent(new Intent(context, TvRemoteService.class).setAction("STOP")).startCommand(0, 2);
        await(() -> RemoteNodeBridge.scheduledStop == null && !RemoteNodeBridge.statusJson.has("state"));
        assertFalse(RemoteNodeBridge.serviceActive);
        assertNull(RemoteNodeBridge.statusJson.optString("state", null));
    }
}
