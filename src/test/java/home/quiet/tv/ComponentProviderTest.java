package home.quiet.tv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ConfigurationInfo;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;

import app.components.ComponentManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testing.LocalFeeds;

/**
 * The optional weather component through ComponentProvider.call, as adb's "content call" reaches
 * it: downloaded from a local release mirror, verified and installed, then uninstalled.
 */
@RunWith(RobolectricTestRunner.class)
public class ComponentProviderTest {
    static final String MANIFEST_URL = "https://downloads.example/quiet-tv-components/releases/download/weather-v1.0.0/QuietTV_components.json";
    static final String ZIP_URL = "https://github.com/example-dev/quiet-tv-components/releases/download/weather-v1.0.0/weather-1.0.0.zip";

    Context context;
    LocalFeeds feeds;
    ComponentProvider provider;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        ComponentManager.instance = null;
        feeds = new LocalFeeds();
        // A TV with OpenGL ES 3.0 and normal RAM, which the weather effects need.
        ConfigurationInfo gles = new ConfigurationInfo();
        gles.reqGlEsVersion = 0x00030000;
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gles);
        provider = Robolectric.setupContentProvider(ComponentProvider.class, "home.quiet.tv.components");
    }

    @After
    public void tearDown() {
        feeds.close();
    }

    JSONObject weather(String method) throws Exception {
        Bundle reply = provider.call(method, "weather", null);
        assertNull(reply.getString("error"), reply.getString("error"));
        return new JSONObject(new String(Base64.decode(reply.getString("result"), Base64.DEFAULT), "UTF-8"))
                .getJSONObject("weather");
    }

    void awaitState(String state) throws Exception {
        long deadline = System.currentTimeMillis() + 60_000;
        BooleanSupplier reached = () -> {
            try {
                return state.equals(weather("state").getString("state"));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        };
        while (!reached.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("state " + weather("state"));
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void weatherComponentIsInstalledAndUninstalled() throws Exception {
        File[] installed = installWeather();
        File componentsDir = new File(context.getFilesDir(), "components");

        weather("uninstall");
        awaitState("missing");
        assertFalse(installed[0].exists());
        assertFalse(new File(componentsDir, "weather.json").exists());
    }

    @Test
    public void recordLeftOnlyAsBackupIsRestoredAtStart() throws Exception {
        installWeather();
        File record = new File(context.getFilesDir(), "components/weather.json");
        // The process died mid-swap: only the ".bak" copy of the record is on disk.
        assertTrue(record.renameTo(new File(record.getPath() + ".bak")));
        ComponentManager.instance = null;
        awaitState("ready");
        assertTrue(record.isFile());
    }

    File[] installWeather() throws Exception {
        byte[] clouds = new byte[3000];
        new java.util.Random(7).nextBytes(clouds);
        byte[] materials = "weather materials v1".getBytes();
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("clouds.bin"));
            out.write(clouds);
            out.putNextEntry(new ZipEntry("materials.bin"));
            out.write(materials);
        }
        byte[] archive = zip.toByteArray();
        JSONObject artifact = new JSONObject().put("id", "weather").put("target", "tv").put("version", "1.0.0")
                .put("abi", "universal").put("minSdk", 21).put("hostApi", 1).put("bytes", archive.length)
                .put("expandedBytes", clouds.length + materials.length).put("sha256", LocalFeeds.sha256(archive))
                .put("url", ZIP_URL).put("files", new JSONArray()
                        .put(new JSONObject().put("name", "clouds.bin").put("sha256", LocalFeeds.sha256(clouds)).put("bytes", clouds.length))
                        .put(new JSONObject().put("name", "materials.bin").put("sha256", LocalFeeds.sha256(materials)).put("bytes", materials.length)));
        JSONObject payload = new JSONObject().put("schema", 1).put("revision", 3).put("artifacts", new JSONArray().put(artifact));
        feeds.serve(MANIFEST_URL, LocalFeeds.envelope("components", "quiettv-components-1", payload, false));
        feeds.serve(ZIP_URL, archive);

        weather("download");
        awaitState("ready");
        assertTrue(weather("state").getBoolean("ready"));
        File componentsDir = new File(context.getFilesDir(), "components");
        File[] installed = componentsDir.listFiles((dir, name) -> name.startsWith("weather-1.0.0-"));
        assertNotNull(installed);
        assertEquals(1, installed.length);
        assertEquals(materials.length, new File(installed[0], "materials.bin").length());
        return installed;
    }
}
