package app.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Desktop backup over the LAN: export after the six-digit code, behind the token path. */
@RunWith(RobolectricTestRunner.class)
public class BackupServerTest {
    @Test
    public void backupIsExportedOnlyUnderTheTokenPath() throws Exception {
        File backup = new File(RuntimeEnvironment.getApplication().getCacheDir(), "desktop.zip");
        byte[] content = "PK backup bytes".getBytes("UTF-8");
        Files.write(backup.toPath(), content);
        BackupServer server = new BackupServer("127.0.0.1", backup, "my backup.zip", false, 1 << 20, null, null, null);
        server.start(15000);
        try {
            String origin = server.serverOrigin();
            assertEquals(404, PhoneHttp.get(origin + "/download").code);
            String path = new JSONObject(PhoneHttp.post(origin + "/connect", server.pairingCode).text()).getString("path");
            assertEquals(origin + path, server.pageUrl());
            JSONObject info = new JSONObject(PhoneHttp.get(origin + path + "info").text());
            assertEquals("export", info.getString("mode"));
            assertEquals(content.length, info.getLong("bytes"));
            PhoneHttp download = PhoneHttp.get(origin + path + "download");
            assertArrayEquals(content, download.body);
            assertEquals("attachment; filename=\"QuietTV_backup\"; filename*=UTF-8''my%20backup.zip",
                    download.connection.getHeaderField("Content-Disposition"));
            // Without an importer this session takes no upload.
            assertEquals(405, PhoneHttp.post(origin + path + "upload", "x").code);
        } finally {
            server.stop();
        }
    }
}
