package app.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import home.quiet.tv.AppManagementActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Diagnostics export (page 5): the zip is built from the report and the process log and fetched from its token URL. */
@RunWith(RobolectricTestRunner.class)
public class DiagnosticExportTest {
    private DiagnosticExportServer server;

    @After
    public void tearDown() {
        if (server != null) server.stop();
    }

    private static byte[] get(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection(Proxy.NO_PROXY);
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }

    @Test
    public void exportZipIsBuiltOnPageFiveAndFetchedFromItsUrl() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PhoneHttp.joinLan(context);
        DiagnosticLog2.logInfo("test.export", "marker");
        // Page 5 opens the help sheet on its log section, which builds the pack and serves it
        // under a token URL.
        AppManagementActivity activity = Robolectric.buildActivity(AppManagementActivity.class,
                new Intent().putExtra("management-page", 5)).setup().get();
        DiagnosticPanel panel = activity.helpTools.contentLoader;
        PhoneHttp.idleUntil(() -> panel.diagnosticBundle != null);
        server = panel.diagnosticBundle;

        byte[] fetched = get(server.url() + "download");
        assertArrayEquals(Files.readAllBytes(server.exportFile.toPath()), fetched);
        HashSet<String> names = new HashSet<>();
        String text = "";
        try (ZipInputStream entries = new ZipInputStream(new ByteArrayInputStream(fetched))) {
            for (ZipEntry entry; (entry = entries.getNextEntry()) != null; ) {
                names.add(entry.getName());
                if (entry.getName().equals("diagnostics.txt")) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    entries.transferTo(out);
                    text = out.toString("UTF-8");
                }
            }
        }
        assertTrue(names.toString(), names.contains("diagnostics.txt") && names.contains("diagnostics.json"));
        assertTrue(text.contains("test.export"));
    }

    @Test
    public void pathsOutsideTheTokenAreRefused() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "export.zip");
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        server = new DiagnosticExportServer("127.0.0.1", file, null, false);
        server.start(10000);
        HttpURLConnection connection = (HttpURLConnection) new URL(
                "http://127.0.0.1:" + server.getListeningPort() + "/download").openConnection();
        assertEquals(404, connection.getResponseCode());
    }
}
