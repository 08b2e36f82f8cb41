package app.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import app.core.WallpaperState;
import app.io.CancelCheck;

import home.quiet.tv.AppManagementActivity;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** File transfer page 6: the PIN, its lock-out, and a file sent both ways. */
@RunWith(RobolectricTestRunner.class)
public class FileTransferServerTest {
    private FileTransferServer start() throws Exception {
        AppManagementActivity activity = Robolectric.buildActivity(AppManagementActivity.class,
                new Intent().putExtra("management-page", 6)).setup().get();
        FileTransferPage page = new FileTransferPage(activity);
        CatalogStore store = new CatalogStore(new File(activity.getFilesDir(), "received-files"));
        FileTransferServer server = new FileTransferServer("127.0.0.1", store, new CancelCheck(29, page),
                new WallpaperState(page.sessionId, 6, page));
        server.start(15000);
        return server;
    }

    @Test
    public void wrongPinIsRefusedAndFiveLockTheServer() throws Exception {
        FileTransferServer server = start();
        try {
            String base = server.baseUrl();
            String wrong = server.pin.equals("000000") ? "111111" : "000000";
            for (int i = 0; i < 5; i++) assertEquals(403, PhoneHttp.post(base + "/connect", wrong).code);
            PhoneHttp locked = PhoneHttp.post(base + "/connect", server.pin);
            assertEquals(403, locked.code);
            assertTrue(locked.text().contains("尝试过多"));
            assertEquals(404, PhoneHttp.get(base + "/" + "0".repeat(32) + "/files").code);
        } finally {
            server.stop();
        }
    }

    @Test
    public void fileIsSentBothWays() throws Exception {
        FileTransferServer server = start();
        try {
            String base = server.baseUrl();
            String path = new JSONObject(PhoneHttp.post(base + "/connect", server.pin).text()).getString("path");
            byte[] content = "hello from the phone".getBytes(StandardCharsets.UTF_8);
            PhoneHttp upload = PhoneHttp.call("POST", base + path + "upload",
                    Collections.singletonMap("x-file-name", "note%20one.txt"), content);
            assertEquals(201, upload.code);
            String id = new JSONObject(upload.text()).getString("id");
            assertEquals("note one.txt", new JSONObject(upload.text()).getString("name"));

            assertEquals(404, PhoneHttp.get(base + path + "file/" + id).code);
            server.downloadList.add(id);
            assertEquals(id, new JSONObject(PhoneHttp.get(base + path + "files").text())
                    .getJSONArray("files").getJSONObject(0).getString("id"));
            assertArrayEquals(content, PhoneHttp.get(base + path + "file/" + id).body);
        } finally {
            server.stop();
        }
    }
}
